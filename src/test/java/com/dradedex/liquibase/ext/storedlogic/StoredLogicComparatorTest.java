/*
 * Tests how stored-logic bodies are compared during a diff, going through the host's comparator
 * factory so that whichever comparator it selects for each type is exercised. On PostgreSQL,
 * procedure bodies that differ only in whitespace, keyword case or a trailing semicolon must
 * compare equal. On SQL Server the same holds for bracket quoting and a trailing GO, and a real
 * change to a body must still be reported. For triggers the table named after ON is ignored, but
 * the timing is not.
 */
package com.dradedex.liquibase.ext.storedlogic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

import org.junit.jupiter.api.Test;

class StoredLogicComparatorTest {

    /**
     * Returns the per-attribute differences found with a default CompareControl. The tests read
     * only the "body" entry.
     */
    private static ObjectDifferences compare(StoredDatabaseLogic<?> one, StoredDatabaseLogic<?> two, Database database) {
        return DatabaseObjectComparatorFactory.getInstance().findDifferences(one, two, database, new CompareControl());
    }

    /**
     * Every procedure is public.calc with no catalog, so only the body varies between the two
     * sides.
     */
    private static StoredProcedure procedure(String body) {
        return (StoredProcedure) new StoredProcedure(null, "public", "calc").setBody(body);
    }

    @Test
    void formattingDifferencesCompareEqual() {
        Database postgres = new PostgresDatabase();
        String body = "CREATE PROCEDURE calc(a INT) AS $$ BEGIN UPDATE t SET x = a; END $$ LANGUAGE plpgsql";
        // The variants add spaces and line breaks, use lower-case keywords, or append ";\n". Each
        // one is passed as the failure message.
        for (String other : new String[] {
                "CREATE   PROCEDURE calc(a INT)\n  AS $$ BEGIN\n    UPDATE t SET x = a;\n  END $$ LANGUAGE plpgsql",
                "create procedure calc(a INT) AS $$ BEGIN UPDATE t SET x = a; END $$ LANGUAGE plpgsql",
                body + ";\n"}) {
            assertFalse(compare(procedure(body), procedure(other), postgres).isDifferent("body"), other);
        }
        String mssql = "CREATE PROCEDURE calc AS SELECT [ENT].[STR_ID] FROM [ENT]";
        // For MSSQLDatabase, square brackets around identifiers and a trailing GO line are not
        // differences.
        assertFalse(compare(procedure(mssql), procedure("CREATE PROCEDURE calc AS SELECT ENT.STR_ID FROM ENT\nGO"), new MSSQLDatabase()).isDifferent("body"));
    }

    @Test
    void realBodyChangeIsReported() {
        ObjectDifferences differences = compare(procedure("CREATE PROCEDURE calc(a INT) AS $$ BEGIN UPDATE t SET x = a; END $$ LANGUAGE plpgsql"),
                procedure("CREATE PROCEDURE calc(a INT) AS $$ BEGIN UPDATE t SET x = a + 1; END $$ LANGUAGE plpgsql"), new PostgresDatabase());
        // "x = a" against "x = a + 1" is a change in meaning and must be reported.
        assertTrue(differences.isDifferent("body"));
    }

    @Test
    void triggerTableNameIsIgnored() {
        Trigger one = new Trigger().setName("trg").setSchema(new Schema((String) null, "public")).setBody("CREATE TRIGGER trg BEFORE INSERT ON t1 FOR EACH ROW EXECUTE FUNCTION f()");
        Trigger two = new Trigger().setName("trg").setSchema(new Schema((String) null, "public")).setBody("CREATE TRIGGER trg BEFORE INSERT ON t2 FOR EACH ROW EXECUTE FUNCTION f()");
        // Changing the table from t1 to t2 is not a difference, but changing BEFORE to AFTER is.
        assertFalse(compare(one, two, new PostgresDatabase()).isDifferent("body"));
        two.setBody("CREATE TRIGGER trg AFTER INSERT ON t2 FOR EACH ROW EXECUTE FUNCTION f()");
        assertTrue(compare(one, two, new PostgresDatabase()).isDifferent("body"));
    }
}
