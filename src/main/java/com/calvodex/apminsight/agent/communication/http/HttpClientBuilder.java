/*
 * Builds an Apache HttpClient 5 classic client from optional timeout settings and optional proxy
 * settings. Callers set either config through the chained setters and then call build; a null
 * config skips that part. Every client built here gets a pooled connection manager whose TLS
 * sockets come from CustomSSLSocketFactory, limited to TLSv1.2 and checked by the default hostname
 * verifier, and the library's default User-Agent header is turned off.
 */
package com.calvodex.apminsight.agent.communication.http;

import com.calvodex.apminsight.agent.communication.ProxyConfig;
import com.calvodex.org.apache.hc.client5.http.auth.AuthScope;
import com.calvodex.org.apache.hc.client5.http.auth.CredentialsStore;
import com.calvodex.org.apache.hc.client5.http.auth.NTCredentials;
import com.calvodex.org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import com.calvodex.org.apache.hc.client5.http.config.RequestConfig;
import com.calvodex.org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import com.calvodex.org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import com.calvodex.org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import com.calvodex.org.apache.hc.core5.http.HttpHost;
import com.calvodex.org.apache.hc.core5.util.Timeout;

public class HttpClientBuilder {
    private HttpConfig httpConfig;
    private ProxyConfig proxyConfig;

    public HttpClientBuilder setHttpConfig(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
        return this;
    }

    public HttpClientBuilder setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
        return this;
    }

    public CloseableHttpClient build() {
        // Fully qualified because this class has the same simple name as the library builder it
        // wraps.
        com.calvodex.org.apache.hc.client5.http.impl.classic.HttpClientBuilder httpClientBuilder = com.calvodex.org.apache.hc.client5.http.impl.classic.HttpClientBuilder.create();
        if (httpConfig != null) {
            httpClientBuilder.setDefaultRequestConfig(buildCustomRequestConfig());
        }
        // The connection manager is set on every build, whether or not an HttpConfig was given.
        httpClientBuilder.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create().
                setSSLSocketFactory(new SSLConnectionSocketFactory(new CustomSSLSocketFactory(), new String[]{"TLSv1.2"}, null, new DefaultHostnameVerifier())).
                build());


        if (proxyConfig != null) {
            configureProxy(proxyConfig, httpClientBuilder);
        }
        httpClientBuilder.disableDefaultUserAgent();
        return httpClientBuilder.build();
    }

    /**
     * Registers the proxy credentials twice. One scope is limited to the NTLM scheme and holds
     * NTCredentials with empty workstation and domain. The other matches any scheme at the proxy
     * host and port and holds plain username and password credentials. The port string is parsed
     * on each use, so a non-numeric port makes build throw NumberFormatException.
     */
    private void configureProxy(ProxyConfig config, com.calvodex.org.apache.hc.client5.http.impl.classic.HttpClientBuilder httpClientBuilder) {
        CredentialsStore credentialsStore = new BasicCredentialsProvider();
        credentialsStore.setCredentials(new AuthScope(null, config.getProxyHost(), Integer.parseInt(config.getProxyPort()), null, "NTLM"), new NTCredentials(config.getProxyUsername(), config.getProxyPassword().toCharArray(), "", ""));
        credentialsStore.setCredentials(new AuthScope(config.getProxyHost(), Integer.parseInt(config.getProxyPort())), new UsernamePasswordCredentials(config.getProxyUsername(), config.getProxyPassword().toCharArray()));

        HttpHost proxyHost = new HttpHost(config.getProxyHost(), Integer.parseInt(config.getProxyPort()));
        httpClientBuilder.setProxy(proxyHost);
        httpClientBuilder.setDefaultCredentialsProvider(credentialsStore);
    }

    private RequestConfig buildCustomRequestConfig() {
        // Both timeouts are read as seconds, so a connect timeout of 30 becomes 30 s.
        // Expect-continue makes requests with a body send an Expect: 100-continue header and wait
        // before sending the body.
        return RequestConfig.custom().setConnectTimeout(Timeout.ofSeconds(httpConfig.getConnectTimeout())).setResponseTimeout(Timeout.ofSeconds(httpConfig.getSocketTimeout())).setExpectContinueEnabled(true).build();
    }
}
