package com.calvodex.apminsight.agent.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Puts the server addresses recorded by the trackers into one form, host:port, so the same server
 * is recorded under one name.
 */
public final class InetAddressUtil {

    // An IPv4 address, or an IPv6 address in hex-and-colon form.
    private static final Pattern IP_ADDRESS = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F:]*:[0-9a-fA-F:.]*");

    private InetAddressUtil() {
    }

    /**
     * Standardizes an address such as "Host:6379", "localhost/127.0.0.1:6379", "/10.0.0.5:27017",
     * "dns:///svc.local:443" or "http://host:80/path":
     * - a scheme and any path are removed;
     * - for "name/ip:port" (InetSocketAddress form) the name is kept, or the ip when no name is set;
     * - the host is lower-cased, and a loopback host (localhost, 127.x.x.x, ::1) becomes the local
     *   host name, so calls to this machine read alike whichever way they were addressed.
     * The port, when given, is kept. A null or empty address is returned as is. No lookup is done.
     */
    public static String standardizeServerAddress(String address) {
        if (StringUtils.isEmptyString(address)) {
            return address;
        }
        String addr = address.trim();
        int schemeEnd = addr.indexOf("://");
        if (schemeEnd >= 0) {
            addr = addr.substring(schemeEnd + 3);
        } else if (addr.startsWith("dns:")) {
            addr = addr.substring(4);
        }
        // After a scheme, a leading slash belongs to an authority-less target ("dns:///host").
        while (addr.startsWith("//")) {
            addr = addr.substring(1);
        }
        int slash = addr.indexOf('/');
        if (slash == 0) {
            // "/ip:port": no host name was resolved.
            addr = addr.substring(1);
            slash = addr.indexOf('/');
        }
        String port;
        if (slash > 0) {
            String first = addr.substring(0, slash);
            String rest = addr.substring(slash + 1);
            String[] restParts = splitHostPort(rest);
            if (first.indexOf(':') < 0 && IP_ADDRESS.matcher(restParts[0]).matches()) {
                // "name/ip:port": the name is kept and the port comes after the ip.
                addr = first;
                port = restParts[1];
            } else {
                // "host:port/path": the path is dropped.
                String[] parts = splitHostPort(first);
                addr = parts[0];
                port = parts[1];
            }
        } else {
            String[] parts = splitHostPort(addr);
            addr = parts[0];
            port = parts[1];
        }
        if (addr.isEmpty()) {
            return address;
        }
        String host = addr.toLowerCase(Locale.ENGLISH);
        if (isLoopback(host)) {
            host = HostNameUtil.getLocalhostName();
        }
        return port == null ? host : host + ":" + port;
    }

    // Splits "host:port", "[v6]:port" or a bare IPv6 address; the port is null when absent.
    private static String[] splitHostPort(String value) {
        if (value.startsWith("[")) {
            int close = value.indexOf(']');
            if (close > 0) {
                String host = value.substring(1, close);
                String port = null;
                if (value.length() > close + 2 && value.charAt(close + 1) == ':') {
                    port = value.substring(close + 2);
                }
                return new String[]{host, port};
            }
        }
        int colon = value.lastIndexOf(':');
        if (colon > 0 && value.indexOf(':') == colon) {
            return new String[]{value.substring(0, colon), value.substring(colon + 1)};
        }
        return new String[]{value, null};
    }

    private static boolean isLoopback(String host) {
        return host.equals("localhost") || host.startsWith("127.") || host.equals("::1")
                || host.equals("0:0:0:0:0:0:0:1");
    }
}
