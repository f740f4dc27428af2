package com.dradedex.liquibase.ext.snapshot;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotIdService;
import liquibase.snapshot.jvm.SequenceSnapshotGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;

/**
 * Pro-specific SequenceSnapshotGenerator for Oracle that implements
 * streaming-based sequence snapshot collection.
 * <p>
 * The {@link SequenceSnapshotGenerator} is augmented by Pro with the following features:
 * addTo() and snapshotObject() stream the sequence query rows directly.
 */
public class ProSequenceSnapshotGenerator extends SequenceSnapshotGenerator {

    /**
     * Indicates this generator replaces the OSS {@link SequenceSnapshotGenerator}
     *
     * @return A class array containing SequenceSnapshotGenerator
     */
    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Declares the OSS generator replaced, so the two are not both used for sequences.
        return new Class[]{SequenceSnapshotGenerator.class};
    }

    /**
     * Returns a priority one above the OSS generator for Oracle with a valid Pro license, otherwise -1.
     *
     * @param objectType The object type to check
     * @param database The database being snapshotted
     * @return The priority value
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // -1 takes this generator out of selection for the object type and database.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (!(database instanceof OracleDatabase)) {
            return PRIORITY_NONE;
        }
        // PRIORITY_NONE from the OSS generator means sequences of this type aren't handled at all.
        // Otherwise one above OSS makes this generator win on Oracle.
        int priority = super.getPriority(objectType, database);
        if (priority != PRIORITY_NONE) {
            // Pro Sequences replaces OSS generator for Oracle only
            return priority + 1;
        }
        return PRIORITY_NONE;
    }

    /**
     * Overrides OSS implementation with a streaming based addTo method.
     * Streams sequences directly from the select sequence statement.
     *
     * @param foundObject The schema to find sequences in
     * @param snapshot The database snapshot being built
     * @throws DatabaseException If a database access error occurs
     */
    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // Assumes addTo is only called with a Schema. Any other type fails with
        // ClassCastException.
        Schema schema = (Schema) foundObject;
        Database database = snapshot.getDatabase();

        // Build sequence Map objects: mapToSequence() returns fully constructed Sequence objects
        ((JdbcExecutor) Scope.getCurrentScope().getSingleton(ExecutorService.class)
            .getExecutor("jdbc", database))
            .query(
                getSelectSequenceStatement(schema, database),
                (rs, rowNum) -> {
                    // SQLException is rethrown unchecked so it propagates out of the row callback
                    // and aborts the whole query.
                    try {
                        // Extract row data and map to Sequence
                        Map<String, Object> sequenceRow = extractRowData(rs, database);
                        // Each mapped sequence carries the "liquibase-complete" flag.
                        // snapshotObject later consumes that flag instead of querying again.
                        Sequence sequence = mapToSequence(sequenceRow, schema, database);

                        // Add to schema
                        schema.addDatabaseObject(sequence);
                    } catch (SQLException e) {
                        throw new RuntimeException("Error processing sequence row: " + e.getMessage(), e);
                    }
                    return null;
                }
            );
    }

    /**
     * Overrides OSS implementation to stream sequence queries directly.
     *
     * @param example The example Sequence to snapshot
     * @param snapshot The database snapshot
     * @return The snapshotted sequence, or null if not found
     * @throws DatabaseException If a database access error occurs
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot)
        throws DatabaseException {
        // An object that already has a snapshot id has been snapshotted and is returned unchanged.
        if (example.getSnapshotId() != null) {
            return example;
        }

        // Check if already completed during batch processing in addTo()
        // Note: addTo() already added the sequence to the schema, we just need to return the complete object
        if (example.getAttribute("liquibase-complete", Boolean.FALSE)) {
            // Assigns the id and clears the flag, so the marker does not stay on the finished
            // object.
            example.setSnapshotId(SnapshotIdService.getInstance().generateId());
            example.setAttribute("liquibase-complete", null);
            return example;
        }

        Database database = snapshot.getDatabase();
        // Returns null, meaning not found, when the database does not support sequences.
        if (database.supports(Sequence.class)) {
            // Query specific sequence directly with streaming
            return getSequenceUsingStreaming(example, database);
        }

        return null;
    }

    /**
     * Fetches a single sequence using streaming.
     *
     * @param example The example sequence to search for
     * @param database The database being snapshotted
     * @return The found sequence, or null if not found
     * @throws DatabaseException If a database access error occurs
     */
    private DatabaseObject getSequenceUsingStreaming(DatabaseObject example, Database database)
        throws DatabaseException {
        // Use AtomicReference to capture the found sequence from the callback
        AtomicReference<DatabaseObject> foundSequence = new AtomicReference<>(null);

        // Queries every sequence in the schema and filters by name here. If several rows match,
        // for example case-insensitively, the last one wins.
        ((JdbcExecutor) Scope.getCurrentScope().getSingleton(ExecutorService.class)
            .getExecutor("jdbc", database))
            .query(
                getSelectSequenceStatement(example.getSchema(), database),
                (rs, rowNum) -> {
                    try {
                        // Extract row data
                        Map<String, Object> sequenceRow = extractRowData(rs, database);

                        // Clean the sequence name from the database
                        String sequenceName = cleanNameFromDatabase(
                            (String) sequenceRow.get("SEQUENCE_NAME"), database
                        );

                        // Check if this is the sequence we're looking for
                        boolean isMatch;
                        // Matching follows the database's case sensitivity, so "SEQ1" matches
                        // "seq1" only when it is case-insensitive.
                        if (database.isCaseSensitive()) {
                            isMatch = sequenceName.equals(example.getName());
                        } else {
                            isMatch = sequenceName.equalsIgnoreCase(example.getName());
                        }

                        if (isMatch) {
                            Sequence sequence = mapToSequence(sequenceRow, example.getSchema(), database);
                            foundSequence.set(sequence);
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException(
                            "Error processing sequence row: " + e.getMessage(), e
                        );
                    }
                    return null;
                }
            );
        return foundSequence.get();
    }

    /**
     * Extracts row data from a sequence result set.
     *
     * @param rs The ResultSet positioned at a sequence row
     * @param database The database being queried
     * @return Map containing sequence attributes
     * @throws SQLException If database access fails or required columns are missing
     */
    private Map<String, Object> extractRowData(ResultSet rs, Database database) throws SQLException {
        // A SQL NULL read below is kept as a null value, which mapToSequence passes on as null.
        Map<String, Object> rowData = new HashMap<>();

        // Extract sequence name
        rowData.put("SEQUENCE_NAME", rs.getString("SEQUENCE_NAME"));

        // Optional attributes
        try {
            // When a column is missing, its key stays absent and mapToSequence receives null for
            // it.
            rowData.put("START_VALUE", rs.getBigDecimal("START_VALUE"));
        } catch (SQLException e) {
            // Column might not exist
        }

        try {
            rowData.put("MIN_VALUE", rs.getBigDecimal("MIN_VALUE"));
        } catch (SQLException e) {
            // Column might not exist
        }

        try {
            rowData.put("MAX_VALUE", rs.getBigDecimal("MAX_VALUE"));
        } catch (SQLException e) {
            // Column might not exist
        }

        try {
            rowData.put("INCREMENT_BY", rs.getBigDecimal("INCREMENT_BY"));
        } catch (SQLException e) {
            // Column might not exist
        }

        try {
            rowData.put("CACHE_SIZE", rs.getBigDecimal("CACHE_SIZE"));
        } catch (SQLException e) {
            // Column might not exist
        }

        try {
            rowData.put("WILL_CYCLE", rs.getString("WILL_CYCLE"));
        } catch (SQLException e) {
            // Column might not exist
        }

        try {
            rowData.put("IS_ORDERED", rs.getString("IS_ORDERED"));
        } catch (SQLException e) {
            // Column might not exist
        }

        try {
            rowData.put("SEQ_TYPE", rs.getString("SEQ_TYPE"));
        } catch (SQLException e) {
            // Column might not exist
        }

        return rowData;
    }

    /**
     * Maps sequence data to a Sequence object.
     *
     * @param sequenceRow Map containing sequence attributes
     * @param schema The schema containing this sequence
     * @param database The database being snapshotted
     * @return Populated Sequence object
     */
    private Sequence mapToSequence(Map<String, ?> sequenceRow, Schema schema, Database database) {
        // Cleaned the same way as the name matched in getSequenceUsingStreaming, so a matched row
        // maps to the same name.
        String name = cleanNameFromDatabase((String) sequenceRow.get("SEQUENCE_NAME"), database);
        Sequence seq = new Sequence();
        seq.setName(name);
        seq.setSchema(schema);
        seq.setStartValue(toBigInteger(sequenceRow.get("START_VALUE"), database));
        seq.setMinValue(toBigInteger(sequenceRow.get("MIN_VALUE"), database));
        seq.setMaxValue(toBigInteger(sequenceRow.get("MAX_VALUE"), database));
        seq.setCacheSize(toBigInteger(sequenceRow.get("CACHE_SIZE"), database));
        seq.setIncrementBy(toBigInteger(sequenceRow.get("INCREMENT_BY"), database));
        seq.setWillCycle(toBoolean(sequenceRow.get("WILL_CYCLE"), database));
        seq.setOrdered(toBoolean(sequenceRow.get("IS_ORDERED"), database));
        // SEQ_TYPE is taken as is, with no conversion.
        seq.setDataType((String) sequenceRow.get("SEQ_TYPE"));
        seq.setAttribute("liquibase-complete", Boolean.TRUE);
        return seq;
    }
}
