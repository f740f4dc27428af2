/*
 * Snapshots check constraints for Oracle, SQL Server, MySQL 8.0.16 and later, the DB2 family and
 * Postgres other than Redshift. It builds a catalog query for each vendor, runs it through the
 * metadata service and maps each row into a CheckConstraint. When a Schema is added to, addTo
 * loads all of that schema's constraints, attaches them to the schema and sets
 * foundAllCheckConstraints. From then on, Table snapshots copy matching constraints from the
 * schema already in the snapshot, and snapshotObject returns its example unchanged. Until the flag
 * is set, each table is queried on its own and its constraints go into the table's
 * "checkConstraints" attribute, sorted by name. Postgres SQL comes from
 * PostgresCheckConstraintSnapshotGenerator.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres.PostgresCheckConstraintSnapshotGenerator;
import com.dradedex.liquibase.ext.util.CachedQueryUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.metadata.DatabaseMetadataServiceFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.JdbcUtil;
import liquibase.util.StringUtil;

public class CheckConstraintSnapshotGenerator extends LicenseCheckingSnapshotGenerator {

    /**
     * Instance state shared by every call on this generator. It becomes true when a Schema has
     * been processed in addTo and is not reset here, so the order of schema and table processing
     * decides which code path runs.
     */
    protected boolean foundAllCheckConstraints = false;

    public CheckConstraintSnapshotGenerator() {
        // Declares Schema and Table as the containers this generator adds check constraints to, so
        // addTo receives both kinds of object.
        super(CheckConstraint.class, new Class[] { Schema.class, Table.class });
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Only these databases get the parent's priority; all others get PRIORITY_NONE. For
        // example, MySQL 8.0.15 is not handled, and a Postgres subclass whose short name is
        // "redshift" is excluded.
        if (database instanceof OracleDatabase
            || database instanceof MSSQLDatabase
            || (database instanceof MySQLDatabase && ((MySQLDatabase) database).isMinimumMySQLVersion("8.0.16"))
            || database instanceof AbstractDb2Database
            || (database instanceof PostgresDatabase && !database.getShortName().equalsIgnoreCase("redshift"))) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // Once a schema-wide load has run, no per-object query is made and the example itself
        // stands as the result.
        if (foundAllCheckConstraints) {
            return example;
        }
        CheckConstraint exampleConstraint = (CheckConstraint) example;
        Database database = snapshot.getDatabase();
        Table table = exampleConstraint.getTable();

        String sql = getSnapshotObjectSql(example, database, table);

        List<Map<String, ?>> metadata = executeQuery(sql, snapshot.getDatabase());

        // No matching row means the constraint does not exist, which the caller sees as null.
        if (metadata.size() == 0) {
            return null;
        }

        CheckConstraint constraint;
        try {
            // The query is expected to return exactly one row. Any DatabaseException from reading
            // it or mapping it is logged with the example and the SQL, then rethrown.
            Map<String, ?> row = (Map<String, ?>) JdbcUtil.requiredSingleResult(metadata);
            constraint = mapBaseResultSetToCheckConstraint(database, row);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass()).severe("Error snapshotting " + example + " with result set of " + sql, e);
            throw e;
        }

        // The mapped row carries no table, so the example's table is attached for later
        // comparison.
        constraint.setTable(table);

        return constraint;
    }

    /**
     * Builds the query for a single constraint. Only the Oracle branch checks the example's name,
     * table and schema for null. The DB2, Db2z, MySQL and SQL Server branches read the table, and
     * all but SQL Server read its schema, directly, so those must be set.
     */
    protected String getSnapshotObjectSql(DatabaseObject example, Database database, Table table) {
        String sql;
        if (database instanceof PostgresDatabase) {
            PostgresCheckConstraintSnapshotGenerator postgresCheckConstraintSnapshotGenerator = new PostgresCheckConstraintSnapshotGenerator();
            sql = postgresCheckConstraintSnapshotGenerator.getSnapshotObjectSql(example, database, table);
        } else if (database instanceof OracleDatabase) {
            // In the Oracle branch the owner filter uses the schema's catalog name, not its schema
            // name. Name, table and owner conditions are added only when present.
            sql = "SELECT OWNER, CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, STATUS, VALIDATED FROM all_constraints  WHERE constraint_type = 'C'";
            if (example.getName() != null) {
                sql += " and constraint_name='" + example.getName() + "'";
            }
            if (((CheckConstraint) example).getTable() != null) {
                sql += " and table_name='" + ((CheckConstraint) example).getTable().getName() + "'";
                if (((CheckConstraint) example).getTable().getSchema() != null && ((CheckConstraint) example).getTable().getSchema().getCatalogName() != null) {
                    sql += " and owner='" + ((CheckConstraint) example).getTable().getSchema().getCatalogName() + "'";
                }
            }
        } else if (database instanceof DB2Database) {
            // Joining SYSCAT.TABCONST supplies the ENFORCED column that the mapping reads for DB2.
            // Rows of TYPE 'S' are left out.
            sql = "SELECT CHECKS.CONSTNAME AS CONSTRAINT_NAME, CHECKS.TEXT AS SEARCH_CONDITION, TABCONST.ENFORCED AS ENFORCED, CHECKS.TABNAME AS TABLE_NAME FROM SYSCAT.CHECKS CHECKS " +
                    "INNER JOIN SYSCAT.TABCONST TABCONST ON TABCONST.CONSTNAME=CHECKS.CONSTNAME AND TABCONST.TABSCHEMA=CHECKS.TABSCHEMA AND TABCONST.TABNAME=CHECKS.TABNAME " +
                    "WHERE CHECKS.TYPE != 'S' AND CHECKS.TABSCHEMA='" + ((CheckConstraint) example).getTable().getSchema().getCatalogName() + "' AND CHECKS.TABNAME='" +
                    ((CheckConstraint) example).getTable().getName() + "'AND CHECKS.CONSTNAME='" + example.getName() + "'";
        } else if (database instanceof Db2zDatabase) {
            // Db2z selects a constant 'Y' as ENFORCED, so every constraint found here maps as
            // enabled.
            sql = "SELECT CHECKNAME AS CONSTRAINT_NAME, CHECKCONDITION AS SEARCH_CONDITION, 'Y' AS ENFORCED, TBNAME AS TABLE_NAME FROM SYSIBM.SYSCHECKS WHERE TBOWNER='" +
                    ((CheckConstraint) example).getTable().getSchema().getCatalogName() + "' AND TBNAME='" + ((CheckConstraint) example).getTable().getName() +
                    "'AND CHECKNAME='" + example.getName() + "'";
        } else if (database instanceof MySQLDatabase) {
            // The join on name, schema and catalog gives the CHECK_CLAUSE text. No ENFORCED column
            // is selected, so the mapping reads null and marks the constraint enabled.
            sql = "select tc.TABLE_SCHEMA, tc.TABLE_NAME, tc.CONSTRAINT_NAME, cc.CHECK_CLAUSE AS SEARCH_CONDITION from INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc " +
                "inner join INFORMATION_SCHEMA.CHECK_CONSTRAINTS cc ON tc.CONSTRAINT_NAME = cc.CONSTRAINT_NAME AND tc.CONSTRAINT_SCHEMA = cc.CONSTRAINT_SCHEMA " +
                "AND tc.CONSTRAINT_CATALOG = cc.CONSTRAINT_CATALOG where CONSTRAINT_TYPE = 'CHECK' and tc.TABLE_SCHEMA = '" +
                ((CheckConstraint) example).getTable().getSchema().getName() + "'and tc.TABLE_NAME = '" + ((CheckConstraint) example).getTable().getName() + "'";
            // Of the values inlined in this query, only the constraint name goes through
            // escapeStringForDatabase.
            sql += " and tc.CONSTRAINT_NAME = '" + database.escapeStringForDatabase(example.getName()) + "'";
        } else if (database instanceof MSSQLDatabase) {
            // When the example has no schema, dbo is used. The name is lowercased to match
            // lower(sys.schemas.name).
            String dboIfNull = example.getSchema() == null ? "dbo" : example.getSchema().getName().toLowerCase();
            // syscomments gives the constraint text, and the parent join restricts it to a user
            // table with the example table's name. sys.check_constraints gives the IS_DISABLED
            // column that the mapping reads.
            sql = "SELECT  sys.objects.name AS CONSTRAINT_NAME, syscomments.text AS SEARCH_CONDITION, IS_DISABLED as IS_DISABLED FROM sys.objects "
                + "INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and lower(sys.schemas.name)='" + dboIfNull + "' "
                + "INNER JOIN syscomments ON syscomments.id = sys.objects.object_id "
                + "INNER JOIN sys.objects parent on objects.parent_object_id=parent.object_id and parent.name='" + table.getName()
                + "' and parent.type_desc='USER_TABLE' " + "INNER JOIN sys.check_constraints ON check_constraints.object_id = sys.objects.object_id "
                + "where objects.type_desc='CHECK_CONSTRAINT' and sys.objects.name='" + example.getName() + "'";
        } else {
            throw new UnexpectedLiquibaseException("Unsupported database for check constraint snapshot" + database.getShortName());
        }
        return sql;
    }

    /**
     * Reads CONSTRAINT_NAME and SEARCH_CONDITION, trimming a blank condition to null, and then
     * sets the disabled flag by vendor. The Postgres check comes first, and AbstractDb2Database
     * covers both DB2 and Db2z.
     */
    protected CheckConstraint mapBaseResultSetToCheckConstraint(Database database, Map<String, ?> row) {
        CheckConstraint constraint = new CheckConstraint();
        constraint.setName((String) row.get("CONSTRAINT_NAME"));
        constraint.setBody(StringUtil.trimToNull((String) row.get("SEARCH_CONDITION")));
        if (database instanceof PostgresDatabase) {
            // Relies on the Postgres query returning a STATUS column; any value other than
            // "ENABLED" marks the constraint disabled.
            constraint.setDisabled(!row.get("STATUS").equals("ENABLED"));
        } else if (database instanceof OracleDatabase) {
            constraint.setDisabled(!row.get("STATUS").equals("ENABLED"));
            // For example, STATUS "DISABLED" and VALIDATED "NOT VALIDATED" give disabled=true and
            // validate=false. The VALIDATED column must be non-null for toString.
            final boolean validate = "VALIDATED".equalsIgnoreCase(row.get("VALIDATED").toString());
            constraint.setValidate(validate);
        } else if (database instanceof MySQLDatabase) {
            String enforced = ((String) row.get("ENFORCED"));
            // The test ignores case. A null or any other ENFORCED value leaves the constraint
            // enabled.
            if (enforced != null && enforced.toUpperCase().equals("NOT ENFORCED")) {
                constraint.setDisabled(true);
            } else {
                constraint.setDisabled(false);
            }
        } else if (database instanceof AbstractDb2Database) {
            constraint.setDisabled(!row.get("ENFORCED").equals("Y"));
        } else if (database instanceof MSSQLDatabase) {
            // IS_DISABLED is cast straight to Boolean, so the driver has to return it as a
            // Boolean.
            constraint.setDisabled((Boolean) row.get("IS_DISABLED"));
        } else {
            throw new UnexpectedLiquibaseException("Unknown database type for check constraint snapshot: " + database.getShortName());
        }
        return constraint;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Check constraints excluded by the snapshot control are neither queried nor attached.
        if (!snapshot.getSnapshotControl().shouldInclude(CheckConstraint.class)) {
            return;
        }

        Database database = snapshot.getDatabase();
        if (foundObject instanceof Table) {
            Table table = (Table) foundObject;
            // After a schema-wide load, the table takes its constraints from the schema object
            // instead of querying again.
            if (foundAllCheckConstraints) {
            	addConstraintsToTable(foundObject, snapshot, database, table);
            } else {
            	// Per-table path. For DB2, Db2z, MySQL and SQL Server the query selects only
            	// CONSTRAINT_NAME, so the body stays null and isUserDefinedConstraint keeps every
            	// such row.
            	String sql = getAddToSql(database, table);
            	for (Map<String, ?> row : executeQuery(sql, snapshot.getDatabase())) {
            		CheckConstraint constraint = new CheckConstraint()
            				.setName(cleanNameFromDatabase((String) row.get("CONSTRAINT_NAME"), database))
            				.setTable(table)
            				.setBody((String) row.get("SEARCH_CONDITION"));

            		// The attribute list is created only when the first user-defined constraint
            		// appears. A table whose only checks are NOT NULL checks gets no attribute at
            		// all.
            		List<CheckConstraint> checkConstraints = table.getAttribute("checkConstraints", List.class);
            		if (isUserDefinedConstraint(constraint)) {
            			if (checkConstraints == null) {
            				checkConstraints = new ArrayList<>();
            				table.setAttribute("checkConstraints", checkConstraints);
            			}

            			checkConstraints.add(constraint);
            		}
            	}
            }

            // Sorting once after all rows are in gives a stable order for the table's constraints.
            List<CheckConstraint> checkConstraints = table.getAttribute("checkConstraints", List.class);
            if (checkConstraints != null) {
                this.sortCheckConstraints(checkConstraints);
            }
        } else if (foundObject instanceof Schema) {
            SqlExt sqlExt = getAddToSqlForSchema(foundObject, snapshot, database);
            // The schema query runs through CachedQueryUtil under a fixed key, passing the
            // cross-schema flag. With that flag set, rows for several owners can come back, which
            // the loop below filters.
            List<Map<String, ?>> metadataList = CachedQueryUtil.queryIfNotCached(sqlExt.isFetchedAcrossSchemas(),
                    sqlExt.getSql(),
                    CheckConstraintSnapshotGenerator.class.getSimpleName() + ".allConstraints", snapshot);
            for (Map<String, ?> metadata: metadataList) {
                CheckConstraint constraint = mapBaseResultSetToCheckConstraint(database, metadata);
                String tableCatalog;
                String tableSchema;
                // Oracle takes both the catalog and the schema of the table from OWNER. Other
                // databases use the found schema's catalog and schema names, trimmed to null.
                if (database instanceof OracleDatabase) {
                    tableCatalog = (String) metadata.get("OWNER");
                    tableSchema = (String) metadata.get("OWNER");
                } else {
                    tableCatalog = StringUtil.trimToNull(((Schema) foundObject).getCatalogName());
                    tableSchema = StringUtil.trimToNull(foundObject.getSchema() == null ? null : foundObject.getSchema().getName());
                }
                // TABLE_NAME must be present in every row, since toString is called on it. Each
                // vendor's schema query selects it.
                String tableNameStr = StringUtil.trimToNull(metadata.get("TABLE_NAME").toString());
                String tableName = cleanNameFromDatabase(tableNameStr, database);
                constraint.setTable(new Table(tableCatalog, tableSchema, tableName));
                // if fetched across schemas then make sure it is equal to the schema specified
                if (sqlExt.isFetchedAcrossSchemas() && !tableCatalog.equals(foundObject.getName())) {
                    continue;
                }
                // Column-level NOT NULL checks are not added to the schema.
                if (isUserDefinedConstraint(constraint)) {
	                ((Schema) foundObject).addDatabaseObject(constraint);
                }
            }
            // Set only after the whole result has been processed. Later Table calls and
            // snapshotObject calls then take the cached path.
            foundAllCheckConstraints = true;
        }
    }

	/**
	 * Looks up the schema already held in the snapshot and appends each of its constraints whose
	 * table isSameObject as this table. The list is re-sorted after every append, which ends in
	 * the same order as one final sort. Nothing is added if the schema is not in the snapshot.
	 */
	protected void addConstraintsToTable(DatabaseObject foundObject, DatabaseSnapshot snapshot, Database database,
			Table table) {
		Schema schema = snapshot.get(foundObject.getSchema());
		if (schema != null) {
			for (CheckConstraint constraint: schema.getDatabaseObjects(CheckConstraint.class)) {
				if (DatabaseObjectComparatorFactory.getInstance().isSameObject(constraint.getTable(), foundObject, null, database)) {
					List<CheckConstraint> checkConstraints = table.getAttribute("checkConstraints", List.class);
					if (checkConstraints == null) {
				        checkConstraints = new ArrayList<>();
				        table.setAttribute("checkConstraints", checkConstraints);
					}

					checkConstraints.add(constraint);
					this.sortCheckConstraints(checkConstraints);
				}
			}
		}
	}

    /**
     * Builds the query that loads all constraints of one schema and wraps it in a SqlExt. Among
     * the branches shown, only Oracle can set fetchedAcrossSchemas, and the Postgres result is
     * returned as the delegate built it.
     */
    protected SqlExt getAddToSqlForSchema(DatabaseObject foundObject, DatabaseSnapshot databaseSnapshot,
            Database database) throws DatabaseException {
        String sql;
        boolean fetchedAcrossSchemas = false;
        if (database instanceof PostgresDatabase) {
            PostgresCheckConstraintSnapshotGenerator postgresCheckConstraintSnapshotGenerator = new PostgresCheckConstraintSnapshotGenerator();
            return postgresCheckConstraintSnapshotGenerator.getAddToSqlForSchema(foundObject, databaseSnapshot, database);
        } else if (database instanceof OracleDatabase) {
            sql = "SELECT OWNER, CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, STATUS, VALIDATED FROM all_constraints  WHERE constraint_type = 'C'";
            
            // Rows with no condition are dropped in the query itself.
            sql += " AND SEARCH_CONDITION IS NOT NULL ";
            
            // On major versions above 11, bodies of the form "COL" IS NOT NULL are filtered in SQL
            // through SEARCH_CONDITION_VC. On older versions the same filtering happens only in
            // isUserDefinedConstraint.
            if (database.getDatabaseMajorVersion() > 11) {
            	sql += "AND NOT(REGEXP_LIKE(SEARCH_CONDITION_VC, '^\"\\w+\" IS NOT NULL$')) ";
            }
            
            // When the snapshot holds an all-catalogs string, it is inserted as-is into the IN
            // list after this schema's catalog, so it has to be already quoted and
            // comma-separated. The query then covers several owners and is flagged as
            // cross-schema.
            String allCatalogsString = (String) databaseSnapshot.getScratchData(DatabaseSnapshot.ALL_CATALOGS_STRING_SCRATCH_KEY);
            if (allCatalogsString == null) {
                sql += " and owner='" + ((Schema) foundObject).getCatalogName() + "'";
            } else {
                sql += " and owner IN ('" + ((Schema) foundObject).getCatalogName() + "', " + allCatalogsString + ")";
                fetchedAcrossSchemas = true;
            }
        } else if (database instanceof DB2Database) {
            // Besides TYPE 'S' rows, constraints named RCT and RCT_OFLOW are left out. Here the
            // TYPE test sits in the inner join condition, which filters the same rows as a WHERE
            // clause.
            sql = "SELECT CHECKS.CONSTNAME AS CONSTRAINT_NAME, CHECKS.TEXT AS SEARCH_CONDITION, TABCONST.ENFORCED AS ENFORCED, CHECKS.TABNAME AS TABLE_NAME FROM SYSCAT.CHECKS CHECKS " +
                    "INNER JOIN SYSCAT.TABCONST TABCONST ON TABCONST.CONSTNAME=CHECKS.CONSTNAME AND TABCONST.TABSCHEMA=CHECKS.TABSCHEMA AND TABCONST.TABNAME=CHECKS.TABNAME " +
                    "AND CHECKS.TYPE != 'S' WHERE CHECKS.TABSCHEMA='" + ((Schema) foundObject).getCatalogName() + "'" +
                            "AND CHECKS.CONSTNAME != 'RCT' AND CHECKS.CONSTNAME != 'RCT_OFLOW'";
        } else if (database instanceof Db2zDatabase) {
            sql = "SELECT CHECKNAME AS CONSTRAINT_NAME, CHECKCONDITION AS SEARCH_CONDITION, 'Y' AS ENFORCED, TBNAME AS TABLE_NAME FROM SYSIBM.SYSCHECKS WHERE TBOWNER='" +
                    ((Schema) foundObject).getCatalogName() + "'";
        } else if (database instanceof MySQLDatabase) {
            sql = "select tc.TABLE_SCHEMA, tc.TABLE_NAME, tc.CONSTRAINT_NAME, cc.CHECK_CLAUSE AS SEARCH_CONDITION from INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc " +
                "inner join INFORMATION_SCHEMA.CHECK_CONSTRAINTS cc ON tc.CONSTRAINT_NAME = cc.CONSTRAINT_NAME AND tc.CONSTRAINT_SCHEMA = cc.CONSTRAINT_SCHEMA " +
                "AND tc.CONSTRAINT_CATALOG = cc.CONSTRAINT_CATALOG where CONSTRAINT_TYPE = 'CHECK' and TABLE_SCHEMA = '" + ((Schema) foundObject).getName() + "'";
        } else if (database instanceof MSSQLDatabase) {
        	// The schema object's own name is lowercased, or dbo is used when it is null, to match
        	// lower(sys.schemas.name).
        	String dboIfNull = foundObject.getName() == null ? "dbo" : foundObject.getName().toLowerCase();
            sql = "SELECT  sys.objects.name AS CONSTRAINT_NAME, parent.name as TABLE_NAME, syscomments.text AS SEARCH_CONDITION, IS_DISABLED as IS_DISABLED FROM sys.objects "
                    + "INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and lower(sys.schemas.name)='" + dboIfNull + "' "
                    + "INNER JOIN syscomments ON syscomments.id = sys.objects.object_id "
                    + "INNER JOIN sys.objects parent on objects.parent_object_id=parent.object_id and parent.type_desc='USER_TABLE' "
                    + "INNER JOIN sys.check_constraints ON check_constraints.object_id = sys.objects.object_id where objects.type_desc='CHECK_CONSTRAINT'";
        } else {
            throw new UnexpectedLiquibaseException("Unsupported database for check constraint snapshot" + database.getShortName());
        }

        return new SqlExt(sql, fetchedAcrossSchemas);
    }

    /**
     * Builds the per-table query used before any schema-wide load. Only the Oracle and Postgres
     * queries return a condition text, since Oracle selects SEARCH_CONDITION and the others select
     * the name alone.
     */
    protected String getAddToSql(Database database, Table table) {
        String sql;
        if (database instanceof PostgresDatabase) {
            PostgresCheckConstraintSnapshotGenerator postgresCheckConstraintSnapshotGenerator = new PostgresCheckConstraintSnapshotGenerator();
            sql = postgresCheckConstraintSnapshotGenerator.getAddToSql(database, table);
        } else if (database instanceof OracleDatabase) {
            sql = "SELECT OWNER, CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, STATUS, VALIDATED FROM all_constraints  WHERE constraint_type = 'C' and table_name='" + table.getName() + "'";
            // The owner condition is added only when the table has a schema, and it uses that
            // schema's catalog name.
            if (table.getSchema() != null) {
                sql += " and owner='" + table.getSchema().getCatalogName() + "'";
            }
        } else if (database instanceof DB2Database) {
            sql = "SELECT CONSTNAME AS CONSTRAINT_NAME FROM SYSCAT.CHECKS WHERE TABSCHEMA='" + table.getSchema().getCatalogName() + "' AND TYPE != 'S' AND TABNAME='" + table.getName() + "'";
        } else if (database instanceof Db2zDatabase) {
            sql = "SELECT CHECKNAME AS CONSTRAINT_NAME FROM SYSIBM.SYSCHECKS WHERE TBOWNER='" + table.getSchema().getCatalogName() + "' AND TBNAME='" + table.getName() + "'";
        } else if (database instanceof MySQLDatabase) {
            sql = "select CONSTRAINT_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_TYPE = 'CHECK' and TABLE_SCHEMA = '"
                    + table.getSchema().getName() + "'and TABLE_NAME = '" + table.getName() + "'";
        } else if (database instanceof MSSQLDatabase) {
        	Schema schema = table.getSchema();
            // Unlike the schema-wide SQL Server query, this one resolves the schema name through
            // getJdbcSchemaName and compares it without lowercasing.
            sql = "SELECT  sys.objects.name AS CONSTRAINT_NAME FROM sys.objects " + "INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id "
                    + "and sys.schemas.name='" + ((MSSQLDatabase)database).getJdbcSchemaName(schema.toCatalogAndSchema()) + "' "
                    + "INNER JOIN sys.objects parent on objects.parent_object_id=parent.object_id and parent.name='" + table.getName() + "' and parent.type_desc='USER_TABLE' "
                    + "where objects.type_desc='CHECK_CONSTRAINT'";
        } else {
            throw new UnexpectedLiquibaseException("Unsupported database for check constraint snapshot: " + database.getShortName());
        }
        return sql;
    }

    /**
     * Orders by name, treating a null name as empty, and falls back to toString on a tie. The
     * comparison is case-sensitive, so "CK_B" sorts before "ck_a".
     */
    protected void sortCheckConstraints(List<CheckConstraint> checkConstraints) {
        checkConstraints.sort(new Comparator<CheckConstraint>() {
            @Override
            public int compare(CheckConstraint o1, CheckConstraint o2) {
                int i = StringUtil.trimToEmpty(o1.getName()).compareTo(StringUtil.trimToEmpty(o2.getName()));
                if (i == 0) {
                    i = o1.toString().compareTo(o2.toString());
                }
                return i;
            }
        });
    }

    /**
     * A null body counts as user-defined, which keeps constraints from the name-only per-table
     * queries.
     */
    protected boolean isUserDefinedConstraint(CheckConstraint constraint) {
    	String body = constraint.getBody();
    	if (body == null) {
    		return true;
    	}

		// The whole body must match. "\"EMAIL\" IS NOT NULL" is rejected, but "EMAIL IS NOT NULL"
		// is kept because the closing quote is required, and "\"A\" IS NOT NULL AND \"B\" > 0" is
		// kept because of the extra text.
		if (body.matches("\"?\\w+\" IS NOT NULL")) {
			// This pattern represents a column-level NOT NULL check constraint,
			// an internal constraint defined by the database.
			return false;
		}

		return true;
	}

    protected List<Map<String, ?>> executeQuery(String rawSql, Database database) throws DatabaseException {
    	// Passes an empty parameter list, since every value is already inlined into the SQL text.
    	return DatabaseMetadataServiceFactory.getInstance().getService(database).executeQuery(rawSql, new ArrayList<>(), database);
    }

    /**
     * Pairs a query with a flag saying whether its rows may cover schemas other than the one
     * requested. As a non-static inner class, it needs an enclosing generator to be created.
     */
    public class SqlExt {
        private String sql;
        private boolean fetchedAcrossSchemas;

        SqlExt(String sql, boolean fetchedAcrossSchemas) {
            this.sql = sql;
            this.fetchedAcrossSchemas = fetchedAcrossSchemas;
        }

        /**
         * The public constructor always sets the cross-schema flag to false.
         */
        public SqlExt(String sql) {
            this.sql = sql;
            this.fetchedAcrossSchemas = false;
        }

        public String getSql() {
            return sql;
        }

        public boolean isFetchedAcrossSchemas() {
            return fetchedAcrossSchemas;
        }
    }
}
