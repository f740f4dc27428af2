package com.dradedex.liquibase.ext.reports;

import java.io.IOException;

/**
 * Where a rendered report goes. FileSystemReportWriter is the default; another one can be put in
 * the scope under {@link AbstractReport#REPORT_WRITER_SCOPE_KEY}.
 */
public interface ReportWriter {

    void write(String path, String name, String contents, ReportType reportType) throws IOException;

    void open(String path);
}
