/*
 * Drives the drift report from a fixture diff: TextDriftReport sorts the differences into missing,
 * unexpected and changed containers, UnifiedDiffUtil turns them into a unified SQL diff, and
 * DriftReport writes both into an HTML file while announcing it on the UI. A second test points
 * the report at a path that cannot hold the file.
 */
package com.dradedex.liquibase.ext.reports.drift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.DiffFixture;
import com.dradedex.liquibase.ext.TestUi;
import com.dradedex.liquibase.ext.reports.AbstractReport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.diff.DiffResult;
import liquibase.structure.core.PrimaryKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriftReportTest {

    private static List<String> rows(List<ReportObjectContainer> containers) {
        // Flattens each container into lines made of the container name, a space and the object
        // string, e.g. "Table(s) only_ref", in container order and then result order.
        return containers.stream().flatMap(c -> c.getResults().stream().map(r -> c.getName() + " " + r.getObjectString())).collect(Collectors.toList());
    }

    @Test
    void diffOfTwoSchemasGivesReportRowsSqlDiffAndHtml(@TempDir Path dir) throws Exception {
        DiffResult diff = DiffFixture.diffResult();
        TextDriftReport text = new TextDriftReport(diff);
        assertEquals(List.of("Column(s) diffref.only_ref.id", "Table(s) only_ref"), rows(text.getMissing()));
        assertEquals(List.of("Column(s) difftgt.only_tgt.id", "Table(s) only_tgt"), rows(text.getUnexpected()));
        assertEquals(List.of("Column(s) diffref.shared.name: type changed from 'varchar(50 BYTE)' to 'varchar(100 BYTE)'"), rows(text.getChanged()));

        String sqlDiff = UnifiedDiffUtil.generateUnifiedSqlDiff(text);
        // The hunk header -1,0 +1,1 means no target lines and one source line, so a table that
        // only the reference has shows up as an added CREATE.
        assertTrue(sqlDiff.contains("--- target\n+++ source | Changes on: table: only_ref\n@@ -1,0 +1,1 @@\n+CREATE TABLE diffref.only_ref (id INTEGER);"), sqlDiff);
        assertTrue(sqlDiff.contains("+++ source | Changes on: table: only_tgt\n@@ -1,1 +1,0 @@\n-CREATE TABLE difftgt.only_tgt (id INTEGER);"), sqlDiff);
        assertTrue(sqlDiff.contains("+++ source | Changes on: table: shared\n"), sqlDiff);
        // For the changed column, the target's VARCHAR(100) line is removed and the reference's
        // VARCHAR(50) line is added, matching the change reported above.
        assertTrue(sqlDiff.contains("\n-  name VARCHAR(100),\n+  name VARCHAR(50),\n"), sqlDiff);
        // A primary key without a name, as some databases report, still gives the table's SQL.
        diff.getReferenceSnapshot().get(PrimaryKey.class).forEach(pk -> pk.setName(null));
        assertTrue(UnifiedDiffUtil.generateUnifiedSqlDiff(text).contains("+++ source | Changes on: table: shared\n"));

        // sqlDiff was captured before the key names were cleared, and that string is the one the
        // HTML embeds.
        DriftReportParameters parameters = new DriftReportParameters(text.getMissing(), text.getUnexpected(), text.getChanged(), sqlDiff);
        String ui = TestUi.capture(() -> new DriftReport("drift", dir.toString(), parameters).generateReport());
        String html = Files.readString(dir.resolve("drift.html"));
        assertTrue(ui.contains("* File '" + dir.resolve("drift.html") + "' was created."), ui);
        assertTrue(html.contains("<h3>Table(s)</h3>\n<ul><li>only_ref</li></ul>"), html);
        assertTrue(html.contains("<li>only_tgt</li>") && html.contains("<li>diffref.shared.name: type changed"), html);
        assertTrue(html.contains("+CREATE TABLE diffref.only_ref (id INTEGER);"), html);
        assertTrue(html.contains("<style>") && !html.contains("placeholder"), html);
    }

    @Test
    void reportThatCannotBeWrittenGivesInfoMessage(@TempDir Path dir) throws Exception {
        // A plain file takes the place of the output directory, so drift.html cannot be created
        // beneath it.
        Files.writeString(dir.resolve("file"), "x");
        DriftReportParameters parameters = new DriftReportParameters(List.of(), List.of(), List.of(), "");
        String ui = TestUi.capture(() -> new DriftReport("drift", dir.resolve("file").toString(), parameters).generateReport());
        // trim drops the line ending; the output must be this one info line and nothing else.
        assertEquals("INFO: " + AbstractReport.REPORT_NOT_CREATED_MESSAGE, ui.trim());
    }
}
