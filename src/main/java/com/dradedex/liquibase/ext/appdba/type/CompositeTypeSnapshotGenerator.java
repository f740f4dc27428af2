/*
 * Finds Postgres composite types while a Liquibase snapshot is being taken and attaches them to
 * the schema being snapshotted. When a Schema reaches addTo, one query reads the attributes of
 * composite types from INFORMATION_SCHEMA.ATTRIBUTES. The ordered rows are folded into one
 * CompositeType per catalog, schema and type name, and each type is added to that schema.
 * snapshotObject later returns those prebuilt types unchanged. The generator claims priority only
 * when the database class is exactly PostgresDatabase.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;
import com.dradedex.liquibase.ext.util.CachedQueryUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

/**
 * Snapshot generator for capturing Postgres composite and data types
 */
public class CompositeTypeSnapshotGenerator extends LicenseCheckingSnapshotGenerator {

    public CompositeTypeSnapshotGenerator() {
        // CompositeType is the object type produced here, and Schema is its only parent type, so
        // addTo runs once a schema has been found.
        super(CompositeType.class, new Class[] {Schema.class});
    }

    private final Set<String> postgresSystemSchemas = new HashSet<>(
            Arrays.asList("PG_CATALOG", "INFORMATION_SCHEMA")
    );

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // The exact class comparison means subclasses of PostgresDatabase also fall through to
        // PRIORITY_NONE.
        if (database.getClass() == PostgresDatabase.class)
            return super.getPriority(objectType, database);

        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {

        if (foundObject instanceof Schema) {

            Database database = snapshot.getDatabase();
            String schemaName = ((Schema) foundObject).toCatalogAndSchema().customize(database).getSchemaName();

            if (database instanceof PostgresDatabase) {
                // When the snapshot has a catalog list in scratch data, that string is pasted
                // as-is into an IN clause. Otherwise the filter falls back to CURRENT_CATALOG.
                String allCatalogs = (String)snapshot.getScratchData(DatabaseSnapshot.ALL_CATALOGS_STRING_SCRATCH_KEY);

                String sql = "SELECT\n" +
                             "    UDT_CATALOG AS CATALOG_NAME,\n" +
                             "    UDT_SCHEMA AS SCHEMA_NAME,\n" +
                             "    UDT_NAME AS COMPOSITE_NAME,\n" +
                             "    ATTRIBUTE_NAME,\n" +
                             "    DATA_TYPE,\n" +
                             "    COLLATION_NAME AS COLLATION,\n" +
                             "    ORDINAL_POSITION AS ATTRIBUTE_POSITION\n" +
                             "FROM INFORMATION_SCHEMA.ATTRIBUTES\n";
                if (allCatalogs == null) {
                    sql += "WHERE UDT_CATALOG = CURRENT_CATALOG\n";
                } else {
                    sql += "WHERE UDT_CATALOG IN (" + allCatalogs + ")\n";
                }
                if (schemaName != null)
                    sql += "  AND UDT_SCHEMA = '" + database.escapeStringForDatabase(schemaName) + "' \n";

                // System schemas are excluded, and only names listed in PG_TYPE with TYPTYPE 'c'
                // are kept. The ORDER BY keeps each type's attributes next to each other and in
                // ordinal order, which the grouping loop below depends on.
                sql +=
                        "  AND UDT_SCHEMA NOT IN ('" + StringUtil.join(postgresSystemSchemas, "', '") + "')\n" +
                        "  AND UDT_NAME IN (SELECT TYPNAME FROM PG_CATALOG.PG_TYPE WHERE TYPTYPE = 'c')\n" +
                        "ORDER BY UDT_CATALOG, UDT_SCHEMA, UDT_NAME, ORDINAL_POSITION;";

                List<Map<String, ?>> rows = CachedQueryUtil.queryIfNotCached(false, sql, "CompositeTypeSnapshotGenerator.allRows", snapshot);

                String previousRowFullName = null;
                String currentRowFullName = null;
                CompositeType currentType = null;
                DataTypeAttribute currentAttribute = null;

                for (Map row : rows) {

                    String typeName = (String) row.get("COMPOSITE_NAME");
                    String typeCatalogName = (String) row.get("CATALOG_NAME");
                    String typeSchemaName = (String) row.get("SCHEMA_NAME");

                    // Rows with the same concatenated key belong to one type. For example, catalog
                    // "db", schema "public" and type "point" give "dbpublicpoint".
                    currentRowFullName = typeCatalogName + typeSchemaName + typeName;

                    // A new type starts whenever the key differs from the previous row. For
                    // example, rows for point.x, point.y and then pair.a create two types: point
                    // with two attributes and pair with one.
                    if (previousRowFullName == null || !previousRowFullName.equals(currentRowFullName)) {
                        // new composite type
                        currentType = new CompositeType();
                        currentType.setName(typeName)
                                   .setSchema(new Schema(typeCatalogName, typeSchemaName));
                        ((Schema)foundObject).addDatabaseObject(currentType);
                    }

                    currentAttribute = new DataTypeAttribute();
                    currentAttribute.setName((String) row.get("ATTRIBUTE_NAME"));
                    currentAttribute.setType((String) row.get("DATA_TYPE"));
                    // The ordinal position is cast to Integer, so the driver must return this
                    // column as an Integer.
                    currentAttribute.setOrder((Integer) row.get("ATTRIBUTE_POSITION"));
                    if (null != row.get("COLLATION"))
                        currentAttribute.setCollation((String) row.get("COLLATION"));

                    // Each attribute is handed to the type that was opened for its group of rows.
                    currentType.setTypeAttribute(currentAttribute);

                    previousRowFullName = currentRowFullName;
                }
            } else {
                // Only Postgres is supported. A Schema snapshot on any other database fails here.
                throw new UnexpectedLiquibaseException("Unexpected database: " + database.getShortName());
            }
        }

    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws InvalidExampleException {

        // The example is already fully built by addTo, so it is returned without running any
        // further query.
        if (example instanceof CompositeType) {
            return example;
        } else {
            throw new InvalidExampleException("Could not process found example of " + example.getObjectTypeName() + " type");
        }
    }

}
