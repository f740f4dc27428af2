/*
 * Test fixture that builds two small PostgreSQL schemas and compares them, either through the
 * host's diff command writing to a stream or through the diff API returning a DiffResult.
 */
package com.dradedex.liquibase.ext;

import static com.dradedex.liquibase.ext.TestDatabases.PG_USER;
import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static com.dradedex.liquibase.ext.TestDatabases.pgUrl;

import java.io.OutputStream;

import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.CatalogAndSchema;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;

/**
 * Two PostgreSQL schemas that differ by a missing table, an unexpected table and a changed column,
 * and the host's diff command between them.
 */
public final class DiffFixture {

    private DiffFixture() {
    }

    public static void createSchemas() throws Exception {
        // diffref holds name as VARCHAR(50) and only_ref, while difftgt holds name as VARCHAR(100)
        // and only_tgt, giving a changed column, a missing table and an unexpected table.
        pgSchema("diffref", "CREATE TABLE shared (id INT PRIMARY KEY, name VARCHAR(50))", "CREATE TABLE only_ref (id INT)");
        pgSchema("difftgt", "CREATE TABLE shared (id INT PRIMARY KEY, name VARCHAR(100))", "CREATE TABLE only_tgt (id INT)");
    }

    public static CommandResults diff(String format, OutputStream out) throws Exception {
        // The target is the url and the reference is referenceUrl, both with no password argument;
        // format is passed through unchanged.
        return new CommandScope("diff").addArgumentValue("url", pgUrl("difftgt")).addArgumentValue("username", PG_USER)
                .addArgumentValue("referenceUrl", pgUrl("diffref")).addArgumentValue("referenceUsername", PG_USER)
                .addArgumentValue("format", format).setOutput(out).execute();
    }

    /** The diff of the two schemas, on open connections. */
    public static DiffResult diffResult() throws Exception {
        // The schemas are rebuilt on every call, so each result starts from the same fresh
        // content.
        createSchemas();
        // Maps the reference schema diffref onto the comparison schema difftgt, so tables compare
        // across the differing schema names.
        CompareControl.SchemaComparison[] schemas = {new CompareControl.SchemaComparison(new CatalogAndSchema(null, "diffref"), new CatalogAndSchema(null, "difftgt"))};
        return DiffGeneratorFactory.getInstance().compare(TestDatabases.postgres("diffref"), TestDatabases.postgres("difftgt"),
                new CompareControl(schemas, (String) null));
    }
}
