/*
 * Builds a CachedRow from the live JDBC column metadata of two Postgres tables and passes it to
 * ProColumnSnapshotGenerator.readColumn. A SERIAL column must keep its auto-increment information,
 * while a column defaulting to a sequence it does not own loses it but keeps the nextval default.
 */
package com.dradedex.liquibase.ext.snapshot;

import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dradedex.liquibase.ext.TestDatabases;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.snapshot.CachedRow;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;

import org.junit.jupiter.api.Test;

class ProColumnSnapshotGeneratorTest {

    private static CachedRow columnMetadata(Database database, String table, String column) throws Exception {
        // Null catalog and schema "autoinc"; the first row is read without checking what rs.next()
        // returns, so the table and column must exist.
        try (ResultSet rs = ((JdbcConnection) database.getConnection()).getMetaData().getColumns(null, "autoinc", table, column)) {
            rs.next();
            ResultSetMetaData metaData = rs.getMetaData();
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // Labels are upper-cased so the keys match the upper-case names that readColumn
                // looks up, such as COLUMN_DEF and TABLE_NAME.
                row.put(metaData.getColumnLabel(i).toUpperCase(), rs.getObject(i));
            }
            return new CachedRow(row);
        }
    }

    private static Column read(Database database, String table) throws Exception {
        return new ProColumnSnapshotGenerator().readColumn(columnMetadata(database, table, "id"), new Table(null, "autoinc", table), database);
    }

    @Test
    void onlyColumnsOwningTheirSequenceKeepAutoIncrement() throws Exception {
        // SERIAL creates a sequence owned by its column, while free_seq belongs to no column.
        pgSchema("autoinc", "CREATE TABLE owned (id SERIAL PRIMARY KEY)", "CREATE SEQUENCE free_seq",
                "CREATE TABLE shared (id INT DEFAULT nextval('free_seq'))");
        Database database = TestDatabases.postgres("autoinc");
        // Without a license the OSS column generator runs.
        assertEquals(-1, new ProColumnSnapshotGenerator().getPriority(Column.class, database));

        assertNotNull(read(database, "owned").getAutoIncrementInformation());
        Column shared = read(database, "shared");
        assertNull(shared.getAutoIncrementInformation());
        // Postgres reports the default together with its regclass cast.
        assertEquals("nextval('free_seq'::regclass)", shared.getDefaultValue().toString());
    }
}
