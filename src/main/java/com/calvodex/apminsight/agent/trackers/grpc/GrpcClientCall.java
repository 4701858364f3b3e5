package com.calvodex.apminsight.agent.trackers.grpc;

/**
 * Details of one gRPC client call: the channel target (host:port), the full method name as the
 * endpoint, the method type as the request type, and what the call returned (the distributed
 * tracing data and the status code name).
 */
public class GrpcClientCall {

    private final String target;
    private final String endpoint;
    private final String requestType;
    private volatile String dtData;
    private volatile String status;

    public GrpcClientCall(String target, String endpoint, String requestType) {
        this.target = target;
        this.endpoint = endpoint;
        this.requestType = requestType;
    }

    public String getTarget() {
        return target;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getDtData() {
        return dtData;
    }

    public void setDtData(String dtData) {
        this.dtData = dtData;
    }

    /**
     * True when the remote side returned distributed tracing data.
     */
    public boolean isDTCall() {
        return dtData != null;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * For example "UNARY - OK - helloworld.Greeter/SayHello"; parts not known are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (requestType != null) {
            sb.append(requestType).append(" - ");
        }
        if (status != null) {
            sb.append(status).append(" - ");
        }
        sb.append(endpoint);
        return sb.toString();
    }
}
