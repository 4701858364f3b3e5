/*
 * Starts an embedded Tomcat whose only servlet is Spring's DispatcherServlet, built from
 * controller class names given as a string, and returns the port the system picked.
 * HelloController's four endpoints give the agent under test a plain reply that adds a custom
 * parameter, a bound JDBC query against in-memory H2, an unhandled exception and an unbound H2
 * query.
 */
package testapp;

import com.calvodex.apminsight.agent.api.CustomTracker;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

import java.nio.file.Files;

/**
 * Embedded Tomcat with one DispatcherServlet and one controller, no Boot. It names no servlet
 * type, so the same class runs on Spring 6 + Tomcat 10.1 (jakarta) and Spring 5 + Tomcat 9 (javax).
 */
public class SpringMvcApp {

    @RestController
    public static class HelloController {
        @GetMapping("/hello/{id}")
        public String hello(@PathVariable("id") String id) {
            // For GET /hello/7 this adds the parameter user=u7 and answers "hello 7".
            CustomTracker.addParameter("user", "u" + id);
            return "hello " + id;
        }

        @GetMapping("/items/{id}")
        public String item(@PathVariable("id") int id) throws Exception {
            // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection
            // closes, so the table made by the first request lasts, and "if not exists" keeps
            // later creates harmless.
            try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:items;DB_CLOSE_DELAY=-1")) {
                try (java.sql.Statement s = c.createStatement()) {
                    s.execute("create table if not exists item(id int primary key, name varchar(20))");
                }
                try (java.sql.PreparedStatement ps = c.prepareStatement("select name from item where id = ?")) {
                    ps.setInt(1, id);
                    // The rows are never read, so the answer is "item <id>" whether or not a row
                    // matches.
                    ps.executeQuery().close();
                }
            }
            return "item " + id;
        }

        @GetMapping("/boom")
        public String boom() {
            throw new IllegalStateException("boom");
        }

        @GetMapping("/health")
        public String health() throws Exception {
            // Without DB_CLOSE_DELAY this database is dropped as soon as the connection closes, so
            // each call starts from an empty one.
            try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:health");
                 java.sql.Statement s = c.createStatement()) {
                s.execute("select 1");
            }
            return "up";
        }
    }

    /** Starts the server with HelloController; returns its port. */
    public static int start() throws Exception {
        return start(HelloController.class.getName());
    }

    /** Starts the server with the given controller classes (comma-separated names); returns its port. */
    public static int start(String controllers) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the system pick a free port, which is read back from the connector once the
        // server has started.
        tomcat.setPort(0);
        Context context = tomcat.addContext("", null);
        Wrapper dispatcher = Tomcat.addServlet(context, "dispatcher", "org.springframework.web.servlet.DispatcherServlet");
        dispatcher.addInitParameter("contextClass", "org.springframework.web.context.support.AnnotationConfigWebApplicationContext");
        // With AnnotationConfigWebApplicationContext this value is read as comma-separated class
        // names, each of which is registered in the Spring context.
        dispatcher.addInitParameter("contextConfigLocation", controllers);
        // Loading at startup builds the Spring context during tomcat.start(), before the first
        // request arrives.
        dispatcher.setLoadOnStartup(1);
        context.addServletMappingDecoded("/", "dispatcher");
        tomcat.start();
        return tomcat.getConnector().getLocalPort();
    }
}
