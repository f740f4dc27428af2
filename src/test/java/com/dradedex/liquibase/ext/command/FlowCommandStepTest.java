/*
 * Drives the flow command step end to end. It writes a flow YAML file into a temp directory and
 * runs it inside a scope that supplies resources and the Spring changelog settings. The tests
 * check what comes back: the returned status, text captured from the UI, and files or tables left
 * behind. They cover two things. First, liquibase and shell stages running in order, including a
 * failing stage that stops the stages after it. Second, strict parsing against unknown keys, and
 * whether temp shell scripts are kept.
 */
package com.dradedex.liquibase.ext.command;

import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.TestUi;
import com.dradedex.liquibase.ext.flow.action.FlowShellCommandChange;
import com.dradedex.liquibase.ext.integration.spring.SpringPropertiesForFlow;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CommandValidationException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.CompositeResourceAccessor;
import liquibase.resource.DirectoryResourceAccessor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlowCommandStepTest {

    /**
     * Returns the status that runFlow reports. A status of 0 means every stage passed, and 1 means
     * a stage failed. Strict parsing and keeping temp scripts are passed straight through. A null
     * database is enough for flows that run only shell actions.
     */
    private static int run(Path dir, String flow, boolean strict, boolean keep, Database database) throws Exception {
        Files.writeString(dir.resolve("flow.yaml"), flow);
        Map<String, Object> scope = new HashMap<>();
        // The temp directory comes first, so flow.yaml is found there. The classpath accessor
        // still supplies the history/changelog.xml the liquibase stage runs.
        scope.put(Scope.Attr.resourceAccessor.name(), new CompositeResourceAccessor(new DirectoryResourceAccessor(dir), new ClassLoaderResourceAccessor()));
        // A liquibase action in the flow takes its changelog and database from this scope entry,
        // not from the YAML.
        scope.put(SpringPropertiesForFlow.SCOPE_KEY, SpringPropertiesForFlow.of("history/changelog.xml", database));
        AtomicInteger status = new AtomicInteger();
        // Scope.child takes a runnable, so the status is passed out through an AtomicInteger.
        Scope.child(scope, () -> status.set(new FlowCommandStep().runFlow("flow.yaml", strict, null, keep, database, new ByteArrayOutputStream())));
        return status.get();
    }

    @Test
    void runsLiquibaseAndShellStages(@TempDir Path dir) throws Exception {
        pgSchema("flowtest");
        Database database = TestDatabases.postgres("flowtest");
        String flow = "stages:\n  migrate:\n    actions:\n      - type: liquibase\n        command: update\n"
                + "  check:\n    actions:\n      - type: shell\n        command: echo checked\n";
        // Both stages must pass, the update and then the echo.
        assertEquals(0, run(dir, flow, true, false, database));
        try (ResultSet tables = ((JdbcConnection) database.getConnection()).getMetaData().getTables(null, "flowtest", "item", null)) {
            assertTrue(tables.next(), "update ran with the Spring changelog");
        }

        // The second argument is null here, and the third is false, so the temp script is not
        // kept.
        FlowShellCommandChange shell = new FlowCommandStep().runShellCommand("echo out; echo err 1>&2", null, false);
        // The host's process builder joins stderr to stdout.
        assertEquals("out\nerr", shell.getStdout());
        assertEquals(0, shell.getReturnCode());
    }

    @Test
    void failingShellGivesStatusAndMessage(@TempDir Path dir) throws Exception {
        // The first stage exits with code 3. If the second stage ran, its touch would create the
        // never file, so that file's absence shows the flow stopped at the failure.
        String flow = "stages:\n  fail:\n    actions:\n      - type: shell\n        command: echo failing; exit 3\n"
                + "  never:\n    actions:\n      - type: shell\n        command: touch " + dir.resolve("never") + "\n";
        AtomicInteger status = new AtomicInteger();
        String ui = TestUi.capture(() -> status.set(run(dir, flow, true, false, null)));
        // The shell's own exit code 3 is reported in the message. The flow's status is 1.
        assertEquals(1, status.get());
        assertTrue(ui.contains("Flow stage 'fail' failed at 'echo failing; exit 3'") && ui.contains("returned a code of 3"), ui);
        assertFalse(Files.exists(dir.resolve("never")));
    }

    @Test
    void strictParsingRefusesUnknownKeys(@TempDir Path dir) throws Exception {
        // colour is not a known key of a shell action.
        String flow = "stages:\n  one:\n    actions:\n      - type: shell\n        command: echo hi\n        colour: red\n";
        CommandValidationException e = assertThrows(CommandValidationException.class, () -> run(dir, flow, true, false, null));
        assertTrue(e.getMessage().contains("Unknown key 'colour'"), e.getMessage());
        // Non-strict parsing accepts the same flow, ignores the extra key and runs it to success.
        assertEquals(0, run(dir, flow, false, false, null));
    }

    @Test
    void tempScriptsAreKeptOnlyWhenAsked() throws Exception {
        String kept = TestUi.capture(() -> new FlowCommandStep().runShellCommand("echo hi", null, true));
        // The offset 22 is the length of "Kept the shell script ", so the rest of the captured
        // line is the script path.
        Path script = Path.of(kept.substring(kept.indexOf("Kept the shell script ") + 22).trim());
        assertTrue(Files.exists(script), kept);
        // The test deletes the kept script itself, because keeping it means the step leaves it on
        // disk.
        Files.delete(script);
        String dropped = TestUi.capture(() -> new FlowCommandStep().runShellCommand("echo hi", null, false));
        assertFalse(dropped.contains("Kept"), dropped);
    }
}
