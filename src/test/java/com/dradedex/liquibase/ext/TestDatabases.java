/*
 * Central connection settings and helpers for tests against PostgreSQL and MariaDB. URLs and users
 * come from environment variables with local fallbacks, and every connection uses an empty
 * password. pgSchema rebuilds a schema over plain JDBC, and postgres opens a host Database pointed
 * at that schema through pgUrl.
 */
package com.dradedex.liquibase.ext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.resource.ClassLoaderResourceAccessor;

/**
 * The test databases, from environment variables with the local defaults.
 */
public final class TestDatabases {
    public static final String PG_URL = env("PG_URL", "jdbc:postgresql://127.0.0.1:5432/test");
    public static final String PG_USER = env("PG_USER", "postgres");
    public static final String MARIADB_URL = env("MARIADB_URL", "jdbc:mariadb://127.0.0.1:3306/test");
    public static final String MARIADB_USER = env("MARIADB_USER", "root");

    private TestDatabases() {
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // An empty variable counts as unset, so the fallback applies.
        return value == null || value.isEmpty() ? fallback : value;
    }

    public static String pgUrl(String schema) {
        return PG_URL + (PG_URL.contains("?") ? "&" : "?") + "currentSchema=" + schema;
    }

    /** Drops and creates the schema, then runs the statements in it. */
    public static void pgSchema(String schema, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(PG_URL, PG_USER, "");
             Statement statement = connection.createStatement()) {
            // CASCADE also drops everything inside the schema, so each call starts from an empty
            // schema.
            statement.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
            statement.execute("CREATE SCHEMA " + schema);
            // Setting search_path makes the unqualified CREATE statements that follow land in the
            // new schema.
            statement.execute("SET search_path TO " + schema);
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    public static void mariadb(String... statements) throws SQLException {
        // Runs the statements on the database named by the URL, with no schema setup.
        try (Connection connection = DriverManager.getConnection(MARIADB_URL, MARIADB_USER, "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    public static Database postgres(String schema) throws Exception {
        // The null driver lets the host pick one from the URL, and each call opens a new
        // connection.
        return DatabaseFactory.getInstance().openDatabase(pgUrl(schema), PG_USER, "", null, new ClassLoaderResourceAccessor());
    }

    public static Database mariadbDatabase() throws Exception {
        return DatabaseFactory.getInstance().openDatabase(MARIADB_URL, MARIADB_USER, "", null, new ClassLoaderResourceAccessor());
    }
}
