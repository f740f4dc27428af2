/*
 * Captures what the host's console UI prints while a runner executes, returning it as a string.
 */
package com.dradedex.liquibase.ext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import liquibase.Scope;
import liquibase.ui.ConsoleUIService;

/**
 * Runs code with the host's console UI writing into a string.
 */
public final class TestUi {

    private TestUi() {
    }

    public static String capture(Scope.ScopedRunner<?> runner) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConsoleUIService ui = new ConsoleUIService();
        ui.setOutputStream(new PrintStream(out, true));
        ui.setErrorStream(new PrintStream(out, true));
        // The UI is installed only in a child scope for this runner. Both streams share one
        // buffer, so output and errors come back interleaved in a single string.
        Scope.child(Scope.Attr.ui, ui, runner);
        return out.toString();
    }
}
