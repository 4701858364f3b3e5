/*
 * Turns a numeric response code into a ResponseCode constant, using a map built once from every
 * enum value, and then acts on the running agent for the codes it handles. License expiry,
 * exceeded instances, delete and invalid-agent codes delete the agent, each pair with its own
 * second argument. Unmanage and manage disable or enable the agent, and a new-license code stores
 * a key read from the response data. Any other code, or one with no constant, returns true with no
 * action.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.response.ResponseCode;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.HashMap;
import java.util.Map;

public final class ResponseCodeHandler {

    /**
     * Keyed by each constant's numeric code; if two constants shared a code, the one put later
     * would win.
     */
    private static Map<Integer, ResponseCode> responseCodeCache = new HashMap<Integer, ResponseCode>();

    static {
        for (ResponseCode rCode : ResponseCode.values()) {
            responseCodeCache.put(rCode.getResponseCode(), rCode);
        }
    }

    /**
     * The result is what the agent or config call returns, so a caller can tell whether the action
     * worked.
     */
    public static boolean processResponseCode(ContextInfo info, ResponseCode rCode, Map responseData) {
        if (rCode == null) {
            return Boolean.TRUE;
        }
        JavaAgent.logger.log(Level.DEBUG, rCode.getResponseCode() + ": " + rCode.getResponseMessage());
        JavaAgent agent = JavaAgent.getInstance();
        JavaAgentConfig agentConfig = agent.getAgentConfig();
        switch (rCode) {
            case LICENSE_EXPIRED:
            case LICENSE_INSTANCES_EXCEEDED:
                return agent.deleteAgent(info, 15);
            case UNMANAGE_AGENT:
                return agent.disableAgent(info);
            case MANAGE_AGENT:
                return agent.enableAgent(info);
            case DELETE_AGENT:
            case INVALID_AGENT:
                return agent.deleteAgent(info, 3);
            case NEW_LICENSE_KEY:
                // The new key comes in the answer's data beside the response code, as license.key.
                return agentConfig.updateNewLicenseKey((String) responseData.get("license.key"));
            default:
                return Boolean.TRUE;
        }
    }

    public static boolean processResponseCode(ContextInfo info, Integer responseCodeAsInt, Map responseData) {
        // A code missing from the cache, or a null code, looks up null and so takes the early true
        // return above.
        return processResponseCode(info, responseCodeCache.get(responseCodeAsInt), responseData);
    }

    public static ResponseCode getResponseCode(Integer responseCodeAsInt) {
        // Returns null for a code that no constant carries.
        return responseCodeCache.get(responseCodeAsInt);
    }
}
