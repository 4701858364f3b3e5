/*
 * Defines the request accessors the agent needs from any server, so trackers can read URL,
 * headers, parameters and client address without depending on a particular servlet API version.
 */
package com.calvodex.apminsight.agent.trackers.http;

import java.util.List;
import java.util.Map;

public interface ServerHttpRequest {

    public String getRequestURL() throws Exception;

    public String getRequestURI() throws Exception;

    public String getMethod() throws Exception;

    public String getQueryString() throws Exception;

    public Map getParameterMap() throws Exception;

    public String getHeader(String name) throws Exception;

    public List<String> getHeaderNames() throws Exception;

    public long getContentLength() throws Exception;

    public void setCharacterEncoding(String charset) throws Exception;

    public String getContextPath() throws Exception;

    /**
     * Implementations that cannot determine the client address can rely on this default, which
     * returns null.
     */
    default String getRemoteIP() throws Exception {
        return null;
    }
}
