/*
 * Maps each column of the changelog history table to its SQL type, a verbose flag, and a getter
 * and setter on DatabaseChangeLogHistoryEntry, so one list of constants serves both reading and
 * writing. fromResultSet walks each row and, for each constant in declaration order, looks up the
 * row value under the constant's name. It passes that value through readValue, which turns a Clob
 * into a String, and hands the result to the constant's setter. getValue goes the other way and
 * reads one column's property from an entry.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;

import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import liquibase.exception.UnexpectedLiquibaseException;

/**
 * The columns of the changelog history table, each with its type and its entry property. The
 * verbose columns are the long texts that a non-verbose read cuts short.
 */
public enum DatabaseChangeLogHistoryColumns {
    /**
     * Each constant's name is the row key that fromResultSet reads, so renaming a constant changes
     * which column it fills; the setters cast, so a value of another Java type fails with
     * ClassCastException.
     */
    ID("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getId, (e, v) -> e.setId((String) v)),
    AUTHOR("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getAuthor, (e, v) -> e.setAuthor((String) v)),
    FILENAME("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getFilename, (e, v) -> e.setFilename((String) v)),
    COMMAND("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getCommand, (e, v) -> e.setCommand((String) v)),
    INTERNAL_COMMAND("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getInternalCommand, (e, v) -> e.setInternalCommand((String) v)),
    ARGUMENTS("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getArguments, (e, v) -> e.setArguments((String) v)),
    OUTCOME("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getOutcome, (e, v) -> e.setOutcome((String) v)),
    /**
     * DATETIME columns carry Date values, and a JDBC Timestamp passes the cast because it extends
     * Date.
     */
    START_TIME("DATETIME", false, DatabaseChangeLogHistoryEntry::getStart, (e, v) -> e.setStart((Date) v)),
    END_TIME("DATETIME", false, DatabaseChangeLogHistoryEntry::getEnd, (e, v) -> e.setEnd((Date) v)),
    TAG("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getTag, (e, v) -> e.setTag((String) v)),
    CONTEXTS("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getContexts, (e, v) -> e.setContexts((String) v)),
    LABELS("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getLabels, (e, v) -> e.setLabels((String) v)),
    MD5SUM("VARCHAR(35)", false, DatabaseChangeLogHistoryEntry::getMd5Sum, (e, v) -> e.setMd5Sum((String) v)),
    DESCRIPTION("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getDescription, (e, v) -> e.setDescription((String) v)),
    COMMENTS("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getComments, (e, v) -> e.setComments((String) v)),
    DEPLOYMENT_ID("VARCHAR(10)", false, DatabaseChangeLogHistoryEntry::getDeploymentId, (e, v) -> e.setDeploymentId((String) v)),
    /**
     * Only the two CLOB columns are verbose; their values may arrive as Clob objects, which
     * readValue turns into Strings before the String cast.
     */
    EXECUTED_SQL("CLOB", true, DatabaseChangeLogHistoryEntry::getExecutedSql, (e, v) -> e.setExecutedSql((String) v)),
    LIQUIBASE_VERSION("VARCHAR(50)", false, DatabaseChangeLogHistoryEntry::getLiquibaseVersion, (e, v) -> e.setLiquibaseVersion((String) v)),
    HOSTNAME("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getHostname, (e, v) -> e.setHostname((String) v)),
    SYSTEM_USERNAME("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getSystemUser, (e, v) -> e.setSystemUser((String) v)),
    INTERFACE("VARCHAR(255)", false, DatabaseChangeLogHistoryEntry::getInterfaceName, (e, v) -> e.setInterfaceName((String) v)),
    EXTENSIONS("CLOB", true, DatabaseChangeLogHistoryEntry::getExtensions, (e, v) -> e.setExtensions((String) v));

    private final String type;
    private final boolean verboseColumn;
    /**
     * Typed as Object so that String and Date properties share one functional shape; each setter
     * casts back.
     */
    private final Function<DatabaseChangeLogHistoryEntry, Object> getter;
    private final BiConsumer<DatabaseChangeLogHistoryEntry, Object> setter;

    DatabaseChangeLogHistoryColumns(String type, boolean verboseColumn, Function<DatabaseChangeLogHistoryEntry, Object> getter, BiConsumer<DatabaseChangeLogHistoryEntry, Object> setter) {
        this.type = type;
        this.verboseColumn = verboseColumn;
        this.getter = getter;
        this.setter = setter;
    }

    public String getType() {
        return type;
    }

    public boolean isVerboseColumn() {
        return verboseColumn;
    }

    public Object getValue(DatabaseChangeLogHistoryEntry entry) {
        return getter.apply(entry);
    }

    /**
     * Rows as the jdbc executor gives them, keyed by upper-case column name. The verbose flag only
     * says how the rows were read; a non-verbose read holds the verbose columns already cut short.
     */
    public static List<DatabaseChangeLogHistoryEntry> fromResultSet(List<Map<String, ?>> rows, boolean verbose) {
        List<DatabaseChangeLogHistoryEntry> entries = new ArrayList<>();
        for (Map<String, ?> row : rows) {
            DatabaseChangeLogHistoryEntry entry = new DatabaseChangeLogHistoryEntry();
            for (DatabaseChangeLogHistoryColumns column : values()) {
                // A key missing from the row gives null from row.get, so the property is set to
                // null and nothing fails. For example, a row holding only ID "1" and a Clob "abc"
                // under EXECUTED_SQL gives an entry with id "1", executedSql "abc" and every other
                // property null.
                column.setter.accept(entry, readValue(row.get(column.name())));
            }
            entries.add(entry);
        }
        return entries;
    }

    private static Object readValue(Object value) {
        try {
            // JDBC Clob positions start at 1, so getSubString(1, length) reads the whole text;
            // values of any other type, null included, pass through unchanged.
            return value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value;
        } catch (SQLException e) {
            // The checked SQLException is wrapped so that fromResultSet declares no checked
            // exceptions.
            throw new UnexpectedLiquibaseException(e);
        }
    }
}
