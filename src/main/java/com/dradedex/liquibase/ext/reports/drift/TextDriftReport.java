/*
 * Turns a Liquibase DiffResult into three lists of row groups, for missing, unexpected and changed
 * objects, all built once in the constructor. Each list walks the compared object types in order
 * of simple class name, gathers that type's objects from the diff and keeps only groups that have
 * rows. Object sets become one row per object, plus a schema header row whenever the schema
 * changes. Changed-object maps become one row per recorded difference.
 */
package com.dradedex.liquibase.ext.reports.drift;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import liquibase.diff.DiffResult;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.DatabaseObjectCollectionComparator;
import liquibase.diff.output.report.DiffToReport;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

import lombok.Getter;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TextDriftReport extends DiffToReport {

    // Shared by all three setup passes when asking the diff for the objects of one type.
    private final DatabaseObjectCollectionComparator comparator;

    @Getter
    private final List<ReportObjectContainer> missing;
    @Getter
    private final List<ReportObjectContainer> unexpected;
    @Getter
    private final List<ReportObjectContainer> changed;

    public TextDriftReport(final DiffResult diffResult) {
        super(diffResult, null);
        // The comparator must be assigned before the setup calls below, which pass it to the diff
        // lookups.
        comparator = new DatabaseObjectCollectionComparator();
        missing = new ArrayList<>();
        unexpected = new ArrayList<>();
        changed = new ArrayList<>();

        missing.addAll(setupMissingValues());
        unexpected.addAll(setupUnexpectedValues());
        changed.addAll(setupChangedValues());
    }

    public DiffResult getDiffResult() {
        return diffResult;
    }

    private TreeSet<Class<? extends DatabaseObject>> setupComparedTypes() {
        // Ordering by simple name gives alphabetical groups, such as Column before Table. Two
        // types with the same simple name count as equal here, so only the first one added is
        // kept.
        final TreeSet<Class<? extends DatabaseObject>> types = new TreeSet<>(Comparator.comparing(Class::getSimpleName));
        types.addAll(diffResult.getCompareControl().getComparedTypes());
        return types;
    }

    private List<ReportObjectContainer> setupMissingValues() {
        // An empty diff category skips the type walk and yields an empty list.
        if (diffResult.getMissingObjects().isEmpty()) {
            return new ArrayList<>();
        }

        final TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();
        final List<ReportObjectContainer> reportValues = new ArrayList<>();

        for (final Class<? extends DatabaseObject> type : types) {
            // The Schema type is left out entirely for databases that report no schema support.
            if (type.equals(Schema.class) && !diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
                continue;
            }

            final ReportObjectContainer reportValue = new ReportObjectContainer(getTypeName(type), populateDatabaseObjectReportValue(diffResult.getMissingObjects(type, comparator)));
            // A type with no reportable objects leaves no empty group behind.
            if (!reportValue.getResults().isEmpty()) {
                reportValues.add(reportValue);
            }
        }

        return reportValues;
    }

    private List<ReportObjectContainer> setupUnexpectedValues() {
        if (diffResult.getUnexpectedObjects().isEmpty()) {
            return new ArrayList<>();
        }

        final TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();
        final List<ReportObjectContainer> reportValues = new ArrayList<>();

        for (final Class<? extends DatabaseObject> type : types) {
            if (type.equals(Schema.class) && !diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
                continue;
            }

            final ReportObjectContainer reportValue = new ReportObjectContainer(getTypeName(type), populateDatabaseObjectReportValue(diffResult.getUnexpectedObjects(type, comparator)));
            if (!reportValue.getResults().isEmpty()) {
                reportValues.add(reportValue);
            }
        }

        return reportValues;
    }

    private List<ReportObjectContainer> setupChangedValues() {
        if (diffResult.getChangedObjects().isEmpty()) {
            return new ArrayList<>();
        }

        final TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();
        final List<ReportObjectContainer> reportValues = new ArrayList<>();

        for (final Class<? extends DatabaseObject> type : types) {
            if (type.equals(Schema.class) && !diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
                continue;
            }

            final ReportObjectContainer reportValue = new ReportObjectContainer(getTypeName(type), populateDatabaseObjectReportValue(diffResult.getChangedObjects(type, comparator)));
            if (!reportValue.getResults().isEmpty()) {
                reportValues.add(reportValue);
            }
        }

        return reportValues;
    }

    // Objects that the reference snapshot's control does not accept are dropped. When schemas are
    // included, a header row goes before the first object and before each object whose schema
    // differs from the one before it. Objects a, b, c in schemas s1, s1, s2 thus give rows Schema
    // s1, a, b, Schema s2, c, so the grouping depends on the set's iteration order.
    private List<ReportObject> populateDatabaseObjectReportValue(final Set<? extends DatabaseObject> objects) {
        final List<ReportObject> values = new ArrayList<>();
        Schema lastSchema = null;

        if (objects.isEmpty()) {
            return values;
        }

        for (final DatabaseObject object : objects) {
            if (diffResult.getReferenceSnapshot().getSnapshotControl().shouldInclude(object)) {
                if (getIncludeSchema() && (object.getSchema() != null) && ((lastSchema == null) || !lastSchema.equals(object.getSchema()))) {
                    lastSchema = object.getSchema();
                    String schemaName = object.getSchema().getName();
                    // A schema without a name is labelled with its catalog name instead.
                    if (schemaName == null) {
                        schemaName = object.getSchema().getCatalogName();
                    }
                    schemaName = includeSchemaComparison(schemaName);
                    values.add(new ReportObject(object.getObjectTypeName(), String.format("Schema: %s", schemaName), object, object.getContainingObjects()));
                }
                values.add(new ReportObject(object.getObjectTypeName(), object.toString(), object, object.getContainingObjects()));
            }
        }

        return values;
    }

    // One row per Difference: a table with two differences yields two rows, each labelled "object:
    // difference", while an entry without differences adds nothing.
    private List<ReportObject> populateDatabaseObjectReportValue(final Map<? extends DatabaseObject, ObjectDifferences> objects) {
        final List<ReportObject> values = new ArrayList<>();

        if (objects.isEmpty()) {
            return values;
        }

        for (final Map.Entry<? extends DatabaseObject, ObjectDifferences> object : objects.entrySet()) {
            if (object.getValue().hasDifferences()) {
                for (final Difference difference : object.getValue().getDifferences()) {
                    final String type = object.getKey().getObjectTypeName();
                    values.add(new ReportObject(type, String.format("%s: %s", object.getKey(), difference.toString()), object.getKey(), object.getKey().getContainingObjects()));
                }
            }
        }

        return values;
    }

    // Strips "(s)" from the inherited type name, so a name like "Table(s)" becomes "Table".
    public String getSimpleTypeName(final Class<? extends DatabaseObject> type) {
        return super.getTypeName(type).replace("(s)", "");
    }
}
