/*
 * Creates tables with named check constraints on Postgres and MariaDB, snapshots the schema
 * limited to schemas, tables, columns and check constraints, and calls
 * CheckConstraintSnapshotGenerator by hand. addTo on a schema collects all of its check
 * constraints. addTo on a table either reuses what a schema pass found or queries that table
 * alone. snapshotObject looks up one constraint by name and table and gives null when none
 * matches.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dradedex.liquibase.ext.TestDatabases;

import java.util.List;
import java.util.stream.Collectors;

import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

import org.junit.jupiter.api.Test;

class CheckConstraintSnapshotGeneratorTest {

    private static DatabaseSnapshot snapshot(Database database, String schema) throws Exception {
        // SnapshotControl limits the snapshot to these four object types.
        return SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema(null, schema), database,
                new SnapshotControl(database, CheckConstraint.class, Schema.class, Table.class, liquibase.structure.core.Column.class));
    }

    private static List<String> names(List<CheckConstraint> constraints) {
        return constraints.stream().map(CheckConstraint::getName).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void findsUserCheckConstraintsOnPostgres() throws Exception {
        // The names are chosen so that alphabetical order differs from declaration order: z_age
        // comes before a_name in the table but sorts after it.
        pgSchema("checks", "CREATE TABLE person (id INT NOT NULL, age INT CONSTRAINT z_age CHECK (age > 0), name TEXT CONSTRAINT a_name CHECK (length(name) > 1))",
                "CREATE TABLE other (id INT CONSTRAINT m_id CHECK (id <> 7))");
        Database database = TestDatabases.postgres("checks");
        // Priority -1 here, so every call below goes straight to the generator.
        assertEquals(-1, new CheckConstraintSnapshotGenerator().getPriority(CheckConstraint.class, database));

        DatabaseSnapshot bySchema = snapshot(database, "checks");
        Schema schema = bySchema.get(Schema.class).iterator().next();
        CheckConstraintSnapshotGenerator generator = new CheckConstraintSnapshotGenerator();
        generator.addTo(schema, bySchema);
        List<CheckConstraint> found = schema.getDatabaseObjects(CheckConstraint.class);
        // The schema's list is sorted here because the test checks only which constraints are
        // found, not their order.
        assertEquals(List.of("a_name", "m_id", "z_age"), names(found).stream().sorted().collect(Collectors.toList()));
        CheckConstraint age = found.stream().filter(c -> c.getName().equals("z_age")).findFirst().get();
        assertEquals("(age > 0)", age.getBody());
        assertFalse(age.getAttribute("disabled", Boolean.class));
        assertEquals("person", age.getTable().getName());
        // A body such as "AGE" IS NOT NULL is not treated as user-defined.
        assertFalse(generator.isUserDefinedConstraint(new CheckConstraint().setBody("\"AGE\" IS NOT NULL")));

        // After the schema pass a table takes the schema's constraints, sorted by name.
        Table person = bySchema.get(new Table(null, "checks", "person"));
        generator.addTo(person, bySchema);
        // Only person's two constraints, with m_id of the other table left out and a_name ahead of
        // z_age.
        assertEquals(List.of("a_name", "z_age"), names(person.getAttribute("checkConstraints", List.class)));

        // Without a schema pass the table is queried on its own.
        DatabaseSnapshot byTable = snapshot(database, "checks");
        // A fresh snapshot, on which no schema pass has run.
        Table fresh = byTable.get(new Table(null, "checks", "person"));
        new CheckConstraintSnapshotGenerator().addTo(fresh, byTable);
        assertEquals(List.of("a_name", "z_age"), names(fresh.getAttribute("checkConstraints", List.class)));

        CheckConstraint example = new CheckConstraint().setName("z_age").setTable(fresh);
        CheckConstraint one = (CheckConstraint) new CheckConstraintSnapshotGenerator().snapshotObject(example, byTable);
        assertEquals("(age > 0)", one.getBody());
        // No constraint named nope exists on the table, so the result is null.
        assertNull(new CheckConstraintSnapshotGenerator().snapshotObject(new CheckConstraint().setName("nope").setTable(fresh), byTable));
    }

    @Test
    void findsUserCheckConstraintsOnMariaDb() throws Exception {
        // The table is dropped first so the test can run again on the same MariaDB database.
        TestDatabases.mariadb("DROP TABLE IF EXISTS chk_person",
                "CREATE TABLE chk_person (id INT NOT NULL, age INT, CONSTRAINT z_age CHECK (age > 0), CONSTRAINT a_id CHECK (id <> 7))");
        Database database = TestDatabases.mariadbDatabase();
        DatabaseSnapshot bySchema = snapshot(database, "test");
        Schema schema = bySchema.get(Schema.class).iterator().next();
        new CheckConstraintSnapshotGenerator().addTo(schema, bySchema);
        // Filtered by table because the test schema may hold constraints of other tables.
        List<CheckConstraint> found = schema.getDatabaseObjects(CheckConstraint.class).stream()
                .filter(c -> c.getTable().getName().equals("chk_person")).collect(Collectors.toList());
        assertEquals(List.of("a_id", "z_age"), names(found).stream().sorted().collect(Collectors.toList()));
        // MariaDB returns the body with back-quoted names and no outer parentheses, unlike the
        // Postgres "(age > 0)".
        assertEquals("`age` > 0", found.stream().filter(c -> c.getName().equals("z_age")).findFirst().get().getBody());

        DatabaseSnapshot byTable = snapshot(database, "test");
        // No schema is given for the MariaDB table.
        Table table = byTable.get(new Table(null, null, "chk_person"));
        new CheckConstraintSnapshotGenerator().addTo(table, byTable);
        assertEquals(List.of("a_id", "z_age"), names(table.getAttribute("checkConstraints", List.class)));

        CheckConstraint example = new CheckConstraint().setName("z_age").setTable(table);
        CheckConstraint one = (CheckConstraint) new CheckConstraintSnapshotGenerator().snapshotObject(example, byTable);
        // The looked-up constraint keeps the example's name and gets its body filled in.
        assertEquals("z_age", one.getName());
        assertEquals("`age` > 0", one.getBody());
        assertNull(new CheckConstraintSnapshotGenerator().snapshotObject(new CheckConstraint().setName("nope").setTable(table), byTable));
    }
}
