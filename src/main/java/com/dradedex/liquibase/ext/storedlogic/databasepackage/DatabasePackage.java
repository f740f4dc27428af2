/*
 * Declares a stored-logic object type for database packages, adding no members.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import liquibase.structure.core.StoredDatabaseLogic;

public class DatabasePackage extends StoredDatabaseLogic<DatabasePackage> {
}
