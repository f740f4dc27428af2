package com.dradedex.liquibase.ext.reports.drift;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The rows of a drift report for one object type.
 */
@Getter
@AllArgsConstructor
public class ReportObjectContainer {
    private final String name;
    private final List<ReportObject> results;
}
