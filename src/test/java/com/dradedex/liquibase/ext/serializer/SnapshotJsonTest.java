/*
 * Checks the JSON snapshot output of the project's Jackson streaming serializer, once through the
 * host's snapshot command and once by calling the serializer directly. The first test builds two
 * tables in a PostgreSQL schema, runs "snapshot" with the json format and inspects the text
 * written to the command's output stream. The second serializes a hand-built Table to pin down key
 * order, type suffixes, indentation and the handling of null attributes.
 */
package com.dradedex.liquibase.ext.serializer;

import static com.dradedex.liquibase.ext.TestDatabases.PG_USER;
import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static com.dradedex.liquibase.ext.TestDatabases.pgUrl;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import liquibase.command.CommandScope;
import liquibase.serializer.SnapshotSerializerFactory;
import liquibase.structure.core.DataType;
import liquibase.structure.core.Table;

import org.junit.jupiter.api.Test;

class SnapshotJsonTest {

    @Test
    void snapshotCommandWritesJsonNamingBothTables() throws Exception {
        // pgSchema takes a schema name followed by DDL statements, and pgUrl("snapjson") points
        // the command at that same schema.
        pgSchema("snapjson", "CREATE TABLE orders (id INT PRIMARY KEY)", "CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(20))");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CommandScope("snapshot").addArgumentValue("url", pgUrl("snapjson")).addArgumentValue("username", PG_USER)
                .addArgumentValue("snapshotFormat", "json").setOutput(out).execute();
        String json = out.toString();
        // This output is checked with a literal "\n", while the direct serializer check below
        // builds its expected text from System.lineSeparator().
        assertTrue(json.startsWith("{\n  \"snapshot\": {"), json);
        assertTrue(json.contains("\"name\": \"orders\""), json);
        assertTrue(json.contains("\"name\": \"customers\""), json);
        // Confirms that the factory resolves the "json" format to this project's serializer, which
        // ties the output above to it.
        assertTrue(SnapshotSerializerFactory.getInstance().getSerializer("json") instanceof JacksonStreamingJsonSnapshotSerializer);
    }

    @Test
    void fieldsAreSortedTypedAndNullsLeftOut() {
        Table table = new Table().setName("t");
        table.setAttribute("referencedObjects", "r");
        table.setAttribute("zeta", 5);
        table.setAttribute("alpha", "a");
        table.setAttribute("when", new Date(0));
        table.setAttribute("unit", DataType.ColumnSizeUnit.CHAR);
        table.setAttribute("list", List.of("x", "y"));
        table.setAttribute("money", 2.5d);
        table.setAttribute("nothing", null);
        String json = new JacksonStreamingJsonSnapshotSerializer().serialize(table, true);
        String n = System.lineSeparator();
        // Keys must come out alphabetically (alpha, list, money, unit, when, zeta), with
        // referencedObjects placed after all of them even though it would sort first.
        assertTrue(json.indexOf("\"alpha\"") < json.indexOf("\"list\"") && json.indexOf("\"list\"") < json.indexOf("\"money\"")
                && json.indexOf("\"unit\"") < json.indexOf("\"when\"") && json.indexOf("\"when\"") < json.indexOf("\"zeta\"")
                && json.indexOf("\"zeta\"") < json.indexOf("\"referencedObjects\""), json);
        // Non-string scalars other than the double are written as strings with a "!{class name}"
        // suffix, so 5 becomes "5!{java.lang.Integer}". The nested enum uses its binary name with
        // "$".
        assertTrue(json.contains("\"zeta\": \"5!{java.lang.Integer}\""), json);
        assertTrue(json.contains("\"unit\": \"CHAR!{liquibase.structure.core.DataType$ColumnSizeUnit}\""), json);
        assertTrue(json.contains("!{java.util.Date}"), json);
        // The double is written as a bare JSON number, with no type suffix.
        assertTrue(json.contains("\"money\": 2.5"), json);
        // List items are indented six spaces and the closing bracket four, which is two spaces per
        // nesting level under the "table" wrapper.
        assertTrue(json.contains("\"list\": [" + n + "      \"x\"," + n + "      \"y\"" + n + "    ]"), json);
        // A null attribute produces no key at all.
        assertFalse(json.contains("nothing"), json);
        // The Table's fields sit inside an object keyed "table", and that object is the top level
        // of the output.
        assertTrue(json.startsWith("{" + n + "  \"table\": {"), json);
    }
}
