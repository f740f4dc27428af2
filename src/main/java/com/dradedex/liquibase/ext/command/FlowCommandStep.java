/*
 * Runs a YAML flow file as the "flow" command. run reads the arguments and the injected Database
 * and hands them to runFlow, which loads the file, checks its keys when strict, then walks the
 * stages and actions in file order. Liquibase actions become nested CommandScope runs that share
 * the flow's Database and output stream, while shell actions go through a temporary script. An
 * action failure is logged and turned into status 1, whereas a missing file, missing stages or an
 * unknown key under strict parsing escape as exceptions before any action runs.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.action.FlowShellCommandChange;
import com.dradedex.liquibase.ext.integration.spring.SpringPropertiesForFlow;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.SystemUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Runs a flow file: its stages in order, each a list of actions. An action runs a Liquibase
 * command on the flow's database or a shell command. The first failing action ends the flow with
 * statusCode 1.
 */
public class FlowCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"flow"};

    public static final CommandArgumentDefinition<String> FLOW_FILE;
    public static final CommandArgumentDefinition<Boolean> FLOW_FILE_STRICT_PARSING;
    public static final CommandArgumentDefinition<String> FLOW_SHELL_INTERPRETER;
    public static final CommandArgumentDefinition<Boolean> FLOW_SHELL_KEEP_TEMP_FILES;
    public static final CommandArgumentDefinition<String> FLOW_INTEGRATION;

    /**
     * Keys allowed at the top level, in each stage and in each action when strict parsing is on; a
     * key may be absent, but no other key may appear.
     */
    private static final Set<String> FLOW_KEYS = Collections.singleton("stages");
    private static final Set<String> STAGE_KEYS = Collections.singleton("actions");
    private static final Set<String> ACTION_KEYS = Set.of("type", "command", "cmdArgs");

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        // The default name is resolved through the scope's resource accessor, not as a plain file
        // path.
        FLOW_FILE = builder.argument("flowFile", String.class).defaultValue("liquibase.flowfile.yaml")
                .description(ProStringUtil.markWithPro("The path to the flow file")).build();
        FLOW_FILE_STRICT_PARSING = builder.argument("flowFileStrictParsing", Boolean.class).defaultValue(true)
                .description(ProStringUtil.markWithPro("Refuse a flow file with keys it does not know")).build();
        FLOW_SHELL_INTERPRETER = builder.argument("flowShellInterpreter", String.class)
                .description(ProStringUtil.markWithPro("The interpreter of shell actions; bash, or cmd on Windows")).build();
        FLOW_SHELL_KEEP_TEMP_FILES = builder.argument("flowShellKeepTempFiles", Boolean.class).defaultValue(false)
                .description(ProStringUtil.markWithPro("Keep the temporary scripts of shell actions")).build();
        FLOW_INTEGRATION = builder.argument("flowIntegration", String.class).hidden()
                .description("What started the flow").build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // Asking for a Database makes Liquibase supply one to this step, and every liquibase
        // action of the flow then reuses it.
        return Collections.singletonList(Database.class);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription(ProStringUtil.markWithPro("Run the stages and actions of a flow file"));
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // Fails before the flow file is even read when no valid Pro license is present.
        LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // An unset strict-parsing argument counts as true, and an unset keep-temp-files argument
        // counts as false.
        int statusCode = runFlow(commandScope.getArgumentValue(FLOW_FILE),
                !Boolean.FALSE.equals(commandScope.getArgumentValue(FLOW_FILE_STRICT_PARSING)),
                commandScope.getArgumentValue(FLOW_SHELL_INTERPRETER),
                Boolean.TRUE.equals(commandScope.getArgumentValue(FLOW_SHELL_KEEP_TEMP_FILES)),
                (Database) commandScope.getDependency(Database.class),
                resultsBuilder.getOutputStream());
        // A failed action shows up only in this result, not as an exception from the command.
        resultsBuilder.addResult("statusCode", statusCode);
    }

    /**
     * Reads the flow file through the scope's resource accessor and runs it; 0 when every action
     * passed, 1 after the first that failed.
     */
    @SuppressWarnings("unchecked")
    public int runFlow(String flowFile, boolean strictParsing, String shellInterpreter, boolean keepTempFiles, Database database, OutputStream output) throws Exception {
        Map<String, Object> flow;
        // getExisting fails when the resource is not found, and the stream is closed before any
        // action runs.
        try (InputStream stream = Scope.getCurrentScope().getResourceAccessor().getExisting(flowFile).openInputStream()) {
            // SafeConstructor builds only plain maps, lists and scalars; an empty file loads as
            // null, which the next line treats as having no stages.
            flow = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        }
        Map<String, Object> stages = flow == null ? null : (Map<String, Object>) flow.get("stages");
        if (stages == null) {
            throw new CommandValidationException("Flow file " + flowFile + " has no stages");
        }
        // All keys are checked before the first action, so an unknown key stops the flow with an
        // exception before anything has run.
        if (strictParsing) {
            checkKeys(flow, FLOW_KEYS, flowFile);
            for (Map.Entry<String, Object> stage : stages.entrySet()) {
                checkKeys((Map<String, Object>) stage.getValue(), STAGE_KEYS, "stage " + stage.getKey());
                for (Map<String, Object> action : getActions(stage.getValue())) {
                    checkKeys(action, ACTION_KEYS, "an action of stage " + stage.getKey());
                }
            }
        }

        // SnakeYAML keeps mapping order, so stages and actions run in the order they are written.
        for (Map.Entry<String, Object> stage : stages.entrySet()) {
            Scope.getCurrentScope().getUI().sendMessage("Running flow stage '" + stage.getKey() + "'");
            for (Map<String, Object> action : getActions(stage.getValue())) {
                String type = (String) action.get("type");
                String command = (String) action.get("command");
                // The catch also takes the unknown-type exception below, so a bad type ends the
                // flow with status 1, just like a failed command.
                try {
                    if ("liquibase".equals(type)) {
                        runLiquibaseCommand(command, (Map<String, Object>) action.get("cmdArgs"), database, output);
                    } else if ("shell".equals(type)) {
                        runShellCommand(command, shellInterpreter, keepTempFiles);
                    } else {
                        throw new CommandValidationException("Unknown action type '" + type + "' in stage " + stage.getKey());
                    }
                } catch (Exception e) {
                    // For stage deploy failing at update with the message timeout, this reads:
                    // Flow stage 'deploy' failed at 'update': timeout.
                    String message = "Flow stage '" + stage.getKey() + "' failed at '" + command + "': " + e.getMessage();
                    Scope.getCurrentScope().getLog(getClass()).severe(message, e);
                    Scope.getCurrentScope().getUI().sendErrorMessage(message);
                    // Returning here skips every later action and stage.
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Runs a Liquibase command such as "update" or "diff-changelog" on the flow's database. A
     * command that takes a changelog and names none gets the one of the Spring application.
     */
    protected void runLiquibaseCommand(String command, Map<String, Object> cmdArgs, Database database, OutputStream output) throws Exception {
        // The command is split into words on whitespace and each word is camel-cased, so "
        // diff-changelog " gives the command name diffChangelog.
        CommandScope commandScope = new CommandScope(Arrays.stream(command.trim().split("\\s+")).map(StringUtil::toCamelCase).toArray(String[]::new));
        if (cmdArgs != null) {
            for (Map.Entry<String, Object> arg : cmdArgs.entrySet()) {
                // Argument names get the same treatment, so changelog-file and changelogFile both
                // set changelogFile; the values keep their YAML types.
                commandScope.addArgumentValue(StringUtil.toCamelCase(arg.getKey()), arg.getValue());
            }
        }
        // This is null unless the flow was started with Spring properties put into the scope, and
        // in that case no changelog is filled in.
        SpringPropertiesForFlow springProperties = Scope.getCurrentScope().get(SpringPropertiesForFlow.SCOPE_KEY, SpringPropertiesForFlow.class);
        // The raw cmdArgs keys are not camel-cased, so both spellings are checked before the
        // application's changelog is used.
        if (springProperties != null && commandScope.getCommand().getArgument("changelogFile") != null
                && (cmdArgs == null || !cmdArgs.containsKey("changelogFile") && !cmdArgs.containsKey("changelog-file"))) {
            commandScope.addArgumentValue("changelogFile", springProperties.getChangeLog());
        }
        // Only commands that declare the database argument receive the flow's Database; other
        // commands never get an argument they do not define.
        if (commandScope.getCommand().getArgument(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG.getName()) != null) {
            commandScope.addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database);
        }
        // Output from the nested command goes to the flow command's own stream.
        commandScope.setOutput(output);
        commandScope.execute();
    }

    /**
     * Writes the command to a temporary script and runs it with the interpreter; the script is
     * deleted afterwards unless keepTempFiles is set.
     */
    public FlowShellCommandChange runShellCommand(String command, String shellInterpreter, boolean keepTempFiles) throws Exception {
        // The suffix follows the OS, so cmd sees a .bat script on Windows.
        Path script = Files.createTempFile("flow-shell-", SystemUtils.IS_OS_WINDOWS ? ".bat" : ".sh");
        try {
            // The whole command text becomes the script body, encoded as UTF-8.
            Files.write(script, command.getBytes(StandardCharsets.UTF_8));
            FlowShellCommandChange change = new FlowShellCommandChange();
            // A given interpreter gets only the script path as its argument, without the /c that
            // the Windows default adds.
            if (shellInterpreter != null) {
                change.setExecutable(shellInterpreter);
            } else if (SystemUtils.IS_OS_WINDOWS) {
                change.setExecutable("cmd");
                change.addArg("/c");
            } else {
                change.setExecutable("bash");
            }
            change.addArg(script.toString());
            change.createShellCommandArray();
            change.executeShellCommand();
            return change;
        } finally {
            if (keepTempFiles) {
                Scope.getCurrentScope().getUI().sendMessage("Kept the shell script " + script);
            } else {
                Files.deleteIfExists(script);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getActions(Object stage) {
        // A stage that is not a mapping, or that has no actions, yields an empty list and runs
        // nothing.
        Object actions = stage instanceof Map ? ((Map<String, Object>) stage).get("actions") : null;
        return actions == null ? Collections.emptyList() : (List<Map<String, Object>>) actions;
    }

    private static void checkKeys(Map<String, Object> node, Set<String> allowed, String where) throws CommandValidationException {
        // The first key outside the allowed set aborts the run, naming the key and where it was
        // found.
        for (String key : node.keySet()) {
            if (!allowed.contains(key)) {
                throw new CommandValidationException("Unknown key '" + key + "' in " + where + " of the flow file");
            }
        }
    }
}
