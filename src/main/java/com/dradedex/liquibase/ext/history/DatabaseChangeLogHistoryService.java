/*
 * Contract for the history table: check that it exists, build an entry from a changeset, its
 * outcome and the command scope, insert that entry, and read entries back, with getPriority giving
 * an int for each database.
 */
package com.dradedex.liquibase.ext.history;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;

/**
 * Keeps one row per changeset run in the changelog history table.
 */
public interface DatabaseChangeLogHistoryService {

    int getPriority(Database database);

    /**
     * The AtomicBoolean is a mutable flag the caller keeps, so the call can change it in place.
     */
    void insertHistoryEntry(ChangeSet changeSet, Database database, String outcome, CommandScope commandScope, AtomicBoolean createdTable) throws DatabaseException;

    boolean historyTableExists(Database database) throws DatabaseException;

    DatabaseChangeLogHistoryEntry buildEntry(ChangeSet changeSet, String outcome, CommandScope commandScope, Database database);

    DatabaseChangeLogHistoryEntry getNewHistoryObject();

    List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean verbose) throws DatabaseException;
}
