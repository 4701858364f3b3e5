package com.calvodex.apminsight.agent.trackers.http;

/**
 * A container-neutral view of an HTTP response. Every accessor may throw because implementations
 * reach the response through reflection.
 */
public interface ServerHttpResponse {

    public int getResponseStatus() throws Exception;

    /**
     * -1 when the size is unknown.
     */
    public long getBytesWritten() throws Exception;

    public void addHeader(String key, String value) throws Exception;

    public String getHeader(String key) throws Exception;

    public boolean containsHeader(String key) throws Exception;
}
