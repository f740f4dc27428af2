/*
 * Supplies the catalog SQL that the parent CheckConstraintSnapshotGenerator runs, in three scopes:
 * one table, one named constraint of a table, or a whole schema. Every query starts from the same
 * SELECT and is narrowed by appended AND clauses that carry names as escaped string literals.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import liquibase.database.Database;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Builds the PostgreSQL catalog queries for check constraints. PostgreSQL cannot disable a check
 * constraint, so STATUS is always 'ENABLED'.
 */
public class PostgresCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator {

    /**
     * contype 'c' keeps only check constraints, and pg_get_expr turns the stored expression into
     * text. The upper-case aliases are the column names the results are read by.
     */
    private static final String SELECT = "SELECT con.conname AS CONSTRAINT_NAME, pg_get_expr(con.conbin, con.conrelid) AS SEARCH_CONDITION, "
            + "'ENABLED' AS STATUS, rel.relname AS TABLE_NAME FROM pg_catalog.pg_constraint con "
            + "JOIN pg_catalog.pg_class rel ON rel.oid = con.conrelid "
            + "JOIN pg_catalog.pg_namespace ns ON ns.oid = rel.relnamespace WHERE con.contype = 'c'";

    @Override
    public String getSnapshotObjectSql(DatabaseObject example, Database database, Table table) {
        String sql = getAddToSql(database, table);
        if (example.getName() != null) {
            // For chk_qty on public.orders the query ends "AND ns.nspname = 'public' AND
            // rel.relname = 'orders' AND con.conname = 'chk_qty'". A null example name returns
            // every check constraint of the table.
            sql += " AND con.conname = '" + database.escapeStringForDatabase(example.getName()) + "'";
        }
        return sql;
    }

    @Override
    public String getAddToSql(Database database, Table table) {
        String sql = SELECT + schemaFilter(database, table.getSchema());
        return sql + " AND rel.relname = '" + database.escapeStringForDatabase(table.getName()) + "'";
    }

    @Override
    public SqlExt getAddToSqlForSchema(DatabaseObject foundObject, DatabaseSnapshot databaseSnapshot, Database database) {
        // Only the schema filter is added, so all check constraints of the schema come back;
        // foundObject must be a Schema or the cast fails.
        return new SqlExt(SELECT + schemaFilter(database, (Schema) foundObject));
    }

    private static String schemaFilter(Database database, Schema schema) {
        // customize(database) adapts the schema reference to this database. A null schema, or one
        // without a name, falls back to the default schema.
        String schemaName = schema == null ? null : schema.toCatalogAndSchema().customize(database).getSchemaName();
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        return " AND ns.nspname = '" + database.escapeStringForDatabase(schemaName) + "'";
    }
}
