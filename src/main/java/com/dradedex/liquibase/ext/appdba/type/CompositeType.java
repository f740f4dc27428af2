/*
 * Snapshot object for a composite type whose name, schema and attribute list are all entries of
 * the inherited attribute map; setTypeAttribute links each attribute back to this type before
 * adding it.
 */
package com.dradedex.liquibase.ext.appdba.type;

import java.util.ArrayList;
import java.util.List;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * A PostgreSQL composite type, holding its attributes in order under "typeAttributes".
 */
public class CompositeType extends AbstractDatabaseObject {

    public CompositeType() {
        // Seeding an empty list here lets getTypeAttributes and setTypeAttribute work without a
        // null check.
        setAttribute("typeAttributes", new ArrayList<DataTypeAttribute>());
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

    @Override
    public boolean snapshotByDefault() {
        // Snapshots include this type only while a valid Pro license is present.
        return LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        return new DatabaseObject[] {getSchema()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public CompositeType setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    public CompositeType setSchema(Schema schema) {
        setAttribute("schema", schema);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<DataTypeAttribute> getTypeAttributes() {
        return getAttribute("typeAttributes", List.class);
    }

    public void setTypeAttribute(DataTypeAttribute typeAttribute) {
        // Each call appends, so adding the same attribute twice lists it twice.
        typeAttribute.setContainingObject(this);
        getTypeAttributes().add(typeAttribute);
    }

    @Override
    public String toString() {
        Schema schema = getSchema();
        // Schema "public" and name "addr" give "public.addr"; with no schema, or a schema without
        // a name, the result is just "addr".
        return schema == null || schema.getName() == null ? getName() : schema.getName() + "." + getName();
    }
}
