package com.dradedex.liquibase.ext.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON form of a diff: when, which two databases, and the missing, unexpected and changed
 * objects.
 */
public class FormattedDiffModel {
    public String created;
    public FormattedDiffDatabases databases;
    public List<FormattedDiffObject> missingObjects = new ArrayList<>();
    public List<FormattedDiffObject> unexpectedObjects = new ArrayList<>();
    public List<FormattedChangeObject> changedObjects = new ArrayList<>();
}
