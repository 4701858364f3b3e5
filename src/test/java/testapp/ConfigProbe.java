package testapp;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;

/** An application started with -javaagent that prints the settings the agent resolved. */
public class ConfigProbe {

    /** With an argument, it first waits (up to 30 s) for the collector to refuse the licence on connect. */
    public static void main(String[] args) throws InterruptedException {
        JavaAgent agent = JavaAgent.getInstance();
        System.out.println("probe started=" + (agent != null));
        if (agent != null) {
            JavaAgentConfig config = agent.getAgentConfig();
            System.out.println("probe licence=" + config.getLicenseKey());
            System.out.println("probe app=" + config.getApplicationName());
            System.out.println("probe port=" + config.getAgentServerPort());
            System.out.println("probe appManager=" + config.isAppManagerAgent());
            System.out.println("probe compression=" + config.isDataCompressionEnabled());
            for (long end = System.currentTimeMillis() + 30000; args.length > 0 && System.currentTimeMillis() < end
                    && ContextInfoManager.getInstance().getDefaultContextInfo().getInstanceState() != AgentState.MARKED_FOR_DELETE; ) {
                Thread.sleep(100);
            }
        }
    }
}
