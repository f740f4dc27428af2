/*
 * The kind of report passed to ReportWriter.write; DRIFT is the only one.
 */
package com.dradedex.liquibase.ext.reports;

public enum ReportType {
    DRIFT
}
