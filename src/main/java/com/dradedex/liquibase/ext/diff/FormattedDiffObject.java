package com.dradedex.liquibase.ext.diff;

import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

/**
 * One object of a diff; diffType is left out where the caller gives none.
 */
public class FormattedDiffObject {
    public String diffType;
    public String type;
    public String name;
    public String fullName;
    public String schema;

    public FormattedDiffObject(DatabaseObject databaseObject, String diffType) {
        this.diffType = StringUtil.trimToNull(diffType);
        this.type = databaseObject.getObjectTypeName();
        this.name = databaseObject.getName();
        this.fullName = databaseObject.toString();
        this.schema = databaseObject.getSchema() == null ? null : databaseObject.getSchema().getName();
    }
}
