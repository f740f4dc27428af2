/*
 * Tests the Spring integration against PostgreSQL. First it runs SpringLiquibasePro directly to
 * check the order in which it picks a connection: the defaults file's URL first, then the bean's
 * URL, then the DataSource. After all three runs, none of its connections may remain open. Then it
 * uses Spring Boot auto-configuration in two ways. With a defaults file set, the pro bean replaces
 * the plain SpringLiquibase bean; without one, the plain bean is used. Setting a flow file without
 * a license key makes context startup fail.
 */
package com.dradedex.liquibase.ext.integration.spring;

import static com.dradedex.liquibase.ext.TestDatabases.PG_URL;
import static com.dradedex.liquibase.ext.TestDatabases.PG_USER;
import static com.dradedex.liquibase.ext.TestDatabases.pgSchema;
import static com.dradedex.liquibase.ext.TestDatabases.pgUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.io.DefaultResourceLoader;

class SpringLiquibaseProTest {

    /**
     * Tagging connections with ApplicationName=springpro lets connections() count only the ones
     * this code opened.
     */
    private static String url(String schema) {
        return pgUrl(schema) + "&ApplicationName=springpro";
    }

    private static DataSource dataSource(String schema) {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(url(schema));
        dataSource.setUser(PG_USER);
        return dataSource;
    }

    /**
     * Checks through a separate untagged connection, so the check itself is not counted by
     * connections().
     */
    private static boolean hasGreeting(String schema) throws Exception {
        try (Connection connection = DriverManager.getConnection(PG_URL, PG_USER, "");
             ResultSet tables = connection.getMetaData().getTables(null, schema, "greeting", null)) {
            return tables.next();
        }
    }

    private static int connections() throws Exception {
        try (Connection connection = DriverManager.getConnection(PG_URL, PG_USER, "");
             ResultSet rs = connection.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity WHERE application_name = 'springpro'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * The DataSource, the URL and the defaults file each point at a different schema. The schema
     * that ends up with the greeting table shows which connection was used.
     */
    private static void update(String defaultsFile, String springUrl) throws Exception {
        for (String schema : new String[] {"spring_file", "spring_url", "spring_ds"}) {
            pgSchema(schema);
        }
        SpringLiquibasePro liquibase = new SpringLiquibasePro();
        liquibase.setResourceLoader(new DefaultResourceLoader());
        liquibase.setDataSource(dataSource("spring_ds"));
        liquibase.setChangeLog("classpath:spring/changelog.xml");
        liquibase.setDefaultsFile(defaultsFile);
        liquibase.setUrl(springUrl);
        liquibase.setUser(PG_USER);
        // afterPropertiesSet runs the update at once.
        liquibase.afterPropertiesSet();
    }

    @Test
    void connectionSourcesInOrderLeavingNoneOpen() throws Exception {
        // When the defaults file has its own URL, that URL wins over both the bean URL and the
        // DataSource.
        update("classpath:spring/with-url.properties", url("spring_url"));
        assertTrue(hasGreeting("spring_file"));
        assertFalse(hasGreeting("spring_url") || hasGreeting("spring_ds"));

        // A defaults file that cannot be found falls back to the bean's URL.
        update("classpath:spring/missing.properties", url("spring_url"));
        assertTrue(hasGreeting("spring_url"));

        // With no URL anywhere, the DataSource is used.
        update("classpath:spring/no-url.properties", null);
        assertTrue(hasGreeting("spring_ds"));
        // Once all three runs are done, no springpro session may still be open.
        assertEquals(0, connections());
    }

    /**
     * Both auto-configurations are loaded, so the test can see which SpringLiquibase bean wins.
     * Each test adds its own properties on top.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(LiquibaseProAutoConfiguration.class, LiquibaseAutoConfiguration.class))
            .withBean(DataSource.class, () -> dataSource("spring_boot"))
            .withPropertyValues("spring.liquibase.change-log=classpath:spring/changelog.xml");

    @Test
    void autoConfigurationPicksTheBean() throws Exception {
        pgSchema("spring_boot");
        // With a defaults file set, the bean is the pro subclass, and the update still runs on the
        // DataSource.
        runner.withPropertyValues("spring.liquibase.defaults-file=classpath:spring/no-url.properties").run(context -> {
            assertTrue(context.getBean(SpringLiquibase.class) instanceof SpringLiquibasePro);
            assertTrue(hasGreeting("spring_boot"));
        });
        // The second run gets the spring_boot schema prepared again before checking for the
        // greeting table.
        pgSchema("spring_boot");
        runner.run(context -> {
            // Without a defaults file, the exact class is the plain SpringLiquibase.
            assertEquals(SpringLiquibase.class, context.getBean(SpringLiquibase.class).getClass());
            assertTrue(hasGreeting("spring_boot"));
        });
    }

    @Test
    void flowNeedsALicenseKey() {
        runner.withPropertyValues("spring.liquibase.command.flow-file=flow.yaml").run(context -> {
            assertTrue(context.getStartupFailure() != null);
            Throwable cause = context.getStartupFailure();
            // The license message is on the root cause, so the chain of causes is walked to its
            // end.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage().startsWith("Liquibase Secure license required: The 'flow' command requires a valid Liquibase Secure license."), cause.getMessage());
        });
    }
}
