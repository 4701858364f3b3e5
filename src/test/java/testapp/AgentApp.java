package testapp;

import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** An application with its own log4j-core, run with -javaagent by the jar-level test; prints the traced sequence. */
public class AgentApp {
    public static void main(String[] args) throws Exception {
        Logger log = LogManager.getLogger(AgentApp.class);
        log.info("app-started");
        AgentTestSupport.registerDefaultContext("agent-app");
        AnnotatedJob.run();
        System.out.println("TREE\n" + AgentTestSupport.tree(AgentTestSupport.nextSequence(10000)));
        log.info("app-finished");
        System.exit(0);
    }
}
