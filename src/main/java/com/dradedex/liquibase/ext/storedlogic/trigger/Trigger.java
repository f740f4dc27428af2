package com.dradedex.liquibase.ext.storedlogic.trigger;

import liquibase.structure.core.StoredDatabaseLogic;

public class Trigger extends StoredDatabaseLogic<Trigger> {

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
