/*
 * Checks a comma-separated object-changelogs argument against the constants of
 * ObjectsChangelogEnum, and stores a database short name in a scope map under
 * ProChangelogPrintService.DATABASE_SHORT_NAME. handleObjectsChangelogString passes null through
 * unchanged; any other value is cast to String and checked with validateObjectsChangelogArg, and a
 * failed check throws IllegalArgumentException.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.changelog.ObjectsChangelogEnum;
import com.dradedex.liquibase.ext.changelog.ProChangelogPrintService;

import java.util.Arrays;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.OfflineConnection;
import liquibase.exception.DatabaseException;
import liquibase.util.StringUtil;

public class ObjectsChangelogUtil {

    public static boolean validateObjectsChangelogArg(String objectsChangelogArg) {
        // Every item after splitting on commas is trimmed and must equal some constant's
        // toString() ignoring case, so " X ,y" passes when X and y name constants. Trailing empty
        // items are dropped by String.split, so a trailing comma does not fail the check.
        return Arrays.stream(objectsChangelogArg.split(",")).allMatch(item -> Arrays.stream(ObjectsChangelogEnum.values()).anyMatch(objectsChangelogEnum -> item.trim().equalsIgnoreCase(objectsChangelogEnum.toString())));
    }
    
    public static void putDatabaseShortNameInScope(Database database, Map<String, Object> scopeValues) throws DatabaseException {
        String databaseShortName;
        if (database.getConnection() instanceof OfflineConnection) {
            // With an offline connection the product name is used, with every "Offline "
            // occurrence removed; otherwise the database's own short name is used.
            databaseShortName = ((OfflineConnection) database.getConnection()).getDatabaseProductName().replace("Offline ", "");
        } else {
            databaseShortName = database.getShortName();
        }
        
        scopeValues.put(ProChangelogPrintService.DATABASE_SHORT_NAME, databaseShortName);
    }
    
    public static String handleObjectsChangelogString(Object input) {
        if (input == null) {
            return null;
        }
        // A non-String input fails this cast with ClassCastException before any validation.
        String objectsChangelogString = (String) input;
        if (!validateObjectsChangelogArg(objectsChangelogString)
                ) {
            // The message lists each enum constant in lowercase, joined by ", ".
            String messageString = "\nWARNING:  Object changelogs value '" + objectsChangelogString + "' is not valid.  " + "Valid object changelogs values include: "
                    + StringUtil.join(ObjectsChangelogEnum.values(), ", ", (obj) -> {
                        return obj.toString().toLowerCase();
                    });
            throw new IllegalArgumentException(messageString);
        }
        return objectsChangelogString;
        
    }
}
