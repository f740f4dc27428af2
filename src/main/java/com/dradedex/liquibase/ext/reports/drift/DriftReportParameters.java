package com.dradedex.liquibase.ext.reports.drift;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the drift report template shows: the rows of a TextDriftReport and the unified SQL diff.
 */
@Getter
@AllArgsConstructor
public class DriftReportParameters {
    private final List<ReportObjectContainer> missing;
    private final List<ReportObjectContainer> unexpected;
    private final List<ReportObjectContainer> changed;
    private final String sqlDiff;
}
