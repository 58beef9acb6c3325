/*
 * Reads and writes requirement coverage, requirement trace and test-step rows directly in an HP
 * ALM project database over JDBC, for SQL Server or Oracle. The constructor opens a connection,
 * detects the database type from its metadata, looks up the project's database name in the admin
 * database's PROJECTS table, and builds every SQL string from the resulting table prefix. Each
 * data method reopens the shared connection with ensureConnection, runs its statement and closes
 * the connection in a finally block, so no connection stays open between calls. Inserts take their
 * row ids from the project's SEQUENCES table, in one transaction with the insert. The static
 * checkConnection validates settings without building an instance.
 */
package com.cydevia.synchronizer.proxy.hpalm.connector.db;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.ConnectionException;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.TestStep;
import com.cydevia.synchronizer.model.TestSteps;
import com.cydevia.synchronizer.proxy.hpalm.HpAlmConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HpAlmDBConnector {

    static {
        // Registering both JDBC drivers when the class loads lets DriverManager.getConnection
        // accept either a jTDS SQL Server URL or an Oracle URL; if either driver class is absent,
        // the class fails to initialize with an AssertionError.
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Class.forName("oracle.jdbc.OracleDriver");
        } catch (ClassNotFoundException e) {
            throw new AssertionError("Failed to initialize database driver: " + e.getLocalizedMessage()); // NON-NLS
        }
    }

    /**
     * Display names are matched, ignoring case, against the product name the JDBC metadata
     * reports. The prefix format turns a database name and a schema into a table prefix. SQL
     * Server's format has two placeholders, while Oracle's has one, so String.format ignores the
     * schema there: proj_db and dbo give proj_db.dbo. and proj_db. respectively.
     */
    public enum DBType {
        SQL_SERVER ("Microsoft SQL Server","%s.%s."), //NON-NLS-1
        ORACLE ("Oracle","%s."); //NON-NLS-1

        @NotNull
        private final String displayName;
        @NotNull
        private final String dbPrefixFormat;

        DBType (@NotNull String displayName, @NotNull String dbPrefixFormat) {
            this.displayName = displayName;
            this.dbPrefixFormat = dbPrefixFormat;
        }

        @NotNull
        public String getDisplayName() {
            return displayName;
        }

        @NotNull
        public String getDBPrefixFormat() {
            return dbPrefixFormat;
        }
    }

    /**
     * The single connection the instance methods share; it is null whenever closed, which is what
     * makes ensureConnection reopen it.
     */
    private Connection conn = null;
    private final String connectString;
    private final String userId;
    private final String password;
    /**
     * Built once in the constructor and prepended to every table name in the SQL fields below.
     */
    private final String db_prefix;
    @NotNull
    private final DBType dbType;

    /**
     * SQL with positional parameters, fixed at construction, so each call reuses the same text and
     * binds only the ids.
     */
    private final String addTestToReq;
    private final String addReqToReq;
    private final String loadReqToReq;
    private final String loadTestToReq;
    private final String removeReqToReq;
    private final String removeTestToReq;

    private final String  lastIdQuery;
    private final String  incrementIdQuery;

    private final String  getTestSteps;

    private final ILogger log;

    /**
     * Any failure, including a bad URL or bad credentials, is rethrown as a ConnectionException
     * with a localized message, so callers never receive the raw SQLException.
     */
    public static Connection connectToDB(String connectionString, String user, String password) {
        try {
            return DriverManager.getConnection(connectionString, user, password);
        }
        catch (Exception e) {
            throw new ConnectionException(Localization.getString("synchronizer.hpalm.dbConnectionFailed", e.getLocalizedMessage()));
        }
    }

    public HpAlmDBConnector(@NotNull HpAlmConnection connection, @NotNull String project, @NotNull ILogger log) {
        connectString = connection.getDatabaseConnection();
        userId = connection.getDatabaseUser();
        password = connection.getDatabasePassword();
        this.log = log;

        // The instance connectToDB both opens conn and returns the detected type, so the
        // ensureConnection call below finds conn already set and does nothing.
        dbType = connectToDB();

        // Admin tables are first tried under the dbo schema; if that query throws SQLException,
        // the td schema is tried instead. The chosen schema stays in prefix and is reused for the
        // project tables, though only SQL Server's format puts it into the prefix.
        String prefix = "dbo"; //NON-NLS
        ensureConnection();
        String dbName;
        try {
            // With the default admin database on SQL Server this queries
            // qcsiteadmin_db.dbo.PROJECTS. A missing project row gives null and aborts
            // construction without the td retry, because SynchronizationException is unchecked and
            // only SQLException reaches the catch.
            dbName = findDBNameForProject(String.format(dbType.getDBPrefixFormat(), getAdminDb(connection), prefix),
                    project);
            if (dbName == null)
                throw new SynchronizationException("Unable to find DB name for project");
        }
        catch (SQLException e) {
            try {
                prefix = "td"; //NON-NLS
                dbName = findDBNameForProject(String.format(dbType.getDBPrefixFormat(), getAdminDb(connection), prefix),
                        project);
                if (dbName == null)
                    throw new SynchronizationException("Unable to find DB name for project");
            }
            catch (SQLException e1) {
                throw new SynchronizationException("Unable to locate or access table PROJECTS: " + e1.getLocalizedMessage()); //NON-NLS
            }
        }
        finally {
            // The lookup connection is closed in every case; later operations open their own.
            closeConnection();
        }

        log.debug("DBType is " + dbType); //NON-NLS
        // dbName is the PROJECTS.DB_NAME value, so project tables are addressed as, for example,
        // proj_db.dbo.REQ_COVER.
        db_prefix = String.format(dbType.getDBPrefixFormat(), dbName, prefix);

        // Coverage rows always get entity type TEST and coverage mode All Configurations; the
        // three parameters are the row id, the requirement id and the test id.
        addTestToReq = "INSERT INTO " + db_prefix + "REQ_COVER (" + //NON-NLS
                "RC_ITEM_ID, RC_REQ_ID, RC_ENTITY_ID, RC_ENTITY_TYPE, RC_COVERAGE_MODE) VALUES(?,?,?,'TEST','All Configurations')"; //NON-NLS
        addReqToReq = "INSERT INTO " + db_prefix + "REQ_TRACE (RT_TRACE_ID,RT_FROM_REQ_ID,RT_TO_REQ_ID) VALUES(?,?,?)"; //NON-NLS
        loadReqToReq = String.format("SELECT RT_TO_REQ_ID FROM %sREQ_TRACE WHERE RT_FROM_REQ_ID = ?", db_prefix); //NON-NLS
        loadTestToReq = String.format("SELECT RC_REQ_ID FROM %sREQ_COVER WHERE RC_ENTITY_ID = ?", db_prefix); //NON-NLS
        removeReqToReq = String.format("DELETE FROM %sREQ_TRACE WHERE RT_FROM_REQ_ID=? AND RT_TO_REQ_ID=?", db_prefix); //NON-NLS
        removeTestToReq = String.format("DELETE FROM %sREQ_COVER WHERE RC_ENTITY_ID=? AND RC_REQ_ID=?", db_prefix); //NON-NLS

        // Together these back incrementId: the update bumps the named sequence and the select
        // reads the new value.
        lastIdQuery = "SELECT SQ_SEQ_VALUE FROM " + db_prefix + "SEQUENCES WHERE SQ_SEQ_NAME=?"; //NON-NLS
        incrementIdQuery = "UPDATE " + db_prefix + "SEQUENCES SET SQ_SEQ_VALUE=SQ_SEQ_VALUE+1 WHERE SQ_SEQ_NAME=?"; //NON-NLS

        // Rows come back sorted by DS_STEP_ORDER, which is the order in which readTestSteps adds
        // them.
        getTestSteps = String.format("SELECT DS_STEP_ORDER,DS_STEP_NAME, DS_DESCRIPTION,DS_EXPECTED FROM %sDESSTEPS WHERE DS_TEST_ID=? ORDER BY DS_STEP_ORDER",db_prefix); //NON-NLS
    }

    @NotNull
    public DBType getDBType() {
        return dbType;
    }

    /**
     * Returns the first DBType whose display name equals the reported product name, ignoring case.
     * An empty, null or unrecognized name falls back to SQL_SERVER, so PostgreSQL would yield
     * SQL_SERVER, while Oracle yields ORACLE. A metadata failure is rethrown as
     * SynchronizationException.
     */
    @NotNull
    private static DBType lookUpDBType(@NotNull DatabaseMetaData metadata) {
        DBType dbType = DBType.SQL_SERVER; //Default
        String productName;
        try {
            productName = metadata.getDatabaseProductName();
        }
        catch (SQLException e) {
            throw new SynchronizationException("Unable to lookup DB Metadata.",e); //NON-NLS
        }
        if (productName == null || productName.length() <= 0)
            return dbType;
        for (int i=0; i < DBType.values().length; i++) {
            if (productName.equalsIgnoreCase(DBType.values()[i].getDisplayName())) {
                dbType = DBType.values()[i];
                break;
            }
        }
        return dbType;
    }

    /**
     * Validate connection.
     *
     * @param connection - a collection of connection properties
     * @return an error message, or null if the connection is valid
     */
    @Nullable
    public static String checkConnection(@NotNull HpAlmConnection connection) {
        Connection dbConnection = null;
        // Localized SynchronizationException messages are returned as they are, and any other
        // exception through toString, which also names its class. The connection is closed in all
        // cases, and null means the admin database was found.
        try {
            dbConnection = connectToDB(connection.getDatabaseConnection(),connection.getDatabaseUser(), connection.getDatabasePassword());
            checkIfAdminDBExists(connection, dbConnection); //NOSONAR
        } catch (SynchronizationException e) {
            return e.getMessage();
        } catch (Exception e) {
            return e.toString();
        } finally {
            closeConnection(dbConnection);
        }
        return null;
    }

    private static void checkIfAdminDBExists(@NotNull HpAlmConnection connection, @NotNull Connection dbConnection)
        throws SQLException {

        String adminDB = getAdminDb(connection);

        DatabaseMetaData metadata  = dbConnection.getMetaData();
        DBType dbType = lookUpDBType(metadata);

        // On Oracle the admin database appears as a schema and on SQL Server as a catalog, so the
        // matching listing is scanned and its first column compared ignoring case. Running out of
        // rows throws a localized noAdminDb error naming the database.
        ResultSet rs = null;
        if (dbType.equals(DBType.ORACLE)) {
            rs = metadata.getSchemas();
        }
        else if (dbType.equals(DBType.SQL_SERVER)) {
            rs = metadata.getCatalogs();
        }
        else
            throw new RuntimeException("Internal Error: Unknown DB Type: " + dbType); //NON-NLS

        while (rs.next()) {
            if (rs.getString(1).equalsIgnoreCase(adminDB))
                return;
        }
        throw new SynchronizationException(Localization.getString("synchronizer.hpalm.noAdminDb", adminDB));
    }

    /**
     * An unset or empty admin database name falls back to qcsiteadmin_db, both for checkConnection
     * and for the constructor's project lookup.
     */
    private static String getAdminDb(HpAlmConnection connection) {
        String adminDB = connection.getAdminDBName();
        if (adminDB == null || adminDB.isEmpty())
            adminDB = "qcsiteadmin_db"; //NON-NLS
        return adminDB;
    }

    @NotNull
    private DBType connectToDB() {
        conn = connectToDB(connectString, userId, password);
        try {
            DatabaseMetaData metadata = conn.getMetaData();
            DBType dbType = lookUpDBType(metadata);
            String productName = metadata.getDatabaseProductName();
            String productVersion = metadata.getDatabaseProductVersion();
            log.debug("Metadata Reports DB Product Name: " + productName + " Version: " + productVersion); //NON-NLS
            return dbType;
        }
        catch (SQLException e) {
            throw new SynchronizationException("Failed to load database metadata.",e); //NON-NLS
        }
    }

    /**
     * Nulling conn after closing lets the next ensureConnection open a new one.
     */
    private void closeConnection() {
        closeConnection(conn);
        conn=null;
    }

    /**
     * Accepts null and swallows close errors, so it can run from finally blocks without masking
     * the exception being thrown.
     */
    private static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            }
            catch (SQLException ignored) {
                // closing is best-effort
            }
        }
    }

    /**
     * Every data method calls this first, because each one closes the connection when it finishes.
     */
    public void ensureConnection() {
        if (conn == null) {
            connectToDB();
        }
    }

    /**
     * The requirement id is passed first because addRelation binds its first id to the second SQL
     * parameter, RC_REQ_ID, and its second id to RC_ENTITY_ID. Returns null on success or the SQL
     * error text.
     */
    public String addTestToRequirementRelation(int testId, int reqId) {
        return addRelation(reqId, testId, addTestToReq,"REQ_COVER"); //NON-NLS
    }

    public String addReqToReqRelation(int fromId, int toId) {
        return addRelation(fromId, toId, addReqToReq,"REQ_TRACE"); //NON-NLS
    }

    /**
     * Returns the requirement ids a test covers; an unknown test yields an empty collection.
     */
    public Collection<Integer> loadTestToReqRelations(int testId) {
        return loadTargetIds(testId, loadTestToReq, "RC_REQ_ID"); //NON-NLS
    }

    public String removeTestToReqRelation(int testId, int reqId) {
        return removeRelation(testId, reqId, removeTestToReq);
    }

    public Collection<Integer> loadReqToReqRelations(int reqId) {
        return loadTargetIds(reqId, loadReqToReq, "RT_TO_REQ_ID"); //NON-NLS
    }

    public String removeReqToReqRelation(int fromId, int toId) {
        return removeRelation(fromId, toId, removeReqToReq);
    }

    /**
     * Uses conn as the constructor left it open and lets SQLException escape, so the constructor
     * can retry with the td schema. Only the first matching row's DB_NAME is used.
     */
    private String findDBNameForProject(@NotNull String adminDbPrefix, @NotNull String project) throws SQLException {
        String query = String.format("SELECT DB_NAME FROM %sPROJECTS WHERE PROJECT_NAME=?", adminDbPrefix); //NON-NLS
        log.debug("findDBNameForProject: " + query); //NON-NLS
        log.debug("HPQC Project: " + project); //NON-NLS
        PreparedStatement loadProject = conn.prepareStatement(query);
        loadProject.setString(1,project);
        ResultSet result = loadProject.executeQuery();
        if (result != null && result.next())
            return result.getString("DB_NAME"); //NON-NLS
        return null;
    }

    /**
     * Binds id to the single parameter and collects the named integer column from every row.
     * Unlike the add and remove methods, this throws on failure instead of returning a message.
     */
    private Collection<Integer> loadTargetIds(int id, String sql, String targetIdColumn) {
        try {
            ensureConnection();
            PreparedStatement select = conn.prepareStatement(sql);
            select.setInt(1, id);
            ResultSet results = select.executeQuery();

            Collection<Integer> targetIds = new ArrayList<>();
            while (results.next()) {
                targetIds.add(results.getInt(targetIdColumn));
            }
            return targetIds;
        }
        catch (SQLException e) {
            log.error("Failed SQL: " + sql); //NON-NLS
            log.error("Failed to load relations.", e); //NON-NLS
            throw new SynchronizationException("Failed to load relations: " + e.getLocalizedMessage(), e); //NON-NLS
        }
        finally {
            closeConnection();
        }
    }

    /**
     * Returns null on success or the localized SQL error. A delete that matches no row still
     * counts as success, since the affected row count is not checked.
     */
    public String removeRelation(int firstId, int secondId, String removeSQL) {
        try {
            ensureConnection();
            PreparedStatement deleteStatement = conn.prepareStatement(removeSQL);
            deleteStatement.setInt(1,firstId);
            deleteStatement.setInt(2,secondId);
            deleteStatement.execute();
        }
        catch (SQLException e) {
            log.error("Failed SQL: " + removeSQL); //NON-NLS
            log.error("Failed to remove relation", e); //NON-NLS
            return e.getLocalizedMessage();
        }
        finally{
            closeConnection();
        }
        return null;
    }

    public TestSteps readTestSteps(String testId) {
        try{
            ensureConnection();
            PreparedStatement select = conn.prepareStatement(getTestSteps);
            // testId must be numeric text. A NumberFormatException from parseInt is not caught
            // here and propagates, though the finally block still closes the connection.
            select.setInt(1,Integer.parseInt(testId));
            ResultSet results = select.executeQuery();

            // isBeforeFirst is false for an empty result, so a test without steps yields null
            // rather than an empty TestSteps.
            if(!results.isBeforeFirst()) {
                // No test steps exist
                return null;
            }
            TestSteps steps = new TestSteps(new TestStep[]{});
            while(results.next()) {
                TestStep step = new TestStep();
                String stepId = results.getString("DS_STEP_NAME"); //NON-NLS
                String description = results.getString("DS_DESCRIPTION"); //NON-NLS
                String expected = results.getString("DS_EXPECTED"); //NON-NLS

                // Windows line breaks are normalized to a single newline in each field; null
                // columns are stored as null.
                step.insertStepValue("Step Name", stepId != null ? stepId.replaceAll("\r\n", "\n") : null); //NON-NLS
                step.insertStepValue("Description", description != null ? description.replaceAll("\r\n", "\n") : null); //NON-NLS
                step.insertStepValue("Expected Result", expected != null ? expected.replaceAll("\r\n", "\n") : null); //NON-NLS

                steps.addTestStep(step);
            }
            return steps;
        }
        catch (SQLException e) {
            log.error("Failed SQL: " + getTestSteps); //NON-NLS
            log.error("Failed to load test steps.", e); //NON-NLS
            throw new SynchronizationException("Failed to load test steps: " + e.getLocalizedMessage(), e); //NON-NLS
        }
        finally {
            closeConnection();
        }
    }

    /**
     * Adds one to the stored value for the named sequence and reads it back. For example, a
     * stored value of 41 makes 42 both the stored value and the returned id. This must run inside
     * the caller's transaction so the update and the insert that uses the id commit together.
     */
    private int incrementId(String table) throws SQLException {
        PreparedStatement incrementStatement = conn.prepareStatement(incrementIdQuery);
        incrementStatement.setString(1,table);
        incrementStatement.execute();
        incrementStatement.close();

        PreparedStatement lastIdStatement = conn.prepareStatement(lastIdQuery);
        lastIdStatement.setString(1,table);
        ResultSet lastIdResult = lastIdStatement.executeQuery();
        lastIdResult.next();
        int nextId = lastIdResult.getInt("SQ_SEQ_VALUE");
        lastIdStatement.close();
        return nextId;
    }

    private String addRelation(int firstId, int secondId, String insertSql, String table) {
        try {
            ensureConnection();
            // With auto-commit off, the sequence update and the insert form one transaction,
            // committed only after both succeed. The connection is closed afterwards, so the
            // setting does not carry into later calls.
            conn.setAutoCommit(false);
            // The table name doubles as the SEQUENCES key, so REQ_COVER and REQ_TRACE each keep
            // their own counter; a stored 41 makes 42 the new row's id.
            int nextId = incrementId(table);
            int rowNr = nextId;
            PreparedStatement insertStatement = conn.prepareStatement(insertSql);
            insertStatement.setInt(1,rowNr);
            insertStatement.setInt(2,firstId);
            insertStatement.setInt(3,secondId);
            insertStatement.execute();
            insertStatement.close();
            conn.commit();
        }
        catch (SQLException e) {
            log.error("Failed SQL: " + insertSql); //NON-NLS
            log.error("Failed to add relation", e); //NON-NLS
            return e.getLocalizedMessage();
        }
        finally{
            closeConnection();
        }
        return null;
    }
}
