package com.calvodex.apminsight.agent.service;

/**
 * Marker for the classes that talk to the collector service. It declares no constants, so it
 * cannot clash with names from JavaAgentConstants in its implementors.
 */
public interface AgentServiceConstants {
}
