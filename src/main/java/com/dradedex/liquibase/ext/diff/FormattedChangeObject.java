/*
 * One changed object of a diff together with its field differences, starting with an empty list.
 */
package com.dradedex.liquibase.ext.diff;

import java.util.ArrayList;
import java.util.List;

public class FormattedChangeObject {
    public FormattedDiffObject changedObject;
    public List<FormattedDifference> differences = new ArrayList<>();

    public FormattedChangeObject(FormattedDiffObject changedObject) {
        this.changedObject = changedObject;
    }
}
