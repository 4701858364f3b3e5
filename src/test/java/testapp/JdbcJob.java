package testapp;

import com.calvodex.apminsight.agent.api.ApmRootTracker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Application code for the JDBC tests (H2 and PostgreSQL): one transaction with a statement, a
 * prepared update, a prepared and a plain batch, a prepared query and a failing statement.
 */
public class JdbcJob {
    /** The job on an in-memory H2 database. */
    public static void run() throws Exception {
        run("jdbc:h2:mem:job", "sa", "");
    }

    @ApmRootTracker(txnName = "jdbc-job")
    public static void run(String url, String user, String password) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
            s.execute("create local temporary table item(id int primary key, name varchar(20))");
            try (PreparedStatement ps = c.prepareStatement("insert into item values (?, ?)")) {
                ps.setInt(1, 1);
                ps.setString(2, "one");
                ps.executeUpdate();
                for (int id = 2; id <= 3; id++) {
                    ps.setInt(1, id);
                    ps.setString(2, "n" + id);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            s.addBatch("update item set name = 'uno' where id = 1");
            s.addBatch("delete from item where id = 3");
            s.executeBatch();
            try (PreparedStatement ps = c.prepareStatement("select name from item where id < ?")) {
                ps.setInt(1, 10);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rs.getString(1);
                    }
                }
            }
            try {
                s.executeQuery("select * from missing_table");
            } catch (SQLException expected) {
                // the failing statement becomes an erroneous tracker
            }
        }
    }
}
