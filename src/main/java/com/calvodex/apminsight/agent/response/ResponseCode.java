/*
 * Lists the response codes agreed with the server, each with a number, a message and a type from
 * ResponseCodeConstants. The codes are grouped as 100 for the admin-server case, the 700s for
 * licence checks, 900 to 911 for agent state, and 920 and above for configuration. toString yields
 * only the number, so concatenating LICENSE_EXPIRED prints "701".
 */
package com.calvodex.apminsight.agent.response;

/**
 *  response code agreed with the AMI server - all these codes LESS than 1000
 * */
public enum ResponseCode implements ResponseCodeConstants {

    INSTANCE_ADD_FAILED_ADMINSERVER(100, "Instance cannot be added in Admin Server. Point agent to a Managed Server", RESPONSE_SEVERE),

    /**
     * response code recevied from the server
     */
    LICENSE_OK(700, "License check successfully completed.", RESPONSE_MESSAGE),
    LICENSE_EXPIRED(701, "License expired. Kindly update license!", RESPONSE_SEVERE),
    LICENSE_INSTANCES_EXCEEDED(702, "Number of instances supported for this license exceeds the limit.", RESPONSE_SEVERE),
    /**
     * This code reports a server error but is typed as a plain message, not as severe like the
     * other licence failures.
     */
    INSTANCE_ADD_FAILED(703, "Internal server error occured while evaluating license. Try to connect after sometime.", RESPONSE_MESSAGE),
    INSUFFICIENT_CREDITS(704, "Insufficient credits in user account!", RESPONSE_SEVERE),

    /**
     * response code for state constants from the server
     */
    DELETE_AGENT(900, "Delete the agent.", RESPONSE_MESSAGE),
    INVALID_AGENT(901, "Invalid agent.", RESPONSE_MESSAGE),

    UNMANAGE_AGENT(910, "Unmanage the agent.", RESPONSE_MESSAGE),
    MANAGE_AGENT(911, "Manage the agent.", RESPONSE_MESSAGE),

    /**
     * response code for config constants from the server
     */
    AGENT_COFIG_UPDATED(920, "Agent config updated.", RESPONSE_MESSAGE),
    NEW_LICENSE_KEY(921, "New License key", RESPONSE_MESSAGE);

    private final Integer responseCodeInt;
    private final String responseMessage;
    /**
     * Holds RESPONSE_SEVERE or RESPONSE_MESSAGE, the only two types used by these constants.
     */
    private final Integer responseType;

    ResponseCode(Integer code, String message, Integer responseType) {
        this.responseCodeInt = code;
        this.responseMessage = message;
        this.responseType = responseType;
    }

    public Integer getResponseCode() {
        return responseCodeInt;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public Integer getResponseCodeType(){
        return responseType;
    }

    /**
     * Gives the code number rather than the constant name, so MANAGE_AGENT prints "911", and
     * name() is needed to get "MANAGE_AGENT".
     */
    @Override
    public String toString() {
        return getResponseCode().toString();
    }
}
