package com.calvodex.apminsight.agent.agentupgrade;

/**
 * Status of an agent update, sent by name as "status-code" to the collector's downloadupdate
 * operation.
 */
public enum AgentUpgradeStatusCode {
	AGENT_REQUEST,
	ERROR_OCCURRED,
	DOWNLOAD_SUCCESS
}
