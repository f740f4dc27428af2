/*
 * Builds a unified, line-based diff of creation SQL for every drifted object in a text drift
 * report. generateUnifiedSqlDiff gathers the missing, unexpected and changed objects plus their
 * direct containers. For the target and reference snapshots separately, it diffs the snapshot
 * against no database, turns each relevant object into changes via fixMissing, serializes them as
 * formatted SQL and stores the text under ReportObject keys. Each report entry is then looked up
 * in both maps, falling back to its containers' SQL, and the two texts are compared with
 * java-diff-utils. Blocks are joined with newlines, duplicates dropped, in the order missing,
 * unexpected, changed.
 */
package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;
import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changeset.ChangeSetServiceFactory;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorFactory;
import liquibase.exception.DatabaseException;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.ForeignKeyConstraint;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;
import liquibase.util.StringUtil;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class UnifiedDiffUtil {
    /**
     * Measured with String.length, so in chars; buildFormattedSql returns longer serializer output
     * unformatted.
     */
    static final int SQL_FORMAT_MAX_LENGTH = 10240; // Maximum length of SQL to format

    /**
     * Returns an empty string when the report has no missing, unexpected or changed entries,
     * without taking any snapshot diffs. Otherwise each entry yields at most one diff block. The
     * LinkedHashSet drops a block identical to one already produced, such as a column and its
     * table that render the same table SQL under the same table title, and it keeps first-seen
     * order.
     */
    public static String generateUnifiedSqlDiff(TextDriftReport textDriftReport) throws DatabaseException {
        final List<ReportObjectContainer> missingValues = textDriftReport.getMissing();
        final List<ReportObjectContainer> unexpectedValues = textDriftReport.getUnexpected();
        final List<ReportObjectContainer> changedValues = textDriftReport.getChanged();
        Set<String> unified = new LinkedHashSet<>();

        if (missingValues.isEmpty() && unexpectedValues.isEmpty() && changedValues.isEmpty()) {
            return StringUtil.join(unified, "\n");
        }

        DiffResult diffResult = textDriftReport.getDiffResult();
        DatabaseSnapshot targetSnapshot = diffResult.getComparisonSnapshot();
        DatabaseSnapshot referenceSnapshot = diffResult.getReferenceSnapshot();
        
        // Collect objects that should appear in the diff (including containing objects)
        Set<DatabaseObject> relevantObjects = collectRelevantObjects(diffResult);
        
        // Generate SQL for both target and reference snapshots, filtered by relevant objects
        Map<ReportObject, String> targetCreateStatements = buildObjectSql(targetSnapshot, relevantObjects);
        // Each snapshot is rendered on its own, so one object can have a different SQL text on
        // each side, and both maps are queried with the report's ReportObject entries.
        Map<ReportObject, String> referenceCreateStatements = buildObjectSql(referenceSnapshot, relevantObjects);
        
        SqlDiff sqlDiff = new SqlDiff(targetCreateStatements, referenceCreateStatements);
        missingValues.forEach(reportObjectContainer -> reportObjectContainer.getResults().forEach(reportObject ->
                generateUnifiedDiff(sqlDiff, reportObject).ifPresent(unified::add)));
        unexpectedValues.forEach(reportObjectContainer -> reportObjectContainer.getResults().forEach(reportObject ->
                generateUnifiedDiff(sqlDiff, reportObject).ifPresent(unified::add)));
        changedValues.forEach(reportObjectContainer -> reportObjectContainer.getResults().forEach(reportObject -> {
            String modifiedResult = reportObject.getObjectString();
            // Only the text before the first colon is kept, so "abc:def" becomes "abc", and the
            // rebuilt ReportObject is used for the lookup in place of the original.
            if (modifiedResult != null && modifiedResult.contains(":")) {
                modifiedResult = modifiedResult.split(":")[0];
            }
            ReportObject newResults = new ReportObject(reportObject.getType(), modifiedResult, reportObject.getDatabaseObject(), reportObject.getParentObjects());
            generateUnifiedDiff(sqlDiff, newResults).ifPresent(unified::add);
        }));

        return StringUtil.join(unified, "\n");
    }

    /**
     * Looks up the object's SQL on each side. When a side has none, it uses the concatenated SQL
     * of the object's containers instead, so a missing column is shown inside its table. Returns
     * empty only when both sides end up empty.
     */
    private static Optional<String> generateUnifiedDiff(SqlDiff sqlDiff, ReportObject reportObject) {
        String targetCreate = sqlDiff.getTargetCreateStatements().getOrDefault(reportObject, "");
        String referenceCreate = sqlDiff.getReferenceCreateStatements().getOrDefault(reportObject, "");
        targetCreate = targetCreate.isEmpty() ? getParentSql(sqlDiff.getTargetCreateStatements(), reportObject).orElse("") : targetCreate;
        referenceCreate = referenceCreate.isEmpty() ? getParentSql(sqlDiff.getReferenceCreateStatements(), reportObject).orElse("") : referenceCreate;

        // Objects that are not top-level types are titled after their first container, or after
        // themselves when the container array is empty.
        ReportObject namingReportObject = reportObject;
        if (!isBaseComparableObjectType(reportObject.getDatabaseObject()) && reportObject.getParentObjects() != null) {
            namingReportObject = buildReportObject(Arrays.stream(reportObject.getParentObjects()).findFirst().orElse(reportObject.getDatabaseObject()));
        }

        if (targetCreate.isEmpty() && referenceCreate.isEmpty()) {
            return Optional.empty();
        }

        // An empty side becomes an empty list rather than a list holding one empty line, which is
        // what split would return for "". A wholly missing object therefore diffs as pure
        // additions or deletions.
        List<String> targetLines = !targetCreate.isEmpty() ? Arrays.asList(targetCreate.split("\n")) : new ArrayList<>();
        List<String> referenceLines = !referenceCreate.isEmpty() ? Arrays.asList(referenceCreate.split("\n")) : new ArrayList<>();

        // Target is the original text and reference the revised one: lines marked minus exist only
        // in the target, and lines marked plus exist only in the reference. The unified output
        // keeps 20 lines of context around each change.
        final Patch<String> diff = DiffUtils.diff(targetLines, referenceLines);
        return Optional.of(
                StringUtil.join(UnifiedDiffUtils.generateUnifiedDiff("target",
                        String.format("source | %s: %s: %s", "Changes on", namingReportObject.getType(), namingReportObject.getObjectString()),
                        targetLines,
                        diff,
                        20), "\n")
        );
    }

    /**
     * Joins, in container order, the SQL of each container found in the map, each followed by a
     * newline. Returns an empty Optional only when the container array is null. Containers with no
     * SQL just give an empty string, which the caller treats the same way.
     */
    private static Optional<String> getParentSql(Map<ReportObject, String> createStatements, ReportObject reportObject) {
        if (reportObject.getParentObjects() != null) {
            StringBuilder builder = new StringBuilder();
            for (DatabaseObject parentObject : reportObject.getParentObjects()) {
                ReportObject parentReportObject = buildReportObject(parentObject);
                String statement;
                if ((statement = createStatements.get(parentReportObject)) != null) {
                    builder.append(statement);
                    builder.append("\n");
                }
            }
            return Optional.of(builder.toString());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Wraps the changes fixMissing generates for one object into a throwaway change set. The id
     * temp-id and author generated must stay in step with the header strings buildFormattedSql
     * strips. Any exception from change generation is swallowed, leaving the change set with no
     * changes.
     */
    private static ChangeSet buildChangeSets(DatabaseObject databaseObject, DatabaseChangeLog databaseChangeLog, DiffResult emptyDbDiffResults) {
        ChangeSet changeSet = ChangeSetServiceFactory.getInstance().createChangeSetService().createChangeSet("temp-id", "generated", false, false, String.format("out.%s.sql", emptyDbDiffResults.getReferenceSnapshot().getDatabase().getShortName()), null, null, databaseChangeLog);
        ChangeGeneratorFactory factory = ChangeGeneratorFactory.getInstance();
        // Catalog names are left out of the generated SQL, while schema and tablespace are kept.
        DiffOutputControl diffOutputControl = new DiffOutputControl(false, true, true, null);

        Change[] changes;

        Map<String, Object> scopeValues = new HashMap<>();
        // The inline-SQL setting is switched on only inside the child scope wrapping the
        // fixMissing call.
        scopeValues.put(LiquibaseProConfiguration.INLINE_SQL_KEY.getKey(), Boolean.TRUE);
        try {
            changes = Scope.child(scopeValues, () -> factory.fixMissing(databaseObject,
                    diffOutputControl,
                    emptyDbDiffResults.getReferenceSnapshot().getDatabase(),
                    emptyDbDiffResults.getComparisonSnapshot().getDatabase()));
        } catch (Exception e) {
            changes = null;
        }

        if (changes != null) {
            for (final Change change : changes) {
                changeSet.addChange(change);
            }
        }

        return changeSet;
    }

    /**
     * Pairs the two per-side SQL maps; the constructor takes target first, then reference.
     */
    @Getter
    @AllArgsConstructor
    public static class SqlDiff {
        private Map<ReportObject, String> targetCreateStatements;
        private Map<ReportObject, String> referenceCreateStatements;
    }

    /**
     * Compares the snapshot with no comparison snapshot, so its objects come back as missing
     * objects, which buildObjectSql uses as the list to render. The snapshot's own schema
     * comparisons are used when it has any; otherwise a single comparison with null catalog and
     * schema is used. Only the types the snapshot was taken with are compared.
     */
    private static DiffResult getDiffResultsAgainstEmptyDb(DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        CompareControl.SchemaComparison[] schemaComparisons = new CompareControl.SchemaComparison[]{new CompareControl.SchemaComparison(new CatalogAndSchema(null, null), new CatalogAndSchema(null, null))};

        if (databaseSnapshot.getSchemaComparisons() != null && databaseSnapshot.getSchemaComparisons().length > 0) {
            schemaComparisons = databaseSnapshot.getSchemaComparisons();
        }

        return DiffGeneratorFactory.getInstance().compare(
                databaseSnapshot,
                null,
                new CompareControl(schemaComparisons, databaseSnapshot.getSnapshotControl().getTypesToInclude())
        );
    }

    /**
     * Collect objects that should appear in the diff.
     * This includes all missing, unexpected, and changed objects, plus their containing objects
     * (e.g., if a Column is missing, its Table should appear in the diff).
     * 
     * @param diffResult The diff result containing missing, unexpected, and changed objects
     * @return Set of all objects that should appear in the diff (includes direct objects and their containing objects)
     */
    static Set<DatabaseObject> collectRelevantObjects(DiffResult diffResult) {
        Set<DatabaseObject> relevantObjects = new HashSet<>();
        
        // Add all missing, unexpected, and changed objects
        relevantObjects.addAll(diffResult.getMissingObjects());
        relevantObjects.addAll(diffResult.getUnexpectedObjects());
        relevantObjects.addAll(diffResult.getChangedObjects().keySet());
        
        // Collect all containing objects (parent objects) for objects in the diff
        Set<DatabaseObject> parentObjects = new HashSet<>();
        // Only one level of containers is added here; a container's own containers are not,
        // although isRelevantObject does walk the whole chain.
        for (DatabaseObject object : relevantObjects) {
            if (object.getContainingObjects() != null) {
                for (DatabaseObject parent : object.getContainingObjects()) {
                    if (parent != null) {
                        parentObjects.add(parent);
                    }
                }
            }
        }
        relevantObjects.addAll(parentObjects);
        
        return relevantObjects;
    }

    /**
     * Renders SQL for every relevant object of one snapshot. Top-level objects and objects without
     * containers are stored under their own key, and a table's text also carries its indexes,
     * foreign keys and unique constraints through getTableSql.
     */
    private static Map<ReportObject, String> buildObjectSql(DatabaseSnapshot databaseSnapshot, Set<DatabaseObject> relevantObjects) throws DatabaseException {
        DiffResult diffResult = getDiffResultsAgainstEmptyDb(databaseSnapshot);
        Map<ReportObject, String> sqlMap = new HashMap<>();
        FormattedSqlChangeLogSerializer serializer = new FormattedSqlChangeLogSerializer();

        for (DatabaseObject databaseObject : diffResult.getMissingObjects()) {
            // Only include objects that are relevant to the diff
            if (!isRelevantObject(databaseObject, relevantObjects)) {
                continue;
            }

            // Objects that are generally within another object (EG: Column, Index, etc.) are processed through their containing objects.
            // Their SQL is mapped to the containing object when that is a base comparable type, otherwise to the object itself.
            boolean notBaseComparableObject = !isBaseComparableObjectType(databaseObject);
            // When a nested object has several containers that are not top-level types, each put
            // overwrites the last under the object's own key, so the last container wins. A table
            // reached through many of its columns is rendered again for each column under the same
            // key.
            if (databaseObject.getContainingObjects() != null && notBaseComparableObject) {
                for (DatabaseObject parentObject : databaseObject.getContainingObjects()) {
                    // Skip containing objects that are generated together with a Table
                    if (!isObjectTypeGeneratedWithTable(parentObject)) {
                        String sql;
                        if (parentObject instanceof Table) {
                            sql = getTableSql((Table) parentObject, diffResult, serializer);
                        } else {
                            sql = buildFormattedSql(parentObject, diffResult, serializer);
                        }
                        sqlMap.put(isBaseComparableObjectType(parentObject) ? buildReportObject(parentObject) : buildReportObject(databaseObject), sql);
                    }
                }
            } else {
                if (databaseObject instanceof Table) {
                    sqlMap.put(buildReportObject(databaseObject), getTableSql((Table) databaseObject, diffResult, serializer));
                } else {
                    sqlMap.put(buildReportObject(databaseObject), buildFormattedSql(databaseObject, diffResult, serializer));
                }
            }
        }
        return sqlMap;
    }

    /**
     * Check if a DatabaseObject is relevant to the diff.
     * An object is relevant if it's in the relevantObjects set or if any of its containing objects are relevant.
     * 
     * @param databaseObject The object to check
     * @param relevantObjects Set of all relevant objects (from missing/unexpected/changed)
     * @return true if the object should be included in the diff SQL generation
     */
    static boolean isRelevantObject(final DatabaseObject databaseObject, final Set<DatabaseObject> relevantObjects) {
        // An empty set matches nothing, including through containers.
        if (relevantObjects.isEmpty()) {
            return false;
        }
        
        // Check if this object itself is in the relevant set (matched by name and type)
        String objectName = databaseObject.getName();
        String objectType = databaseObject.getObjectTypeName();
        // Matching uses only type name and name, not equals or schema, so the same object from
        // another snapshot instance matches, and so does a same-named object elsewhere. Two null
        // names count as equal.
        for (DatabaseObject relevant : relevantObjects) {
            if (relevant != null && objectType.equals(relevant.getObjectTypeName()) && 
                Objects.equals(objectName, relevant.getName())) {
                return true;
            }
        }
        
        // Check if any of its containing objects are relevant (e.g., Column's Table is relevant)
        if (databaseObject.getContainingObjects() != null) {
            // Recurses up the containment chain, so an object matches when any ancestor matches.
            for (DatabaseObject parent : databaseObject.getContainingObjects()) {
                if (parent != null && isRelevantObject(parent, relevantObjects)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Top-level types get their own SQL entry and title their diff; any other type with containers
     * is rendered and named through those containers.
     */
    private static boolean isBaseComparableObjectType(DatabaseObject databaseObject) {
        return databaseObject instanceof Table ||
                databaseObject instanceof View ||
                isSnowflakeRelation(databaseObject) ||
                databaseObject instanceof Function ||
                databaseObject instanceof StoredProcedure ||
                databaseObject instanceof Trigger ||
                databaseObject instanceof DatabasePackage ||
                databaseObject instanceof DatabasePackageBody ||
                databaseObject instanceof Synonym;
    }

    /**
     * Checks the class hierarchy for a class with the simple name SnowflakeRelation.
     */
    private static boolean isSnowflakeRelation(DatabaseObject databaseObject) {
        // Matches by simple class name along the superclass chain, so any class named
        // SnowflakeRelation counts whatever its package; interfaces are not checked.
        Class<?> c = databaseObject.getClass();
        while (c != null && c != Object.class) {
            if ("SnowflakeRelation".equals(c.getSimpleName())) {
                return true;
            }
            c = c.getSuperclass();
        }
        return false;
    }

    /**
     * Types rendered together with their table; buildObjectSql does not render them when they
     * appear as containers.
     */
    private static boolean isObjectTypeGeneratedWithTable(DatabaseObject databaseObject) {
        return databaseObject instanceof Column ||
                databaseObject instanceof Index ||
                databaseObject instanceof UniqueConstraint ||
                databaseObject instanceof ForeignKeyConstraint ||
                databaseObject instanceof ForeignKey;
    }

    private static String getTableSql(Table table, DiffResult diffResult, FormattedSqlChangeLogSerializer serializer) {
        String tableSql = buildFormattedSql(table, diffResult, serializer);
        // An absent key or key name gives an empty string. An index sharing the key's name is
        // skipped, so with a key named PK_ORDERS an index PK_ORDERS is left out.
        String primaryKeyName = (table.getPrimaryKey() != null) ? Objects.toString(table.getPrimaryKey().getName(), "") : "";
        List<String> tableAttributesSqlList = new ArrayList<>();
        
        // Add indexes
        for (Index index : table.getIndexes()) {
            // Skip the index whose name matches the primary key name
            if (primaryKeyName.equals(index.getName())) {
                continue;
            }
            
            tableAttributesSqlList.add(buildFormattedSql(index, diffResult, serializer));
        }
        
        // Add foreign keys
        for (ForeignKey foreignKey : table.getOutgoingForeignKeys()) {
            tableAttributesSqlList.add(buildFormattedSql(foreignKey, diffResult, serializer));
        }
        
        // Add unique constraints
        if (!table.getUniqueConstraints().isEmpty()) {
            // The warning starts with a newline, so once joined, a blank line separates it from
            // the statements before it.
            String warningComment = "\n--WARNING: Unique constraints may conflict with unique indexes. Please examine the sql before execution.";
            tableAttributesSqlList.add(warningComment);
            for (UniqueConstraint uniqueConstraint : table.getUniqueConstraints()) {
                tableAttributesSqlList.add(buildFormattedSql(uniqueConstraint, diffResult, serializer));
            }
        }
        
        // Combine all SQL statements with the table SQL
        // Example output:
        // <table-creation-sql>
        // <create-index-sql>
        // <foreign-key-sql>
        // <unique-constraint-sql>
        return String.format("%s\n%s",
                tableSql,
                StringUtil.join(tableAttributesSqlList, "\n")
        );
    }

    /**
     * Every SQL map key and container lookup in this class is built here from the same four
     * fields: type name, toString text, object and containers.
     */
    private static ReportObject buildReportObject(DatabaseObject databaseObject) {
        return new ReportObject(databaseObject.getObjectTypeName(), databaseObject.toString(), databaseObject, databaseObject.getContainingObjects());
    }

    private static String buildFormattedSql(DatabaseObject databaseObject, DiffResult diffResult, FormattedSqlChangeLogSerializer serializer) {
        // Both header forms are removed, with and without splitStatements:false; they match only
        // because buildChangeSets uses id temp-id and author generated.
        String sql = serializer.serialize(buildChangeSets(databaseObject, new DatabaseChangeLog(), diffResult), true)
                // Remove the generated changeset header lines
                .replace("-- changeset generated:temp-id splitStatements:false\n", "")
                .replace("-- changeset generated:temp-id\n", "");

        if (sql.length() > SQL_FORMAT_MAX_LENGTH) {
            // Skip formatting for long SQL
            return sql;
        }

        // A formatting failure is logged as a warning and the unformatted SQL returned, so one
        // statement the formatter rejects does not stop the report.
        try {
            return SqlFormatter.format(sql);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(UnifiedDiffUtil.class).warning(
                    "Problem formatting SQL for " + databaseObject.getName() + ", no formatting used in report",
                    e
            );
            return sql;
        }
    }
}
