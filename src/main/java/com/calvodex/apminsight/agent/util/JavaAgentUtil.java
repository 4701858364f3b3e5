package com.calvodex.apminsight.agent.util;

import com.calvodex.apminsight.agent.DataCenter;

import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.security.CodeSource;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Agent-level helpers: console output, process id, install location, data center and the
 * encryption of secrets in apminsight.conf.
 */
public final class JavaAgentUtil {

    private static final String LICENSE_KEY = "license.key";

    private static final String PROXY_PASSWORD = "proxy.auth.password";

    private JavaAgentUtil() {
    }

    /**
     * Prints one line to the console. Used for the command line's output and the startup banner,
     * before (or instead of) any log file.
     */
    public static void print(String message) {
        getDefaultPrintStream().println(message);
    }

    public static PrintStream getDefaultPrintStream() {
        return System.out;
    }

    /**
     * The id of this JVM's process, taken from the runtime name "pid@host" ("1234@box" gives
     * "1234").
     */
    public static String getJvmProcessId() {
        try {
            return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        } catch (Throwable th) {
            return "0";
        }
    }

    /**
     * The directory the agent is installed in: the system property apminsight.home when it names
     * a directory, otherwise the directory of the agent jar. Null when neither can be found.
     */
    public static File getAgentInstallDirectory() {
        String home = System.getProperty("apminsight.home");
        if (!StringUtils.isEmptyString(home)) {
            File homeDir = new File(home.trim()).getAbsoluteFile();
            if (homeDir.isDirectory()) {
                return homeDir;
            }
        }
        return getAgentJarDirPath();
    }

    /**
     * The directory holding the agent jar, from the code source of the agent's classes. When the
     * classes are not in a jar (a classes directory), that directory itself. Null on failure.
     */
    public static File getAgentJarDirPath() {
        try {
            CodeSource codeSource = JavaAgentUtil.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return null;
            }
            File location = new File(codeSource.getLocation().toURI()).getAbsoluteFile();
            return location.isDirectory() ? location : location.getParentFile();
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * The data center a license key belongs to. A key that starts with a data center's name
     * followed by "_" or "-" (e.g. "eu_...", "IN-...") belongs to that data center; any other key
     * to US.
     */
    public static DataCenter getDataCenter(String licenseKey) {
        if (licenseKey != null) {
            String key = licenseKey.trim().toUpperCase(Locale.ENGLISH);
            for (DataCenter dataCenter : DataCenter.values()) {
                String name = dataCenter.name();
                if (key.length() > name.length() && key.startsWith(name)) {
                    char separator = key.charAt(name.length());
                    if (separator == '_' || separator == '-') {
                        return dataCenter;
                    }
                }
            }
        }
        return DataCenter.US;
    }

    public static long convertBytesToMB(long bytes) {
        return bytes / (1024L * 1024L);
    }

    /**
     * Encrypts the secrets of a conf file in place: license.key with the default key and iv, and
     * proxy.auth.password with the plain license key as key (iv null), the way JavaAgentConfig
     * decrypts them. Values already encrypted are left as they are, and the file is rewritten,
     * keeping comments and order, only when a value changed. A missing file is ignored.
     */
    public static void encryptSensitiveData(File confFile) throws Exception {
        if (confFile == null || !confFile.isFile()) {
            return;
        }
        Properties props = Utils.getContentAsProps(confFile);
        Map<String, String> changes = new LinkedHashMap<String, String>();

        String plainLicenseKey = null;
        String licenseKey = props.getProperty(LICENSE_KEY);
        if (!StringUtils.isEmptyString(licenseKey) && !StringUtils.isEmptyString(licenseKey.trim())) {
            licenseKey = licenseKey.trim();
            if (SecurityUtil.isEncrypted(licenseKey)) {
                try {
                    plainLicenseKey = SecurityUtil.decryptString(licenseKey, null, null);
                } catch (Exception e) {
                    // Not readable with the default key: the password cannot be encrypted either.
                    plainLicenseKey = null;
                }
            } else {
                plainLicenseKey = licenseKey;
                changes.put(LICENSE_KEY, SecurityUtil.encryptString(licenseKey, null, null));
            }
        }

        String password = props.getProperty(PROXY_PASSWORD);
        if (plainLicenseKey != null && !StringUtils.isEmptyString(password) && !SecurityUtil.isEncrypted(password)) {
            changes.put(PROXY_PASSWORD, SecurityUtil.encryptString(password, plainLicenseKey, null));
        }

        if (!changes.isEmpty()) {
            FileUtil.refillPropertiesFile(confFile, changes, false);
        }
    }
}
