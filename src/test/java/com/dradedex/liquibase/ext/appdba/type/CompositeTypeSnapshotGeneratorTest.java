/*
 * Checks the composite-type snapshot generator against a live PostgreSQL schema holding one table
 * and two composite types. The schema is built once, and the static database is shared by every
 * test. Most tests take a snapshot of the schema, run the generator's addTo on its Schema object,
 * then inspect the CompositeType and DataTypeAttribute objects it attached. The last test feeds
 * those objects into the snapshot and checks the readable text serializer's output.
 */
package com.dradedex.liquibase.ext.appdba.type;

import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.serializer.ProStringSnapshotSerializerReadable;

import java.util.List;
import java.util.stream.Collectors;

import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.serializer.SnapshotSerializerFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Schema;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CompositeTypeSnapshotGeneratorTest {

    private static Database database;

    @BeforeAll
    static void createTypes() throws Exception {
        // address gives its street attribute an explicit "C" collation and mixes TEXT, VARCHAR and
        // CHAR, while point2 has two INT attributes.
        pgSchema("comptypes", "CREATE TABLE holder (id INT)",
                "CREATE TYPE point2 AS (x INT, y INT)",
                "CREATE TYPE address AS (street TEXT COLLATE \"C\", city VARCHAR(40), zip CHAR(5))");
        database = TestDatabases.postgres("comptypes");
    }

    private Schema snapshotWithTypes(String allCatalogs) throws Exception {
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema(null, "comptypes"), database, new SnapshotControl(database));
        // addToFindsBothTypesWithAttributesInOrder calls this with null and with a two-name list,
        // so each assertion must hold with and without this scratch entry.
        if (allCatalogs != null) {
            snapshot.setScratchData("DatabaseSnapshot.allCatalogsString", allCatalogs);
        }
        // Takes the first Schema of the snapshot as the comptypes schema.
        Schema schema = snapshot.get(Schema.class).iterator().next();
        new CompositeTypeSnapshotGenerator().addTo(schema, snapshot);
        return schema;
    }

    @Test
    void withoutLicenseNoGeneratorIsChosen() {
        // -1 is the host's no-priority value. snapshotByDefault being false keeps the type out of
        // snapshots that do not ask for it.
        assertEquals(-1, new CompositeTypeSnapshotGenerator().getPriority(CompositeType.class, database));
        assertFalse(new CompositeType().snapshotByDefault());
    }

    @Test
    void addToFindsBothTypesWithAttributesInOrder() throws Exception {
        for (String allCatalogs : new String[] {null, "'test', 'other'"}) {
            List<CompositeType> types = snapshotWithTypes(allCatalogs).getDatabaseObjects(CompositeType.class);
            // Names are sorted because the generator's order is not asserted; the third argument
            // shows which allCatalogs case failed.
            assertEquals(List.of("address", "point2"), types.stream().map(CompositeType::getName).sorted().collect(Collectors.toList()), allCatalogs);
            CompositeType address = types.stream().filter(t -> t.getName().equals("address")).findFirst().get();
            List<DataTypeAttribute> attributes = address.getTypeAttributes();
            assertEquals(List.of("street", "city", "zip"), attributes.stream().map(DataTypeAttribute::getName).collect(Collectors.toList()));
            // Attributes keep their declared order, numbered from 1.
            assertEquals(List.of(1, 2, 3), attributes.stream().map(DataTypeAttribute::getOrder).collect(Collectors.toList()));
            assertEquals("C", attributes.get(0).getCollation());
            // city has no explicit collation, so it is null, and PostgreSQL reports VARCHAR(40) by
            // its full name "character varying".
            assertNull(attributes.get(1).getCollation());
            assertEquals("character varying", attributes.get(1).getType());
            // toString joins schema, type and attribute with dots.
            assertEquals("comptypes.address.city", attributes.get(1).toString());
            assertEquals(2, types.stream().filter(t -> t.getName().equals("point2")).findFirst().get().getTypeAttributes().size());
        }
    }

    @Test
    void readableSerializerExpandsTypesAndHidesAttributes() throws Exception {
        // The "txt" format must resolve to the readable serializer, so it outranks any other
        // serializer for that format.
        assertTrue(SnapshotSerializerFactory.getInstance().getSerializer("txt") instanceof ProStringSnapshotSerializerReadable);
        // The control is limited to the four types the output check needs.
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema(null, "comptypes"), database,
                new SnapshotControl(database, CompositeType.class, DataTypeAttribute.class, Schema.class, liquibase.structure.core.Table.class));
        Schema schema = snapshot.get(Schema.class).iterator().next();
        new CompositeTypeSnapshotGenerator().addTo(schema, snapshot);
        // What the host's include does with the found objects of a licensed run.
        DatabaseObjectCollection found = (DatabaseObjectCollection) snapshot.getSerializableFieldValue("objects");
        for (CompositeType type : schema.getDatabaseObjects(CompositeType.class)) {
            found.add(type);
            type.getTypeAttributes().forEach(found::add);
        }
        // The second argument asks for pretty output.
        String text = new ProStringSnapshotSerializerReadable().serialize(snapshot, true);
        // Output is cut at the schema heading so the header is skipped; if the heading were
        // absent, indexOf would return -1 and substring would throw.
        String schemaPart = text.substring(text.indexOf("Catalog & Schema"));
        // Attributes are expected nested under their type, four spaces deeper per level.
        assertTrue(schemaPart.contains("CompositeType:\n        address\n            typeAttributes: \n                city"), text);
        assertTrue(schemaPart.contains("collation: C"), text);
        // Attributes must not appear as a section of their own.
        assertFalse(schemaPart.contains("DataTypeAttribute"), text);
    }
}
