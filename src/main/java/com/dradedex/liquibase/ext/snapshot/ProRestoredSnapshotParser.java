/*
 * Rebuilds a saved snapshot file as a ProRestoredDatabaseSnapshot that is bound to an offline
 * database of the type the file names. parse loads the whole file with SnakeYAML, which also reads
 * the JSON files, and takes the map under the "snapshot" root. It resolves database.shortName
 * through DatabaseFactory and builds a fresh instance of that database class with an offline
 * connection. It then copies any metadata map and hands the whole snapshot map to the snapshot's
 * load as a ParsedNode.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.io.InputStream;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.exception.LiquibaseParseException;
import liquibase.parser.SnapshotParser;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.yaml.YamlParser;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads a saved YAML or JSON snapshot into a ProRestoredDatabaseSnapshot, so references to
 * objects missing from the file are dropped and listed instead of failing the load. It ranks above
 * the host's YAML and JSON snapshot parsers.
 */
public class ProRestoredSnapshotParser extends YamlParser implements SnapshotParser {

    @Override
    public int getPriority() {
        return PRIORITY_DEFAULT + 10;
    }

    @Override
    protected String[] getSupportedFileExtensions() {
        // These extensions decide which files this parser is offered; JSON files go through the
        // same YAML load in parse as YAML files do.
        return new String[] {"yaml", "yml", "json"};
    }

    @Override
    @SuppressWarnings("unchecked")
    public DatabaseSnapshot parse(String path, ResourceAccessor resourceAccessor) throws LiquibaseParseException {
        // getExisting fails when no resource is at the path, and the generic catch below wraps
        // that failure.
        try (InputStream stream = resourceAccessor.getExisting(path).openInputStream()) {
            // SafeConstructor builds only plain maps, lists and scalars, never arbitrary Java
            // objects; an empty document loads as null, which the next line handles.
            Map<String, Object> parsed = new Yaml(new SafeConstructor(createLoaderOptions())).load(stream);
            Map<String, Object> snapshotMap = parsed == null ? null : (Map<String, Object>) parsed.get("snapshot");
            if (snapshotMap == null) {
                throw new LiquibaseParseException("Could not find root snapshot node in " + path);
            }
            Map<String, Object> databaseMap = (Map<String, Object>) snapshotMap.get("database");
            // A missing database map or shortName leaves found null, so the error below then names
            // the database as 'null'.
            String shortName = databaseMap == null ? null : (String) databaseMap.get("shortName");
            Database found = shortName == null ? null : DatabaseFactory.getInstance().getDatabase(shortName);
            if (found == null) {
                throw new LiquibaseParseException("Unknown database '" + shortName + "' in snapshot " + path);
            }
            // A new instance from the no-argument constructor gets the connection, rather than the
            // object the factory returned.
            Database database = found.getClass().getConstructor().newInstance();
            // With shortName "postgresql" the connection URL is "offline:postgresql", so no live
            // database is needed.
            database.setConnection(new OfflineConnection("offline:" + shortName, resourceAccessor));

            ProRestoredDatabaseSnapshot snapshot = new ProRestoredDatabaseSnapshot(database);
            // Metadata is copied only when it is a map; any other shape is ignored.
            if (snapshotMap.get("metadata") instanceof Map) {
                snapshot.getMetadata().putAll((Map<String, Object>) snapshotMap.get("metadata"));
            }
            ParsedNode snapshotNode = new ParsedNode(null, "snapshot");
            snapshotNode.setValue(snapshotMap);
            snapshot.load(snapshotNode, resourceAccessor);
            return snapshot;
        } catch (LiquibaseParseException e) {
            throw e;
        } catch (Exception e) {
            throw new LiquibaseParseException(e);
        }
    }
}
