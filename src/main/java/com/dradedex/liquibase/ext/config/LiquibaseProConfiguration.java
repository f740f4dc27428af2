/*
 * Defines the internal setting liquibase.pro.inlineSql, false by default.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class LiquibaseProConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> INLINE_SQL_KEY;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.pro");
        // Because it is marked internal, this setting is left out of Liquibase's listed user
        // settings, yet it can still be set and read.
        INLINE_SQL_KEY = builder.define("inlineSql", Boolean.class)
                .setDescription("Generate changes with their SQL inline")
                .setDefaultValue(false)
                .setInternal(true)
                .build();
    }
}
