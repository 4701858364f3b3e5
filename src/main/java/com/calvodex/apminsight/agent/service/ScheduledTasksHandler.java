package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;

/**
 * The agent's once-a-minute housekeeping, run from five minutes after the services start. It
 * polls the config files (AgentConfigListener through refreshNow), which reloads the ones that
 * changed and pushes new RUM app keys. Until every context is registered the connect loop does
 * that itself after each wait, so it is skipped then.
 */
public class ScheduledTasksHandler implements Runnable {

	@Override
	public void run() {
		try {
			for (ContextInfo contextInfo : ContextInfoManager.getInstance().getAllContexts()) {
				if (!contextInfo.isRegistered()) {
					return;
				}
			}
			JavaAgent.getInstance().getAgentConfig().refreshNow();
		}
		catch (Throwable th) {
			// Thrown out of run it would cancel every later run.
			JavaAgent.logger.warn("Error in scheduled agent task. Exception: " + th.getMessage());
		}
	}
}
