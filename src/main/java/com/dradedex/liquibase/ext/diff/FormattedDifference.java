/*
 * One differing field of a changed object, with both values turned into strings.
 */
package com.dradedex.liquibase.ext.diff;

import liquibase.diff.Difference;

public class FormattedDifference {
    public String field;
    public String referenceValue;
    public String comparedValue;

    public static FormattedDifference fromDifference(Difference difference) {
        FormattedDifference formattedDifference = new FormattedDifference();
        formattedDifference.field = difference.getField();
        // Null stays null rather than becoming the text null, so FormattedDiffSerializer leaves
        // the field out.
        formattedDifference.referenceValue = difference.getReferenceValue() == null ? null : difference.getReferenceValue().toString();
        formattedDifference.comparedValue = difference.getComparedValue() == null ? null : difference.getComparedValue().toString();
        return formattedDifference;
    }
}
