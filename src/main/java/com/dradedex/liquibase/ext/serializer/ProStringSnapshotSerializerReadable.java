/*
 * Extends the readable string snapshot serializer with a priority 100 above its parent's, so it
 * outranks the parent. It also adds CompositeType to the types that are expanded when nested and
 * DataTypeAttribute to the types that are skipped.
 */
package com.dradedex.liquibase.ext.serializer;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;

import java.util.Set;

import liquibase.serializer.core.string.StringSnapshotSerializerReadable;

public class ProStringSnapshotSerializerReadable extends StringSnapshotSerializerReadable {

    @Override
    public int getPriority() {
		// For example, a parent priority of 1 yields 101.
		return super.getPriority() + 100;
    }

    @Override
    protected Set<Class<?>> getExpandNestedTypes() {
        Set<Class<?>> expandNestedTypes = super.getExpandNestedTypes();
        expandNestedTypes.add(CompositeType.class);
        return expandNestedTypes;
    }

    @Override
    protected Set<Class<?>> getSkipDisplayingTypes() {
        Set<Class<?>> skipDisplayingTypes = super.getSkipDisplayingTypes();
        skipDisplayingTypes.add(DataTypeAttribute.class);
        return skipDisplayingTypes;
    }

}
