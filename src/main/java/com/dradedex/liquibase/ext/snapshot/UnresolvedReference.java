/*
 * Records one dangling reference with enough detail to print it, and holds the single pattern that
 * the static helpers use to recognise and split reference strings.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A reference of a snapshot object that points at no object of the snapshot. The reference is
 * written "fully.qualified.Class#snapshotId".
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class UnresolvedReference {

    /**
     * Group 1 is the whole dotted class name, group 2 its last segment, and group 3 the id after
     * '#'. At least one package dot is needed, so "Table#1a" alone does not match.
     */
    private static final Pattern REFERENCE = Pattern.compile("^((?:[\\w$]+\\.)+([\\w$]+))#(\\w+)$");

    private final String objectType;
    private final String objectName;
    private final String attributeName;
    private final String reference;
    private final String referencedType;
    private final String referencedName;

    public String toDisplayString() {
        // Example output: "Column 'name' attribute 'table' references Table 'orders'
        // (liquibase.structure.core.Table#1a) which is not in the snapshot". A null referencedName
        // drops the quoted name.
        return objectType + " '" + objectName + "' attribute '" + attributeName + "' references " + referencedType
                + (referencedName == null ? "" : " '" + referencedName + "'") + " (" + reference + ") which is not in the snapshot";
    }

    public static boolean isSnapshotReference(String value) {
        return value != null && REFERENCE.matcher(value).matches();
    }

    /**
     * "liquibase.structure.core.Table#1a" gives "Table"; anything else gives null.
     */
    public static String extractReferencedType(String reference) {
        Matcher matcher = match(reference);
        return matcher == null ? null : matcher.group(2);
    }

    /**
     * "liquibase.structure.core.Table#1a" gives "1a"; anything else gives null.
     */
    public static String extractSnapshotId(String reference) {
        Matcher matcher = match(reference);
        return matcher == null ? null : matcher.group(3);
    }

    private static Matcher match(String reference) {
        if (reference == null) {
            return null;
        }
        Matcher matcher = REFERENCE.matcher(reference);
        // The matcher is returned only after a full match, so the callers' group() calls never
        // fail on a non-match.
        return matcher.matches() ? matcher : null;
    }
}
