/*
 * Holds one attribute of a Postgres composite type: its name, declared type, position, optional
 * collation and parent CompositeType, each kept in the AbstractDatabaseObject attribute map under
 * a fixed key. Schema and containment are derived from the parent, so neither is known until the
 * parent is set.
 */
package com.dradedex.liquibase.ext.appdba.type;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class DataTypeAttribute extends AbstractDatabaseObject {

    @Override
    public String getSerializedObjectName() {
        return "typeAttribute";
    }

    /**
     * Attributes are included in default snapshots only while a pro license is valid.
     */
    @Override
    public boolean snapshotByDefault() {
        return LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        // With no parent set, this is a one-element array holding null.
        return new DatabaseObject[] {getParentType()};
    }

    @Override
    public Schema getSchema() {
        CompositeType compositeType = getParentType();
        // Null when no parent type has been set.
        return compositeType == null ? null : compositeType.getSchema();
    }

    /**
     * Stores the parent under parentType, the key that getParentType, getSchema,
     * getContainingObjects and toString read back.
     */
    public void setContainingObject(CompositeType container) {
        this.setAttribute("parentType", container);
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public DataTypeAttribute setName(String name) {
        setAttribute("name", name);
        return this;
    }

    public Integer getOrder() {
        return getAttribute("order", Integer.class);
    }

    public DataTypeAttribute setOrder( Integer order) {
        setAttribute("order", order);
        return this;
    }

    public String getType() {
        return getAttribute("type", String.class);
    }

    public DataTypeAttribute setType(String type) {
        setAttribute("type", type);
        return this;
    }

    public String getCollation() {
        return getAttribute("collation", String.class);
    }

    public DataTypeAttribute setCollation(String collation) {
        setAttribute("collation", collation);
        return this;
    }

    /**
     * Qualifies the name by parent and schema. Attribute zip of type addr in schema public prints
     * public.addr.zip, prints addr.zip when the schema has no name, and prints just zip when there
     * is no parent.
     */
    @Override
    public String toString() {
        if (getParentType() == null) return getName();

        String parentTypeName = getParentType().getName();
        if ((getParentType().getSchema() != null) && (getParentType().getSchema().getName() != null))
            parentTypeName = getParentType().getSchema().getName() + "." + parentTypeName;

        return parentTypeName + "." + getName();
    }

    public CompositeType getParentType() {
        return getAttribute("parentType", CompositeType.class);
    }
}
