/*
 * Checks the formatted SQL serializer in four ways. An include is written as a one-line comment. A
 * procedure change set's splitStatements value follows the change's replaceIfExists, while other
 * change sets get the base serializer's value. A DB2 target leaves splitStatements:false out of
 * the changeset header. The database comes from the file name's middle part or, when one is set,
 * from the diff snapshot database in the scope.
 */
package com.dradedex.liquibase.ext.storedlogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import liquibase.Scope;
import liquibase.change.core.CreateProcedureChange;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeSet;
import liquibase.database.core.DB2Database;
import liquibase.diff.output.changelog.DiffToChangeLog;

import org.junit.jupiter.api.Test;

class ProFormattedSqlChangeLogSerializerTest {

    private final ProFormattedSqlChangeLogSerializer serializer = new ProFormattedSqlChangeLogSerializer();

    private static ChangeSet procedureChangeSet(String file, Boolean replaceIfExists) {
        // Id 1 and author me; the file name's second-to-last part picks the database, e.g.
        // postgresql in c.postgresql.sql.
        ChangeSet changeSet = new ChangeSet("1", "me", false, false, file, null, null, null);
        CreateProcedureChange procedure = new CreateProcedureChange();
        procedure.setProcedureText("CREATE PROCEDURE p() BEGIN END");
        procedure.setReplaceIfExists(replaceIfExists);
        changeSet.addChange(procedure);
        return changeSet;
    }

    @Test
    void includeIsWrittenAsComment() {
        // Priority -1, yet serialize still works when it is called directly, as below.
        assertEquals(-1, serializer.getPriority());
        ChangeLogInclude include = new ChangeLogInclude();
        include.setFile("objects/tables/t.postgresql.sql");
        include.setRelativeToChangelogFile(true);
        include.setErrorIfMissing(false);
        assertEquals("-- include file:objects/tables/t.postgresql.sql relativeToChangelogFile:true errorIfMissing:false" + System.lineSeparator(),
                serializer.serialize(include, true));
    }

    @Test
    void procedureTakesSplitStatementsFromReplaceIfExists() {
        assertTrue(serializer.getSplitStatementsValue(procedureChangeSet("c.postgresql.sql", true)));
        assertFalse(serializer.getSplitStatementsValue(procedureChangeSet("c.postgresql.sql", false)));
        // A null replaceIfExists counts as false.
        assertFalse(serializer.getSplitStatementsValue(procedureChangeSet("c.postgresql.sql", null)));
        ChangeSet plain = new ChangeSet("2", "me", false, false, "c.postgresql.sql", null, null, null);
        plain.addChange(new RawSQLChange("SELECT 1"));
        // For a change set without a procedure, the value comes unchanged from the base
        // serializer.
        assertEquals(new liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer().getSplitStatementsValue(plain),
                serializer.getSplitStatementsValue(plain));
    }

    @Test
    void db2HeaderDropsSplitStatementsFalse() throws Exception {
        String postgres = serializer.serialize(procedureChangeSet("c.postgresql.sql", false), true);
        assertTrue(postgres.contains("-- changeset me:1 splitStatements:false"), postgres);
        String db2 = serializer.serialize(procedureChangeSet("c.db2.sql", false), true);
        // The header may end in a newline or the platform line separator; either way the line ends
        // right after me:1.
        assertTrue(db2.contains("-- changeset me:1\n") || db2.contains("-- changeset me:1" + System.lineSeparator()), db2);
        assertFalse(db2.contains("splitStatements:false"), db2);

        // A diff's snapshot database comes before the file name, which then needs no database type.
        String inScope = Scope.child(Map.of(DiffToChangeLog.DIFF_SNAPSHOT_DATABASE, new DB2Database()),
                () -> serializer.serialize(procedureChangeSet("changes.sql", false), true));
        // changes.sql names no database, so matching the db2 output shows that the scope's
        // DB2Database was used.
        assertEquals(db2, inScope);
    }
}
