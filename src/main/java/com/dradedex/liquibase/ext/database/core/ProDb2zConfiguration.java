/*
 * Holds three Db2 for z/OS settings under liquibase.db2z, along with checks on them. One check
 * throws when no license is present, a per-value filter drops a set value when there is no
 * license, and a consistency check reports an index set without both database and tablespace. None
 * of the settings has a default, so each reads null when unset.
 */
package com.dradedex.liquibase.ext.database.core;

import liquibase.Scope;
import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.exception.CommandValidationException;
import liquibase.exception.ValidationErrors;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Where the Db2 for z/OS tracking tables go: database, tablespace and the DATABASECHANGELOG index.
 */
public class ProDb2zConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> CHANGELOG_TABLES_DATABASE;
    public static final ConfigurationDefinition<String> CHANGELOG_TABLES_TABLESPACE;
    public static final ConfigurationDefinition<String> DATABASECHANGELOG_INDEX;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.db2z");
        CHANGELOG_TABLES_DATABASE = builder.define("changelogTablesDatabase", String.class)
                .setDescription("Db2 for z/OS database that holds the tracking tables")
                .build();
        CHANGELOG_TABLES_TABLESPACE = builder.define("changelogTablesTablespace", String.class)
                .setDescription("Db2 for z/OS tablespace that holds the tracking tables")
                .build();
        DATABASECHANGELOG_INDEX = builder.define("databasechangelogIndex", String.class)
                .setDescription("Name of the unique index on DATABASECHANGELOG")
                .build();
    }

    /**
     * Throws rather than returning a flag, so callers that validate a command can let the
     * exception propagate.
     */
    public static void checkProLicenseForDb2zFeatures() throws CommandValidationException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            throw new CommandValidationException(LicenseService.BASE_INVALID_LICENSE_MESSAGE);
        }
    }

    /**
     * The value back when licensed or empty; a set value without a license gives null.
     */
    public static String validateLicenseForProperty(String value, String key) {
        if (StringUtils.isEmpty(value) || LicenseServiceUtils.isProLicenseValid()) {
            return value;
        }
        // The warning names the dropped key, so a user sees why a configured value had no effect.
        Scope.getCurrentScope().getLog(ProDb2zConfiguration.class).warning(key + " is ignored without a valid license");
        return null;
    }

    public static ValidationErrors validateTrackingTablesLocationConsistency() {
        ValidationErrors errors = new ValidationErrors();
        // Values are read at each call. With the index and the database set but the tablespace
        // empty, this gives one error, while an unset index gives none, whatever the other two
        // are.
        if (StringUtils.isNotEmpty(DATABASECHANGELOG_INDEX.getCurrentValue())
                && (StringUtils.isEmpty(CHANGELOG_TABLES_DATABASE.getCurrentValue()) || StringUtils.isEmpty(CHANGELOG_TABLES_TABLESPACE.getCurrentValue()))) {
            errors.addError(DATABASECHANGELOG_INDEX.getKey() + " needs both " + CHANGELOG_TABLES_DATABASE.getKey()
                    + " and " + CHANGELOG_TABLES_TABLESPACE.getKey() + " to be set");
        }
        // Errors are returned rather than thrown, and the list is empty when the settings agree.
        return errors;
    }
}
