package com.calvodex.apminsight.agent.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Host names and addresses of this machine. Lookups are done once and cached, because resolving
 * the local host can be slow. No method throws: a failed lookup gives a fallback value.
 */
public final class HostNameUtil {

    private static volatile String actualHostname;

    private static volatile String fqdn;

    private HostNameUtil() {
    }

    /**
     * The host name reported to the collector: the system property apminsight.hostname when set
     * (the container id or pod name found by HostEnvIdentifier), otherwise the machine's name.
     */
    public static String getLocalhostName() {
        String hostname = System.getProperty("apminsight.hostname");
        if (!StringUtils.isEmptyString(hostname) && !hostname.trim().isEmpty()) {
            return hostname.trim();
        }
        return getActualHostname();
    }

    /**
     * The machine's own host name, ignoring apminsight.hostname.
     */
    public static String getActualHostname() {
        String name = actualHostname;
        if (name == null) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Throwable th) {
                name = null;
            }
            if (StringUtils.isEmptyString(name)) {
                name = System.getenv("HOSTNAME");
            }
            if (StringUtils.isEmptyString(name)) {
                name = System.getenv("COMPUTERNAME");
            }
            if (StringUtils.isEmptyString(name)) {
                name = "localhost";
            }
            actualHostname = name;
        }
        return name;
    }

    /**
     * The fully qualified domain name of this machine, or its host name when the name does not
     * resolve to one.
     */
    public static String getFQDN() {
        String name = fqdn;
        if (name == null) {
            try {
                name = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (Throwable th) {
                name = null;
            }
            if (StringUtils.isEmptyString(name)) {
                name = getActualHostname();
            }
            fqdn = name;
        }
        return name;
    }

    /**
     * The addresses of the machine's active, non-loopback interfaces, IPv4 first, separated by
     * ", ". Falls back to the address of the local host name.
     */
    public static String getIPAddresses() {
        List<String> ipv4 = new ArrayList<String>();
        List<String> ipv6 = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface ni : Collections.list(interfaces)) {
                    if (!ni.isUp() || ni.isLoopback()) {
                        continue;
                    }
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (address.isLoopbackAddress()) {
                            continue;
                        }
                        String ip = address.getHostAddress();
                        // Drops the scope suffix of IPv6 link-local addresses ("fe80::1%eth0").
                        int scope = ip.indexOf('%');
                        if (scope > 0) {
                            ip = ip.substring(0, scope);
                        }
                        if (address.getAddress().length == 4) {
                            ipv4.add(ip);
                        } else {
                            ipv6.add(ip);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // falls back below
        }
        ipv4.addAll(ipv6);
        if (ipv4.isEmpty()) {
            try {
                ipv4.add(InetAddress.getLocalHost().getHostAddress());
            } catch (Throwable th) {
                return "";
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String ip : ipv4) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(ip);
        }
        return sb.toString();
    }
}
