package com.calvodex.apminsight.agent.communication;

/**
 * Proxy settings handed to the HTTP client. The port stays a String: HttpClientBuilder parses it
 * when the proxy is configured, so a bad port fails there.
 */
public class ProxyConfig {

    private final String proxyHost;
    private final String proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;

    public ProxyConfig(String proxyHost, String proxyPort, String proxyUsername, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }
}
