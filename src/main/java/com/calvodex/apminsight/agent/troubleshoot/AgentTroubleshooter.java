/*
 * Runs its checks in a fixed order, and later checks read state that earlier ones leave behind.
 * checkConfiguration loads conf and the plain license key, checkAgentInfo collects instance
 * directories, checkLogs gathers log files from those directories, and checkCollector uses conf
 * and the key to choose what to connect to. Every message goes through print, which both shows it
 * and appends it to output, so the diagnostics file repeats what was shown. problem and warning
 * also bump counters that the summary reports.
 */
package com.calvodex.apminsight.agent.troubleshoot;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.autoupgrade.AgentUpgrader;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.SecurityUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.json.simple.parser.JSONParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Checks the agent installation and configuration found in the agent directory and prints what it
 * finds: apminsight.conf and its license key, the apminsight.info files, the log files and whether
 * the collector address can be reached. With createDiagnostics it also writes everything, plus the
 * files it read and the tails of the newest logs, to a diagnostics file in the agent directory.
 * Every error is reported, none is thrown.
 */
public class AgentTroubleshooter {

    /**
     * Shares AgentUpgrader's file name, so this check looks for the same jar name.
     */
    private static final String AGENT_JAR_NAME = AgentUpgrader.AGENT_FILE_NAME;
    private static final String CONF_FILE = "apminsight.conf";
    private static final String INFO_FILE = "apminsight.info";
    private static final String INSTANCES_DIR = "APM_Java_Instances";
    /**
     * Subdirectory of each instance directory whose entries are checked one by one for their own
     * info file.
     */
    private static final String MONITORS_DIR = "apminsight_monitors";
    // Log name prefixes the agent's loggers write; the diagnostics prefix is tested first because
    // it also starts with the agent prefix.
    private static final String[][] LOG_KINDS = {
            {"apminsight_startup_", "Startup log"},
            {"apminsight_agent_diagnostics_", "Diagnostics log"},
            {"apminsight_agent_", "Agent log"}};
    /**
     * A connect attempt in testConnection gives up after this many milliseconds, so an unreachable
     * address costs at most about five seconds of connect time.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    /**
     * Number of trailing lines copied from each newest log into the diagnostics file.
     */
    private static final int LOG_TAIL_LINES = 100;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String agentDir;
    private final File agentHome;
    // Everything printed, kept for the diagnostics file.
    private final List<String> output = new ArrayList<String>();
    /**
     * Insertion order keeps the agent home first, and the set drops repeats, such as an instance
     * whose recorded directory is the agent home itself.
     */
    private final Set<File> instanceDirs = new LinkedHashSet<File>();
    /**
     * Filled by checkLogs and read by newestLog; it stays empty if checkLogs finds nothing.
     */
    private final Set<File> logFiles = new LinkedHashSet<File>();
    /**
     * Starts empty, so lookups return null rather than fail when the conf file is missing or
     * unreadable.
     */
    private Properties conf = new Properties();
    /**
     * Null when license.key is unset or cannot be decrypted; checkCollector then cannot derive a
     * collector domain.
     */
    private String plainLicenseKey;
    private int problems = 0;
    private int warnings = 0;

    public AgentTroubleshooter(String agentDir) {
        this.agentDir = agentDir;
        // A null directory becomes "", which resolves to the JVM's working directory.
        this.agentHome = new File(agentDir == null ? "" : agentDir).getAbsoluteFile();
    }

    /**
     * Everything runs inside one try, so an unexpected error skips the remaining checks, the
     * summary and the diagnostics file. That error is printed directly, so it is neither counted
     * nor added to output.
     */
    public void troubleshoot(boolean createDiagnostics) {
        try {
            print("\nTroubleshooting APM Insight Java agent at " + agentHome.getPath());
            checkInstallation();
            checkConfiguration();
            checkAgentInfo();
            checkLogs();
            checkCollector();
            print("\nSummary: " + problems + " problem(s), " + warnings + " warning(s) found.");
            if (createDiagnostics) {
                createDiagnosticsFile();
            }
        } catch (Throwable th) {
            JavaAgentUtil.print("\nTroubleshooting stopped by an unexpected error: " + th);
        }
    }

    private void checkInstallation() {
        section("Installation");
        // Returns early, but the later checks still run and report the missing files themselves.
        if (!agentHome.isDirectory()) {
            problem("Agent directory " + agentHome.getPath() + " does not exist");
            return;
        }
        File jar = new File(agentHome, AGENT_JAR_NAME);
        if (jar.isFile()) {
            ok(AGENT_JAR_NAME + " found (" + jar.length() + " bytes)");
        } else {
            problem(AGENT_JAR_NAME + " not found in " + agentHome.getPath());
        }
        if (!agentHome.canWrite()) {
            problem("Agent directory is not writable; the agent cannot keep its conf, info and log files there");
        }
    }

    private void checkConfiguration() {
        section("Configuration (" + CONF_FILE + ")");
        File confFile = new File(agentHome, CONF_FILE);
        if (!confFile.isFile()) {
            problem(CONF_FILE + " not found in " + agentHome.getPath());
            return;
        }
        try {
            // On failure conf keeps its previous value, the empty Properties, so later checks see
            // every setting as unset.
            conf = Utils.getContentAsProps(confFile);
        } catch (Throwable th) {
            problem("Unable to read " + confFile.getPath() + ": " + th);
            return;
        }
        ok(CONF_FILE + " found");

        String licenseKey = trimmed(conf.getProperty("license.key"));
        if (licenseKey == null) {
            problem("license.key is not set (it can also come from -Dapminsight.license.key or S247_LICENSE_KEY of the monitored JVM)");
        } else if (SecurityUtil.isEncrypted(licenseKey)) {
            try {
                // An encrypted key is turned into plainLicenseKey here. Only a successful
                // decryption sets it.
                plainLicenseKey = SecurityUtil.decryptString(licenseKey, null, null);
                ok("license.key is set (encrypted)");
            } catch (Throwable th) {
                problem("license.key is encrypted but cannot be decrypted: " + th.getMessage());
            }
        } else {
            plainLicenseKey = licenseKey;
            ok("license.key is set (plain text; the agent encrypts it when it starts)");
        }
        // Applies to both plain and decrypted keys. A key with the APMI_ prefix must be followed
        // by exactly 64 hex digits, so the prefix plus 63 digits fails. Keys without that prefix
        // are not format-checked.
        if (plainLicenseKey != null && plainLicenseKey.startsWith("APMI_")
                && !plainLicenseKey.matches("^APMI_[A-Fa-f0-9]{64}$")) {
            problem("license.key starting with APMI_ must be followed by 64 hex digits; the agent will not start");
        }

        String appName = trimmed(conf.getProperty("application.name"));
        if (appName == null) {
            warning("application.name is not set; the agent uses -Dapminsight.application.name or detects a name");
        } else {
            print("application.name = " + appName);
        }
        printIfSet("agent.server.port");
        printIfSet("apm.host");
        printIfSet("apminsight.log.dir");
        printIfSet("apminsight.log.level");
        // parseBoolean gives false for null or any value other than "true" in any case, so a
        // missing behind.proxy means no proxy.
        if (Boolean.parseBoolean(trimmed(conf.getProperty("behind.proxy")))) {
            print("behind.proxy = true, proxy.server.host = " + conf.getProperty("proxy.server.host")
                    + ", proxy.server.port = " + conf.getProperty("proxy.server.port"));
            // Only presence is checked here; whether the port is numeric is tested in
            // checkCollector.
            if (trimmed(conf.getProperty("proxy.server.host")) == null || trimmed(conf.getProperty("proxy.server.port")) == null) {
                problem("behind.proxy is true but proxy.server.host or proxy.server.port is missing");
            }
        }
    }

    private void checkAgentInfo() {
        section("Agent state (" + INFO_FILE + ")");
        // The agent home is always checked first, even when no instances are registered.
        instanceDirs.add(agentHome);
        // Each registered instance records its instance directory, where its info and agent logs live.
        File[] instanceFiles = new File(agentHome, INSTANCES_DIR).listFiles();
        if (instanceFiles != null) {
            for (File instanceFile : instanceFiles) {
                if (!instanceFile.getName().endsWith(".json")) {
                    continue;
                }
                try {
                    FileReader reader = new FileReader(instanceFile);
                    try {
                        // A top-level JSON value that is not an object fails the cast, and the
                        // catch below reports it as a warning.
                        Map instance = (Map) new JSONParser().parse(reader);
                        print("Instance " + instanceFile.getName() + ": application " + instance.get("AppName")
                                + ", port " + instance.get("RegisteredPort") + ", directory " + instance.get("InstanceDir"));
                        if (instance.get("InstanceDir") != null) {
                            // Made absolute so that relative paths resolve against the working
                            // directory and duplicates collapse in the set.
                            instanceDirs.add(new File(instance.get("InstanceDir").toString()).getAbsoluteFile());
                        }
                    } finally {
                        reader.close();
                    }
                } catch (Throwable th) {
                    warning("Unable to read " + instanceFile.getPath() + ": " + th);
                }
            }
        }

        boolean found = false;
        for (File dir : instanceDirs) {
            // The non-short-circuit |= makes every info file get checked and printed, even after
            // one has been found.
            found |= checkInfoFile(new File(dir, INFO_FILE));
            // Every entry is treated as a context. An entry that is a plain file yields an info
            // path that is not a file, so it contributes false.
            File[] monitors = new File(dir, MONITORS_DIR).listFiles();
            if (monitors != null) {
                for (File context : monitors) {
                    found |= checkInfoFile(new File(context, INFO_FILE));
                }
            }
        }
        if (!found) {
            warning("No " + INFO_FILE + " found; the agent has not registered with the collector yet");
        }
    }

    /**
     * Returns true whenever the file exists, even if reading it fails, so an unreadable info file
     * still counts as found and only produces its own warning.
     */
    private boolean checkInfoFile(File infoFile) {
        if (!infoFile.isFile()) {
            return false;
        }
        try {
            Properties info = Utils.getContentAsProps(infoFile);
            print(infoFile.getPath() + ":");
            print("  agent.id = " + info.getProperty("agent.id"));
            String state = info.getProperty("agent.state");
            print("  agent.state = " + state);
            printTime("  agent.shutdown.time", info.getProperty("agent.shutdown.time"));
            printTime("  agent.deleted.time", info.getProperty("agent.deleted.time"));
            if (info.getProperty("host.type") != null) {
                print("  host.type = " + info.getProperty("host.type"));
            }
            // A literal "null" id is treated the same as a blank one.
            if (StringUtils.isEmptyString(trimmed(info.getProperty("agent.id"))) || "null".equals(info.getProperty("agent.id"))) {
                warning("No agent id recorded in " + infoFile.getPath());
            }
            try {
                // A state that getValueOf rejects with IllegalArgumentException gets the
                // unknown-state warning instead of the not-managed one. Any other failure falls to
                // the outer catch.
                AgentState agentState = AgentState.getValueOf(state);
                if (agentState != AgentState.MANAGED) {
                    warning("Agent state is " + agentState + ": the collector stopped monitoring for this agent");
                }
            } catch (IllegalArgumentException e) {
                warning("Unknown or missing agent.state in " + infoFile.getPath());
            }
        } catch (Throwable th) {
            warning("Unable to read " + infoFile.getPath() + ": " + th);
        }
        return true;
    }

    private void checkLogs() {
        section("Log files");
        // Startup logs sit in the agent or log directory, agent logs in the instance directories.
        Set<File> logDirs = new LinkedHashSet<File>(instanceDirs);
        String logDir = trimmed(conf.getProperty("apminsight.log.dir"));
        if (logDir != null) {
            logDirs.add(new File(logDir).getAbsoluteFile());
        }
        for (File dir : logDirs) {
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // ".log" may appear anywhere in the name, so a rotated file such as
                // apminsight_agent_x.log.1 also counts.
                if (file.isFile() && logKind(file.getName()) != null) {
                    logFiles.add(file);
                }
            }
        }
        if (logFiles.isEmpty()) {
            warning("No agent log files found; the agent has not run from this directory yet");
            return;
        }
        for (String[] kind : LOG_KINDS) {
            // Kinds are matched by their display name, kind[1], which is what logKind returns.
            File newest = newestLog(kind[1]);
            if (newest == null) {
                print(kind[1] + ": none");
                continue;
            }
            print(kind[1] + ": " + newest.getPath() + " (" + newest.length() + " bytes, modified "
                    + format(newest.lastModified()) + ")");
        }
    }

    private void checkCollector() {
        section("Collector connectivity");
        // The same order the agent uses: -Dapminsight.apm.host, APMINSIGHT_HOST, apm.host.
        String hosts = System.getProperty("apminsight.apm.host");
        if (hosts == null) {
            // An empty APMINSIGHT_HOST counts as unset and falls back to apm.host from conf.
            hosts = !StringUtils.isEmptyString(System.getenv("APMINSIGHT_HOST")) ? System.getenv("APMINSIGHT_HOST")
                    : conf.getProperty("apm.host");
        }
        List<String> urls = new ArrayList<String>();
        if (trimmed(hosts) != null) {
            urls.addAll(Arrays.asList(hosts.trim().split(",")));
        } else if (plainLicenseKey != null) {
            // With no host configured, the collector domain comes from the data center that the
            // license key maps to.
            urls.add(JavaAgentUtil.getDataCenter(plainLicenseKey).getCollectorDomain());
        } else {
            // Without a host or a license key the agent does not connect, so there is nothing to test.
            print("No apm.host and no license key set: collector connectivity not checked");
            return;
        }
        boolean behindProxy = Boolean.parseBoolean(trimmed(conf.getProperty("behind.proxy")));
        // Behind a proxy, the collector URLs are only listed and the proxy alone is tested, and
        // then the method returns.
        if (behindProxy && trimmed(conf.getProperty("proxy.server.host")) != null) {
            // The agent reaches the collector only through the proxy, so the proxy is tested.
            print("Collector " + urls + " is reached through the proxy");
            try {
                String proxyHost = conf.getProperty("proxy.server.host").trim();
                // trimmed may return null here, and Integer.parseInt(null) throws
                // NumberFormatException, which ends up as the invalid-port problem.
                int proxyPort = Integer.parseInt(trimmed(conf.getProperty("proxy.server.port")));
                testConnection("Proxy", proxyHost, proxyPort);
            } catch (NumberFormatException e) {
                problem("Invalid proxy.server.port: " + conf.getProperty("proxy.server.port"));
            }
            return;
        }
        for (String url : urls) {
            url = url.trim();
            try {
                // An address without a scheme, such as "host:443", parses with "host" as its
                // scheme and no host, so the null check below reports it.
                URI uri = new URI(url);
                String host = uri.getHost();
                if (host == null) {
                    problem("Collector address " + url + " has no host; it must be a URL such as https://host:port");
                    continue;
                }
                int port = uri.getPort() != -1 ? uri.getPort() : ("http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443);
                testConnection("Collector " + url, host, port);
            } catch (Throwable th) {
                problem("Invalid collector address " + url + ": " + th.getMessage());
            }
        }
    }

    private void testConnection(String what, String host, int port) {
        // A fresh socket is used for each test, and the finally block closes it whatever the
        // outcome.
        Socket socket = new Socket();
        try {
            long start = System.currentTimeMillis();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            ok(what + " (" + host + ":" + port + ") is reachable (" + (System.currentTimeMillis() - start) + " ms)");
        } catch (Throwable th) {
            problem(what + " (" + host + ":" + port + ") is not reachable: " + th);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to release
            }
        }
    }

    private void createDiagnosticsFile() {
        // The timestamp goes down to seconds, so each run normally gets a new file; a second run
        // within the same second overwrites the first.
        File file = new File(agentHome, "apminsight_troubleshoot_diagnostics_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt");
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file), UTF_8);
            try {
                out.write("APM Insight Java agent diagnostics, " + format(System.currentTimeMillis()) + "\n");
                for (String line : output) {
                    out.write(line + "\n");
                }
                out.write("\n== Files in " + agentHome.getPath() + "\n");
                File[] files = agentHome.listFiles();
                if (files != null) {
                    // File sorts by path name, which gives a stable listing.
                    Arrays.sort(files);
                    for (File f : files) {
                        out.write((f.isDirectory() ? "d " : "- ") + f.getName() + "\t" + f.length() + "\t"
                                + format(f.lastModified()) + "\n");
                    }
                }
                out.write("\n== " + CONF_FILE + " (secrets hidden)\n");
                // readLines returns an empty list for a missing file, so only the header is
                // written.
                for (String line : readLines(new File(agentHome, CONF_FILE))) {
                    out.write(hideSecrets(line) + "\n");
                }
                // writeFile skips any directory without an info file.
                for (File dir : instanceDirs) {
                    writeFile(out, new File(dir, INFO_FILE));
                }
                File[] instanceFiles = new File(agentHome, INSTANCES_DIR).listFiles();
                if (instanceFiles != null) {
                    for (File f : instanceFiles) {
                        writeFile(out, f);
                    }
                }
                for (String[] kind : LOG_KINDS) {
                    File newest = newestLog(kind[1]);
                    if (newest != null) {
                        List<String> lines = readLines(newest);
                        // For a 250-line log the header says 100 and subList(150, 250) writes the
                        // last 100 lines; for a 30-line log it says 30 and writes all 30.
                        out.write("\n== " + newest.getPath() + " (last " + Math.min(LOG_TAIL_LINES, lines.size()) + " lines)\n");
                        for (String line : lines.subList(Math.max(0, lines.size() - LOG_TAIL_LINES), lines.size())) {
                            out.write(hideSecrets(line) + "\n");
                        }
                    }
                }
            } finally {
                // Closed in finally so the file handle is released even if a write fails.
                out.close();
            }
            // Printed directly, not through print, because output has already been written.
            JavaAgentUtil.print("\nDiagnostics file created at " + file.getPath());
        } catch (Throwable th) {
            JavaAgentUtil.print("\nUnable to create the diagnostics file " + file.getPath() + ": " + th);
        }
    }

    /**
     * Writes nothing, not even a header, when the path is not a regular file.
     */
    private void writeFile(Writer out, File file) throws IOException {
        if (file.isFile()) {
            out.write("\n== " + file.getPath() + "\n");
            for (String line : readLines(file)) {
                out.write(line + "\n");
            }
        }
    }

    // Hides the value of any license key or password setting, and license keys in logged URLs.
    private static String hideSecrets(String line) {
        // The trimmed copy is used only for the prefix test; the original line is returned so its
        // indentation is kept.
        String trimmedLine = line.trim();
        if (trimmedLine.startsWith("license.key") || trimmedLine.startsWith("proxy.auth.password")) {
            // The first '=' is used as the separator, or ':' if there is none, so "license.key =
            // abc" becomes "license.key =**". A line with neither separator is returned unchanged.
            int sep = line.indexOf('=') >= 0 ? line.indexOf('=') : line.indexOf(':');
            return sep >= 0 ? line.substring(0, sep + 1) + "**" : line;
        }
        // Other lines have every license.key= value up to '&' or whitespace replaced, so
        // "?license.key=abc&x=1" becomes "?license.key=**&x=1".
        return line.replaceAll("license.key=[^&\\s]+", "license.key=**");
    }

    private File newestLog(String kindName) {
        File newest = null;
        for (File file : logFiles) {
            // Strict > keeps the first file seen when modification times are equal.
            if (kindName.equals(logKind(file.getName())) && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        return newest;
    }

    private static String logKind(String fileName) {
        for (String[] kind : LOG_KINDS) {
            // Returns the display name of the first matching entry, which newestLog uses as the
            // kind key.
            if (fileName.startsWith(kind[0]) && fileName.contains(".log")) {
                return kind[1];
            }
        }
        return null;
    }

    /**
     * Never returns null. A read failure appends one explanatory line after any lines already
     * read, so callers write that message in place of the missing content.
     */
    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<String>();
        if (!file.isFile()) {
            return lines;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } finally {
                reader.close();
            }
        } catch (Throwable th) {
            lines.add("(unable to read " + file.getPath() + ": " + th + ")");
        }
        return lines;
    }

    private void printIfSet(String key) {
        String value = trimmed(conf.getProperty(key));
        if (value != null) {
            print(key + " = " + value);
        }
    }

    private void printTime(String label, String millis) {
        // A blank or missing value prints nothing, and a non-numeric one is printed as it stands.
        if (trimmed(millis) == null) {
            return;
        }
        try {
            print(label + " = " + format(Long.parseLong(millis.trim())));
        } catch (NumberFormatException e) {
            print(label + " = " + millis);
        }
    }

    private static String format(long millis) {
        // Formats in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static String trimmed(String value) {
        // Collapses null and whitespace-only values to null so callers need only a null test; "
        // abc " gives "abc".
        return (value == null || value.trim().isEmpty()) ? null : value.trim();
    }

    private void section(String title) {
        print("\n-- " + title);
    }

    private void ok(String message) {
        print("[OK] " + message);
    }

    private void warning(String message) {
        // Counted into the summary that troubleshoot prints.
        warnings++;
        print("[WARNING] " + message);
    }

    private void problem(String message) {
        // Counted into the summary that troubleshoot prints.
        problems++;
        print("[PROBLEM] " + message);
    }

    private void print(String message) {
        // Recording before printing keeps output identical to what the console shows, which the
        // diagnostics file repeats line by line.
        output.add(message);
        JavaAgentUtil.print(message);
    }
}
