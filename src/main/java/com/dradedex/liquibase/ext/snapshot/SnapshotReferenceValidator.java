package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;

/**
 * Validates that all object references in a DatabaseSnapshot point to objects that actually exist in the snapshot.
 *
 * <p><b>Two-pass lookup</b></p>
 * <ul>
 *   <li><b>First</b>: Builds set of all snapshot ID's across two root collections:
 *       {@link DatabaseSnapshot#getSerializableFieldValue(String)} with "objects" (primary database objects)
 *       and the same with "referencedObjects".</li>
 *   <li><b>Then</b>: Uses collected set to detect references that don't point to anything in the snapshot.</li>
 * </ul>
 *
 * @see UnresolvedReference
 * @see ProRestoredDatabaseSnapshot#load(liquibase.parser.core.ParsedNode, liquibase.resource.ResourceAccessor)
 */
public class SnapshotReferenceValidator {

    /**
     * Validates all object references in a snapshot and returns unresolved ones.
     *
     * @param snapshot The DatabaseSnapshot to validate (can be reference or target snapshot)
     * @return List of unresolved references (empty if none found)
     */
    public static List<UnresolvedReference> validateReferences(DatabaseSnapshot snapshot) {
        List<UnresolvedReference> unresolvedRefs = new ArrayList<>();

        // A null snapshot gives an empty list, never null.
        if (snapshot == null) {
            return unresolvedRefs;
        }

        // First pass: collect all valid snapshot IDs from both collections
        Set<String> validSnapshotIds = new HashSet<>();
        Map<String, String> snapshotIdToName = new HashMap<>();

        // If this value is not a DatabaseObjectCollection, those objects are skipped in both
        // passes.
        Object allFoundObj = snapshot.getSerializableFieldValue("objects");
        if (allFoundObj instanceof DatabaseObjectCollection) {
            DatabaseObjectCollection allFound = (DatabaseObjectCollection) allFoundObj;
            collectSnapshotIds(allFound, validSnapshotIds, snapshotIdToName);
        }

        DatabaseObjectCollection referencedObjects = (DatabaseObjectCollection) snapshot.getSerializableFieldValue("referencedObjects");
        if (referencedObjects != null) {
            collectSnapshotIds(referencedObjects, validSnapshotIds, snapshotIdToName);
        }

        // Second pass: validate object attributes against the valid snapshot IDs collected above
        // All references should point to objects found in the snapshot above
        if (allFoundObj instanceof DatabaseObjectCollection) {
            DatabaseObjectCollection allFound = (DatabaseObjectCollection) allFoundObj;
            validateCollection(allFound, validSnapshotIds, snapshotIdToName, unresolvedRefs);
        }

        if (referencedObjects != null) {
            validateCollection(referencedObjects, validSnapshotIds, snapshotIdToName, unresolvedRefs);
        }

        return unresolvedRefs;
    }

    /**
     * Collect all snapshot IDs from a DatabaseObjectCollection.
     *
     * @param collection The collection to scan
     * @param validIds Set to populate with valid snapshot IDs
     * @param idToName Map to populate with snapshotId -> objectName
     */
    private static void collectSnapshotIds(DatabaseObjectCollection collection, Set<String> validIds, Map<String, String> idToName) {
        // A later object with the same snapshot id replaces the name stored earlier.
        for (Set<? extends DatabaseObject> objects : collection.toMap().values()) {
            for (DatabaseObject obj : objects) {
                String snapshotId = obj.getSnapshotId();
                if (snapshotId != null) {
                    validIds.add(snapshotId);
                    // Capture object name for diagnostic purposes
                    if (obj.getName() != null) {
                        idToName.put(snapshotId, obj.getName());
                    }
                }
            }
        }
    }

    /**
     * Validate all objects in a DatabaseObjectCollection.
     *
     * @param collection The collection to validate
     * @param validSnapshotIds Set of valid snapshotIds
     * @param snapshotIdToName Map of snapshotId -> object name
     * @param unresolvedRefs List to populate with unresolved references
     */
    private static void validateCollection(
        DatabaseObjectCollection collection,
        Set<String> validSnapshotIds,
        Map<String, String> snapshotIdToName,
        List<UnresolvedReference> unresolvedRefs
    ) {
        for (Set<? extends DatabaseObject> objects : collection.toMap().values()) {
            for (DatabaseObject obj : objects) {
                validateObject(obj, validSnapshotIds, snapshotIdToName, unresolvedRefs);
            }
        }
    }

    /**
     * Validate all attributes of a DatabaseObject for references.
     *
     * @param obj The object to validate
     * @param validSnapshotIds Set of valid snapshotIds
     * @param snapshotIdToName Map of snapshotId -> object name
     * @param unresolvedRefs List to populate with unresolved references
     */
    private static void validateObject(
        DatabaseObject obj,
        Set<String> validSnapshotIds,
        Map<String, String> snapshotIdToName,
        List<UnresolvedReference> unresolvedRefs
    ) {
        // Scan all attributes for DatabaseObject references
        Set<String> attributes = obj.getAttributes();
        if (attributes == null) {
            return;
        }

        for (String attrName : attributes) {
            Object attrValue = obj.getAttribute(attrName, Object.class);

            if (attrValue == null) {
                continue;
            }

            // Check single DatabaseObject reference
            if (attrValue instanceof DatabaseObject) {
                DatabaseObject refObj = (DatabaseObject) attrValue;
                checkReference(obj, attrName, refObj, validSnapshotIds, unresolvedRefs);
            }
            // Check collection of DatabaseObject references
            else if (attrValue instanceof Collection) {
                Collection<?> collection = (Collection<?>) attrValue;
                for (Object item : collection) {
                    // Elements that are not DatabaseObjects are ignored.
                    if (item != null && item instanceof DatabaseObject) {
                        checkReference(obj, attrName, (DatabaseObject) item, validSnapshotIds, unresolvedRefs);
                    }
                }
            }
        }
    }

    /**
     * Check if a single reference is valid and add to unresolved list if not.
     *
     * @param sourceObj The object containing the reference
     * @param attrName The attribute name
     * @param refObj The referenced DatabaseObject
     * @param validSnapshotIds Set of valid snapshotIds
     * @param unresolvedRefs List to populate with unresolved references
     */
    private static void checkReference(
        DatabaseObject sourceObj,
        String attrName,
        DatabaseObject refObj,
        Set<String> validSnapshotIds,
        List<UnresolvedReference> unresolvedRefs
    ) {
        String refSnapshotId;
        // A reference with a null snapshot id is never reported.
        if ((refSnapshotId = refObj.getSnapshotId()) != null && !validSnapshotIds.contains(refSnapshotId)) {
            String referencedType = refObj.getClass().getSimpleName();
            // Built in the same "ClassName#snapshotId" form the loader uses as keys, so results
            // from both paths compare alike.
            String unresolvedRef = refObj.getClass().getName() + '#' + refSnapshotId;

            // Get the best available name for the referenced object
            String referencedName = refObj.getName();

            // A Schema without a name falls back to its catalog name
            if (referencedName == null && refObj instanceof Schema) {
                // For a Schema with no name, the catalog name is used as its display name.
                referencedName = ((Schema) refObj).getCatalogName();
            }

            // Catalog falls back to getName()
            if (referencedName == null && refObj instanceof Catalog) {
                referencedName = ((Catalog) refObj).getName();
            }

            // Create UnresolvedReference and add to list (avoiding duplicates)
            UnresolvedReference unresolved = new UnresolvedReference(
                sourceObj.getClass().getSimpleName(),
                sourceObj.getName() != null ? sourceObj.getName() : "(unknown)",
                attrName,
                unresolvedRef,
                referencedType,
                referencedName
            );
            // Duplicate detection relies on UnresolvedReference.equals. The contains check is
            // linear, so each new reference scans the whole list.
            if (!unresolvedRefs.contains(unresolved)) {
                unresolvedRefs.add(unresolved);
                Scope.getCurrentScope().getLog(SnapshotReferenceValidator.class)
                    .fine("Found unresolved reference: " + unresolved.toDisplayString());
            }
        }
    }
}
