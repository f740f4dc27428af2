/*
 * Writes report text to a location resolved through Liquibase resource handling and can open it in
 * the desktop browser. write turns a report path and name into an HTML file path with
 * getPathWithSuffix and finds or creates the resource. It then overwrites the file in the
 * configured output encoding and tells the user whether the file was created or updated. open
 * works on its own and is skipped when HEADLESS is set.
 */
package com.dradedex.liquibase.ext.reports;

import com.dradedex.liquibase.ext.config.ReportConfiguration;
import com.dradedex.liquibase.ext.util.EnvironmentUtils;
import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;

import org.apache.commons.lang3.SystemUtils;

public class FileSystemReportWriter implements ReportWriter {
    @Override
    public void open(String path) {
        if (Boolean.TRUE.equals(GlobalConfiguration.HEADLESS.getCurrentValue())) {
            Scope.getCurrentScope().getLog(ReportUtils.class).info("Not opening report, headless is set");
            return;
        }

        // Every failure while opening, including a missing desktop, is logged as a warning and not
        // rethrown.
        try {
            Desktop desktop = null;
            if (Desktop.isDesktopSupported()) {
                desktop = Desktop.getDesktop();
            }

            if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
                // On Linux, open through xdg-open, but only when it is installed
                if (SystemUtils.IS_OS_LINUX) {
                    // which prints the tool's location when xdg-open is found. Reading one byte is
                    // enough to tell output (found) from -1 (no output), and xdg-open is then
                    // launched without waiting for it.
                    Process proc = Runtime.getRuntime().exec(new String[]{"which", "xdg-open"});
                    try (InputStream whichOutput = proc.getInputStream()) {
                        int result = whichOutput.read();
                        if (result != -1) {
                            Runtime.getRuntime().exec(new String[]{"xdg-open", path});
                        }
                    }
                } else {
                    desktop.open(new File(path));
                }
                Scope.getCurrentScope().getLog(ReportUtils.class).fine("Opened report in browser: " + path);
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(ReportUtils.class).warning("Could not open report in browser!", e);
        }

    }

    @Override
    public void write(String path, String name, String contents, ReportType reportType) throws IOException {
        final String maybeRelativePath = getPathWithSuffix(path, name);
        Resource resource = ResourceUtil.getResource(maybeRelativePath);

        // Existence is read before createResourceIfNeeded so the final message can say created,
        // rather than updated, for a file that did not exist beforehand.
        final boolean resourceCreated = !resource.exists();
        resource = createResourceIfNeeded(maybeRelativePath, resource);

        // Truncating makes a shorter report replace the old file entirely instead of leaving stale
        // trailing bytes; createIfNeeded covers a resource that was only just resolved.
        try (final OutputStream reportOutputStream = resource.openOutputStream(new OpenOptions().setTruncate(true).setCreateIfNeeded(true))) {
            reportOutputStream.write(contents.getBytes(GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue()));
        }

        final String fullyQualifiedPath = ProStringUtil.stripUriPrefix(resource.getUri());
        logReportCreated(resourceCreated, fullyQualifiedPath);
    }

    private Resource createResourceIfNeeded(final String maybeRelativePath, final Resource resource) throws IOException {
        // Only a NotFoundResource from the first lookup is replaced: the PathHandlerFactory is
        // asked for a resource at the same path, which the write can then create.
        if (!(resource instanceof ResourceAccessor.NotFoundResource)) {
            return resource;
        }
        return Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(maybeRelativePath);
    }

    /**
     * Builds the HTML file path. One trailing slash is dropped, and a path already ending in .html
     * (any case) is used as is; otherwise the name is appended, with .html added unless it already
     * ends that way. Example: "reports/" and "drift" give "reports/drift.html", "out/r.HTML" is
     * returned unchanged, and "reports" with "d.html" gives "reports/d.html".
     */
    public static String getPathWithSuffix(final String reportPath, final String name) {
        String modifiedReportPath = reportPath;
        if (modifiedReportPath.endsWith("/")) {
            modifiedReportPath = modifiedReportPath.substring(0, modifiedReportPath.length() - 1);
        }
        if (modifiedReportPath.toLowerCase().endsWith(".html")) {
            return modifiedReportPath;
        }

        final String fullPath;
        if (name.toLowerCase().endsWith(".html")) {
            fullPath = String.format("%s/%s", modifiedReportPath, name);
        } else {
            fullPath = String.format("%s/%s.%s", modifiedReportPath, name, "html");
        }
        return fullPath;
    }

    private void logReportCreated(final boolean resourceCreated, final String fullyQualifiedPath) {
        // With QUIET set, only a one-line location notice goes to the UI and nothing is logged.
        if (Boolean.TRUE.equals(ReportConfiguration.QUIET.getCurrentValue())) {
            Scope.getCurrentScope().getUI().sendMessage(String.format("A report was generated at: %s", fullyQualifiedPath));
            return;
        }
        final String messageTemplate = "Secure %s Report %s!\n* File '%s' was %s.\n** To suppress %s reports add command arg 'liquibase %s --report-enabled=false'\n** To suppress all Secure Reports set liquibase.reports.enabled=false, or LIQUIBASE_REPORTS_ENABLED=false";
        // The template takes the command name three times and its CLI form once, so the
        // suppression hint names the command that produced the report.
        final String commandName = EnvironmentUtils.findCommandName();
        final String cliCommandName = ProStringUtil.buildCLICommandName(commandName);
        final String message;

        if (resourceCreated) {
            message = String.format(messageTemplate, commandName, "created", fullyQualifiedPath, "created", commandName, cliCommandName);
        } else {
            message = String.format(messageTemplate, commandName, "updated", fullyQualifiedPath, "updated", commandName, cliCommandName);
        }

        Scope.getCurrentScope().getLog(getClass()).info(message);
        Scope.getCurrentScope().getUI().sendMessage(message);
    }
}
