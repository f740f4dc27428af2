/*
 * Tests reference validation on a snapshot built by hand, and the string helpers of
 * UnresolvedReference. The first test adds objects directly to the snapshot's "objects" collection
 * but leaves out the table one column points to and a column that a table lists. It then expects
 * validateReferences to report each missing target exactly once. The second test covers parsing of
 * "class#id" reference strings, equality and the display text.
 */
package com.dradedex.liquibase.ext.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import liquibase.database.core.PostgresDatabase;
import liquibase.snapshot.RestoredDatabaseSnapshot;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

import org.junit.jupiter.api.Test;

class SnapshotReferenceValidatorTest {

    @Test
    void listsEachReferenceToAMissingObjectOnce() throws Exception {
        // The snapshot is created directly from a PostgresDatabase with no connection and filled
        // by hand, not by snapshotting a live database.
        RestoredDatabaseSnapshot snapshot = new RestoredDatabaseSnapshot(new PostgresDatabase());
        Schema schema = new Schema((String) null, "public");
        schema.setSnapshotId("s1");
        Table kept = (Table) new Table().setName("kept").setSchema(schema);
        kept.setSnapshotId("t1");
        // The table "missing" and the column "ghost" get snapshot ids but are never added to the
        // collection, so references to them cannot resolve.
        Table missing = (Table) new Table().setName("missing");
        missing.setSnapshotId("t9");
        Column orphan = new Column("a").setRelation(missing);
        orphan.setSnapshotId("c1");
        Column ghost = new Column("ghost");
        ghost.setSnapshotId("c9");
        Column b = new Column("b").setRelation(kept);
        b.setSnapshotId("c2");
        // ghost is listed twice, yet only one entry is expected for it, so repeated references to
        // the same target collapse into one.
        kept.setAttribute("columns", List.of(b, ghost, ghost));
        // The objects go straight into the raw collection returned by
        // getSerializableFieldValue("objects").
        DatabaseObjectCollection objects = (DatabaseObjectCollection) snapshot.getSerializableFieldValue("objects");
        objects.add(schema);
        objects.add(kept);
        objects.add(orphan);
        objects.add(b);

        List<UnresolvedReference> unresolved = SnapshotReferenceValidator.validateReferences(snapshot);
        assertEquals(2, unresolved.size(), unresolved.toString());
        // Here the last argument carries the missing object's name ("missing", "ghost"), while
        // references loaded from a file in the test above carry null.
        assertTrue(unresolved.contains(new UnresolvedReference("Column", "a", "relation", "liquibase.structure.core.Table#t9", "Table", "missing")));
        assertTrue(unresolved.contains(new UnresolvedReference("Table", "kept", "columns", "liquibase.structure.core.Column#c9", "Column", "ghost")));
        // A null snapshot yields an empty list rather than an exception.
        assertTrue(SnapshotReferenceValidator.validateReferences(null).isEmpty());
    }

    @Test
    void referenceStringsAndEquality() {
        // A snapshot reference needs a dotted class name, a "#" and a non-empty id. "Table#1a"
        // fails for lacking the package part, and the "Table#" case fails for lacking the id.
        assertTrue(UnresolvedReference.isSnapshotReference("liquibase.structure.core.Table#1a"));
        assertFalse(UnresolvedReference.isSnapshotReference("Table#1a"));
        assertFalse(UnresolvedReference.isSnapshotReference("liquibase.structure.core.Table#"));
        assertFalse(UnresolvedReference.isSnapshotReference("plain text"));
        assertFalse(UnresolvedReference.isSnapshotReference(null));
        // The type is the simple class name between the last dot and the "#", and the id is
        // whatever follows the "#".
        assertEquals("Table", UnresolvedReference.extractReferencedType("liquibase.structure.core.Table#1a"));
        assertEquals("1a", UnresolvedReference.extractSnapshotId("liquibase.structure.core.Table#1a"));
        assertNull(UnresolvedReference.extractSnapshotId("no reference"));
        assertNull(UnresolvedReference.extractReferencedType(null));

        // Two references built from the same six values are equal and hash alike, and changing
        // only the attribute name makes them unequal.
        UnresolvedReference one = new UnresolvedReference("Column", "a", "relation", "x.Table#1", "Table", null);
        assertEquals(one, new UnresolvedReference("Column", "a", "relation", "x.Table#1", "Table", null));
        assertEquals(one.hashCode(), new UnresolvedReference("Column", "a", "relation", "x.Table#1", "Table", null).hashCode());
        assertNotEquals(one, new UnresolvedReference("Column", "a", "other", "x.Table#1", "Table", null));
        // The display text follows the pattern "<type> '<name>' attribute '<attr>' references
        // <target type> (<reference>) which is not in the snapshot". With a null target name,
        // nothing more is added.
        assertEquals("Column 'a' attribute 'relation' references Table (x.Table#1) which is not in the snapshot", one.toDisplayString());
    }
}
