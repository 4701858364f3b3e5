package testapp;

import com.calvodex.apminsight.agent.api.ApmRootTracker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/** Application code for the tests; it lives outside the agent's packages, which are never traced. */
public class JdbcJob {
    @ApmRootTracker(txnName = "jdbc-job")
    public static void run() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:t1;DB_CLOSE_DELAY=-1")) {
            try (Statement s = c.createStatement()) {
                s.execute("create table item(id int primary key, name varchar(20))");
            }
            try (PreparedStatement ps = c.prepareStatement("insert into item values (?, ?)")) {
                ps.setInt(1, 1);
                ps.setString(2, "one");
                ps.executeUpdate();
            }
        }
    }
}
