/*
 * Round-trips a Postgres schema through a JSON snapshot file: the snapshot command writes it, the
 * test may edit the JSON, and SnapshotParserFactory loads it back as a
 * ProRestoredDatabaseSnapshot. The edits remove a table or add a reference to an id that no object
 * has. The tests then check which references the loaded snapshot lists as unresolved, that the
 * remaining objects still link up, and that a diff command reading the file through an offline URL
 * still runs against the live schema.
 */
package com.dradedex.liquibase.ext.snapshot;

import static com.dradedex.liquibase.ext.TestDatabases.PG_USER;
import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static com.dradedex.liquibase.ext.TestDatabases.pgUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.database.OfflineConnection;
import liquibase.parser.SnapshotParser;
import liquibase.parser.SnapshotParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProRestoredDatabaseSnapshotTest {

    private static ProRestoredDatabaseSnapshot load(Path dir, String file) throws Exception {
        DirectoryResourceAccessor accessor = new DirectoryResourceAccessor(dir);
        SnapshotParser parser = SnapshotParserFactory.getInstance().getParser(file, accessor);
        // The cast holds only while the parser chosen for the file builds a
        // ProRestoredDatabaseSnapshot.
        return (ProRestoredDatabaseSnapshot) parser.parse(file, accessor);
    }

    private static Set<String> tables(DatabaseSnapshot snapshot) {
        // Collected into a TreeSet so the comparison ignores snapshot order.
        return snapshot.get(Table.class).stream().map(Table::getName).collect(Collectors.toCollection(TreeSet::new));
    }

    private static String diff(Path dir, String file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The offline URL names only the file, so the diff finds it in dir through the child
        // scope's resource accessor.
        Scope.child(Scope.Attr.resourceAccessor, new DirectoryResourceAccessor(dir), () ->
                new CommandScope("diff").addArgumentValue("referenceUrl", "offline:postgresql?snapshot=" + file)
                        .addArgumentValue("url", pgUrl("restore")).addArgumentValue("username", PG_USER).setOutput(out).execute());
        return out.toString();
    }

    /** Saves a JSON snapshot of the "restore" schema to snap.json and reads it back as a tree. */
    private static ObjectNode saveSnapshot(Path dir, ObjectMapper mapper) throws Exception {
        try (OutputStream out = Files.newOutputStream(dir.resolve("snap.json"))) {
            new CommandScope("snapshot").addArgumentValue("url", pgUrl("restore")).addArgumentValue("username", PG_USER)
                    .addArgumentValue("snapshotFormat", "json").setOutput(out).execute();
        }
        // Read as a mutable tree so the tests can cut and rewire objects before writing a new
        // file.
        return (ObjectNode) mapper.readTree(dir.resolve("snap.json").toFile());
    }

    @Test
    void savedSnapshotLoadsBackAndDropsUnresolvedReferences(@TempDir Path dir) throws Exception {
        pgSchema("restore", "CREATE TABLE kept (id INT PRIMARY KEY, name VARCHAR(20))", "CREATE TABLE gone (id INT)");
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = saveSnapshot(dir, mapper);
        ProRestoredDatabaseSnapshot whole = load(dir, "snap.json");
        assertEquals(Set.of("gone", "kept"), tables(whole));
        assertTrue(whole.getUnresolvedReferences().isEmpty());
        OfflineConnection connection = (OfflineConnection) whole.getDatabase().getConnection();
        // The offline connection carries the user name and database version recorded in the file.
        assertEquals(PG_USER, connection.getConnectionUserName());
        assertTrue(connection.getDatabaseMajorVersion() >= 9);
        // The standalone validator agrees with the loader that no reference dangles.
        assertTrue(SnapshotReferenceValidator.validateReferences(whole).isEmpty());

        // The table "gone" leaves the file, and "kept" lists first a column that is not in it.
        ArrayNode tableNodes = (ArrayNode) json.at("/snapshot/objects/liquibase.structure.core.Table");
        String goneId = null;
        // An explicit iterator lets the loop remove the gone table while walking the array.
        for (Iterator<com.fasterxml.jackson.databind.JsonNode> it = tableNodes.elements(); it.hasNext(); ) {
            ObjectNode table = (ObjectNode) it.next().get("table");
            if (table.get("name").asText().equals("gone")) {
                // The removed table's id is kept to build the expected unresolved reference below.
                goneId = table.get("snapshotId").asText();
                it.remove();
            } else {
                ((ArrayNode) table.get("columns")).insert(0, "liquibase.structure.core.Column#deadbeef");
            }
        }
        mapper.writeValue(dir.resolve("edited.json").toFile(), json);

        ProRestoredDatabaseSnapshot edited = load(dir, "edited.json");
        assertEquals(Set.of("kept"), tables(edited));
        // Only the id column of gone is left without a relation, since kept's columns still point
        // at kept.
        Column orphan = edited.get(Column.class).stream().filter(c -> c.getRelation() == null).findFirst().get();
        assertEquals("id", orphan.getName());
        // After the insert, kept lists three column references; the dangling one is dropped,
        // leaving id and name.
        assertEquals(2, edited.get(Table.class).iterator().next().getColumns().size());
        List<UnresolvedReference> unresolved = edited.getUnresolvedReferences();
        String shown = unresolved.stream().map(UnresolvedReference::toDisplayString).collect(Collectors.joining("; "));
        assertEquals(2, unresolved.size(), shown);
        // The gone column's relation attribute still points at the removed table's id.
        assertTrue(unresolved.contains(new UnresolvedReference("Column", "id", "relation", "liquibase.structure.core.Table#" + goneId, "Table", null)), shown);
        assertTrue(unresolved.contains(new UnresolvedReference("Table", "kept", "columns", "liquibase.structure.core.Column#deadbeef", "Column", null)), shown);

        // The unedited file matches the live schema; the edited one lacks gone, which the live
        // schema still has, so the diff reports gone as unexpected.
        assertTrue(diff(dir, "snap.json").contains("Missing Table(s): NONE"));
        assertTrue(diff(dir, "edited.json").contains("Unexpected Table(s): \n     gone"));
    }

    @Test
    void referencesToARemovedTableAreNulledBeforeAnySetterReadsThem(@TempDir Path dir) throws Exception {
        pgSchema("restore", "CREATE TABLE parent (id INT PRIMARY KEY)", "CREATE TABLE child (id INT PRIMARY KEY, parent_id INT REFERENCES parent (id))");
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = saveSnapshot(dir, mapper);
        ((ArrayNode) json.at("/snapshot/objects/liquibase.structure.core.Table")).removeIf(t -> t.at("/table/name").asText().equals("parent"));
        // Snapshot ids start at a random base; fixed ids fix the HashMap order of the load.
        Map<String, String> ids = new HashMap<>();
        // Every id after a # or a snapshotId key becomes b0, b1 and so on in order of first sight,
        // and the same old id always gets the same new one; ids.size() is read before the put, so
        // the first id becomes b0.
        Files.writeString(dir.resolve("edited.json"), Pattern.compile("(?<=#|\"snapshotId\":\")\\w+").matcher(mapper.writeValueAsString(json))
                .replaceAll(id -> ids.computeIfAbsent(id.group(), k -> "b" + ids.size())));

        List<UnresolvedReference> unresolved = load(dir, "edited.json").getUnresolvedReferences();
        // Copying into a set would shrink the count if any unresolved reference were listed twice.
        assertEquals(unresolved.size(), Set.copyOf(unresolved).size());
        // The child's foreign key still names the removed parent as its primaryKeyTable.
        assertTrue(unresolved.stream().anyMatch(r -> r.getObjectType().equals("ForeignKey") && r.getAttributeName().equals("primaryKeyTable")));
        assertTrue(diff(dir, "edited.json").contains("Unexpected Table(s): \n     parent"));
    }
}
