/*
 * Polls the agent's instance directory for a fixed set of configuration files and reloads any file
 * that has appeared or changed. The constructor records the current modification times, so only
 * later edits trigger a reload. execute is meant to be called repeatedly. It compares each file's
 * lastModified with the recorded value, passes changed files to loadConfigValues, which picks the
 * action by file name, and then records the new time. When apminsight.conf changes on a verified
 * agent, the collector-sync values are sent to the server as an agent_config_update. Each execute
 * ends by pushing the RUM app keys of active contexts.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.context.ContextNameChanger;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.jmx.CustomJmxExtension;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.sequence.SequenceNameChanger;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AgentConfigListener implements JavaAgentConstants{
	private JavaAgentConfig javaAgentConfig;
	private AgentLogger logger;
	/**
	 * Maps a file name to the lastModified time last acted on. A file absent at startup has no
	 * entry, so its first appearance counts as a change.
	 */
	private Map<String, Long> confFiles = new HashMap<String, Long>(2);
	/**
	 * execute walks these names in this order, so a changed apminsight.conf is applied before the
	 * other files are checked in the same pass.
	 */
	private String[] confFileNames = {"apminsight.conf", "instrumentation.conf", "transaction_merge_patterns.conf", "debug_mode.conf","key_transactions.conf", "context_naming_patterns.conf", "jmx_extensions.conf"};

	public AgentConfigListener(JavaAgentConfig javaAgentConfig, AgentLogger logger) throws Throwable {
		this.javaAgentConfig = javaAgentConfig;
		this.logger =  logger==null ? javaAgentConfig.logger : logger;
		updateLastModifiedTime();
		this.logger.info("Configuration file listener initialized successfully.");
	}

	public void execute() throws Throwable {
		for (String confFileName : confFileNames) {
			File confFile = new File(javaAgentConfig.getInstanceDir(), confFileName);
			// A file is reloaded when it exists and is either unseen or newer than its recorded
			// time. A deleted file is skipped and keeps its old entry.
			if (confFile.exists() && (!confFiles.containsKey(confFileName) || confFile.lastModified() > confFiles.get(confFileName))) {
			    logger.log(Level.DEBUG, "{} last modified at {} ms", confFile.getName(), confFile.lastModified());
				loadConfigValues(confFile);
				if (javaAgentConfig.agentVerified && "apminsight.conf".equals(confFileName)) {
					Map<String, Object> agentConfigAsMap = javaAgentConfig.getAgentCollectorSyncConfValues();
					if(agentConfigAsMap != null) {
						Map<String, Object> agentConfig = new HashMap<String, Object>();
						agentConfig.put("agent_specific_info", agentConfigAsMap);
						JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "agent_config_update", agentConfig);
						logger.info("Updated agent config sent to server.");
						javaAgentConfig.removeNonNativeConfigs();
					}
				}
				// Reached only if loading and any send did not throw. When they fail, execute
				// propagates the error, the old time stays, and the next call retries the file.
				confFiles.put(confFileName, confFile.lastModified());
			}
		}
		pushRumAppKeysToCollector();
	}
	
	/**
	 * Sends each active context's non-empty key list separately. A failed send is logged and the
	 * loop continues. The keys are marked as pushed only after the send returned.
	 */
	private void pushRumAppKeysToCollector() {
	    for(ContextInfo contextInfo : ContextInfoManager.getInstance().getAllContexts()) {
	        if(contextInfo.isActive()) {
    	        List<String> keys = contextInfo.getRumAppKeys();
    	        if(!keys.isEmpty()) {
                    Map<String,Object> payload  = Collections.singletonMap("rum.app.keys",  keys);
                    try {
                        JavaAgent.getInstance().getAgentService().sendDataToServer(contextInfo, "agent_config_update", payload);
                        contextInfo.markPushedRumAppKeys(keys);
                    } catch (Exception e) {
                        JavaAgent.logger.error("Error occurred pushing RUM appkeys to collector",e);
                    }
    	        }
	        }
        }		
	}

	private void loadConfigValues(File confFile) throws Throwable {
		Properties agentConfigProp = null;
		agentConfigProp = Utils.getContentAsProps(confFile);

		// Most branches act only when the file parsed to some properties. The transaction merge,
		// JMX extension, context naming and key transaction branches run even for an empty file.
		if (!agentConfigProp.isEmpty() && confFile.getName().equals("apminsight.conf")) {
			javaAgentConfig.initAgentRuntimeConfig(agentConfigProp,null);
			if (javaAgentConfig.agentVerified) {
                javaAgentConfig.updateAgentUserConfig(agentConfigProp);
                javaAgentConfig.updateAdditionalAgentConfig(agentConfigProp);
                javaAgentConfig.reinit();
                ContextInfoManager.getInstance().updateAllContextsConfig(agentConfigProp);
			}
		} else if(!agentConfigProp.isEmpty() && confFile.getName().equals("instrumentation.conf")) {
			InterceptorDefinitionFactory.getInstance().sanitizeInterceptorDefinitions(agentConfigProp, true);
		} else if(confFile.getName().equals("transaction_merge_patterns.conf")) {
			SequenceNameChanger.initialize(confFile);  
		} else if(confFile.getName().equals("jmx_extensions.conf")) {
			CustomJmxExtension.getInstance().initialize(confFile);  
		} else if(javaAgentConfig.isContextMonitoringEnabled() && confFile.getName().equals("context_naming_patterns.conf")) {
			ContextNameChanger.initialize(agentConfigProp);  
		} else if(!agentConfigProp.isEmpty() && confFile.getName().equals("debug_mode.conf")) {
			AgentDebugModeConfig.getInstance().reinitialize();
			String mode = agentConfigProp.getProperty("agent.debug.mode");
			// This only switches debug mode on: the mode must be currently off and the value must
			// parse as true. A value of "false" leaves a running debug mode unchanged.
			if(!javaAgentConfig.isDebugModeEnabled() && Boolean.parseBoolean(mode)) {
				logger.log(Level.INFO, "Enabling DEBUG mode...");
				javaAgentConfig.enableDebugMode();
			}
		} else if(confFile.getName().equals("key_transactions.conf")){
			AgentDebugModeConfig.initializeSequenceFilter(confFile);
		}
		if(confFile.exists()) {
			logger.log(Level.INFO, "Modified configuration values in file {} updated successfully.", confFile.getName());
		}
	}

	/**
	 * Unboxes the stored time, so it throws NullPointerException if apminsight.conf has never been
	 * seen.
	 */
	public long getLastModifiedTime() {
		return confFiles.get("apminsight.conf");
	}
	
	/**
	 * Records times only and loads nothing, which is why the constructor calls it to set the
	 * baseline.
	 */
	public void updateLastModifiedTime() {
		for (String confFileName : confFileNames) {
			File confFile = new File(javaAgentConfig.getInstanceDir(), confFileName);
			if (confFile.exists()) {
				confFiles.put(confFileName, confFile.lastModified());			
			}
		}
	}
}
