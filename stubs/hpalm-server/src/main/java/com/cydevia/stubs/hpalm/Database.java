/*
 * Stand-in for the HP ALM databases (site administration and project tables), as an in-memory H2
 * database named qcsiteadmin_db, created from schema.sql and served over TCP on 127.0.0.1.
 */
package com.cydevia.stubs.hpalm;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.Server;

final class Database {

    static final String NAME = "qcsiteadmin_db";

    private final Connection connection;
    private final Server server;

    Database(int port, String user, String password) throws Exception {
        System.setProperty("h2.bindAddress", "127.0.0.1");
        connection = DriverManager.getConnection("jdbc:h2:mem:" + NAME + ";DB_CLOSE_DELAY=-1", user, password);
        try (InputStream in = Database.class.getResourceAsStream("schema.sql"); Statement statement = connection.createStatement()) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
        server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
    }

    String url() {
        return "jdbc:h2:tcp://127.0.0.1:" + server.getPort() + "/mem:" + NAME;
    }

    void addProject(String project) throws SQLException {
        update("INSERT INTO DBO.PROJECTS (PROJECT_NAME, DB_NAME) VALUES (?, ?)", project, NAME);
    }

    void addStep(int test, int order, String name, String description, String expected) throws SQLException {
        update("INSERT INTO DBO.DESSTEPS (DS_TEST_ID, DS_STEP_ORDER, DS_STEP_NAME, DS_DESCRIPTION, DS_EXPECTED) VALUES (?, ?, ?, ?, ?)",
                test, order, name, description, expected);
    }

    void addTrace(int from, int to) throws SQLException {
        update("INSERT INTO DBO.REQ_TRACE (RT_TRACE_ID, RT_FROM_REQ_ID, RT_TO_REQ_ID) VALUES (?, ?, ?)", next("REQ_TRACE"), from, to);
    }

    void addCoverage(int requirement, int test) throws SQLException {
        update("INSERT INTO DBO.REQ_COVER (RC_ITEM_ID, RC_REQ_ID, RC_ENTITY_ID, RC_ENTITY_TYPE, RC_COVERAGE_MODE) VALUES (?, ?, ?, ?, ?)",
                next("REQ_COVER"), requirement, test, "TEST", "All Configurations");
    }

    void stop() throws SQLException {
        server.stop();
        try (Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        }
    }

    private int next(String sequence) throws SQLException {
        update("UPDATE DBO.SEQUENCES SET SQ_SEQ_VALUE = SQ_SEQ_VALUE + 1 WHERE SQ_SEQ_NAME = ?", sequence);
        try (PreparedStatement select = connection.prepareStatement("SELECT SQ_SEQ_VALUE FROM DBO.SEQUENCES WHERE SQ_SEQ_NAME = ?")) {
            select.setString(1, sequence);
            try (java.sql.ResultSet result = select.executeQuery()) {
                result.next();
                return result.getInt(1);
            }
        }
    }

    private void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }
}
