/*
 * Checks two report helpers: building the output path for a report file, and making command-line
 * arguments fit for display by hiding secrets.
 */
package com.dradedex.liquibase.ext.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReportRulesTest {

    @Test
    void pathWithSuffix() {
        // .html is added when the name lacks it. A trailing slash on the directory is not doubled.
        assertEquals("reports/drift.html", FileSystemReportWriter.getPathWithSuffix("reports/", "drift"));
        // A separator is added, and a name that already ends in .html in any case keeps its
        // suffix.
        assertEquals("reports/x.HTML", FileSystemReportWriter.getPathWithSuffix("reports", "x.HTML"));
        // A directory argument that itself ends in .html, after its trailing slash is dropped, is
        // used as the file path, and the name is ignored.
        assertEquals("out/r.Html", FileSystemReportWriter.getPathWithSuffix("out/r.Html/", "ignored"));
    }

    @Test
    void displayArgsSanitiseUrlsAndMaskSecrets() {
        // Null arguments give an empty string.
        assertEquals("", ReportUtils.getDisplayArgs(null));
        // Password parameters inside JDBC URLs are masked, whether the URL comes as --url=value or
        // as a separate value. Options are written with a space, not an equals sign.
        assertEquals("--url jdbc:postgresql://h/db?password=***** --reference-url jdbc:postgresql://h/db?password=***** update",
                ReportUtils.getDisplayArgs(new String[] {"--url=jdbc:postgresql://h/db?password=secret", "--reference-url", "jdbc:postgresql://h/db?password=secret", "update"}));
        // Only secret options are masked, and each one is masked every time it appears, while
        // --username keeps its value.
        assertEquals("--password ***** --license-key ***** --username bob --password *****",
                ReportUtils.getDisplayArgs(new String[] {"--password=abc", "--license-key", "KEY", "--username", "bob", "--password=my-url-secret"}));
    }
}
