/*
 * Checks that the auto-increment service keeps auto-increment information only for a PostgreSQL
 * column that owns the sequence its default draws from. The helpers read real JDBC column metadata
 * into a CachedRow and pass it to enableColumnAutoIncrementIfAvailable, together with a column
 * whose default is "nextval".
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

import org.junit.jupiter.api.Test;

class ProColumnAutoIncrementServiceTest {

    /**
     * Reads the first getColumns row for one column in the "autoinc" schema and copies each value
     * into a CachedRow keyed by upper-cased label. The result of rs.next() is not checked, so the
     * table and column must exist.
     */
    private static CachedRow columnMetadata(Database database, String table, String column) throws Exception {
        try (ResultSet rs = ((JdbcConnection) database.getConnection()).getMetaData().getColumns(null, "autoinc", table, column)) {
            rs.next();
            ResultSetMetaData metaData = rs.getMetaData();
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                row.put(metaData.getColumnLabel(i).toUpperCase(), rs.getObject(i));
            }
            return new CachedRow(row);
        }
    }

    /**
     * Builds a new Column "id" with default "nextval" on every call, so both tables start from the
     * same state. The catalog argument is null and the schema is "autoinc".
     */
    private static Column enable(ProColumnAutoIncrementService service, Database database, String table) throws Exception {
        Column column = new Column("id");
        column.setDefaultValue("nextval");
        return service.enableColumnAutoIncrementIfAvailable(column, database, columnMetadata(database, table, "id"), null, "autoinc", table, "id");
    }

    @Test
    void onlyColumnsOwningTheirSequenceKeepAutoIncrement() throws Exception {
        // SERIAL creates a sequence owned by owned.id, while shared.id only calls nextval on the
        // standalone sequence s.
        pgSchema("autoinc", "CREATE TABLE owned (id SERIAL PRIMARY KEY)", "CREATE SEQUENCE s",
                "CREATE TABLE shared (id INT DEFAULT nextval('s'))");
        Database database = TestDatabases.postgres("autoinc");
        ProColumnAutoIncrementService service = new ProColumnAutoIncrementService();
        assertEquals(-1, service.getPriority(database));

        assertNotNull(enable(service, database, "owned").getAutoIncrementInformation());
        Column shared = enable(service, database, "shared");
        // When the column does not own its sequence, the auto-increment information stays null and
        // the default value is left as it was.
        assertNull(shared.getAutoIncrementInformation());
        assertEquals("nextval", shared.getDefaultValue());
    }
}
