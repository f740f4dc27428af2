/*
 * Tests how SnapshotControlUtil turns a filter string into the set of types a SnapshotControl
 * includes, and the sorted list of standard type names it reports.
 */
package com.dradedex.liquibase.ext.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import liquibase.database.core.PostgresDatabase;

import org.junit.jupiter.api.Test;

class SnapshotControlUtilTest {

    /**
     * Maps the included classes to their simple names in a TreeSet, so the results compare without
     * regard to order.
     */
    private static Set<String> types(String filters) {
        return SnapshotControlUtil.createSnapshotControl(new PostgresDatabase(), filters).getTypesToInclude().stream()
                .map(Class::getSimpleName).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void filtersAddTheTypesTheyNeed() {
        // The host's SnapshotControl itself adds Table and View for a primary key, and more for an index.
        assertTrue(types("primarykey").containsAll(Set.of("PrimaryKey", "Index", "Column")), types("primarykey").toString());
        assertTrue(types("index").containsAll(Set.of("Index", "Column")), types("index").toString());
        // The filter "table" yields exactly Table and View and nothing more.
        assertEquals(Set.of("Table", "View"), types("table"));
    }

    @Test
    void standardTypesAreListedSorted() {
        String types = SnapshotControlUtil.getStandardTypes();
        // The names are comma-separated in alphabetical order. Only the start and end of the list
        // are checked.
        assertTrue(types.startsWith("Catalog, CheckConstraint, Column, ForeignKey, Index, PrimaryKey, Schema, Sequence"), types);
        assertTrue(types.endsWith("Table, UniqueConstraint, View"), types);
    }
}
