package com.dradedex.liquibase.ext.util;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;

/**
 * Runs a query once per snapshot and keeps its rows in the snapshot's scratch data.
 */
public class CachedQueryUtil {

    private CachedQueryUtil() {
    }

    /**
     * A query fetched across schemas is kept under the key alone, so every schema reuses its rows;
     * a per-schema query is kept under the key and its SQL, so one schema never gets another's
     * rows.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, ?>> queryIfNotCached(boolean fetchedAcrossSchemas, String sql, String key, DatabaseSnapshot snapshot) throws DatabaseException {
        String scratchKey = fetchedAcrossSchemas ? key : key + ":" + sql;
        List<Map<String, ?>> rows = (List<Map<String, ?>>) snapshot.getScratchData(scratchKey);
        if (rows == null) {
            rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase())
                    .queryForList(new RawParameterizedSqlStatement(sql));
            snapshot.setScratchData(scratchKey, rows);
        }
        return rows;
    }
}
