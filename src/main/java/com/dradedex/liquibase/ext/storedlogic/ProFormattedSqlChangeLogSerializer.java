/*
 * Extends the formatted-SQL changelog serializer with Pro-licensed behaviour: it picks the
 * split-statements flag from procedure changes, writes includes as comment lines, and
 * post-processes each serialized changeset. serialize sends changesets through
 * handleSplitStatementsSetting with either the diff snapshot database from the current Scope or
 * the changeset's target database.
 */
package com.dradedex.liquibase.ext.storedlogic;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer;

import org.apache.commons.lang3.BooleanUtils;

public class ProFormattedSqlChangeLogSerializer extends FormattedSqlChangeLogSerializer {

    private static final int PRIORITY_NONE = -1;

    @Override
    public boolean getSplitStatementsValue(ChangeSet changeSet) {
        // Starts from the inherited value, then each CreateProcedureChange overwrites it with its
        // replaceIfExists, so the last such change wins; a null result, including a procedure
        // whose replaceIfExists is null, yields false.
        Boolean replaceIfExists = super.getSplitStatementsValue(changeSet);
        for (Change change : changeSet.getChanges()) {
            if (change instanceof CreateProcedureChange) {
                replaceIfExists = ((CreateProcedureChange) change).getReplaceIfExists();
            }
        }

        return BooleanUtils.isTrue(replaceIfExists);
    }

    @Override
    public int getPriority() {
        // Without a valid Pro license the priority is -1; with one it is the fixed value 101.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }
        return 101;
    }

    @SuppressWarnings({"SenselessStringReplacement", "NonAtomicOperationOnVolatileField"})
    // Applied by serialize to each changeset it writes
    protected StringBuilder handleSplitStatementsSetting(StringBuilder stringWriter, Database database) {
        // For any DB2-family database, every " splitStatements:false" attribute is removed from
        // the text; other databases get the builder back unchanged.
        if (database instanceof AbstractDb2Database) {
            return new StringBuilder(stringWriter.toString().replace(" splitStatements:false", ""));
        }
        return stringWriter;
    }

    @Override
    public String serialize(LiquibaseSerializable object, boolean pretty) {
        // An include becomes a single comment line carrying its file, relative flag and
        // errorIfMissing flag, ended by the platform line separator.
        if (object instanceof ChangeLogInclude) {
            ChangeLogInclude changeLogInclude = (ChangeLogInclude) object;
            return "-- include file:" + changeLogInclude.getFile() + " relativeToChangelogFile:" + changeLogInclude.getRelativeToChangelogFile() +
                    " errorIfMissing:" + changeLogInclude.getErrorIfMissing() + System.lineSeparator();
        } else if (object instanceof ChangeSet) {
            // As in the OSS serializer, the diff's snapshot database comes before the file name.
            Database database = Scope.getCurrentScope().get(DiffToChangeLog.DIFF_SNAPSHOT_DATABASE, Database.class);
            return handleSplitStatementsSetting(new StringBuilder(super.serialize(object, pretty)), database != null ? database : getTargetDatabase((ChangeSet) object)).toString();
        } else {
            return super.serialize(object, pretty);
        }

    }
}
