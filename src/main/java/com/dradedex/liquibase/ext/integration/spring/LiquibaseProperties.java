/*
 * Spring binds spring.liquibase.defaults-file and the spring.liquibase.command.* keys onto these
 * Lombok-accessed fields, alongside every property of the Spring Boot class it extends.
 */
package com.dradedex.liquibase.ext.integration.spring;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Spring Boot's spring.liquibase properties plus a defaults file and the flow command settings.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "spring.liquibase")
public class LiquibaseProperties extends org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties {

    private String defaultsFile;

    private CommandProperties command = new CommandProperties();

    @Getter
    @Setter
    public static class CommandProperties {
        private String flowFile;
        /**
         * Boolean wrappers stay null when unset, which keeps an unset value distinct from an
         * explicit false.
         */
        private Boolean flowFileStrictParsing;
        private String flowShellInterpreter;
        private Boolean flowShellKeepTempFiles;

        public boolean isFlowConfigured() {
            // Any non-empty path counts, including one made only of spaces.
            return flowFile != null && !flowFile.isEmpty();
        }
    }
}
