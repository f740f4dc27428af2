/*
 * Base for JDBC snapshot generators whose priority falls to PRIORITY_NONE without a valid Pro
 * license, which leaves the object type to other generators.
 */
package com.dradedex.liquibase.ext.license;

import liquibase.database.Database;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.structure.DatabaseObject;

/**
 * A snapshot generator that takes part only while a valid Pro license is present.
 */
public abstract class LicenseCheckingSnapshotGenerator extends JdbcSnapshotGenerator {

    protected LicenseCheckingSnapshotGenerator(Class<? extends DatabaseObject> defaultFor, Class<? extends DatabaseObject>[] addsTo) {
        super(defaultFor, addsTo);
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // The license is checked on every priority query, so a license change takes effect at the
        // next lookup.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }
        return super.getPriority(objectType, database);
    }
}
