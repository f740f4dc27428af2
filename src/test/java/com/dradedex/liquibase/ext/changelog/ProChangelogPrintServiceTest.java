/*
 * Runs the changelog print service against one real diff of two PostgreSQL schemas and checks how
 * the objects-changelog setting splits the output. The diff is built once before any test. Each
 * test then gets a fresh service wrapping that diff and runs it inside a scope built by scope().
 * That scope carries the parsed setting, the directory for external object files and the database
 * short name. Depending on the setting, CREATE statements either move into per-object files that
 * the main changelog includes, or all stay in the main file.
 */
package com.dradedex.liquibase.ext.changelog;

import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.storedlogic.ProFormattedSqlChangeLogSerializer;
import com.dradedex.liquibase.ext.util.ObjectsChangelogUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.resource.PathResource;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.core.Column;
import liquibase.structure.core.Data;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProChangelogPrintServiceTest {

    /**
     * Kept past setup because scope() needs it to put the database short name into every test
     * scope.
     */
    private static Database reference;
    /**
     * Shared by every test. Each test wraps it in a new DiffToChangeLog, so no printing state
     * carries over between tests.
     */
    private static DiffResult diffResult;

    /**
     * The raw Class array and HashSet are needed because the host's CompareControl wants a set of
     * object classes that a typed Set.of(types) does not match.
     */
    @BeforeAll
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void diff() throws Exception {
        // The reference schema holds two tables, one view on t_a and two rows in t_a. The target
        // schema is left empty, so every reference object shows up as missing and lands in the
        // generated changelog.
        pgSchema("pcref", "CREATE TABLE t_a (id INT PRIMARY KEY, name VARCHAR(20))", "CREATE TABLE t_b (id INT PRIMARY KEY)",
                "CREATE VIEW v AS SELECT id FROM t_a", "INSERT INTO t_a VALUES (1, 'one'), (2, 'two')");
        pgSchema("pctgt");
        reference = TestDatabases.postgres("pcref");
        // Maps the reference schema onto the target schema, so objects are compared by name and
        // not by schema.
        CompareControl.SchemaComparison[] schemas = {new CompareControl.SchemaComparison(new CatalogAndSchema(null, "pcref"), new CatalogAndSchema(null, "pctgt"))};
        Database target = TestDatabases.postgres("pctgt");
        // Data is included so the two t_a rows come out as INSERT statements. The same types drive
        // both snapshots and the comparison.
        Class[] types = {Table.class, Column.class, PrimaryKey.class, View.class, Data.class};
        diffResult = DiffGeneratorFactory.getInstance().compare(reference, target, new SnapshotControl(reference, types), new SnapshotControl(target, types),
                new CompareControl(schemas, new HashSet(Set.of(types))));
    }

    private static ProChangelogPrintService service() {
        // The three false flags leave catalog, schema and tablespace out of the generated SQL.
        // That is why the tests expect unqualified names such as CREATE TABLE t_a.
        DiffToChangeLog diffToChangeLog = new DiffToChangeLog(diffResult, new DiffOutputControl(false, false, false, null));
        // The change set path ends in .postgresql.sql. The include lines and external file names
        // in the tests end the same way.
        diffToChangeLog.setChangeSetPath("changelog.postgresql.sql");
        ProChangelogPrintService service = new ProChangelogPrintService();
        service.setDiffToChangeLog(diffToChangeLog);
        return service;
    }

    /**
     * Every printing call must run inside this scope, because the service reads the
     * objects-changelog value, the external files directory and the database short name from it.
     * External files go under dir/objects, which matches the objects/ prefix in the include lines.
     */
    private static Map<String, Object> scope(String objectsChangelog, Path dir) throws Exception {
        Map<String, Object> values = new HashMap<>();
        // The raw setting is passed through the util, so an invalid value fails here, before any
        // printing starts.
        values.put("DiffToChangeLog.objectsChangelog", ObjectsChangelogUtil.handleObjectsChangelogString(objectsChangelog));
        values.put("DiffToChangeLog.externalFilesDir", new PathResource("objects", dir.resolve("objects")));
        ObjectsChangelogUtil.putDatabaseShortNameInScope(reference, values);
        return values;
    }

    @Test
    void withoutLicenseNotChosen() {
        // Built without the test's scope or diff, the service reports priority -1, so the host's
        // priority-based lookup does not pick it.
        assertEquals(-1, new ProChangelogPrintService().getPriority());
    }

    @Test
    void tablesAndViewsGoToFilesOfTheirOwn(@TempDir Path dir) throws Exception {
        Path main = dir.resolve("changelog.postgresql.sql");
        // With table and view chosen, each of t_a, t_b and v gets its own file. The main changelog
        // keeps only include lines and the data INSERTs.
        Scope.child(scope("table,view", dir), () -> service().printNew(new ProFormattedSqlChangeLogSerializer(), new PathResource("changelog.postgresql.sql", main)));
        String mainText = Files.readString(main);
        for (String file : new String[] {"tables/t_a", "tables/t_b", "views/v"}) {
            assertTrue(mainText.contains("-- include file:objects/" + file + ".postgresql.sql relativeToChangelogFile:true errorIfMissing:true"), mainText);
        }
        assertTrue(mainText.contains("INSERT INTO t_a (id, name) VALUES (1, 'one');"), mainText);
        // No CREATE statement may remain in the main file, since every table and view went to an
        // external file.
        assertFalse(mainText.contains("CREATE"), mainText);
        // The INT primary key column comes out as INTEGER NOT NULL in the table's own file.
        assertTrue(Files.readString(dir.resolve("objects/tables/t_a.postgresql.sql")).contains("CREATE TABLE t_a (id INTEGER NOT NULL"));
        assertTrue(Files.readString(dir.resolve("objects/views/v.postgresql.sql")).contains("CREATE VIEW v AS SELECT"));

        // print writes the changelog to the stream, not to the resource, but external files still
        // go to disk under the scope's directory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Path printed = dir.resolve("printed");
        // The scope lists only view this time, and a fresh directory keeps the files from the
        // first half apart.
        Scope.child(scope("view", printed), () -> service().print(new PathResource("changelog.postgresql.sql", printed.resolve("changelog.postgresql.sql")),
                new PrintStream(out, true), new ProFormattedSqlChangeLogSerializer()));
        assertTrue(out.toString().contains("-- include file:objects/views/v.postgresql.sql"), out.toString());
        // Tables are not split out under the view-only setting, so CREATE TABLE stays in the
        // printed main text.
        assertTrue(out.toString().contains("CREATE TABLE t_b"), out.toString());
        assertTrue(Files.readString(printed.resolve("objects/views/v.postgresql.sql")).contains("CREATE VIEW v"));
    }

    @Test
    void noneKeepsEverythingInTheMainFile(@TempDir Path dir) throws Exception {
        Path main = dir.resolve("changelog.postgresql.sql");
        // With none, nothing is split out.
        Scope.child(scope("none", dir), () -> service().printNew(new ProFormattedSqlChangeLogSerializer(), new PathResource("changelog.postgresql.sql", main)));
        String mainText = Files.readString(main);
        assertTrue(mainText.contains("CREATE TABLE t_a") && mainText.contains("CREATE VIEW v") && mainText.contains("INSERT INTO t_a"), mainText);
        assertFalse(mainText.contains("include"), mainText);
        // The objects directory is never even created when the setting is none.
        assertFalse(Files.exists(dir.resolve("objects")));
    }

    @Test
    void unknownObjectsChangelogValueIsRefused() {
        // trigger is not an accepted value, and the message lists the accepted ones.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ObjectsChangelogUtil.handleObjectsChangelogString("table,trigger"));
        assertEquals("\nWARNING:  Object changelogs value 'table,trigger' is not valid.  Valid object changelogs values include: none, all, table, view, dml", e.getMessage());
        // Case and spaces around each item are tolerated when checking. The valid value comes back
        // exactly as given, not normalised.
        assertEquals(" Table , VIEW", ObjectsChangelogUtil.handleObjectsChangelogString(" Table , VIEW"));
    }
}
