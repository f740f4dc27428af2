/*
 * Defines two report switches under liquibase.reports, open and quiet, both false by default, so a
 * report is neither opened in a browser nor shortened unless asked.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class ReportConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> OPEN;
    public static final ConfigurationDefinition<Boolean> QUIET;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.reports");
        OPEN = builder.define("open", Boolean.class)
                .setDescription("Open a generated report in the default browser")
                .setDefaultValue(false)
                .build();
        QUIET = builder.define("quiet", Boolean.class)
                .setDescription("Print only a short line about a generated or failed report")
                .setDefaultValue(false)
                .build();
    }
}
