/*
 * Snapshot object for a synonym, kept in AbstractDatabaseObject's attribute map under "name" and
 * "schema"; the schema is its only containing object.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

public class Synonym extends AbstractDatabaseObject {

    @Override
    public DatabaseObject[] getContainingObjects() {
        return new DatabaseObject[] {getSchema()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public Synonym setName(String name) {
        // Returns this so that calls can be chained.
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }
}
