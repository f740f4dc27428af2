/*
 * Compares stored database logic (procedures, triggers and similar) so that bodies differing only
 * in header, trailing terminator or SQL Server brackets are not reported as different.
 * findDifferences lets the comparator chain handle all fields except tableSchema and body. It then
 * compares parsed bodies itself and drops a body difference when standardize gives equal strings
 * for both objects.
 */
package com.dradedex.liquibase.ext.storedlogic;

import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.parser.LiquibaseSqlParser;
import liquibase.parser.SqlParserFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringClauses;

public class StoredLogicComparator implements DatabaseObjectComparator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Claims only StoredDatabaseLogic subtypes; every other type gets PRIORITY_NONE.
        if (StoredDatabaseLogic.class.isAssignableFrom(objectType)) {
            return PRIORITY_DEFAULT;
        }
        return PRIORITY_NONE;
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, DatabaseObjectComparatorChain chain) {
        return chain.isSameObject(databaseObject1, databaseObject2, accordingTo);

    }

    @Override
    public String[] hash(DatabaseObject databaseObject, Database accordingTo, DatabaseObjectComparatorChain chain) {
        return chain.hash(databaseObject, accordingTo);
    }

    @Override
    public ObjectDifferences findDifferences(final DatabaseObject databaseObject1, final DatabaseObject databaseObject2, final Database accordingTo, final CompareControl compareControl, final DatabaseObjectComparatorChain chain, final Set<String> exclude) {
        // These entries are added to the caller's own set, so the chain skips both fields and body
        // is judged only by the code below.
        exclude.add("tableSchema");
        exclude.add("body");

        ObjectDifferences differences = chain.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, exclude);

        LiquibaseSqlParser sqlParser = Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser();
        final String body1 = sqlParser.parse(((StoredDatabaseLogic) databaseObject1).getBody(), false, true).toString();
        final String body2 = sqlParser.parse(((StoredDatabaseLogic) databaseObject2).getBody(), false, true).toString();

        // The difference stores the raw bodies, not the parsed strings.
        if (!body1.equals(body2)) {
            differences.addDifference("body", ((StoredDatabaseLogic) databaseObject1).getBody(), ((StoredDatabaseLogic) databaseObject2).getBody());
        }

        // A parsed mismatch is cleared when both bodies reduce to the same text once the header is
        // stripped.
        if (differences.isDifferent("body")) {
            String normalizedBody1 = standardize(databaseObject1.getName(), body1, accordingTo);
            String normalizedBody2 = standardize(databaseObject2.getName(), body2, accordingTo);

                if (normalizedBody1.equals(normalizedBody2)) {
                    differences.removeDifference("body");
                }
        }

        return differences;
    }

    protected String standardize(final String name, String body, final Database accordingTo) {
        String lowerCaseName = name.toLowerCase();
        boolean trigger = false;
        final StringClauses parsedBody = Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser().parse(body);
         StringClauses.ClauseIterator iterator = parsedBody.getClauseIterator();

        //Iterate past "create procedure" and name of procedure to leave just the arguments and body
        while (iterator.hasNext()) {
            // Each token before the break is removed, as are null tokens and "trigger", which also
            // sets the flag. Example with name "myProc": in "CREATE PROCEDURE dbo.myProc AS ...",
            // CREATE and PROCEDURE are removed, then "dbo.myProc" contains "myproc" and is removed
            // before the loop ends. A "(" stops the loop and is kept.
            String next = (String) iterator.nextNonWhitespace();
            if (next == null) {

            } else if ("trigger".equalsIgnoreCase(next)) {
                trigger = true;
            } else if ("(".equals(next)) {
                break;
            } else if (next.toLowerCase().contains(lowerCaseName)) {
                iterator.remove();
                break;
            }
            iterator.remove();
        }

        // For a trigger, scanning goes on to the first "on"; the token after it, the table name,
        // is removed while "on" stays.
        if (trigger && iterator.hasNext()) {
            boolean strip = false;
            String next = (String) iterator.nextNonWhitespace();
            while (!strip && iterator.hasNext()) {
                if ("on".equalsIgnoreCase(next)) {
                    next = (String) iterator.nextNonWhitespace();
                    iterator.remove();
                    strip = true;
                } else {
                    next = (String) iterator.nextNonWhitespace();
                }
            }
        }

        String newBody;
        // If every clause was removed, regexes strip the header from the raw body instead. A
        // successful "create <word>" strip returns at once and skips the terminator and bracket
        // steps; "create view v as" gives "v as".
        if (parsedBody.isEmpty()) {
            newBody = body.replaceFirst("(?i)^\\s*create\\s+(\\w+)\\s+", "");
            if (!newBody.equals(body)) {
                return newBody;
            }
            newBody = body.replaceFirst("(?i)^\\s*alter\\s+(\\w+)\\s+", "");

        } else {
            newBody = parsedBody.toString();
        }

        // Strips one trailing terminator in this order: ";", then "GO", then "/". For "END;\nGO"
        // the first pattern fails because GO follows, the second leaves "END;", so that semicolon
        // stays.
        newBody = newBody
                .replaceFirst("[\\s\\n\\r]*;[\\s\\n\\r]*$", "")
                .replaceFirst("[\\s\\n\\r]+GO[\\s\\n\\r]*$", "")
                .replaceFirst("[\\s\\n\\r]+/[\\s\\n\\r]*$", "");

        // Some stored logic is fetched with physical identifiers (ie. [ENT].[STR_ID]),
        //    while the logic exported by Liquibase will contain logic identifiers (ie. ENT.STR_ID)
        if (accordingTo instanceof MSSQLDatabase) {
            // Only brackets around word characters are removed; "[my table]" stays unchanged.
            newBody = newBody.replaceAll("\\[(\\w*?)\\]", "$1");
        }

        return newBody;
    }
}
