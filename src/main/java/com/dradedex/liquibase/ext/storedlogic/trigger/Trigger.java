/*
 * Declares a stored-logic object type for triggers, adding no members.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import liquibase.structure.core.StoredDatabaseLogic;

public class Trigger extends StoredDatabaseLogic<Trigger> {
}
