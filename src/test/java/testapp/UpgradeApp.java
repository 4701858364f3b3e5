package testapp;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * The application AgentUpgradeIT runs with -javaagent. Behind the licence check it registers the
 * default context itself, sends once so the collector's answer brings the update command, and
 * ends once the agent has staged the update; the JVM's exit then applies it.
 */
public final class UpgradeApp {

    public static void main(String[] args) throws Exception {
        ContextInfo context = AgentTestSupport.registerAfterLicenceRefusal("upgrade-it");
        JavaAgent.getInstance().getAgentService().sendDataToServer(context, "data", Collections.emptyMap());
        Field upgrader = JavaAgent.class.getDeclaredField("agentUpgrader");
        upgrader.setAccessible(true);
        if (!AgentTestSupport.await(60000, () -> upgrader.get(JavaAgent.getInstance()) != null)) {
            System.out.println("The update was not staged.");
            System.exit(3);
        }
    }
}
