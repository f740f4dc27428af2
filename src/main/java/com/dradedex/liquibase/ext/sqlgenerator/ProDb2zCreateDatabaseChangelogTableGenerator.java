/*
 * Builds the DB2 for z/OS DDL that creates the changelog tracking table: a CREATE TABLE with a
 * fixed column set and a composite primary key, an optional IN clause naming a configured database
 * and/or tablespace, and a unique index when both are set. Validation merges the tracking-table
 * location consistency errors only under a valid Pro license. Generation first requires a Pro
 * license when any of the three custom properties is set, then re-runs the consistency check and
 * throws on the first error. Only after those checks does it switch quoting to LEGACY for name
 * escaping, restoring the caller's strategy in a finally block.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.database.core.ProDb2zConfiguration;

import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.core.Db2zDatabase;
import liquibase.exception.CommandValidationException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.core.CreateDatabaseChangeLogTableStatement;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Table;

import org.apache.commons.lang3.StringUtils;

public class ProDb2zCreateDatabaseChangelogTableGenerator extends AbstractSqlGenerator<CreateDatabaseChangeLogTableStatement> {

    @Override
    public int getPriority() {
        // A generator picks the highest-priority match for a statement, so 6 places this ahead of
        // any generator registered at a lower priority for the same statement.
        return 6;
    }

    @Override
    public boolean supports(CreateDatabaseChangeLogTableStatement statement, Database database) {
        // Accepts every Db2zDatabase whatever the license; license enforcement happens later,
        // inside generateSql.
        return database instanceof Db2zDatabase;
    }

    @Override
    public ValidationErrors validate(CreateDatabaseChangeLogTableStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // Without a valid Pro license this returns no errors; generateSql still runs the same
        // consistency check and throws on failure.
        if (database instanceof Db2zDatabase && LicenseServiceUtils.isProLicenseValid()) {
            ValidationErrors trackingTablesValidationErrors = ProDb2zConfiguration.validateTrackingTablesLocationConsistency();
            validationErrors.addAll(trackingTablesValidationErrors);
        }
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(CreateDatabaseChangeLogTableStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String dbName = ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getCurrentValue();
        String tsName = ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getCurrentValue();
        String idxName = ProDb2zConfiguration.DATABASECHANGELOG_INDEX.getCurrentValue();
        // The index property counts too, so setting only the index name still triggers the license
        // check below.
        boolean hasCustomDb2zArgs = StringUtils.isNotEmpty(dbName) || StringUtils.isNotEmpty(tsName) || StringUtils.isNotEmpty(idxName);

        if (hasCustomDb2zArgs) {
            try {
                ProDb2zConfiguration.checkProLicenseForDb2zFeatures();
            } catch (CommandValidationException e) {
                // The checked CommandValidationException is rethrown as an unchecked exception,
                // since generateSql declares no checked exceptions.
                final String errorMessage = "Using DB2z tracking table customization properties requires a valid Liquibase Pro license. " +
                        "Get a free license key at https://liquibase.com/trial. " +
                        "Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.";
                throw new UnexpectedLiquibaseException(errorMessage);
            }
        }

        ValidationErrors validationErrors = ProDb2zConfiguration.validateTrackingTablesLocationConsistency();

        if (validationErrors.hasErrors()) {
            // Only the first error message is surfaced, even when the check reports several.
            throw new RuntimeException("DB2z tracking tables configuration error: " + validationErrors.getErrorMessages().get(0));
        }

        ObjectQuotingStrategy currentStrategy = database.getObjectQuotingStrategy();
        // Both failures above are thrown before this point, so the quoting strategy is switched
        // only once they have passed; the finally block restores it even if generation throws.
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY);
        try {
            String catalog = database.getLiquibaseCatalogName();
            String schema = database.getLiquibaseSchemaName();
            String tableName = database.escapeTableName(catalog, schema, database.getDatabaseChangeLogTableName());

            // The database and tablespace values are re-read through validateLicenseForProperty
            // and its return values replace the earlier reads; an empty result is treated as unset
            // below.
            dbName = ProDb2zConfiguration.validateLicenseForProperty(
                ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getCurrentValue(),
                ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getKey()
            );
            tsName = ProDb2zConfiguration.validateLicenseForProperty(
                ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getCurrentValue(),
                ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getKey()
            );

            // Example: database DBA and tablespace TSA give " IN DBA.TSA"; only TSA gives " IN
            // TSA"; only DBA gives " IN DBA"; neither leaves the table with no IN clause.
            boolean hasBoth = StringUtils.isNotEmpty(dbName) && StringUtils.isNotEmpty(tsName);
            
            StringBuilder createTable = new StringBuilder(
                String.format("CREATE TABLE %s (" +
                    "ID VARCHAR(255) NOT NULL, " +
                    "AUTHOR VARCHAR(255) NOT NULL, " +
                    "FILENAME VARCHAR(255) NOT NULL, " +
                    "DATEEXECUTED TIMESTAMP NOT NULL, " +
                    "ORDEREXECUTED INTEGER NOT NULL, " +
                    "EXECTYPE VARCHAR(10) NOT NULL, " +
                    "MD5SUM VARCHAR(35), " +
                    "DESCRIPTION VARCHAR(255), " +
                    "COMMENTS VARCHAR(255), " +
                    "TAG VARCHAR(255), " +
                    "LIQUIBASE VARCHAR(20), " +
                    "CONTEXTS VARCHAR(255), " +
                    "LABELS VARCHAR(255), " +
                    "DEPLOYMENT_ID VARCHAR(10), " +
                    "PRIMARY KEY(ID, AUTHOR, FILENAME)" +
                ")", tableName)
            );

            // Add DB2Z database/tablespace specifications to table creation
            if (hasBoth) {
                // The configured names are inserted as given, not passed through the database's
                // escaping.
                createTable.append(String.format(" IN %s.%s", dbName, tsName));
            } else if (StringUtils.isNotEmpty(tsName)) {
                createTable.append(String.format(" IN %s", tsName));
            } else if (StringUtils.isNotEmpty(dbName)) {
                createTable.append(String.format(" IN %s", dbName));
            }

            // The table is reported as the affected object through getAffectedTable, which the
            // index statement below also uses.
            Sql createTableSql = new UnparsedSql(createTable.toString(), getAffectedTable(database));

            // The unique index on the key columns is only created when both database and tablespace are set
            if (!hasBoth) {
                // Without both names only the CREATE TABLE is returned, and its inline PRIMARY KEY
                // is the only key structure created.
                return new Sql[] { createTableSql };
            }

            String indexName = ProDb2zConfiguration.DATABASECHANGELOG_INDEX.getCurrentValue();
            if (StringUtils.isEmpty(indexName = ProDb2zConfiguration.validateLicenseForProperty(indexName, ProDb2zConfiguration.DATABASECHANGELOG_INDEX.getKey()))) {
                // Falls back to the tracking table name plus "_PK", e.g. a table named
                // DATABASECHANGELOG yields DATABASECHANGELOG_PK.
                indexName = database.getDatabaseChangeLogTableName() + "_PK";
            }
            String escapedIndexName = database.escapeObjectName(indexName, Table.class);
            // The index target is built from the raw schema and table name rather than the escaped
            // tableName; the schema prefix and dot are dropped when the schema is null or empty,
            // and no catalog is added.
            String createIndex = String.format("CREATE UNIQUE INDEX %s ON %s%s (ID, AUTHOR, FILENAME)", 
                escapedIndexName, schema != null && !schema.isEmpty() ? schema + "." : "", database.getDatabaseChangeLogTableName()
            );
            Sql createIndexSql = new UnparsedSql(createIndex, getAffectedTable(database));      

            return new Sql[] { createTableSql, createIndexSql };

        } finally {
            database.setObjectQuotingStrategy(currentStrategy);
        }
    }

    /**
     * Describes the tracking table by its configured name with the Liquibase catalog and schema,
     * and is attached to each generated Sql.
     */
    protected Relation getAffectedTable(Database database) {
        return new Table().setName(database.getDatabaseChangeLogTableName()).setSchema(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName());
    }
}
