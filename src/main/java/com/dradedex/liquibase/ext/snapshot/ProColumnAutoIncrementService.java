/*
 * Decides, for PostgreSQL but not CockroachDB and only under a valid Pro license, whether a column
 * whose default calls nextval(...) keeps auto-increment information. The first such column seen in
 * a schema triggers one pg_depend query, which loads every sequence-owning column of that schema
 * into a set of lower-cased "schema.table.column" keys. Later columns of that schema are answered
 * from this set. Listed columns get the base service's handling, and unlisted ones have their
 * auto-increment information cleared. Columns without a nextval default, and other databases, go
 * straight to the base service.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.jvm.StandardColumnAutoIncrementService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Column;

/**
 * Pro version of ColumnAutoIncrementService for PostgreSQL.
 * A column whose default calls nextval() keeps its auto-increment information
 * only if it owns a sequence.
 */
public class ProColumnAutoIncrementService extends StandardColumnAutoIncrementService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }

        // CockroachDB keeps the base class behavior
        if (database instanceof CockroachDatabase) {
            return -1;
        }

        // PostgreSQL only
        if (database instanceof PostgresDatabase) {
          return 10;
        }

        return -1;
    }

    /**
     * Matches nextval('name') with optional spaces and an optional ::regclass cast, ignoring case.
     * Group 1 is the quoted name, so nextval('orders_id_seq'::regclass) gives orders_id_seq.
     * find() also allows text around the call.
     */
    private static final Pattern NEXTVAL_PATTERN = Pattern.compile(
            "nextval\\s*\\(\\s*'([^']+)'(?:::regclass)?\\s*\\)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Query to identify columns that OWN sequences (where deptype = 'a' means "auto" dependency).
     * Returns columns that have ownership of (own) sequences within a schema.
     */
    private static final String OWNED_SEQUENCES_QUERY =
            "SELECT ns.nspname AS schema_name, t.relname AS table_name, a.attname AS column_name " +
                    "FROM pg_depend d " +
                    "JOIN pg_class s ON d.objid = s.oid " +
                    "JOIN pg_class t ON d.refobjid = t.oid " +
                    "JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = d.refobjsubid " +
                    "JOIN pg_namespace ns ON t.relnamespace = ns.oid " +
                    "WHERE s.relkind = 'S' AND d.deptype = 'a' " +
                    "AND ns.nspname = ?";

    /**
     * Holds the lower-cased schema.table.column keys of sequence-owning columns, gathered from
     * every schema queried during this instance's life.
     */
    private final Set<String> columnsWithOwnedSequences = ConcurrentHashMap.newKeySet();
    /**
     * Holds lower-cased names of schemas already looked up, including ones whose query failed, so
     * a recorded schema is not queried again.
     */
    private final Set<String> queriedSchemas = ConcurrentHashMap.newKeySet();

    @Override
    public Column enableColumnAutoIncrementIfAvailable(Column column, Database database, CachedRow columnMetadataResultSet, String rawCatalogName, String rawSchemaName, String rawTableName, String rawColumnName) throws SQLException {
        if (database instanceof PostgresDatabase) {
            if (extractSequenceName(columnMetadataResultSet) != null) {
                // If the raw schema is null, the database default is used, and "public" is used
                // when that is null too.
                String schemaName = rawSchemaName != null ? rawSchemaName : database.getDefaultSchemaName();
                schemaName = schemaName != null ? schemaName : "public";

                loadOwnedSequencesForSchema(database, schemaName);

                // Built exactly like the keys in loadOwnedSequencesForSchema. For example, schema
                // Sales, table Orders and column Id give sales.orders.id. A null part becomes the
                // text "null".
                String columnKey = String.format("%s.%s.%s", schemaName, rawTableName, rawColumnName).toLowerCase(Locale.ROOT);
                if (columnsWithOwnedSequences.contains(columnKey)) {
                  return super.enableColumnAutoIncrementIfAvailable(column, database, columnMetadataResultSet, rawCatalogName, rawSchemaName, rawTableName, rawColumnName);
                } else {
                  // A nextval default with no owned sequence listed yields no auto-increment
                  // information. If the schema's query failed, the set has nothing for that
                  // schema, so every nextval column there ends up here.
                  column.setAutoIncrementInformation(null);
                  return column;
                }
            }
        }

        // Otherwise use the base class
        return super.enableColumnAutoIncrementIfAvailable(column, database, columnMetadataResultSet, rawCatalogName, rawSchemaName, rawTableName, rawColumnName);
    }

    private void loadOwnedSequencesForSchema(Database database, String schemaName) {
        // Lower-casing lets "Public" and "public" share one cache entry.
        String schemaKey = schemaName.toLowerCase(Locale.ROOT);

        if (queriedSchemas.contains(schemaKey)) {
            return;
        }

        try {
            List<Map<String, ?>> resultRows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                    .getExecutor("jdbc", database)
                    .queryForList(new RawParameterizedSqlStatement(OWNED_SEQUENCES_QUERY, schemaName));

            for (Map<String, ?> row : resultRows) {
                String rowSchema = (String) row.get("SCHEMA_NAME");
                String tableName = (String) row.get("TABLE_NAME");
                String columnName = (String) row.get("COLUMN_NAME");

                String columnKey = String.format("%s.%s.%s", rowSchema, tableName, columnName).toLowerCase(Locale.ROOT);
                columnsWithOwnedSequences.add(columnKey);
            }

            // Marked only after all rows are added, so a schema counts as loaded only once its
            // keys are in the set.
            queriedSchemas.add(schemaKey);
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Loaded " + resultRows.size() + " columns with owned sequences for schema " + schemaName);
        } catch (Exception e) {
            // Mark the schema as queried so the failing query is not retried
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Could not query owned sequences for schema " + schemaName + ": " + e.getMessage());
            // The schema is also marked in the failure path, so later columns of that schema skip
            // the query and find no owned sequences.
            queriedSchemas.add(schemaKey);
        }
    }

    /**
     * Returns the sequence named in COLUMN_DEF, or null when the default is missing, is not a
     * String, or has no nextval call. The caller checks only whether the result is null.
     */
    private String extractSequenceName(CachedRow columnMetadataResultSet) {
        Object columnDef = columnMetadataResultSet.get("COLUMN_DEF");
        if (columnDef instanceof String) {
            String columnDefStr = (String) columnDef;
            Matcher matcher = NEXTVAL_PATTERN.matcher(columnDefStr);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }
}
