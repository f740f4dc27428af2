/*
 * Composite Spring condition evaluated when beans are registered; it matches if either nested
 * property condition does.
 */
package com.dradedex.liquibase.ext.integration.spring;

import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * Matches when spring.liquibase.defaults-file or spring.liquibase.command.flow-file is set.
 */
public class OnSecureConditions extends AnyNestedCondition {

    public OnSecureConditions() {
        super(ConfigurationPhase.REGISTER_BEAN);
    }

    /**
     * For this and the next condition, with no havingValue set, a property whose value is false
     * does not count as set.
     */
    @ConditionalOnProperty(prefix = "spring.liquibase", name = "defaults-file")
    static class DefaultsFileSet {
    }

    @ConditionalOnProperty(prefix = "spring.liquibase.command", name = "flow-file")
    static class FlowFileSet {
    }
}
