/*
 * Generates one SELECT over the changelog history table that lists every
 * DatabaseChangeLogHistoryColumns value as an escaped column. When the statement's verbose flag is
 * exactly FALSE, each column flagged as verbose is cut to a fixed length with the dialect's
 * substring function and aliased back to its own name. A null or TRUE flag selects every column in
 * full. Names are escaped under LEGACY quoting, held only for the try-with-resources block.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.util.StringUtil;

public class SelectFromDatabaseChangeLogHistoryGenerator extends AbstractSqlGenerator<SelectFromDatabaseChangeLogHistoryStatement> {

    /**
     * Truncated columns fetch one character more than this, so a fetched value longer than 500
     * characters shows the stored value exceeded the limit.
     */
    public static final int MAX_NON_VERBOSE_COLUMN_LENGTH = 500;

    @Override
    public ValidationErrors validate(SelectFromDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<SelectFromDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        // No checks are made; every statement is accepted.
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(SelectFromDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<SelectFromDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        // The try-with-resources block restores the previous quoting strategy when the SQL has
        // been built, including on exceptions.
        try (TempObjectQuotingStrategy __ = database.temporarilySetObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY)) {

            return new Sql[]{
                new UnparsedSql(
                    "SELECT " + StringUtil.join(DatabaseChangeLogHistoryColumns.values(), ", ", o -> {
                            Boolean verbose = statement.getVerbose();
                            // Escaped as a bare column name with no catalog, schema or table
                            // qualifier.
                            String escapedColumnName = database.escapeColumnName(null, null, null, o.toString());

                            // Boolean.FALSE.equals makes a null verbose flag behave like TRUE, so
                            // only an explicit FALSE truncates.
                            if (Boolean.FALSE.equals(verbose) && ((DatabaseChangeLogHistoryColumns) o).isVerboseColumn()) {
                                // Example: a verbose column X on a non-Oracle database becomes
                                // "SUBSTRING(X, 1, 501) AS X", keeping the result column name
                                // unchanged.
                                return getSubstringFunction(database) + "(" + escapedColumnName + ", 1, " + (MAX_NON_VERBOSE_COLUMN_LENGTH + 1) + ")" + " AS " + escapedColumnName;
                            }
                            return escapedColumnName;
                        }
                    )
                    + " FROM "
                    + database.escapeTableName(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName(),
                        DatabaseChangelogHistoryConfiguration.getTableName(database))
                )
            };
        }
    }

    private String getSubstringFunction(Database database) {
        String substringFunction = "SUBSTRING";
        // Oracle uses SUBSTR; every other database gets SUBSTRING.
        if (database instanceof OracleDatabase) {
            substringFunction = "SUBSTR";
        }
        return substringFunction;
    }
}
