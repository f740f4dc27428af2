/*
 * Records, checks for and reads Liquibase change-log history rows. buildEntry assembles a
 * DatabaseChangeLogHistoryEntry from the change set when one is given, falling back to values held
 * in the current Scope, its MDC and the history configuration. Separately, insertHistoryEntry and
 * getHistoryEntries run custom insert and select statements on the scope's "jdbc" executor.
 * historyTableExists probes for the configured table with a snapshot. The extension list is built
 * lazily and shared through one static cache.
 */
package com.dradedex.liquibase.ext.history;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.reports.ReportUtils;
import com.dradedex.liquibase.ext.sqlgenerator.DatabaseChangeLogHistoryColumns;
import com.dradedex.liquibase.ext.statement.InsertDatabaseChangeLogHistoryStatement;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.integration.IntegrationDetails;
import liquibase.logging.mdc.MdcKey;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sqlgenerator.core.MarkChangeSetRanGenerator;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.Cache;
import liquibase.util.NetUtil;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;
import liquibase.util.VersionUtils;

import org.apache.commons.lang3.SystemProperties;

public class StandardDatabaseChangeLogHistoryService implements DatabaseChangeLogHistoryService {

    /**
     * Static, so every instance shares one result; the supplier lists libraries found under the
     * Liquibase home path, resolved against the absolute working directory, and joins them with ",
     * ".
     */
    private static final Cache<String> extensionsCache = new Cache<>(() -> {
        final Path workingDirectory = Paths.get(".").toAbsolutePath();
        return StringUtil.join(VersionUtils.listLibraries(VersionUtils.getLibraryInfoMap(), VersionUtils.getLiquibaseHomePath(workingDirectory), workingDirectory, null), ", ");
    });

    @Override
    public int getPriority(final Database database) {
        return 1;
    }

    @Override
    public void insertHistoryEntry(
        final ChangeSet changeSet,
        final Database database,
        final String outcome,
        final CommandScope commandScope,
        final AtomicBoolean createdTable)
        throws DatabaseException {
        // The statement is told whether the executor is a LoggingExecutor, which writes SQL out
        // rather than running it, so the statement can adjust to that mode.
        final Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        final InsertDatabaseChangeLogHistoryStatement insertStatement = new InsertDatabaseChangeLogHistoryStatement(
            changeSet,
            outcome,
            commandScope,
            createdTable,
            executor instanceof LoggingExecutor);
        executor.execute(insertStatement);
    }

    @Override
    public boolean historyTableExists(Database database) throws DatabaseException {
        ObjectQuotingStrategy currentStrategy = database.getObjectQuotingStrategy();
        // LEGACY quoting is forced for the lookup, and the finally block restores the caller's
        // strategy even when the snapshot throws.
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY);

        try {
            final Table liquibaseTable = (Table) new Table()
                .setName(DatabaseChangelogHistoryConfiguration.getTableName(database))
                .setSchema(new Schema(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName()));

            // The snapshot covers only Table and Column types, and a non-null result is read as
            // "table exists".
            return SnapshotGeneratorFactory.getInstance()
                    .createSnapshot(liquibaseTable, database,
                        new SnapshotControl(database, false, Table.class, Column.class)) != null;
          } catch (InvalidExampleException e) {
            throw new UnexpectedLiquibaseException(e);
          } finally {
            database.setObjectQuotingStrategy(currentStrategy);
          }
    }

    @Override
    public DatabaseChangeLogHistoryEntry buildEntry(final ChangeSet changeSet, final String outcome, final CommandScope commandScope, final Database database) {
        final String interfaceName = getInterfaceName();
        // When the MDC map exists but lacks the key, String.valueOf turns the missing value into
        // the text "null", so these fields are null only when the MDC map itself is null.
        String commandName = getFromMdc(MdcKey.LIQUIBASE_COMMAND_NAME);
        String internalCommandName = getFromMdc(MdcKey.LIQUIBASE_INTERNAL_COMMAND);

        String tag;
        // A tag on the change set wins; otherwise the scope's "tag" attribute, possibly null, is
        // used.
        if((tag = MarkChangeSetRanGenerator.getTagFromChangeset(changeSet)) == null) {
            tag = Scope.getCurrentScope().get("tag", String.class);
        }

        String args = getArgs();
        String extensions = getExtensions();
        String deploymentId;
        if((deploymentId = ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getDeploymentId)) == null) {
            deploymentId = Scope.getCurrentScope().getDeploymentId();
        }
        Object sql = null;
        if (DatabaseChangelogHistoryConfiguration.CAPTURE_SQL.getCurrentValue()) {
            // With a change set the captured SQL is its generated SQL joined by ", "; without one
            // it is the value held in the scope's "completeSql" AtomicReference, or null if that
            // attribute is absent. The fallback is evaluated eagerly, even when a change set is
            // given.
            sql = ObjectUtil.defaultIfNull(changeSet,
                    ObjectUtil.defaultIfNull(
                            Scope.getCurrentScope().get("completeSql", AtomicReference.class),
                            null,
                            AtomicReference::get),
                    cs -> StringUtil.join(cs.getGeneratedSql(), ", ")
            );
        }

        // The change set may be null for command-level entries; each change-set-derived field then
        // becomes null through ObjectUtil.defaultIfNull.
        final DatabaseChangeLogHistoryEntry entry = getNewHistoryObject();
        entry.setId(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getId));
        entry.setAuthor(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getAuthor));
        entry.setFilename(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getFilePath));
        entry.setCommand(commandName);
        entry.setInternalCommand(internalCommandName);
        entry.setArguments(StringUtil.limitSize(args, 255));
        entry.setOutcome(outcome);
        // Start time comes from the change set, else from the command scope, else it is null.
        entry.setStart(ObjectUtil.defaultIfNull(changeSet, ObjectUtil.defaultIfNull(commandScope, null, CommandScope::getOperationStartTime), ChangeSet::getOperationStartTime));
        // End time is the change set's stop time, or the current time when there is no change set.
        entry.setEnd(ObjectUtil.defaultIfNull(changeSet, new Date(), ChangeSet::getOperationStopTime));
        entry.setTag(tag);
        entry.setContexts(getContextsColumn(changeSet));
        entry.setLabels(getLabelsColumn(changeSet));
        entry.setMd5Sum(ObjectUtil.defaultIfNull(changeSet, null, cs -> cs.generateCheckSum(ChecksumVersion.latest()).toString()));
        entry.setDescription(ObjectUtil.defaultIfNull(changeSet, null, cs -> StringUtil.limitSize(cs.getDescription(), 255)));
        entry.setComments(ObjectUtil.defaultIfNull(changeSet, null, cs -> StringUtil.limitSize(cs.getComments(), 255)));
        entry.setDeploymentId(deploymentId);
        // String.valueOf stores the text "null" rather than a null value when capture is off or no
        // SQL was found.
        entry.setExecutedSql(String.valueOf(sql));

        entry.setLiquibaseVersion(MarkChangeSetRanGenerator.getLiquibaseBuildVersion());
        entry.setHostname(NetUtil.getLocalHostName());
        entry.setSystemUser(SystemProperties.getUserName());

        entry.setInterfaceName(interfaceName);
        entry.setExtensions(extensions);

        return entry;
    }

    /**
     * buildEntry obtains its object here, so an override can supply a subclass of the entry.
     */
    @Override
    public DatabaseChangeLogHistoryEntry getNewHistoryObject() {
        return new DatabaseChangeLogHistoryEntry();
    }

    @Override
    public List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean verbose) throws DatabaseException {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        SelectFromDatabaseChangeLogHistoryStatement selectStatement = new SelectFromDatabaseChangeLogHistoryStatement(verbose);
        // The same verbose flag drives both the selected columns and the row mapping, keeping the
        // two in step.
        return DatabaseChangeLogHistoryColumns.fromResultSet(executor.queryForList(selectStatement), verbose);
    }

    /**
     * CLI arguments come from the scope's "commandArguments"; if Maven configuration properties
     * are present they replace them entirely as key=value pairs, for example {changelogFile:
     * db.xml} becomes "changelogFile=db.xml".
     */
    private static String getArgs() {
        String[] cliArgs = Scope.getCurrentScope().get("commandArguments", String[].class);
        final Map<String, String> mavenConfigurationProperties = Scope.getCurrentScope().get("mavenConfigurationProperties", new HashMap<>());

        if (!mavenConfigurationProperties.isEmpty()) {
            //override cli args
            cliArgs = mavenConfigurationProperties.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.toList())
                .toArray(new String[] {});
        }
        return ReportUtils.getDisplayArgs(cliArgs);
    }

    /**
     * Null when no integration details were placed in the scope.
     */
    private static String getInterfaceName() {
        final IntegrationDetails integrationDetails = Scope.getCurrentScope().get(Scope.Attr.integrationDetails, IntegrationDetails.class);
        String interfaceName = null;
        if (integrationDetails != null) {
            interfaceName = integrationDetails.getName();
        }
        return interfaceName;
    }

    private static String getFromMdc(String key) {
        Map<String, Object> mdc = Scope.getCurrentScope().getMdcManager().getAll();
        String value = null;
        if (mdc != null) {
            value = String.valueOf(mdc.get(key));
        }
        return value;
    }

    /**
     * Null unless CAPTURE_EXTENSIONS is on; a failure while listing libraries stores a fixed
     * message and logs a warning so that the history insert still proceeds.
     */
    private String getExtensions() {
        String extensions = null;
        if (DatabaseChangelogHistoryConfiguration.CAPTURE_EXTENSIONS.getCurrentValue()) {
            try {
                extensions = extensionsCache.get();
            } catch (Exception e) {
                extensions = "Failed to determine list of extensions.";
                Scope.getCurrentScope().getLog(getClass()).warning("Failed to determine list of extensions for insertion into history table. Continuing.", e);
            }
        }
        return extensions;
    }

    /**
     * Null without a change set; otherwise the change set's full context expression.
     */
    private String getContextsColumn(ChangeSet changeSet) {
        if (changeSet != null) {
            return changeSet.buildFullContext();
        }

        return null;
    }

    /**
     * Null without a change set; otherwise the change set's full label expression.
     */
    private String getLabelsColumn(ChangeSet changeSet) {
        if (changeSet != null) {
            return changeSet.buildFullLabels();
        }

        return null;
    }
}
