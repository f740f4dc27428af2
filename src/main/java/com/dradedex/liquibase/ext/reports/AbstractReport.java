/*
 * Renders a report to HTML and hands it to a writer. generateReport gets the text from
 * getReportString. That method compiles the one Mustache template named by the subclass under its
 * resource root, fills it with the subclass's parameters, and then swaps fixed marker strings for
 * shared classpath snippets. The writer then stores the result and may open it. Subclasses supply
 * the template, root, parameters and report type, while name and path are fixed at construction.
 */
package com.dradedex.liquibase.ext.reports;

import com.dradedex.liquibase.ext.config.ReportConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import liquibase.Scope;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.SafeMustacheFactory;
import liquibase.util.StreamUtil;

import lombok.Getter;

@Getter
public abstract class AbstractReport {
    public static final String REPORT_NOT_CREATED_MESSAGE = "For users with appropriate permissions and access, operation reports are available by setting 'LIQUIBASE_REPORT_PATH' to a dir with read/write capability. Suppress this message and disable report generation by setting the 'LIQUIBASE_REPORT_ENABLED' to false. Learn more at https://docs.liquibase.com/observability";
    public static final String REPORT_WRITER_SCOPE_KEY = "reportWriter";
    private final String name;
    private final String path;

    protected AbstractReport(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public void generateReport() {
        try {
            // The writer comes from the current Scope under REPORT_WRITER_SCOPE_KEY, so a caller
            // can install its own; with none set, a new FileSystemReportWriter is used.
            ReportWriter reportWriter = Scope.getCurrentScope().get(REPORT_WRITER_SCOPE_KEY, new FileSystemReportWriter());
            reportWriter.write(getPath(), getName(), getReportString(), getReportType());

            // Opening needs OPEN to be exactly TRUE, so an unset (null) value means no open. The
            // path opened is always built by FileSystemReportWriter.getPathWithSuffix, whichever
            // writer did the writing.
            if (Boolean.TRUE.equals(ReportConfiguration.OPEN.getCurrentValue())) {
                reportWriter.open(FileSystemReportWriter.getPathWithSuffix(getPath(), getName()));
            }
        } catch (final Exception reportGenerationException) {
            // QUIET only swaps the long guidance text for a short notice; both branches log and
            // message the user the same way.
            if (Boolean.TRUE.equals(ReportConfiguration.QUIET.getCurrentValue())) {
                final String message = "Could not generate report! Check your logs for more details.";
                Scope.getCurrentScope().getLog(getClass()).info(message, reportGenerationException);
                Scope.getCurrentScope().getUI().sendMessage(String.format("INFO: %s", message));
            } else {
                Scope.getCurrentScope().getLog(getClass()).info(REPORT_NOT_CREATED_MESSAGE, reportGenerationException);
                Scope.getCurrentScope().getUI().sendMessage(String.format("INFO: %s", REPORT_NOT_CREATED_MESSAGE));
            }
        }
    }

    public String getReportString() throws IOException {
        final Set<String> allowedTemplates = new HashSet<>();
        allowedTemplates.add(getTemplateName());

        // The factory may load just this one template name, resolved under the subclass's resource
        // root.
        final SafeMustacheFactory mustacheFactory = new SafeMustacheFactory(allowedTemplates, getTemplateResourceRoot());
        Mustache mustache = mustacheFactory.compile(getTemplateName());

        StringWriter writer = new StringWriter();
        mustache.execute(writer, getReportParameters()).flush();

        final String reportString = writer.toString();

        if (reportString != null) {
            return replacePlaceholders(reportString);
        }

        return null;
    }

    /**
     * Each marker is substituted only when present, so its snippet resource is read only for
     * templates that use it; String.replace swaps every occurrence of the marker.
     */
    private String replacePlaceholders(String html) throws IOException {
        if (html.contains("/* custom styling placeholder 6dd1d8be-a0e8-4074-977f-cea8a2497156 */")) {
            html = replacePlaceholder(html, "/* custom styling placeholder 6dd1d8be-a0e8-4074-977f-cea8a2497156 */", "liquibase/html/shared-drift-update-styling.css");
        }
        if (html.contains("// custom script placeholder 55394330-f5e0-40b3-a840-8862c7e1683b")) {
            html = replacePlaceholder(html, "// custom script placeholder 55394330-f5e0-40b3-a840-8862c7e1683b", "liquibase/html/shared-drift-update-script.js");
        }
        if (html.contains("<!-- header image placeholder 9288b8b9-dc31-4cdc-a806-330e1a147637 -->")) {
            html = replacePlaceholder(html, "<!-- header image placeholder 9288b8b9-dc31-4cdc-a806-330e1a147637 -->", "liquibase/html/liquibase-header-img-snippet.html");
        }

        return html;
    }

    private String replacePlaceholder(final String html, final String placeholderText, final String replacementFilepath) throws IOException {
        // Snippets are loaded through the current thread's context class loader and read as UTF-8.
        final InputStream replacementStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(replacementFilepath);
        return html.replace(placeholderText, StreamUtil.readStreamAsString(replacementStream, StandardCharsets.UTF_8.toString()));
    }

    protected abstract Object getReportParameters();

    protected abstract String getTemplateName();

    protected abstract String getTemplateResourceRoot();

    public abstract String getReportTypeName();

    public abstract ReportType getReportType();
}
