/*
 * Adds JSON output to the diff command. When the format argument is JSON, run checks for a Pro
 * license and reads the DiffResult that the diff step stored in the shared results. It then builds
 * a FormattedDiffModel holding database details plus missing, unexpected and changed objects.
 * Finally it writes the serialized model to the output stream and provides the model as a
 * dependency. validate rejects format values that match no DiffFormat name, and getOrder gives the
 * step a fixed position of 1100 whenever it runs inside the diff command.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.diff.FormattedChangeObject;
import com.dradedex.liquibase.ext.diff.FormattedDiffDatabase;
import com.dradedex.liquibase.ext.diff.FormattedDiffDatabases;
import com.dradedex.liquibase.ext.diff.FormattedDiffModel;
import com.dradedex.liquibase.ext.diff.FormattedDiffObject;
import com.dradedex.liquibase.ext.diff.FormattedDiffSerializer;
import com.dradedex.liquibase.ext.diff.FormattedDifference;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.Difference;
import liquibase.diff.StringDiff;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;

// NOTE: diffResult result comes from {@link DiffCommandStep}.
//  This component subscribes to the parent result, specifically handling the JSON scenario.

public class InternalFormattedDiffCommandStep extends AbstractCommandStep {
    public static final String[] COMMAND_NAME = new String[]{"internalFormattedDiff"};

    public enum DiffFormat {JSON, TXT, NONE}

    /**
     * The value is matched against DiffFormat names ignoring case, so "json" and "JSON" behave the
     * same; unset, it is "TXT".
     */
    public static final CommandArgumentDefinition<String> FORMAT_ARG = new CommandBuilder(COMMAND_NAME).argument(
            "format", String.class).defaultValue(DiffFormat.TXT.name()).description(ProStringUtil.markWithPro("Option to create JSON output")).build();

    /**
     * Registering under the diff command's name as well attaches this step and its format argument
     * to that command's pipeline.
     */
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME, DiffCommandStep.COMMAND_NAME};
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        int result;
        // The parent's negative order is kept only for a definition whose first name is not the
        // diff command's; the diff command, or any non-negative parent order, yields 1100.
        if (((result = super.getOrder(commandDefinition)) < 0) && !commandDefinition.getName()[0].equals(DiffCommandStep.COMMAND_NAME[0])) {
            return result;
        }
        return 1100;
    }

    @Override
    public List<Class<?>> providedDependencies() {
        // Declares FormattedDiffModel so other steps can depend on it, though run provides it only
        // for JSON.
        return Collections.singletonList(FormattedDiffModel.class);
    }

    /**
     * This step is only required during a successful JSON diff.
     */
    @Override
    public void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        // TXT and NONE skip the whole body, so this step writes nothing for them.
        if (DiffFormat.JSON.name().equalsIgnoreCase(commandScope.getArgumentValue(FORMAT_ARG))) {
            // A Liquibase Pro license is needed for this scenario...
            LicenseServiceUtils.checkProLicenseAndThrowException(DiffCommandStep.COMMAND_NAME);

            // The cast needs the diff step to have already stored a DiffResult under DIFF_RESULT's
            // name; a missing result fails at the first dereference inside
            // buildFormattedDiffModel.
            final FormattedDiffModel model =
                    buildFormattedDiffModel((DiffResult) resultsBuilder.getResult(DiffCommandStep.DIFF_RESULT.getName()));

            // getBytes() encodes with the platform default charset.
            resultsBuilder.getOutputStream().write(serialize(model).getBytes());
            commandScope.provideDependency(FormattedDiffModel.class, model);
            resultsBuilder.addResult("statusCode", 0);
        }
    }


    /**
     * Additional diff format pro parameter verification step.
     */
    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        // A null value also fails here, since validateDiffFormat matches nothing against null.
        if (!validateDiffFormat(commandScope.getArgumentValue(FORMAT_ARG))) {
            final String messageString = "\nWARNING: The diff command optional Pro parameter '--format' currently supports " +
                    "only 'TXT' or 'JSON' as values.  (Blank defaults to 'TXT')";
            throw new IllegalArgumentException(messageString);
        }
    }

    private static boolean validateDiffFormat(final String formatString) {
        // Compares each enum name to the input ignoring case, so "none" and "Txt" pass while
        // "yaml" or null give false.
        return Arrays.stream(DiffFormat.values()).anyMatch(formatElement -> formatElement.toString().equalsIgnoreCase(formatString));
    }

    /**
     * Create a formatted output from the DiffResult object.
     *
     * @return FormattedDiffModel
     */
    public static FormattedDiffModel buildFormattedDiffModel(DiffResult diffResult) {

        // Both snapshots, their databases and their connections must be non-null or this throws.
        Database referenceDatabase = diffResult.getReferenceSnapshot().getDatabase();
        Database targetDatabase = diffResult.getComparisonSnapshot().getDatabase();

        final String referenceUrl = referenceDatabase.getConnection().getURL();
        final String referenceName = referenceDatabase.getDatabaseProductName();

        final StringDiff versionDiff = diffResult.getProductVersionDiff();
        final String referenceVersion = versionDiff.getReferenceVersion();

        final String targetUrl = targetDatabase.getConnection().getURL();
        final String targetName = targetDatabase.getDatabaseProductName();
        final String targetVersion = versionDiff.getTargetVersion();

        FormattedDiffModel formattedDiffModel = new FormattedDiffModel();

        // CREATED: (date)
        formattedDiffModel.created = new Date().toString();

        // DATABASES:
        formattedDiffModel.databases = new FormattedDiffDatabases();

        // - REFERENCE:
        formattedDiffModel.databases.reference = new FormattedDiffDatabase();
        formattedDiffModel.databases.reference.name = referenceName;
        formattedDiffModel.databases.reference.majorVersion = "";
        // When a version string exists, it replaces the blank defaults set just above.
        if (referenceVersion != null) {
            assignVersionInfo(referenceVersion, "reference", formattedDiffModel);
        }
        formattedDiffModel.databases.reference.url = referenceUrl;

        // - TARGET:
        formattedDiffModel.databases.target = new FormattedDiffDatabase();
        formattedDiffModel.databases.target.name = targetName;
        formattedDiffModel.databases.target.majorVersion = "";
        formattedDiffModel.databases.target.minorVersion = "";
        if (targetVersion != null) {
            assignVersionInfo(targetVersion, "target", formattedDiffModel);
        }
        formattedDiffModel.databases.target.url = targetUrl;

        // OBJECTS:
        // - MISSING:
        for (DatabaseObject databaseObject : diffResult.getMissingObjects()) {
            // The second argument labels the entry's kind; missing objects are tagged
            // "missingObject".
            FormattedDiffObject formattedDiffObject = new FormattedDiffObject(databaseObject,
                    "missingObject");
            formattedDiffModel.missingObjects.add(formattedDiffObject);
        }

        // - UNEXPECTED:
        for (DatabaseObject databaseObject : diffResult.getUnexpectedObjects()) {
            FormattedDiffObject formattedDiffObject = new FormattedDiffObject(databaseObject,
                    "unexpectedObject");
            formattedDiffModel.unexpectedObjects.add(formattedDiffObject);
        }

        // - CHANGED:
        //      - <objectName>
        for (DatabaseObject key : diffResult.getChangedObjects().keySet()) {
            // Each key is a changed object; its recorded field differences become the entry's
            // difference list.
            Set<Difference> differences = diffResult.getChangedObjects().get(key).getDifferences();
            // The object is taken from the comparison snapshot, so the entry shows the target-side
            // copy of the changed object.
            DatabaseObject databaseObject = diffResult.getComparisonSnapshot().get(key);


            // Changed entries carry an empty kind label, unlike missing and unexpected ones.
            FormattedDiffObject formattedDiffObject = new FormattedDiffObject(databaseObject, "");
            FormattedChangeObject formattedChangeObject = new FormattedChangeObject(formattedDiffObject);

            // Converts each Difference one by one; the result order follows the Set's iteration
            // order.
            List<FormattedDifference> formattedDifferences = differences.stream().
                    map(FormattedDifference::fromDifference).collect(Collectors.toList());

            formattedChangeObject.differences.addAll(formattedDifferences);

            formattedDiffModel.changedObjects.add(formattedChangeObject);
        }
        return formattedDiffModel;
    }

    public static String serialize(FormattedDiffModel model) {
        // The regex strips type tags that start with "!!com.dradedex.liquibase." and keeps the
        // rest of the line. For example, "!!com.dradedex.liquibase.ext.diff.FormattedDiffModel
        // created: x" becomes "created: x".
        return new FormattedDiffSerializer()
                .serialize(model, true)
                .replaceAll("!!com.dradedex.liquibase.[^\\s]+ (.*)", "$1");
    }

    private static String[] assignVersionInfo(final String versionToSplit, final String referenceOrTarget,
                                              final FormattedDiffModel formattedDiffModel) {
        if (versionToSplit == null) {
            return new String[0];
        }
        // Splits on literal dots. "15.4.2" gives major "15" and minor "4", and "15" gives minor
        // "". An empty string yields one empty part, so both versions end up "".
        final String[] parts = versionToSplit.split("\\.");

        String majorVersion = parts[0];
        String minorVersion = (parts.length > 1) ? parts[1] : "";

        // Any label other than exactly "reference" writes to the target entry.
        if (referenceOrTarget.equals("reference")) {
            formattedDiffModel.databases.reference.majorVersion = majorVersion;
            formattedDiffModel.databases.reference.minorVersion = minorVersion;
        } else {
            formattedDiffModel.databases.target.majorVersion = majorVersion;
            formattedDiffModel.databases.target.minorVersion = minorVersion;
        }
        // Returns every split part, though buildFormattedDiffModel ignores the return value.
        return parts;
    }

    /**
     * This is an internal command.
     */
    @Override
    public boolean isInternal() {
        // Marks the step as internal to the command framework.
        return true;
    }

} // End of class definition
