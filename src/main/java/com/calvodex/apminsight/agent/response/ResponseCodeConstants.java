package com.calvodex.apminsight.agent.response;

/**
 * Severity types of the collector response codes. A severe code reports a problem that stops or
 * limits monitoring; a message code is informational or carries an instruction.
 */
public interface ResponseCodeConstants {

    Integer RESPONSE_SEVERE = 1;

    Integer RESPONSE_MESSAGE = 2;
}
