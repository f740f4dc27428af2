/*
 * Turns one InsertDatabaseChangeLogHistoryStatement into SQL: a CREATE TABLE for the history table
 * when needed, followed by one INSERT of the entry built for the statement's changeset. Column
 * names, types and values all come from DatabaseChangeLogHistoryColumns. The table name comes from
 * the configuration, and the catalog and schema come from the database's Liquibase settings. The
 * statement's shared createdTable flag is read and set here.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;
import com.dradedex.liquibase.ext.history.StandardDatabaseChangeLogHistoryService;
import com.dradedex.liquibase.ext.statement.InsertDatabaseChangeLogHistoryStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.datatype.DataTypeFactory;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.core.CreateTableStatement;
import liquibase.statement.core.InsertStatement;

/**
 * Creates the history table when it is missing, then inserts the changeset's entry, both through
 * the host's own statements.
 */
public class InsertDatabaseChangeLogHistoryGenerator extends AbstractSqlGenerator<InsertDatabaseChangeLogHistoryStatement> {

    @Override
    public ValidationErrors validate(InsertDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<InsertDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        // No checks are made, so every statement is accepted.
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(InsertDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<InsertDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        StandardDatabaseChangeLogHistoryService service = new StandardDatabaseChangeLogHistoryService();
        String tableName = DatabaseChangelogHistoryConfiguration.getTableName(database);
        List<Sql> sql = new ArrayList<>();
        try {
            // The flag is tested first, so once it is true the existence query is skipped. When
            // the table already exists the flag stays false, and later statements query again.
            if (!statement.getCreatedTable().get() && !service.historyTableExists(database)) {
                CreateTableStatement createTable = new CreateTableStatement(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName(), tableName);
                for (DatabaseChangeLogHistoryColumns column : DatabaseChangeLogHistoryColumns.values()) {
                    // DataTypeFactory turns type texts such as "CLOB" or "DATETIME" into the
                    // target database's own types.
                    createTable.addColumn(column.name(), DataTypeFactory.getInstance().fromDescription(column.getType(), database));
                }
                sql.addAll(Arrays.asList(SqlGeneratorFactory.getInstance().generateSql(createTable, database)));
                // The flag is set once the CREATE SQL is generated; that SQL has not run yet,
                // because it is only returned.
                statement.getCreatedTable().set(true);
            }
        } catch (DatabaseException e) {
            // The existence check's DatabaseException is wrapped because generateSql declares no
            // checked exception.
            throw new UnexpectedLiquibaseException(e);
        }

        DatabaseChangeLogHistoryEntry entry = service.buildEntry(statement.getChangeSet(), statement.getOutcome(), statement.getCommandScope(), database);
        InsertStatement insert = new InsertStatement(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName(), tableName);
        for (DatabaseChangeLogHistoryColumns column : DatabaseChangeLogHistoryColumns.values()) {
            // Values go in the same constant order as the created columns; null values are
            // inserted as they are.
            insert.addColumnValue(column.name(), column.getValue(entry));
        }
        sql.addAll(Arrays.asList(SqlGeneratorFactory.getInstance().generateSql(insert, database)));
        // The CREATE comes before the INSERT in the array, so when run in order the table exists
        // before the row is added.
        return sql.toArray(new Sql[0]);
    }
}
