/*
 * Runs the host's snapshotReference command against a one-table PostgreSQL schema. A plain
 * snapshot succeeds and writes its text report to the given stream. Adding snapshot filters makes
 * the command fail with a license message.
 */
package com.dradedex.liquibase.ext.command;

import static com.dradedex.liquibase.ext.TestDatabases.PG_USER;
import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static com.dradedex.liquibase.ext.TestDatabases.pgUrl;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import liquibase.command.CommandScope;

import org.junit.jupiter.api.Test;

class ProReferenceSnapshotCommandStepTest {

    private static CommandScope snapshotReference(ByteArrayOutputStream out) throws Exception {
        // Only the reference URL and username are set, so each call builds a fresh command that
        // later arguments can be added to.
        return new CommandScope("snapshotReference").addArgumentValue("referenceUrl", pgUrl("snapref")).addArgumentValue("referenceUsername", PG_USER).setOutput(out);
    }

    @Test
    void snapshotFiltersNeedALicense() throws Exception {
        pgSchema("snapref", "CREATE TABLE t (id INT PRIMARY KEY)");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        snapshotReference(out).execute();
        // The report header shows the catalog and schema it snapshotted.
        assertTrue(out.toString().contains("Catalog & Schema: test / snapref"), out.toString());

        // Asking for snapshotFilters is enough to trigger the license check, even with valid
        // filter names.
        Exception e = assertThrows(Exception.class, () -> snapshotReference(new ByteArrayOutputStream()).addArgumentValue("snapshotFilters", "table,primarykey").execute());
        assertTrue(e.getMessage().contains("icense"), e.getMessage());
    }
}
