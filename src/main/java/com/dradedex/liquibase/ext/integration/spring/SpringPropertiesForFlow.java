package com.dradedex.liquibase.ext.integration.spring;

import liquibase.database.Database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a flow run from Spring takes from the application: its changelog and its database. It is
 * handed on in the scope under SCOPE_KEY.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class SpringPropertiesForFlow {
    public static final String SCOPE_KEY = "springPropertiesForFlow";

    private final String changeLog;
    private final Database database;
}
