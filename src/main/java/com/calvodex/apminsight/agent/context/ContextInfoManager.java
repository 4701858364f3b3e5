package com.calvodex.apminsight.agent.context;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.config.ApplicationConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds every context by name. The default context has the empty name and is created at startup
 * before any other; a request context path is turned into a context name by ContextNameChanger.
 */
public class ContextInfoManager {

    private static final ContextInfoManager INSTANCE = new ContextInfoManager();

    private static final String DEFAULT_CONTEXT_NAME = "";

    private final Map<String, ContextInfo> contextsByName = new ConcurrentHashMap<String, ContextInfo>();

    /**
     * Creation order, so the default context comes first.
     */
    private final Collection<ContextInfo> contexts = new CopyOnWriteArrayList<ContextInfo>();

    private ContextInfoManager() {
    }

    public static ContextInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null until the default context has been created.
     */
    public ContextInfo getDefaultContextInfo() {
        return contextsByName.get(DEFAULT_CONTEXT_NAME);
    }

    public Collection<ContextInfo> getAllContexts() {
        return Collections.unmodifiableCollection(contexts);
    }

    /**
     * Returns the context of that name if it exists. Otherwise a new one is made with its own
     * ApplicationConfig built from config, the given id (not yet registered) and the given state;
     * a missing or unknown state falls back to AGENT_STATE_DV.
     */
    public synchronized ContextInfo createContextInfoIfNotExists(String contextName, String instanceId, String agentState, Map config) {
        ContextInfo contextInfo = contextsByName.get(contextName);
        if (contextInfo != null) {
            return contextInfo;
        }
        contextInfo = new ContextInfo(contextName, new ApplicationConfig(config));
        contextInfo.setInstanceID(instanceId, false);
        AgentState state;
        try {
            state = AgentState.getValueOf(agentState);
        } catch (IllegalArgumentException e) {
            state = JavaAgentConstants.AGENT_STATE_DV;
        }
        contextInfo.setAgentState(state);
        contextsByName.put(contextName, contextInfo);
        contexts.add(contextInfo);
        return contextInfo;
    }

    /**
     * Applies the same config to every context. Keys absent from the map keep their values.
     */
    public void updateAllContextsConfig(Map config) {
        for (ContextInfo contextInfo : contexts) {
            contextInfo.updateConfig(config);
        }
    }

    /**
     * The context for a request context path, or the default context when none matches.
     */
    public ContextInfo getContextInfoOrDefault(String contextPath) {
        ContextInfo contextInfo = getContextInfoIfPresent(contextPath);
        return contextInfo != null ? contextInfo : getDefaultContextInfo();
    }

    /**
     * The context for a request context path, or null when there is no such context. A null path
     * is taken as the root path "".
     */
    public ContextInfo getContextInfoIfPresent(String contextPath) {
        String contextName = ContextNameChanger.getContextName(contextPath == null ? "" : contextPath);
        return contextsByName.get(contextName);
    }
}
