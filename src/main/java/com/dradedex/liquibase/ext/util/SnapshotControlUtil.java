/*
 * Builds a Liquibase SnapshotControl from a comma-separated type list and logs the final filter.
 * Before the control is built, the parsed type array is widened so that constraint types bring
 * Index and Column, and Index brings Column. Two helper methods return display strings of type
 * names: getStandardTypes reads them from DatabaseObjectFactory and sorts them, and
 * getAvailableTypes returns a fixed list.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.command.ProReferenceSnapshotCommandStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.core.DiffCommandStep;
import liquibase.database.Database;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.DatabaseObjectFactory;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.UniqueConstraint;
import liquibase.util.StringUtil;

public 	class SnapshotControlUtil {

	public static SnapshotControl createSnapshotControl(Database database, String typesString) {
	      Class<? extends DatabaseObject>[] types = determineTypesToSnapshot(typesString);
	      // The log line shows simple class names, so it includes any types added by
	      // determineTypesToSnapshot.
	      List<String> finalList = Arrays.stream(types).map(Class::getSimpleName).collect(Collectors.toList());
	      Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).info(String.format("Running snapshot with filters: %s", StringUtil.join(finalList, ",")));
	      return new SnapshotControl(database, types);
	}
	
    /**
     * Parses the types string into an array of DatabaseObject classes to
     * snapshot. Index and Column are added when constraint or index types
     * are requested without them.
     *
     * @param typesString A comma-separated list of object type names to match
     * the ones in DatabaseObjectFactory.
     * @return The resulting array of DatabaseObject classes, or null if
     * typesString is null.
     */
	@SuppressWarnings("unchecked")
	private static Class<? extends DatabaseObject>[] determineTypesToSnapshot(String typesString) {
	    if (typesString == null) {
	        return null;
	    } else {
	        // Parsing of names into classes is left to DiffCommandStep, so accepted names follow
	        // its rules.
	        Class<? extends DatabaseObject>[] types = DiffCommandStep.parseSnapshotTypes(typesString);
	        boolean foundConstraintClass = false;
	        boolean foundIndexClass = false;
	        boolean foundColumnClass = false;
	        for (Class<? extends DatabaseObject> type : types) {
	            // isAssignableFrom is true when the listed type is the key class itself or one of
	            // its supertypes, so a more general entry also counts as a constraint request.
	            if (type.isAssignableFrom(PrimaryKey.class) || type.isAssignableFrom(ForeignKey.class) || type.isAssignableFrom(UniqueConstraint.class)) {
	                foundConstraintClass = true;
	            }

	            if (type.isAssignableFrom(Index.class)) {
	                foundIndexClass = true;
	            }

	            if (type.isAssignableFrom(Column.class)) {
	                foundColumnClass = true;
	            }
	        }

	        if (foundConstraintClass) {
	            // The array is sized for one extra entry. When both Index and Column are added,
	            // the list outgrows it and toArray allocates a new array. For example,
	            // {PrimaryKey} becomes {PrimaryKey, Index, Column}, which is three elements
	            // against an array of two.
	            Class<? extends DatabaseObject>[] newTypes = new Class[types.length + 1];
	            List<Class<? extends DatabaseObject>> list = new ArrayList<>(Arrays.asList(types));
	            if (!foundIndexClass) {
	                list.add(Index.class);
	                Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine("Added Index to the types list");
	            }

	            if (!foundColumnClass) {
	                list.add(Column.class);
	                Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine("Added Column to the types list");
	            }

	            // Only when something was added is the array replaced. A request that already
	            // holds Index and Column keeps the parsed array as it is.
	            if (list.size() > types.length) {
	                types = list.toArray(newTypes);
	            }
	        } else if (foundIndexClass && !foundColumnClass) {
	            Class<? extends DatabaseObject>[] newTypes = new Class[types.length + 1];
	            List<Class<? extends DatabaseObject>> list = new ArrayList<>(Arrays.asList(types));
	            list.add(Column.class);
	            Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine("Added Column to the types list");
	            types = list.toArray(newTypes);
	        }

	        return types;
	    }
	}
    
	public static String getStandardTypes() {
    	Set<Class<? extends DatabaseObject>> standardTypes = DatabaseObjectFactory.getInstance().getStandardTypes();
        List<String> typesList = new ArrayList<>();
        standardTypes.forEach((type) -> {
            // The last dot-separated segment of the full class name is used, so a nested class
            // keeps its "$" part.
            String[] parts = type.getName().split("\\.");
            String name = parts[parts.length - 1];
            typesList.add(name);
        });
        StringBuilder builder = new StringBuilder();
        // Sorting uses String natural order, which is case-sensitive.
        Collections.sort(typesList);
        typesList.forEach((name) -> {
            // A separator goes before every name except the first, so an empty type set yields an
            // empty string.
            if (builder.length() == 0) {
                builder.append(name);
            } else {
                builder.append(", ");
                builder.append(name);
            }

        });
        return builder.toString();
    }
	
    public static String getAvailableTypes() {
        // The list is fixed and does not depend on what DatabaseObjectFactory registers.
        return "Catalog, CheckConstraint, Column, DatabasePackage, DatabasePackageBody, ForeignKey, Function, Index, PrimaryKey, Schema, Sequence, StoredProcedure, Synonym, Table, Trigger, UniqueConstraint, View";
    }
	
}
