/*
 * Declares a stored-logic object type for functions, adding no members.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import liquibase.structure.core.StoredDatabaseLogic;

public class Function extends StoredDatabaseLogic<Function> {
}
