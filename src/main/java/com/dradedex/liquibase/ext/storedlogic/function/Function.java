package com.dradedex.liquibase.ext.storedlogic.function;

import liquibase.structure.core.StoredDatabaseLogic;

public class Function extends StoredDatabaseLogic<Function> {

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
