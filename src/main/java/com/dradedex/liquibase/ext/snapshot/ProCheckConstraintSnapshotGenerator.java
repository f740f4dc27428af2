/*
 * Replaces the base check-constraint snapshot generator when a Pro license is valid and the
 * database is Oracle, and then ranks one above it. For an Oracle schema, addTo takes the
 * schema-wide SQL from the base class, runs it once through executeQuery, turns each row into a
 * CheckConstraint bound to its owning table, and adds the user-defined ones to the schema. Any
 * other object or database goes to super.addTo. executeQuery gathers rows through the JDBC
 * executor's row callback into a plain list.
 */
package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;
import com.dradedex.liquibase.ext.util.StreamingQueryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

/**
 * Pro version of CheckConstraintSnapshotGenerator that uses streaming queries for Oracle.
 * This generator extends the open-source CheckConstraintSnapshotGenerator
 * and reads query rows through StreamingQueryUtil.
 */
public class ProCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator {

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Naming the base generator as replaced stops it from serving the same objects alongside
        // this one.
        return new Class[]{CheckConstraintSnapshotGenerator.class};
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }

        // Only Oracle needs special streaming handling
        if (!(database instanceof OracleDatabase)) {
            return PRIORITY_NONE;
        }

        // Outranks the base by exactly one: a base priority of 1 becomes 2. Object types the base
        // does not handle stay at PRIORITY_NONE here too.
        int basePriority = super.getPriority(objectType, database);
        if (basePriority != PRIORITY_NONE) {
            return basePriority + 1;
        }
        return PRIORITY_NONE;
    }

    @Override
    protected List<Map<String, ?>> executeQuery(String rawSql, Database database) throws DatabaseException {
        if (database instanceof OracleDatabase) {
            Scope.getCurrentScope().getLog(getClass()).info("ProCheckConstraintSnapshotGenerator: executing with Pro streaming approach");
        }

        // Stream each result row into the returned list
        List<Map<String, ?>> rows = new ArrayList<>();
        ((JdbcExecutor) Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database))
                .query(new RawParameterizedSqlStatement(rawSql), (rs, rowNum) -> {
                    // Each row is added to the captured rows list, and the mapper returns null.
                    // The list that query itself returns is therefore ignored.
                    try {
                        StreamingQueryUtil.streamToResultMap(rows, rs);
                    } catch (Exception e) {
                        // Any failure on one row is rethrown unchecked, so it aborts the whole
                        // query instead of skipping that row.
                        throw new RuntimeException("Error processing check constraint row in Pro streaming query", e);
                    }
                    return null;
                });
        return rows;
    }

    /**
     * Override addTo to read all check constraints of an Oracle schema with one streaming query,
     * while still reusing the base class logic for database-specific handling.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        if (((snapshot.getDatabase() instanceof OracleDatabase)) && (foundObject instanceof Schema)) {
            Scope.getCurrentScope().getLog(getClass()).info("ProCheckConstraintSnapshotGenerator: processing Oracle schema with streaming bulk optimization");

            // The base class supplies the SQL and says whether it selects across schemas, and that
            // flag drives the owner filter below.
            CheckConstraintSnapshotGenerator.SqlExt sqlExt = getAddToSqlForSchema(foundObject, snapshot, snapshot.getDatabase());

            // Read results using the streaming query
            List<Map<String, ?>> metadataRows = executeQuery(sqlExt.getSql(), snapshot.getDatabase());

            for (Map<String, ?> metadata : metadataRows) {
                CheckConstraint constraint = mapBaseResultSetToCheckConstraint(snapshot.getDatabase(), metadata);

                // The OWNER column fills both the catalog and the schema of the constraint's
                // table.
                String tableCatalogName = (String) metadata.get("OWNER");
                String tableSchemaName = (String) metadata.get("OWNER");
                // A row without TABLE_NAME fails on toString. trimToNull turns a blank name into
                // null before the name is cleaned.
                String tableNameStr = StringUtil.trimToNull(metadata.get("TABLE_NAME").toString());
                String tableName = this.cleanNameFromDatabase(tableNameStr, snapshot.getDatabase());

                constraint.setTable(new Table(tableCatalogName, tableSchemaName, tableName));

                // When the SQL spans schemas, only rows owned by the schema being snapshotted are
                // kept. For example, while snapshotting SCOTT, a row owned by HR is dropped.
                if (!sqlExt.isFetchedAcrossSchemas() || tableCatalogName.equals(foundObject.getName())) {
                    if (this.isUserDefinedConstraint(constraint)) {
                        ((Schema) foundObject).addDatabaseObject(constraint);
                    }
                }
            }

            // Sets the base-class flag recording that the schema-wide read is done.
            this.foundAllCheckConstraints = true;
            // Returning here skips super.addTo, so the constraints are not read a second time.
            return;
        }

        // For all other cases, use the standard implementation from CheckConstraintSnapshotGenerator
        super.addTo(foundObject, snapshot);
    }
}
