/*
 * Models a table check constraint as a snapshot object whose name, table, body and disabled or
 * validate flags are stored as generic attributes under fixed keys. The table is its containing
 * object and supplies its schema.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * A check constraint of a table; its schema is the table's.
 */
public class CheckConstraint extends AbstractDatabaseObject {

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        // When no table is set, the array holds a single null.
        return new DatabaseObject[] {getTable()};
    }

    @Override
    public Schema getSchema() {
        Table table = getTable();
        // A constraint without a table gives a null schema instead of throwing.
        return table == null ? null : table.getSchema();
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public CheckConstraint setName(String name) {
        // The name, table and body setters return this for chaining, but setDisabled and
        // setValidate return nothing.
        setAttribute("name", name);
        return this;
    }

    public Table getTable() {
        return getAttribute("table", Table.class);
    }

    public CheckConstraint setTable(Table table) {
        setAttribute("table", table);
        return this;
    }

    public String getBody() {
        return getAttribute("body", String.class);
    }

    public CheckConstraint setBody(String body) {
        setAttribute("body", body);
        return this;
    }

    public void setDisabled(Boolean disabled) {
        setAttribute("disabled", disabled);
    }

    public void setValidate(Boolean validate) {
        setAttribute("validate", validate);
    }

    @Override
    public String toString() {
        Table table = getTable();
        // Example: table orders and name chk_qty give "orders.chk_qty"; without a table it is the
        // name alone, possibly null.
        return table == null ? getName() : table.getName() + "." + getName();
    }
}
