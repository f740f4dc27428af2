package com.dradedex.liquibase.ext.serializer;

import static com.dradedex.liquibase.ext.TestDatabases.PG_USER;
import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static com.dradedex.liquibase.ext.TestDatabases.pgUrl;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import liquibase.command.CommandScope;

import org.junit.jupiter.api.Test;

class SnapshotJsonTest {

    @Test
    void snapshotCommandWritesJsonNamingBothTables() throws Exception {
        pgSchema("snapjson", "CREATE TABLE orders (id INT PRIMARY KEY)", "CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(20))");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CommandScope("snapshot").addArgumentValue("url", pgUrl("snapjson")).addArgumentValue("username", PG_USER)
                .addArgumentValue("snapshotFormat", "json").setOutput(out).execute();
        String json = out.toString();
        assertTrue(json.startsWith("{\n  \"snapshot\": {"), json);
        assertTrue(json.contains("\"name\": \"orders\""), json);
        assertTrue(json.contains("\"name\": \"customers\""), json);
        assertTrue(json.contains("!{java.lang.Integer}"), "type-tagged numbers come from the streaming serializer");
    }
}
