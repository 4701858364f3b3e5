/*
 * Stateless helpers for HTTP client trackers: stripping the query string from a URL, reading the
 * instance id from distributed-trace JSON, and building a standardized host:port address. Each
 * returns null or its input unchanged rather than throwing.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONValue;

import java.net.URL;
import java.util.Map;

public class HttpClientTrackerUtil {

    public static String obfuscateURL(String httpUrl) {
        if(httpUrl != null){
            // Everything from the first '?' onward is removed. A URL without '?' and a null input
            // are both returned unchanged.
            int indexOfQueryString = httpUrl.indexOf('?');
            if (indexOfQueryString != -1) {
                httpUrl = httpUrl.substring(0, indexOfQueryString);
            }
        }
        return httpUrl;
    }

    public static String extractInstanceIdFromDtData(String dtData) {
        if (dtData != null) {
            try {
                Map data = (Map) JSONValue.parse(dtData);
                // A payload that is not a JSON object fails the Map cast, and a null parse result
                // fails on get. Both cases land in the catch and yield null.
                return (String) data.get("instance_id");
            } catch (Exception e) {
                JavaAgent.logger.warn("[HttpClientTrackerUtil] Unable to fetch instance id from DTdata={} Exception:{} ",dtData,e.getMessage());
                return null;
            }
        }
        return null;
    }

    public static String extractServerAddress(String httpUrl){
        String address = null;
        // Addresses are built only when host-detail capture is enabled in the agent config;
        // otherwise this returns null.
        if(httpUrl != null && JavaAgentConfig.captureHostDetails) {
            try {
                URL url = new URL(httpUrl);
                // A URL without an explicit port uses the protocol default, so an https URL with
                // no port becomes host:443.
                address = url.getHost()+":"+(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
                address = InetAddressUtil.standardizeServerAddress(address);
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN,"[HttpClientTrackerUtil] Unable to extract server address from URL: " + httpUrl + " Exception: " + th.getMessage());
                address = null;
            }
        }
        return address;
    }
}
