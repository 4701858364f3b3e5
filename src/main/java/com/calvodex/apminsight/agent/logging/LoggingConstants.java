package com.calvodex.apminsight.agent.logging;

/**
 * Marker for the classes that set up or read the logging configuration. It declares no
 * constants, so it cannot clash with names from JavaAgentConstants in its implementors.
 */
public interface LoggingConstants {
}
