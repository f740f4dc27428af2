package com.dradedex.liquibase.ext.util;

import java.util.Map;

import liquibase.Scope;
import liquibase.logging.mdc.MdcKey;

public class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    /**
     * The command being run, as the host puts it in the MDC, or null.
     */
    public static String findCommandName() {
        Map<String, Object> mdc = Scope.getCurrentScope().getMdcManager().getAll();
        Object commandName = mdc == null ? null : mdc.get(MdcKey.LIQUIBASE_COMMAND_NAME);
        return commandName == null ? null : commandName.toString();
    }
}
