package com.dradedex.liquibase.ext.integration.spring;

import com.dradedex.liquibase.ext.command.FlowCommandStep;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.core.DefaultsFileValueProvider;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.integration.spring.SpringResourceAccessor;
import liquibase.resource.Resource;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends SpringLiquibase to provide the Pro-specific behavior when a flow is defined.
 */
public class SpringLiquibasePro extends SpringLiquibase {

    private static final String CLASSPATH_PREFIX = "classpath:";
    private static final String URL_KEY = "liquibase.command.url";
    private static final String USERNAME_KEY = "liquibase.command.username";
    private static final String PASSWORD_KEY = "liquibase.command.password";
    private static final String DRIVER_KEY = "liquibase.command.driver";
    private static final String DRIVER_PROPERTIES_FILE_KEY = "liquibase.command.driverPropertiesFile";

    @Getter
    @Setter
    private LiquibaseProperties.CommandProperties commandProperties;
    @Getter
    @Setter
    private String defaultsFile = null;
    // Database connection credentials from spring.liquibase properties
    @Getter
    @Setter
    private String url;
    @Getter
    @Setter
    private String user;
    @Getter
    @Setter
    private String password;
    @Getter
    @Setter
    private String driverClassName;

    /**
     * Check if spring.liquibase URL is configured
     */
    protected boolean hasSpringLiquibaseCredentials() {
        // A blank URL such as "  " counts as not configured.
        return StringUtils.isNotBlank(url);
    }

    /**
     * Create database connection using spring.liquibase.url properties
     * Uses DatabaseFactory to open the connection
     *
     * @return Connection instance, or null if credentials not configured
     * @throws SQLException if connection fails
     */
    protected Connection createConnectionFromSpringLiquibaseCredentials() throws SQLException {
        // Returning null here, instead of throwing, lets obtainConnection fall through to the next
        // connection source.
        if (!hasSpringLiquibaseCredentials()) {
            return null;
        }

        log.info("Creating database connection from spring.liquibase.url: "
                + JdbcConnection.sanitizeUrl(url) + ", user=" + user);

        // The accessor is closed when this block ends. The returned JDBC connection is not tied to
        // it and is handed back to the caller.
        try (SpringResourceAccessor resourceAccessor = createResourceOpener()) {
            // Use DatabaseFactory to open the connection
            DatabaseConnection databaseConnection = DatabaseFactory.getInstance().openConnection(
                    url,
                    user,
                    password,
                    driverClassName,
                    null, // databaseClassName - let it be auto-detected
                    null, // driverPropertiesFile
                    null,  // propertyProviderClass - let it be auto-detected
                    resourceAccessor);

            // Only a JdbcConnection can give back a java.sql.Connection. Any other
            // DatabaseConnection type is rejected.
            if (!(databaseConnection instanceof JdbcConnection)) {
                throw new SQLException("Unexpected connection type from DatabaseFactory: " +
                        databaseConnection.getClass().getName());
            }

            return ((JdbcConnection) databaseConnection).getUnderlyingConnection();
        } catch (Exception e) {
            // Every failure, including the type check above, is rethrown as SQLException.
            // obtainConnection catches it and moves on to the DataSource.
            throw new SQLException("Failed to create connection from spring.liquibase.url: " + e.getMessage(), e);
        }
    }

    /**
     * Normalizes a resource path by stripping the "classpath:" prefix if present.
     *
     * @param path The resource path that may contain a "classpath:" prefix
     * @return The normalized path without the "classpath:" prefix, or the original path if not present
     */
    protected String normalizeResourcePath(String path) {
        if (path == null) {
            return null;
        }
        // "classpath:/db/a.yaml" and "classpath:db/a.yaml" both become "db/a.yaml". Only one
        // leading slash is removed. Paths without the prefix are returned unchanged, even if they
        // start with "/".
        if (path.startsWith(CLASSPATH_PREFIX)) {
            String stripped = path.substring(CLASSPATH_PREFIX.length());
            // Also handle "classpath:/" case
            if (stripped.startsWith("/")) {
                return stripped.substring(1);
            }
            return stripped;
        }
        return path;
    }

    private static final String CHANGELOG_FILE_KEY = "liquibase.command.changelogFile";

    private String changeLogFileFromDefaults;

    @Override
    public String getChangeLog() {
        // This value is set only while obtainConnection reads the defaults file, and it is never
        // cleared afterwards. Once set, it overrides the changelog configured on the bean for
        // every later call, including the changelog handed to the flow.
        if (changeLogFileFromDefaults != null) {
            return changeLogFileFromDefaults;
        }
        return super.getChangeLog();
    }

    /**
     * Reads the changeLogFile from the defaults file configuration if available.
     * This must be called while the defaults file provider is registered.
     */
    private void readChangeLogFileFromDefaultsFile() {
        LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        String changeLogFile = getConfiguredStringValue(liquibaseConfiguration, CHANGELOG_FILE_KEY);
        if (StringUtils.isNotEmpty(changeLogFile)) {
            log.info("Using changeLogFile from defaults file: " + changeLogFile);
            changeLogFileFromDefaults = changeLogFile;
        }
    }

    /**
     * The update runs on the connection of obtainConnection, so the DataSource connection that the
     * parent hands in is closed unused.
     */
    @Override
    protected Liquibase createLiquibase(Connection dataSourceConnection) throws LiquibaseException {
        try {
            dataSourceConnection.close();
            return super.createLiquibase(obtainConnection());
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Try defaults file credentials and spring.liquibase.* properties before falling back to DataSource.
     */
    protected Connection obtainConnection() throws SQLException {
        // Try defaults file URL, username, password first if defaults file is specified
        if (StringUtils.isNotEmpty(defaultsFile)) {
            DefaultsFileValueProvider provider = null;
            try {
                provider = loadDefaultsFileForConnection();
                if (provider != null) {
                    // Read changeLogFile from defaults file before we unregister the provider
                    readChangeLogFileFromDefaultsFile();

                    // The defaults-file provider is still registered here, so the lookup inside
                    // sees the file's URL and credentials. The finally block below removes it
                    // whether this returns a connection, returns null or throws.
                    Connection conn = createConnectionFromDefaultsFile();
                    if (conn != null) {
                        log.info("Using database connection from defaults file properties");
                        return conn;
                    }
                }
            } catch (Exception e) {
                // Any failure while loading the file or connecting is logged and ignored. The
                // lookup order then continues with the next source.
                log.warning(
                        "Failed to create connection from defaults file, falling back to spring.liquibase.url or DataSource: "
                        + e.getMessage(), e);
            } finally {
                // Unregistering even on success keeps the defaults file's values from staying in
                // the global configuration after the connection is made. loadDefaultsFile
                // registers it again for the update itself.
                if (provider != null) {
                    unregisterDefaultsFileProvider(provider);
                }
            }
        }

        // Try spring.liquibase.url next
        if (hasSpringLiquibaseCredentials()) {
            try {
                Connection conn = createConnectionFromSpringLiquibaseCredentials();
                if (conn != null) {
                    log.info("Using database connection from spring.liquibase.url properties");
                    return conn;
                }
            } catch (SQLException e) {
                log.warning("Failed to create connection from spring.liquibase.url, falling back to DataSource: "
                        + e.getMessage(), e);
            }
        }

        // Fall back to Spring DataSource lookup (parent behavior)
        return getDataSource().getConnection();
    }

    /**
     * Loads defaults file temporarily for connection creation without performing updates.
     * Returns the provider if successful, null otherwise. Caller must unregister the provider.
     */
    private DefaultsFileValueProvider loadDefaultsFileForConnection() {
        // Without a defaults file nothing is registered, and the caller's finally block has
        // nothing to unregister.
        if (StringUtils.isEmpty(defaultsFile)) {
            return null;
        }

        LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);

        try {
            SpringResourceAccessor resourceAccessor = createResourceOpener();
            // Strip "classpath:" prefix before looking the file up
            String normalizedPath = normalizeResourcePath(defaultsFile);
            List<Resource> resources = resourceAccessor.getAll(normalizedPath);

            if (resources != null && !resources.isEmpty()) {
                // When several resources match, only the first one is used.
                Resource resource = resources.get(0);
                if (resource.exists()) {
                    // The stream is closed after the provider is built, so the provider must read
                    // all of its values in its constructor.
                    try (InputStream defaultsStream = resource.openInputStream()) {
                        if (defaultsStream != null) {
                            DefaultsFileValueProvider fileProvider = new DefaultsFileValueProvider(defaultsStream,
                                    "Spring Boot defaults file (connection check): " + defaultsFile);
                            liquibaseConfiguration.registerProvider(fileProvider);
                            return fileProvider;
                        }
                    }
                }
            }

            // Fallback: try as file system path
            File defaultsFileObj = new File(normalizedPath);
            if (defaultsFileObj.exists()) {
                DefaultsFileValueProvider fileProvider = new DefaultsFileValueProvider(defaultsFileObj);
                liquibaseConfiguration.registerProvider(fileProvider);
                return fileProvider;
            }
        } catch (Exception e) {
            // Load failures are logged only at fine level. A file that is unreadable here yields
            // null without a warning, and loadDefaultsFile reports it later.
            log.fine("Could not load defaults file for connection check: " + e.getMessage());
        }

        return null;
    }

    /**
     * Creates a database connection using URL, username, and password from the defaults file.
     * Returns null if URL is not configured in the defaults file (allowing fallback to DataSource).
     * The defaults file provider should already be registered before calling this method.
     */
    private Connection createConnectionFromDefaultsFile() throws SQLException {
        // Read properties from the currently registered defaults file provider via Scope
        LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);

        String url = getConfiguredStringValue(liquibaseConfiguration, URL_KEY);
        // An empty or missing URL returns null, so the caller tries spring.liquibase.url next and
        // then the DataSource.
        if (StringUtils.isEmpty(url)) {
            log.fine("No URL found in defaults file, will use Spring DataSource");
            return null;
        }

        String username = getConfiguredStringValue(liquibaseConfiguration, USERNAME_KEY);
        String password = getConfiguredStringValue(liquibaseConfiguration, PASSWORD_KEY);
        String driver = getConfiguredStringValue(liquibaseConfiguration, DRIVER_KEY);
        String driverPropertiesFile = getConfiguredStringValue(liquibaseConfiguration, DRIVER_PROPERTIES_FILE_KEY);

        log.info("Creating database connection from defaults file using DatabaseFactory: url="
                + JdbcConnection.sanitizeUrl(url) + ", username=" + username);

        try {
            SpringResourceAccessor resourceAccessor = createResourceOpener();
            // Use DatabaseFactory to open connection, passing the driverPropertiesFile from the defaults file
            DatabaseConnection databaseConnection = DatabaseFactory.getInstance().openConnection(
                    url,
                    username,
                    password,
                    driver,
                    null, // databaseClassName - let it be auto-detected
                    driverPropertiesFile,
                    null, // propertyProviderClass - let it be auto-detected
                    resourceAccessor);

            if (!(databaseConnection instanceof JdbcConnection)) {
                throw new SQLException("Unexpected connection type from DatabaseFactory: " +
                        databaseConnection.getClass().getName());
            }

            return ((JdbcConnection) databaseConnection).getUnderlyingConnection();
        } catch (DatabaseException e) {
            throw new SQLException("Failed to create connection from defaults file properties: " + e.getMessage(), e);
        }
    }

    /**
     * Unregisters the provided defaults file provider from the configuration.
     */
    private void unregisterDefaultsFileProvider(DefaultsFileValueProvider provider) {
        if (provider != null) {
            try {
                Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).unregisterProvider(provider);
            } catch (Exception e) {
                log.fine("Error unregistering defaults file provider: " + e.getMessage());
            }
        }
    }

    /**
     * Helper method to get a configured string value, returning null if not found or on error.
     */
    private String getConfiguredStringValue(LiquibaseConfiguration config, String key) {
        try {
            // The identity converter and null fallback return the raw value from whichever
            // provider is active. Any lookup failure becomes null, so a missing key and a broken
            // provider look the same to callers.
            Object value = config.getCurrentConfiguredValue(v -> v, null, key).getValue();
            return value != null ? value.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    protected DefaultsFileValueProvider loadDefaultsFile() {
        if (StringUtils.isEmpty(defaultsFile)) {
            log.fine("No defaults file configured, skipping defaults file loading");
            return null;
        }

        DefaultsFileValueProvider fileProvider = null;
        LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);

        try {
            SpringResourceAccessor resourceAccessor = createResourceOpener();

            // Strip "classpath:" prefix before looking the file up
            String normalizedPath = normalizeResourcePath(defaultsFile);
            List<Resource> resources = resourceAccessor.getAll(normalizedPath);

            if (resources != null && !resources.isEmpty()) {
                Resource resource = resources.get(0);
                if (resource.exists()) {
                    try (InputStream defaultsStream = resource.openInputStream()) {
                        if (defaultsStream != null) {
                            fileProvider = new DefaultsFileValueProvider(defaultsStream,
                                    "Spring Boot defaults file: " + defaultsFile);
                            liquibaseConfiguration.registerProvider(fileProvider);
                            log.info("Loaded Liquibase defaults file from classpath: " + defaultsFile);
                            return fileProvider;
                        }
                    }
                }
            }

            // Fallback: try as file system path
            File defaultsFileObj = new File(normalizedPath);
            if (defaultsFileObj.exists()) {
                fileProvider = new DefaultsFileValueProvider(defaultsFileObj);
                liquibaseConfiguration.registerProvider(fileProvider);
                log.info("Loaded Liquibase defaults file from filesystem: " + defaultsFile);
                return fileProvider;
            }

            // If file doesn't exist, skip it - the file is optional
            log.warning("Defaults file '"+defaultsFile+"' not found. Continuing without it.");
        } catch (Exception e) {
            // Log warning but don't fail - the file is optional
            log.warning("Failed to load defaults file '" + defaultsFile + "': " + e.getMessage() + ". Continuing without it.", e);
        }

        return null;
    }

    /**
     * Validates that Liquibase Pro (Secure) license is available when flow is configured.
     * 
     * @throws LiquibaseException if flow is configured but license is not available
     */
    protected void validateConfiguration() throws LiquibaseException {
        // A license is required only when a flow is configured. A plain update never checks it.
        if (commandProperties != null && commandProperties.isFlowConfigured()) {
            validateProLicense();
        }
    }

    /**
     * Checks that a license key is available from the Scope or the Spring property.
     *
     * @throws LiquibaseException if no license key is available
     */
    protected void validateProLicense() throws LiquibaseException {
        String licenseKey = null;

        // Try reading from Scope first
        try {
            // A value found in the Scope wins, even an empty one. An empty string is not null, so
            // it skips the fallback below and then fails the check.
            licenseKey = Scope.getCurrentScope().get("liquibase.licenseKey", String.class);
        } catch (Exception e) {
            // Scope not available or licenseKey not set, fall back to property field
        }

        // Fall back to property field if not found in Scope
        // Note: getLicenseKey() from parent SpringLiquibase class
        if (licenseKey == null) {
            // The cast has no runtime effect. It calls the license-key getter inherited from
            // SpringLiquibase.
            licenseKey = ((SpringLiquibase) this).getLicenseKey();
        }

        // Both null and "" are rejected.
        if (StringUtils.isEmpty(licenseKey)) {
            throw new LiquibaseException(
                    "Liquibase Secure license required: The 'flow' command requires a valid Liquibase Secure license. " +
                            "Please set 'spring.liquibase.license-key' or the LIQUIBASE_LICENSE_KEY environment variable.");
        }
    }

    /*
        execute flow command with liquibase file location from spring properties otherwise just call the parent
     */
    @Override
    protected void performUpdate(Liquibase liquibase) throws LiquibaseException {
        // Validate configuration before performing update
        validateConfiguration();
        
        // Load defaults file before performing update operations
        DefaultsFileValueProvider defaultsFileProvider = null;
        try {
            // The provider is registered only after validation passes. It stays active for the
            // whole update or flow run and is removed in the finally block, even if the update
            // fails.
            defaultsFileProvider = loadDefaultsFile();

            // When a flow is configured, it replaces the standard update entirely, and the parent
            // update is not run.
            if (commandProperties != null && commandProperties.isFlowConfigured()) {
                executeFlow(liquibase);
            } else {
                super.performUpdate(liquibase);
            }
        } finally {
            // Unregister defaults file provider
            if (defaultsFileProvider != null) {
                Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).unregisterProvider(defaultsFileProvider);
            }
        }
    }

    protected void executeFlow(Liquibase liquibase) throws LiquibaseException {
        String flowFilePath = commandProperties.getFlowFile();
        log.info("Executing Liquibase Pro Flow from: " + flowFilePath);
        
        try {
            // Wrap flow execution in a child Scope with the Spring ResourceAccessor
            SpringResourceAccessor springResourceAccessor = createResourceOpener();
            
            // Normalize flowFilePath - strip "classpath:" prefix if present
            String normalizedFlowFile = normalizeResourcePath(flowFilePath);
            
            // The flow runs in a child Scope whose resource accessor is the Spring one. That lets
            // the flow file and the files it references resolve through the Spring resource setup
            // instead of the default accessor.
            Scope.child(Collections.singletonMap(Scope.Attr.resourceAccessor.name(), springResourceAccessor), () -> {
                executeFlowCommand(liquibase, normalizedFlowFile);
                return null;
            });
            
            log.info("Liquibase Pro Flow completed successfully");
        } catch (LiquibaseException e) {
            throw e;
        } catch (Exception e) {
            throw new LiquibaseException("Failed to execute Liquibase Flow", e);
        }
    }

    /**
     * Executes the flow command with the given parameters.
     * 
     * @param liquibase the Liquibase instance
     * @param flowFilePath the normalized flow file path
     * @throws Exception if command execution fails
     */
    private void executeFlowCommand(Liquibase liquibase, String flowFilePath) throws Exception {
        // The database comes from the Liquibase instance, so the flow uses the same connection
        // that obtainConnection chose.
        CommandScope flowCommand = new CommandScope(FlowCommandStep.COMMAND_NAME);
        flowCommand.addArgumentValue(FlowCommandStep.FLOW_FILE, flowFilePath);
        // Strict parsing and keep-temp-files are always passed, even when they are null. The
        // interpreter is passed only when it is set.
        flowCommand.addArgumentValue(FlowCommandStep.FLOW_FILE_STRICT_PARSING, commandProperties.getFlowFileStrictParsing());
        if (commandProperties.getFlowShellInterpreter() != null) {
            flowCommand.addArgumentValue(FlowCommandStep.FLOW_SHELL_INTERPRETER, commandProperties.getFlowShellInterpreter());
        }
        flowCommand.addArgumentValue(FlowCommandStep.FLOW_SHELL_KEEP_TEMP_FILES, commandProperties.getFlowShellKeepTempFiles());
        // This marks the flow as launched from the Spring integration.
        flowCommand.addArgumentValue(FlowCommandStep.FLOW_INTEGRATION, "spring");
        // Pass database from the Liquibase instance
        flowCommand.addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, liquibase.getDatabase());

        // Nested scope for SpringPropertiesForFlow to pass Spring-specific configuration to FlowCommandStep
        Map<String, Object> scopeValues = new HashMap<>();
        // The changelog passed here is the one from the defaults file if obtainConnection read
        // one, otherwise the bean's own changelog.
        scopeValues.put(
                SpringPropertiesForFlow.SCOPE_KEY,
                SpringPropertiesForFlow.of(this.getChangeLog(), liquibase.getDatabase()));

        Scope.child(scopeValues, () -> {
            // A missing statusCode counts as success. Any non-zero status fails the update, and
            // the value must be an Integer for this cast.
            Object statusCodeObj = flowCommand.execute().getResult("statusCode");
            if (statusCodeObj != null) {
                Integer statusCode = (Integer) statusCodeObj;
                if (statusCode != 0) {
                    throw new LiquibaseException("Flow execution completed with errors. Status code: " + statusCode);
                }
            }
        });
    }
}
