/*
 * Copies the current row of a JDBC result set into a map, appended to a list shaped like the jdbc
 * executor's rows.
 */
package com.dradedex.liquibase.ext.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import liquibase.util.JdbcUtil;

public class StreamingQueryUtil {

    private StreamingQueryUtil() {
    }

    /**
     * Adds the row the result set stands on, keyed by upper-case column label.
     */
    public static void streamToResultMap(List<Map<String, ?>> rows, ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        // A LinkedHashMap keeps the select order of the columns, and the caller must have advanced
        // rs with next() first.
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            // JDBC columns start at 1, and Locale.ROOT turns "id" into "ID" whatever the default
            // locale is.
            row.put(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT), JdbcUtil.getResultSetValue(rs, i));
        }
        rows.add(row);
    }
}
