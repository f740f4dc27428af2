/*
 * Supplies the drift report's template (drift-report.html under liquibase/html) and uses its
 * DriftReportParameters as the Mustache context. After the base class has rendered the template
 * and replaced its markers, getReportString additionally injects the drift header file and the
 * header image snippet. The report name and path go straight to the base class, which decides
 * where the output is written.
 */
package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.reports.AbstractReport;
import com.dradedex.liquibase.ext.reports.ReportType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import liquibase.Scope;
import liquibase.util.StreamUtil;

public class DriftReport extends AbstractReport {
    private static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html";
    private static final String TEMPLATE_NAME = "drift-report.html";
    private final DriftReportParameters driftReportParameters;

    public DriftReport(String name, String path, DriftReportParameters driftReportParameters) {
        super(name, path);
        this.driftReportParameters = driftReportParameters;
    }

    @Override
    protected Object getReportParameters() {
        return driftReportParameters;
    }

    @Override
    protected String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    protected String getTemplateResourceRoot() {
        return TEMPLATE_RESOURCE_ROOT;
    }

    @Override
    public String getReportTypeName() {
        return "Drift";
    }

    @Override
    public ReportType getReportType() {
        return ReportType.DRIFT;
    }

    @Override
    public String getReportString() throws IOException {
        // The base class has already replaced the shared placeholder markers in this text.
        String reportString = super.getReportString();

        if (reportString != null) {
            final String driftReportFilepath = "liquibase/html/drift-report-header.html";
            final String headerImageSnippetFilepath = "liquibase/html/liquibase-header-img-snippet.html";
            // Both streams are opened together and closed by try-with-resources, even if a
            // replacement fails.
            try (final InputStream driftHeaderFooterStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(driftReportFilepath);
                InputStream headerImageSnippetStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(headerImageSnippetFilepath);) {
                reportString = reportString.replace("<!-- styling and javascript placeholder 16fce428-a19f-468e-9512-9a490b3b602d -->",
                    StreamUtil.readStreamAsString(driftHeaderFooterStream, StandardCharsets.UTF_8.toString()));
                // This runs after the header file is inserted, so a header image marker brought in
                // by that file is also replaced.
                reportString = reportString.replace("<!-- header image placeholder 9288b8b9-dc31-4cdc-a806-330e1a147637 -->",
                    StreamUtil.readStreamAsString(headerImageSnippetStream, StandardCharsets.UTF_8.toString()));
            } catch (final Exception exception) {
                Scope.getCurrentScope().getLog(getClass()).severe("Failed to load the javascript and css dependencies for the generated drift report.", exception);
            }
        }

        return reportString;
    }
}
