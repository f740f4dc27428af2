package com.dradedex.liquibase.ext.snapshot;

import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.ColumnSnapshotGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Relation;
import liquibase.util.StringUtil;

/**
 * Column generator that passes each column it reads through {@link ProColumnAutoIncrementService}.
 * It takes part, and replaces the OSS {@link ColumnSnapshotGenerator}, only where that service does.
 */
public class ProColumnSnapshotGenerator extends ColumnSnapshotGenerator {

    private final ProColumnAutoIncrementService autoIncrementService = new ProColumnAutoIncrementService();

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[]{ColumnSnapshotGenerator.class};
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Without a valid Pro license the service's priority is -1, so the OSS generator runs.
        if (autoIncrementService.getPriority(database) <= 0) {
            return -1;
        }
        return super.getPriority(objectType, database);
    }

    @Override
    protected Column readColumn(CachedRow columnMetadataResultSet, Relation table, Database database) throws SQLException, DatabaseException {
        // The OSS readColumn clears COLUMN_DEF of an auto-increment column; the service reads it.
        Object columnDef = columnMetadataResultSet.get(COLUMN_DEF_COL);
        Column column = super.readColumn(columnMetadataResultSet, table, database);
        columnMetadataResultSet.set(COLUMN_DEF_COL, columnDef);
        column = autoIncrementService.enableColumnAutoIncrementIfAvailable(column, database, columnMetadataResultSet,
                StringUtil.trimToNull(columnMetadataResultSet.getString("TABLE_CAT")), StringUtil.trimToNull(columnMetadataResultSet.getString("TABLE_SCHEM")),
                StringUtil.trimToNull(columnMetadataResultSet.getString("TABLE_NAME")), StringUtil.trimToNull(columnMetadataResultSet.getString("COLUMN_NAME")));
        if (!column.isAutoIncrement() && column.getDefaultValue() == null) {
            // A column that lost its auto-increment information keeps its nextval() default.
            column.setDefaultValue(readDefaultValue(columnMetadataResultSet, column, database));
        }
        return column;
    }
}
