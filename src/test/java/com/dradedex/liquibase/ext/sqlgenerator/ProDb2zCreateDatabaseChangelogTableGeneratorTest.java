/*
 * Tests the generator that builds the DATABASECHANGELOG CREATE TABLE for DB2 on z/OS. One test
 * runs the host's updateSql offline against db2z and reads the printed DDL. The others check that
 * the generator applies only to Db2zDatabase, and that setting any tracking-table customization
 * property makes generateSql throw a license error. They also cover how ProDb2zConfiguration
 * checks that the index, database and tablespace settings are given together.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.database.core.ProDb2zConfiguration;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.statement.core.CreateDatabaseChangeLogTableStatement;

import org.junit.jupiter.api.Test;

class ProDb2zCreateDatabaseChangelogTableGeneratorTest {

    private final ProDb2zCreateDatabaseChangelogTableGenerator generator = new ProDb2zCreateDatabaseChangelogTableGenerator();

    @Test
    void updateSqlPrintsTheChangelogTable() throws Exception {
        // The offline URL names this CSV as the changelog history, and deleting it first makes the
        // run start without any history. outputLiquibaseSql=all asks for the tracking-table SQL in
        // the output as well.
        Path csv = Path.of("target", "db2z-databasechangelog.csv");
        Files.deleteIfExists(csv);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CommandScope("updateSql").addArgumentValue("url", "offline:db2z?outputLiquibaseSql=all&changeLogFile=" + csv)
                .addArgumentValue("changelogFile", "history/changelog.xml").setOutput(out).execute();
        // Only the start and end of the statement are checked, including the composite primary key
        // over ID, AUTHOR and FILENAME.
        assertTrue(out.toString().contains("CREATE TABLE DATABASECHANGELOG (ID VARCHAR(255) NOT NULL, AUTHOR VARCHAR(255) NOT NULL,"), out.toString());
        assertTrue(out.toString().contains("DEPLOYMENT_ID VARCHAR(10), PRIMARY KEY(ID, AUTHOR, FILENAME));"), out.toString());
    }

    @Test
    void onlyDb2zWithPriorityAboveTheHost() {
        assertEquals(6, generator.getPriority());
        assertTrue(generator.supports(new CreateDatabaseChangeLogTableStatement(), new Db2zDatabase()));
        assertFalse(generator.supports(new CreateDatabaseChangeLogTableStatement(), new PostgresDatabase()));
    }

    @Test
    void trackingTablePropertiesNeedALicense() throws Exception {
        // Each of the three keys is tried alone in a child Scope, so the value "X1" is visible
        // only inside the lambda.
        for (String key : new String[] {ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getKey(), ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getKey(),
                ProDb2zConfiguration.DATABASECHANGELOG_INDEX.getKey()}) {
            Scope.child(key, "X1", () -> {
                UnexpectedLiquibaseException e = assertThrows(UnexpectedLiquibaseException.class,
                        () -> generator.generateSql(new CreateDatabaseChangeLogTableStatement(), new Db2zDatabase(), null));
                // A null SqlGeneratorChain is passed because generateSql is expected to throw the
                // license error. The key is used as the failure message to show which property
                // failed.
                assertTrue(e.getMessage().startsWith("Using DB2z tracking table customization properties requires a valid Liquibase Pro license."), key);
            });
        }
    }

    @Test
    void indexNeedsDatabaseAndTablespace() throws Exception {
        // The nested scopes layer their values. The index alone is an error, and so are the index
        // and database without a tablespace. Only the index, database and tablespace together
        // pass.
        Scope.child(ProDb2zConfiguration.DATABASECHANGELOG_INDEX.getKey(), "IX1", () -> {
            assertTrue(ProDb2zConfiguration.validateTrackingTablesLocationConsistency().hasErrors());
            Scope.child(ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getKey(), "DB1",
                    () -> assertTrue(ProDb2zConfiguration.validateTrackingTablesLocationConsistency().hasErrors()));
            Scope.child(ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getKey(), "DB1", () -> Scope.child(ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getKey(), "TS1",
                    () -> assertFalse(ProDb2zConfiguration.validateTrackingTablesLocationConsistency().hasErrors())));
        });
        // Outside every child scope none of these properties is set, and validation reports no
        // errors.
        assertFalse(ProDb2zConfiguration.validateTrackingTablesLocationConsistency().hasErrors());
    }
}
