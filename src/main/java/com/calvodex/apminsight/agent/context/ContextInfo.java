package com.calvodex.apminsight.agent.context;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.config.ApplicationConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One monitored context: its name ("" for the default context, "/name" otherwise), the instance
 * id and state the collector gave it, its own ApplicationConfig and the RUM app keys seen in its
 * requests.
 */
public class ContextInfo {

    private final String contextName;

    private volatile String instanceID = "";

    /**
     * True only once the collector has answered a connect for this context. Ids restored from
     * apminsight.info leave it false, so the context still connects at startup.
     */
    private volatile boolean isRegistered = false;

    private volatile AgentState agentState = JavaAgentConstants.AGENT_STATE_DV;

    /**
     * Time in ms at which the context was first marked for delete.
     */
    public long agentMarkedForDeleteTime;

    private final ApplicationConfig config;

    /**
     * RUM app keys not yet sent to the collector, and those already sent. A key is queued once.
     */
    private final Set<String> pendingRumAppKeys = new LinkedHashSet<String>();
    private final Set<String> pushedRumAppKeys = new LinkedHashSet<String>();

    public ContextInfo(String contextName, ApplicationConfig config) {
        this.contextName = contextName;
        this.config = config;
    }

    public String getContextName() {
        return contextName;
    }

    /**
     * Empty until an id is set.
     */
    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Called with the id the collector returned on connect, which registers the context.
     */
    public void setInstanceID(String instanceID) {
        setInstanceID(instanceID, true);
    }

    public void setInstanceID(String instanceID, boolean isRegistered) {
        this.instanceID = instanceID == null ? "" : instanceID;
        this.isRegistered = isRegistered;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public AgentState getInstanceState() {
        return agentState;
    }

    public void setAgentState(AgentState agentState) {
        this.agentState = agentState;
    }

    /**
     * Only a MANAGED context is monitored.
     */
    public boolean isActive() {
        return agentState == AgentState.MANAGED;
    }

    public boolean isDeleted() {
        return agentState == AgentState.DELETED;
    }

    public ApplicationConfig getConfig() {
        return config;
    }

    /**
     * Applies config received for this context. Keys absent from the map keep their values.
     */
    public void updateConfig(Map config) {
        this.config.reInitialize(config);
    }

    /**
     * A key already sent, or already waiting, is not queued again.
     */
    public void addRumAppKey(String appKey) {
        synchronized (pendingRumAppKeys) {
            if (!pushedRumAppKeys.contains(appKey)) {
                pendingRumAppKeys.add(appKey);
            }
        }
    }

    /**
     * A copy of the keys not yet sent. Empty when there is nothing to send.
     */
    public List<String> getRumAppKeys() {
        synchronized (pendingRumAppKeys) {
            if (pendingRumAppKeys.isEmpty()) {
                return Collections.emptyList();
            }
            return new ArrayList<String>(pendingRumAppKeys);
        }
    }

    /**
     * Moves the given keys from the waiting set to the sent set once the collector has them.
     */
    public void markPushedRumAppKeys(List<String> appKeys) {
        synchronized (pendingRumAppKeys) {
            pendingRumAppKeys.removeAll(appKeys);
            pushedRumAppKeys.addAll(appKeys);
        }
    }

    @Override
    public String toString() {
        return "[name='" + contextName + "', instanceID='" + instanceID + "', state=" + agentState + ", registered=" + isRegistered + "]";
    }
}
