/*
 * Application code traced only through annotations. The root method opens a transaction, runs one
 * query on an in-memory H2 database, then calls a method-level tracker, a class-level tracker and
 * ConfiguredJob.
 */
package testapp;

import com.calvodex.apminsight.agent.api.ApmRootTracker;
import com.calvodex.apminsight.agent.api.ApmTracker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** Application code traced through its annotations, running a JDBC statement and a configured method. */
public class AnnotatedJob {

    @ApmRootTracker(txnName = "annotated-job")
    public static void run() throws Exception {
        // Try-with-resources closes the statement and connection before the traced steps run.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:annotated"); Statement s = c.createStatement()) {
            s.execute("select 1");
        }
        step();
        // The annotation is on the class, so charge is traced under the BILLING component.
        new Billing().charge();
        ConfiguredJob.work();
    }

    @ApmTracker(name = "annotated-step")
    static void step() {
    }

    @ApmTracker(component = "BILLING")
    static class Billing {
        void charge() {
        }
    }
}
