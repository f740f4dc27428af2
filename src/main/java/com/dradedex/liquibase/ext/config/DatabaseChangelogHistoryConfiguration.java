/*
 * Defines two history settings under liquibase.dbclhistory, both true by default, and resolves the
 * history table name for a given database.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.database.Database;
import liquibase.structure.core.Table;

public class DatabaseChangelogHistoryConfiguration implements AutoloadedConfigurations {

    public static final String DEFAULT_TABLE_NAME = "DATABASECHANGELOGHISTORY";

    public static final ConfigurationDefinition<Boolean> CAPTURE_SQL;
    public static final ConfigurationDefinition<Boolean> CAPTURE_EXTENSIONS;

    static {
        // Each setting's key is this prefix plus its own name, as in
        // liquibase.dbclhistory.captureSql.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.dbclhistory");
        CAPTURE_SQL = builder.define("captureSql", Boolean.class)
                .setDescription("Store the SQL of each changeset in the history table")
                .setDefaultValue(true)
                .build();
        CAPTURE_EXTENSIONS = builder.define("captureExtensions", Boolean.class)
                .setDescription("Store the list of loaded extensions in the history table")
                .setDefaultValue(true)
                .build();
    }

    /**
     * The history table name in the case the database keeps its object names.
     */
    public static String getTableName(Database database) {
        // correctObjectName adapts the name to the database's own case rules for tables, so
        // lookups match the way that database stores it.
        return database.correctObjectName(DEFAULT_TABLE_NAME, Table.class);
    }
}
