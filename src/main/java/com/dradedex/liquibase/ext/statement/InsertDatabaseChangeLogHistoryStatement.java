package com.dradedex.liquibase.ext.statement;

import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One history row for a changeset. createdTable is shared across the rows of a run: once the
 * generator has created the history table it is not looked for again.
 */
@Data
@AllArgsConstructor
public class InsertDatabaseChangeLogHistoryStatement extends AbstractSqlStatement {
    private final ChangeSet changeSet;
    private final String outcome;
    private final CommandScope commandScope;
    private final AtomicBoolean createdTable;
    private final boolean loggingExecutor;
}
