package com.dradedex.liquibase.ext.reports.drift;

import liquibase.structure.DatabaseObject;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * One row of a drift report. Equal by type and object string alone, so the same object found in
 * two snapshots gives the same map key.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode(of = {"type", "objectString"})
public class ReportObject {
    private final String type;
    private final String objectString;
    private final DatabaseObject databaseObject;
    private final DatabaseObject[] parentObjects;
}
