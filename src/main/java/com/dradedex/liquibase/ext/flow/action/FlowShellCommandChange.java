/*
 * Runs a shell command through the inherited ExecuteShellCommandChange machinery while keeping its
 * output for later reads: createShellCommandArray fills the inherited finalCommandArray and
 * executeShellCommand runs the command, both passing a null database. The inherited run reports
 * back through processResult, which records the exit code, echoes trimmed output to the UI and
 * appends it to the stdout and stderr buffers before deferring to the parent. The buffers are
 * never cleared, so reusing one instance concatenates output across runs.
 */
package com.dradedex.liquibase.ext.flow.action;

import liquibase.Scope;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.database.Database;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.StringUtil;

import lombok.Getter;
import lombok.Setter;

public class FlowShellCommandChange extends ExecuteShellCommandChange {
    private final StringBuilder stdout = new StringBuilder();
    private final StringBuilder stderr = new StringBuilder();

    @Getter
    @Setter
    private int returnCode = 0;

    public String getStdout() {
        return stdout.toString();
    }

    public String getStderr() {
        return stderr.toString();
    }

    public void createShellCommandArray() {
        finalCommandArray = super.createFinalCommandArray(null);
    }

    public void executeShellCommand() throws Exception {
        super.executeCommand(null);
    }

    //processResult is a utility method to capture the result of a command passed by ExecuteShellCommandChange
    @Override
    protected void processResult(final int returnCode, final String errorStreamOut, final String infoStreamOut, final Database database) {
        // The code is stored before any exception below, so a failing run still leaves it readable
        // through getReturnCode.
        setReturnCode(returnCode);
        if (!infoStreamOut.isEmpty()) {
            String message = infoStreamOut.trim();
            Scope.getCurrentScope().getUI().sendMessage(message);
            stdout.append(message);
        }
        if (!errorStreamOut.isEmpty()) {
            String message = errorStreamOut.trim();
            Scope.getCurrentScope().getUI().sendMessage(message);
            stderr.append(message);
        }
        // Only a non-zero code with non-empty stdout fails here, carrying the untrimmed stdout; a
        // non-zero code with only stderr output falls through to the parent's handling.
        if (returnCode != 0 && !StringUtil.isEmpty(infoStreamOut)) {
            String returnString = getCommandString() + " returned a code of " + returnCode + "\n" + infoStreamOut;
            throw new UnexpectedLiquibaseException(returnString);
        }
        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
    }
}
