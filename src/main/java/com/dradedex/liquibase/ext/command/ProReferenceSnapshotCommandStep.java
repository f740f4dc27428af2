/*
 * Replaces the stock snapshot-reference step through @CommandOverride and adds a snapshotFilters
 * argument. Without that argument the parent's snapshot control is used unchanged; with it, a
 * license check runs and SnapshotControlUtil builds a control limited to the listed types.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.dradedex.liquibase.ext.util.SnapshotControlUtil;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandScope;
import liquibase.command.core.SnapshotReferenceCommandStep;
import liquibase.database.Database;
import liquibase.exception.CommandValidationException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.SnapshotControl;

/**
 * snapshot-reference with a snapshotFilters argument that limits the object types snapshotted.
 */
@CommandOverride(override = SnapshotReferenceCommandStep.class)
public class ProReferenceSnapshotCommandStep extends SnapshotReferenceCommandStep {

    public static final CommandArgumentDefinition<String> SNAPSHOT_FILTERS_ARG;

    static {
        // Registers snapshotFilters under the parent's command name, so it appears as an argument
        // of snapshot-reference itself.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        SNAPSHOT_FILTERS_ARG = builder.argument("snapshotFilters", String.class)
                .description(ProStringUtil.markWithPro("Comma-separated object types to snapshot. Available types: " + SnapshotControlUtil.getAvailableTypes()))
                .build();
    }

    @Override
    protected SnapshotControl createSnapshotControl(CommandScope commandScope, Database database) {
        String snapshotFilters = commandScope.getArgumentValue(SNAPSHOT_FILTERS_ARG);
        // With no filters, no license is needed and the behaviour matches the stock command.
        if (snapshotFilters == null) {
            return super.createSnapshotControl(commandScope, database);
        }
        try {
            LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);
        } catch (CommandValidationException e) {
            // This method declares no checked exceptions, so the license failure is rethrown as an
            // unchecked exception with the same message.
            throw new UnexpectedLiquibaseException(e.getMessage(), e);
        }
        return SnapshotControlUtil.createSnapshotControl(database, snapshotFilters);
    }
}
