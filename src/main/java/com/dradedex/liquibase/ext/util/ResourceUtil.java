package com.dradedex.liquibase.ext.util;

import java.io.IOException;

import liquibase.Scope;
import liquibase.resource.Resource;

public class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * The resource at the path through the scope's resource accessor, or a NotFoundResource.
     */
    public static Resource getResource(String path) throws IOException {
        return Scope.getCurrentScope().getResourceAccessor().get(path);
    }
}
