/*
 * Tests the history service that records each executed changeset in a databasechangeloghistory
 * table, using PostgreSQL. One test runs the classpath history changelog and writes an entry after
 * every changeset. It then reads the entries back in full and in shortened form. Another swaps the
 * jdbc executor for a LoggingExecutor, so the table creation and insert are captured as SQL and
 * not run. The last checks entry-building rules without touching the database. These cover masked
 * and truncated arguments, truncated comments, tag precedence, values from the MDC and a null
 * changeset.
 */
package com.dradedex.liquibase.ext.history;

import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.TestDatabases;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.junit.jupiter.api.Test;

class StandardDatabaseChangeLogHistoryServiceTest {

    private final StandardDatabaseChangeLogHistoryService service = new StandardDatabaseChangeLogHistoryService();

    /**
     * The same history/changelog.xml from the classpath is parsed for each test. It has three
     * changesets, and the second carries the tag v2.
     */
    private static DatabaseChangeLog changelog(Database database) throws Exception {
        ClassLoaderResourceAccessor accessor = new ClassLoaderResourceAccessor();
        return ChangeLogParserFactory.getInstance().getParser("history/changelog.xml", accessor)
                .parse("history/changelog.xml", new ChangeLogParameters(database), accessor);
    }

    @Test
    void insertsAndReadsHistoryOfExecutedChangesets() throws Exception {
        pgSchema("history");
        Database database = TestDatabases.postgres("history");
        // The schema starts with no history table, so the first insert has to create it.
        assertFalse(service.historyTableExists(database));

        DatabaseChangeLog changeLog = changelog(database);
        AtomicBoolean createdTable = new AtomicBoolean();
        // Each changeset is run before its history entry is written, and the commit afterwards
        // makes the entry visible to the later reads.
        for (ChangeSet changeSet : changeLog.getChangeSets()) {
            changeSet.execute(changeLog, database);
            // The AtomicBoolean is set when this call had to create the history table, which
            // happens on the first insert here.
            service.insertHistoryEntry(changeSet, database, "EXECUTED", null, createdTable);
            database.commit();
        }
        assertTrue(createdTable.get());
        assertTrue(service.historyTableExists(database));

        // With true, the executed SQL comes back whole. The third changeset's SQL is longer than
        // 550 characters.
        List<DatabaseChangeLogHistoryEntry> entries = service.getHistoryEntries(database, true);
        assertEquals(3, entries.size());
        DatabaseChangeLogHistoryEntry first = entries.get(0);
        assertEquals("1", first.getId());
        assertEquals("ann", first.getAuthor());
        assertEquals("history/changelog.xml", first.getFilename());
        assertEquals("EXECUTED", first.getOutcome());
        assertEquals("dev", first.getContexts());
        assertEquals("first table", first.getComments());
        // The stored checksum is the one computed with the latest checksum version.
        assertEquals(changeLog.getChangeSets().get(0).generateCheckSum(liquibase.ChecksumVersion.latest()).toString(), first.getMd5Sum());
        // Executed SQL is stored schema-qualified, matching what the changeset ran in the history
        // schema.
        assertEquals("CREATE TABLE history.item (id INTEGER, note VARCHAR(600));", first.getExecutedSql());
        assertNotNull(first.getStart());
        assertNotNull(first.getEnd());
        assertNotNull(first.getDeploymentId());
        assertNotNull(first.getLiquibaseVersion());
        assertNotNull(first.getHostname());
        // The system user is the JVM's user.name.
        assertEquals(System.getProperty("user.name"), first.getSystemUser());
        assertEquals("v2", entries.get(1).getTag());
        assertTrue(entries.get(2).getExecutedSql().length() > 550);

        List<DatabaseChangeLogHistoryEntry> shortEntries = service.getHistoryEntries(database, false);
        // With false, executed SQL is cut to 501 characters. The third entry's SQL becomes its
        // first 501 characters, while the short first entry is unchanged.
        assertEquals(501, shortEntries.get(2).getExecutedSql().length());
        assertEquals(entries.get(2).getExecutedSql().substring(0, 501), shortEntries.get(2).getExecutedSql());
        assertEquals(first.getExecutedSql(), shortEntries.get(0).getExecutedSql());
    }

    @Test
    void loggingExecutorWritesTheSqlInsteadOfRunningIt() throws Exception {
        pgSchema("history_sql");
        Database database = TestDatabases.postgres("history_sql");
        ChangeSet changeSet = changelog(database).getChangeSets().get(0);
        // The executor registry is shared through the scope, so the original jdbc executor is
        // saved to be put back.
        ExecutorService executors = Scope.getCurrentScope().getSingleton(ExecutorService.class);
        Executor jdbc = executors.getExecutor("jdbc", database);
        StringWriter sql = new StringWriter();
        // The LoggingExecutor writes statements to the StringWriter instead of sending them to the
        // database.
        executors.setExecutor("jdbc", database, new LoggingExecutor(jdbc, sql, database));
        try {
            service.insertHistoryEntry(changeSet, database, "EXECUTED", null, new AtomicBoolean());
        } finally {
            // Restoring in finally keeps later code on this database from only logging SQL, even
            // if the insert throws.
            executors.setExecutor("jdbc", database, jdbc);
        }
        assertTrue(sql.toString().contains("CREATE TABLE history_sql.databasechangeloghistory"), sql.toString());
        assertTrue(sql.toString().contains("INSERT INTO history_sql.databasechangeloghistory"), sql.toString());
        // The CREATE TABLE was only logged, so the table still does not exist.
        assertFalse(service.historyTableExists(database));
    }

    @Test
    void entryRules() throws Exception {
        Database database = TestDatabases.postgres("public");
        List<ChangeSet> changeSets = changelog(database).getChangeSets();
        ChangeSet first = changeSets.get(0);
        // At 300 characters, the comment is over the 255-character limit the entry keeps.
        first.setComments("c".repeat(300));
        Map<String, Object> scope = new HashMap<>();
        scope.put("tag", "scopeTag");
        // Secrets passed as --password=abc or as --license-key followed by a separate value are
        // both masked. The 300-character tail pushes the joined arguments past 255.
        scope.put("commandArguments", new String[] {"--password=abc", "--license-key", "KEY", "x".repeat(300)});
        Scope.child(scope, () -> {
            DatabaseChangeLogHistoryEntry entry = service.buildEntry(first, "EXECUTED", null, database);
            // Masked options are written as the option and five stars with a space between, then
            // the output is cut to 255 characters.
            assertTrue(entry.getArguments().startsWith("--password ***** --license-key ***** xxx"), entry.getArguments());
            assertEquals(255, entry.getArguments().length());
            assertEquals(255, entry.getComments().length());
            // The first changeset has no tag of its own, so the scope's tag is used. The second
            // keeps its own v2 even inside the same scope.
            assertEquals("scopeTag", entry.getTag());
            assertEquals("v2", service.buildEntry(changeSets.get(1), "EXECUTED", null, database).getTag());
            // A key missing from the MDC is written as the text "null".
            assertEquals("null", entry.getCommand());
        });
        // A null changeset still gives an entry. Changeset fields stay null, end time is set, and
        // executed SQL reads as the text null.
        DatabaseChangeLogHistoryEntry noChangeSet = service.buildEntry(null, "FAILED", null, database);
        assertNull(noChangeSet.getId());
        assertNotNull(noChangeSet.getEnd());
        assertEquals("null", noChangeSet.getExecutedSql());
    }
}
