package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.OfflineConnection;
import liquibase.exception.DatabaseException;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.RestoredDatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.util.ObjectUtil;

/**
 * Overrides OSS parsed node loading to replace unresolvable snapshot references with null values.
 *
 * <p>References to objects in the snapshot are mapped to the loaded instances of DatabaseObject.
 * Single-value references that cannot be resolved are set to null, and unresolvable references
 * inside collections are left out of the collection.</p>
 *
 * <p>All unresolved references are tracked and can be read with {@link #getUnresolvedReferences()}.</p>
 *
 * @see liquibase.snapshot.RestoredDatabaseSnapshot
 * @see UnresolvedReference
 * @see SnapshotReferenceValidator
 */
public class ProRestoredDatabaseSnapshot extends RestoredDatabaseSnapshot {

    /**
     * Filled by recordUnresolvedReference in the order references are met. The same reference
     * string is added again for each attribute or collection entry that holds it.
     */
    private final List<UnresolvedReference> unresolvedReferences = new ArrayList<>();
    // snapshotId -> object name, filled while objects are loaded
    private final Map<String, String> snapshotIdToName = new HashMap<>();

    /**
     * Constructs a new ProRestoredDatabaseSnapshot for the given database.
     *
     * @param database The database to create the snapshot for
     * @throws liquibase.exception.DatabaseException           if database access fails
     * @throws liquibase.snapshot.InvalidExampleException      if example is invalid
     */
    public ProRestoredDatabaseSnapshot(Database database) throws DatabaseException, InvalidExampleException {
        super(database);
    }

    /**
     * Returns the list of unresolved references encountered during snapshot loading.
     *
     * @return Unmodifiable list of unresolved references
     */
    public List<UnresolvedReference> getUnresolvedReferences() {
        return Collections.unmodifiableList(unresolvedReferences);
    }


    @Override
    public void load(ParsedNode parsedNode, ResourceAccessor resourceAccessor) throws ParsedNodeException {
        try {
            // All three maps are keyed "fully.qualified.ClassName#snapshotId", for example
            // "liquibase.structure.core.Table#1a". This matches the string form that references
            // take in the parsed node.
            Map<String, DatabaseObject> referencedObjects = new HashMap<>();
            Map<String, DatabaseObject> objects = new HashMap<>();
            Map<String, DatabaseObject> allObjects = new HashMap<>();

            ParsedNode databaseNode = parsedNode.getChild(null, "database");
            Database database = getDatabase();
            DatabaseConnection connection = database.getConnection();
            // Version and user details are copied only onto an offline connection. A live
            // connection reports its own values and is left untouched.
            if (databaseNode != null && connection instanceof OfflineConnection) {
                OfflineConnection offlineConnection = (OfflineConnection) connection;
                Integer majorVersion = databaseNode.getChildValue(null, "majorVersion", Integer.class);
                offlineConnection.setDatabaseMajorVersion(majorVersion);

                Integer minorVersion = databaseNode.getChildValue(null, "minorVersion", Integer.class);
                offlineConnection.setDatabaseMinorVersion(minorVersion);

                String productVersion = databaseNode.getChildValue(null, "productVersion", String.class);
                offlineConnection.setProductVersion(productVersion);

                String user = databaseNode.getChildValue(null, "user", String.class);
                offlineConnection.setConnectionUserName(user);
            }

            // referencedObjects are loaded before objects. If both hold the same key, allObjects
            // ends up with the instance from objects, because it is put last.
            loadObjectsWithNameCapture(referencedObjects, allObjects, parsedNode.getChild(null, "referencedObjects"), resourceAccessor);
            loadObjectsWithNameCapture(objects, allObjects, parsedNode.getChild(null, "objects"), resourceAccessor);

            // Single-value attributes that reference an object not in the snapshot are tracked and
            // set to null first, so no property setter below reads a raw reference string.
            for (DatabaseObject object : allObjects.values()) {
                for (String attr : new ArrayList<>(object.getAttributes())) {
                    Object value = object.getAttribute(attr, Object.class);
                    if (value instanceof String && !allObjects.containsKey(value) && UnresolvedReference.isSnapshotReference((String) value)) {
                        recordUnresolvedReference(object, attr, (String) value);
                        // Set through setAttribute, not the bean property, even where a property
                        // exists.
                        object.setAttribute(attr, null);
                    }
                }
            }

            //
            // Now resolve any references back to objects.  Any non-resolved ones are skipped (set to null) since
            // we can't get the objects they point to
            //
            for (DatabaseObject object : allObjects.values()) {
                // The attribute names are copied first because the loop calls setAttribute, which
                // may change the set being walked.
                for (String attr : new ArrayList<>(object.getAttributes())) {
                    Object value = object.getAttribute(attr, Object.class);
                    if (value instanceof String) {
                        String stringValue = (String) value;
                        // A string counts as a reference only if it matches a loaded key exactly.
                        // The object goes through the bean property when one exists, otherwise it
                        // is stored as a plain attribute.
                        if (allObjects.containsKey(value)) {
                            if (ObjectUtil.hasProperty(object, attr)) {
                                ObjectUtil.setProperty(object, attr, allObjects.get(stringValue));
                            } else {
                                object.setAttribute(attr, allObjects.get(stringValue));
                            }
                            continue;
                        }
                    }

                    // A collection is rewritten when any element is a known key or a snapshot
                    // reference. Any other collection falls to the plain-data branch below with
                    // its elements untouched.
                    if (value instanceof Collection && !((Collection<?>) value).isEmpty() && ((Collection<?>) value).stream().anyMatch(e -> allObjects.containsKey(e)
                            || (e instanceof String && UnresolvedReference.isSnapshotReference((String) e)))) {
                        // Keeps the original element order. Resolved objects and existing
                        // DatabaseObjects are kept; strings that don't resolve and any other
                        // element types are dropped.
                        List<DatabaseObject> newList = new ArrayList<>();
                        for (Object element : (Collection<?>) value) {
                            if (element instanceof String) {
                                String stringElement = (String) element;
                                DatabaseObject resolvedObject = allObjects.get(stringElement);
                                if (resolvedObject != null) {
                                    newList.add(resolvedObject);
                                } else if (UnresolvedReference.isSnapshotReference(stringElement)) {
                                    // Track unresolved reference in collection; it is not added to newList
                                    recordUnresolvedReference(object, attr, stringElement);
                                } else {
                                    // Not a snapshot reference (just a regular string), left out of newList
                                    Scope.getCurrentScope().getLog(getClass())
                                        .fine("Skipping non-reference string in collection for " + object.getClass().getSimpleName() + "." + attr);
                                }
                            } else if (element instanceof DatabaseObject) {
                                newList.add((DatabaseObject) element);
                            }
                        }
                        if (ObjectUtil.hasProperty(object, attr)) {
                            ObjectUtil.setProperty(object, attr, newList);
                        } else {
                            object.setAttribute(attr, newList);
                        }
                    } else if (value != null && ObjectUtil.hasProperty(object, attr)) {
                        // Attribute contains plain data (not a snapshot reference)
                        // Handle byte[] conversion for string properties
                        if (value instanceof byte[] && ObjectUtil.getPropertyType(object, attr).equals(String.class)) {
                            String charset = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
                            value = new String((byte[]) value, charset);
                        }
                        object.setAttribute(attr, null); // null the value out before setting the property
                        ObjectUtil.setProperty(object, attr, value);
                    }
                }
            }

            // Objects are added to the snapshot only after every reference has been rewritten, so
            // the collections never hold raw reference strings from this load.
            for (DatabaseObject object : objects.values()) {
                ((DatabaseObjectCollection) getSerializableFieldValue("objects")).add(object);
            }
            for (DatabaseObject object : referencedObjects.values()) {
                ((DatabaseObjectCollection) getSerializableFieldValue("referencedObjects")).add(object);
            }
        } catch (Exception e) {
            // Wraps every failure the same way, reflection and runtime exceptions included, so
            // callers see only ParsedNodeException.
            throw new ParsedNodeException(e);
        }
    }

    /**
     * Custom loadObjects implementation that captures object names by snapshotId while loading.
     * This allows resolving the names of snapshot references later on.
     *
     * <p><b>Used by:</b> {@link #load(ParsedNode, ResourceAccessor)}</p>
     *
     * @param objectMap The map to populate with loaded objects keyed by "ClassName#snapshotId"
     * @param allObjects Map of all loaded objects used for reference resolution, populated with the same keys
     * @param loadFromNode The parsed YAML node containing objects
     * @param resourceAccessor ResourceAccessor for loading object data
     * @throws ReflectiveOperationException if object instantiation fails
     * @throws ParsedNodeException if node parsing fails
     */
    private void loadObjectsWithNameCapture(Map<String, DatabaseObject> objectMap, Map<String, DatabaseObject> allObjects, ParsedNode loadFromNode, ResourceAccessor resourceAccessor) throws ReflectiveOperationException, ParsedNodeException {
        if (loadFromNode == null) {
            return;
        }
        for (ParsedNode node : loadFromNode.getChildren()) {
            // Each child node name must be a fully qualified DatabaseObject class with a public
            // no-arg constructor. Otherwise a ReflectiveOperationException escapes.
            Class objectType = Class.forName(node.getName());
            for (ParsedNode objectNode : node.getChildren()) {
                DatabaseObject databaseObject = (DatabaseObject) objectType.getConstructor().newInstance();
                databaseObject.load(objectNode, resourceAccessor);
                String snapshotId = databaseObject.getSnapshotId();
                // A null snapshotId still yields a key, ending in "#null".
                String key = objectType.getName() + '#' + snapshotId;
                objectMap.put(key, databaseObject);
                allObjects.put(key, databaseObject);

                // Capture name for this snapshotId
                String name = databaseObject.getName();
                // Objects without a name or id are not captured. A later object with the same id
                // replaces the earlier name.
                if (name != null && snapshotId != null) {
                    snapshotIdToName.put(snapshotId, name);
                }
            }
        }
    }



    /**
     * Records an unresolved reference encountered during snapshot loading.
     *
     * <p>Creates a new {@link UnresolvedReference} with resolved name from {@link #snapshotIdToName}
     * and logs the skip.</p>
     *
     * @param object        The object containing the unresolved reference
     * @param attributeName The attribute name containing the unresolved reference
     * @param unresolvedRef The unresolved reference string (full format)
     */
    private void recordUnresolvedReference(DatabaseObject object, String attributeName, String unresolvedRef) {
        // Until the loop has set the name property (a table keeps it in a field), the name is still
        // the loaded attribute; "(unnamed)" keeps the entry readable when there is none.
        String objectName = object.getName() != null ? object.getName() : object.getAttribute("name", "(unnamed)");
        String objectType = object.getClass().getSimpleName();
        String referencedType = UnresolvedReference.extractReferencedType(unresolvedRef);
        // May be null when the id is not in snapshotIdToName and no fallback matches.
        String referencedName = resolveReferenceName(unresolvedRef);

        unresolvedReferences.add(new UnresolvedReference(
            objectType, objectName, attributeName, unresolvedRef, referencedType, referencedName
        ));

        Scope.getCurrentScope().getLog(getClass())
            .fine("Skipped unresolved reference: " + objectType + "." + attributeName +
                  " references " + unresolvedRef + " which is not in the snapshot");
    }

    /**
     * Attempts to resolve the name of a snapshot reference.
     *
     * <p>Uses {@link #snapshotIdToName} captured during loading. For Schema references,
     * also tries the next snapshotId (snapshotId + 1).</p>
     *
     * @param unresolvedRef The reference to resolve
     * @return The resolved name, or null if can't be resolved
     */
    private String resolveReferenceName(String unresolvedRef) {
        String snapshotId = UnresolvedReference.extractSnapshotId(unresolvedRef);
        if (snapshotId == null) {
            return null;
        }

        // Try lookup by snapshotId
        String name = snapshotIdToName.get(snapshotId);
        if (name != null) {
            return name;
        }

        // Fallback: if this is a Schema reference, try the next snapshotId
        if (unresolvedRef.contains("Schema#")) {
            String catalogSnapshotId = incrementSnapshotId(snapshotId);
            if (catalogSnapshotId != null) {
                name = snapshotIdToName.get(catalogSnapshotId);
                if (name != null) {
                    return name;
                }
            }
        }

        return null;
    }

    /**
     * Increments a hexadecimal snapshotId by 1.
     *
     * @param snapshotId The snapshotId as hexadecimal (e.g., "C8")
     * @return The incremented snapshotId as lowercase hexadecimal (e.g., "c9"), or null if invalid
     */
    private String incrementSnapshotId(String snapshotId) {
        try {
            // Ids that are not hex, or longer than 16 hex digits, throw NumberFormatException and
            // give null. "7fffffffffffffff" wraps round to "8000000000000000".
            long value = Long.parseLong(snapshotId, 16);
            value++;
            return Long.toHexString(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
