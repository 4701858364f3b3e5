package com.calvodex.apminsight.agent.communication.http;

/**
 * Connect and socket timeouts for the agent's HTTP client, both in seconds.
 */
public class HttpConfig {

    private final int connectTimeout;
    private final int socketTimeout;

    public HttpConfig(int connectTimeout, int socketTimeout) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
