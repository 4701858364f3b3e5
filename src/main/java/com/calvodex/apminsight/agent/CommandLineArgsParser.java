/*
 * Parses the command line of the agent jar and dispatches to one of five actions: print help,
 * print the version, attach the agent to a running JVM by process ID, or run the install or
 * troubleshoot operation. A first parse uses the union of every option set, so any flag is
 * recognised; the first non-option argument names the operation, whose own option set is then used
 * for a second, stricter parse. The static maps of operations and descriptions are filled once at
 * class load and feed both parsing and the help text. Errors are printed to the console through
 * JavaAgentUtil.print rather than thrown to the caller.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.installer.AppServer;
import com.calvodex.apminsight.agent.installer.AppServerIdentifier;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.troubleshoot.AgentTroubleshooter;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.commons.cli.CommandLine;
import com.calvodex.org.apache.commons.cli.CommandLineParser;
import com.calvodex.org.apache.commons.cli.DefaultParser;
import com.calvodex.org.apache.commons.cli.HelpFormatter;
import com.calvodex.org.apache.commons.cli.Option;
import com.calvodex.org.apache.commons.cli.Options;
import com.calvodex.org.apache.commons.cli.ParseException;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.bytebuddy.agent.ByteBuddyAgent;

public final class CommandLineArgsParser implements JavaAgentConstants, LoggingConstants {

    /**
     * Usage-line prefix that the help output completes with either the operation name plus
     * [OPTIONS] or just [OPTIONS].
     */
    private static final String CMDLINE_SYNTAX_PREFIX = "java -jar apminsight-javaagent.jar ";
    private static final String INSTALL_OPERATION = "install";
    private static final String TROUBLESHOOT_OPERATION = "troubleshoot";
    private static final String FILE_SEPARATOR = File.separator;
    /**
     * Maps each operation name to the options it accepts; its keys also drive the operation list
     * in the general help and the column width from findMaxLengthOperation.
     */
    private static final Map<String,Options> OPERATIONS = new HashMap<String,Options>();
    private static final Map<String,String> OPERATION_DESCRIPTION;

    static {
        // getAllOptions reads this map, so it must be filled before any parse runs, which the
        // static initializer guarantees.
        OPERATIONS.put("install", getInstallOptions());
        OPERATIONS.put("troubleshoot", getTroubleshootOptions());
        OPERATION_DESCRIPTION = new HashMap<String, String>();
        OPERATION_DESCRIPTION.put("install", "Installs the Java agent in the specified server directory");
        OPERATION_DESCRIPTION.put("troubleshoot", "Troubleshoots the agent installation and configurations");
    }

    public void parse(String[] args) {

        try {
            CommandLineParser parser = new DefaultParser();
            // The merged option set lets flags of any operation, and the general flags, pass this
            // first parse, so -h, -v and -start can be checked before the operation is known.
            CommandLine cmdLine = parser.parse(getAllOptions(), args);

            List<String> argsList = cmdLine.getArgList();
            // The first leftover non-option argument is taken as the operation name; it is null
            // when none is given.
            String operation = argsList.size() > 0 ? argsList.get(0) : null;
            // Help is checked before every other flag: with an operation it prints that
            // operation's options, otherwise the general help.
            if (cmdLine.hasOption('h')) {
                //"java -jar apminsight-javaagent.jar -h" || "java -jar apminsight-javaagent.jar install -h" || "java -jar apminsight-javaagent.jar troubleshoot -h"
                printHelp(operation);
                return;
            }

            if (cmdLine.hasOption('v')) {
                //"java -jar apminsight-javaagent.jar -v"
                printAgentVersion();
                return;
            }

            // -start attaches to another JVM and ignores any operation word; the collected
            // sub-option values become the agent argument string.
            if (cmdLine.hasOption("start")){
                //"java -jar apminsight-javaagent.jar -start <processId> <other_start_options>"
                String allStartOptions = parseStartOptions(cmdLine);
                attachAgent(cmdLine.getOptionValue("start"), allStartOptions.trim());
                return;
            }

            if (operation == null) {
                JavaAgentUtil.print("Invalid Option...");
                printHelp();
                return;
            }

            // An unrecognised operation word gives a null lookup and falls to the else branch
            // below.
            Options options = OPERATIONS.get(operation);
            if (options != null) {
                String agentDir;
                try {
                    // getAgentPath returns null when the jar location cannot be resolved, and new
                    // File(null) then throws, so the catch falls back to the current working
                    // directory.
                    agentDir = new File(getAgentPath()).getParent();
                } catch (Throwable th) {
                    agentDir = new File("").getAbsolutePath();
                }
                // Backslashes become forward slashes, e.g. C:\agent becomes C:/agent.
                agentDir = agentDir.replaceAll("\\\\", "/");

                // Reparsing with only this operation's options rejects flags of other operations,
                // e.g. install -c throws ParseException and ends in the general help.
                cmdLine = parser.parse(options, args);
                if (operation.equals(INSTALL_OPERATION)) {
                    installAgent(cmdLine, agentDir);
                }else if(operation.equals(TROUBLESHOOT_OPERATION)){
                    troubleshootAgent(cmdLine,agentDir);
                }
            } else {
                printHelp(operation);
            }
        } catch (ParseException e) {
            JavaAgentUtil.print("Error parsing arguments...");
            printHelp();
        } catch (Throwable th) {
            JavaAgentUtil.print("Invalid arguments...");
            printHelp();
        }
    }

    /**
     * Resolves the server directory, optionally stores the license key, identifies the server type
     * and runs its installer with the agent directory, then encrypts sensitive config values. The
     * config file always lives in the agent directory; the server directory only chooses what the
     * installer targets.
     */
    private void installAgent(CommandLine cmdLine, String agentDir) {
        JavaAgentUtil.print("\nInstalling APM Insight Java agent ...");
        String serverPath = agentDir;
        try {
            // An invalid -p value does not abort; the agent directory stays the server path.
            if (cmdLine.hasOption('p')) {
                File file = new File(cmdLine.getOptionValue('p'));
                if(file.exists() && file.isDirectory()) {
                    serverPath = file.getAbsolutePath();
                }else{
                    JavaAgentUtil.print("\nSpecified path is invalid. Proceeding with the agent directory " + agentDir + "..");
                }
            }

            // The key is written before the server is identified, so it is stored even when
            // identification then fails.
            if (cmdLine.hasOption('k')) {
                Map<String, String> agentConfig = new HashMap<String, String>();
                agentConfig.put("license.key", cmdLine.getOptionValue('k'));
                FileUtil.refillPropertiesFile(new File(agentDir + FILE_SEPARATOR + "apminsight.conf"),
                        agentConfig, false);
                JavaAgentUtil.print("\nLicense key written to apminsight.conf file.");
            }

            JavaAgentUtil.print("\nIdentifying the application server...");
            AppServer appServer = AppServerIdentifier.identify(serverPath);
            // An unidentified server stops the install here, before any installer runs.
            if (appServer == AppServer.UNKNOWN) {
                JavaAgentUtil.print("\nUnable to identify the application server at " + serverPath);
                printSupportHelp();
                return;
            }
            JavaAgentUtil.print("\nFound " + appServer.getServerName() + " server at provided path");
            boolean isSuccessfull = appServer.getInstaller(serverPath).installAgent(agentDir);

            // Encryption runs after the installer whether or not it succeeded, and only when the
            // config holds a non-empty license key; any exception is swallowed so it cannot change
            // the reported outcome.
            try {
                Properties agentProps = Utils.getContentAsProps(new File(agentDir, "apminsight.conf"));
                String licenseKey = agentProps.getProperty("license.key");
                if (!StringUtils.isEmptyString(licenseKey)) {
                    JavaAgentUtil.encryptSensitiveData(new File(agentDir, "apminsight.conf"));
                }
            }catch(Exception e){ /*no-op*/}

            if (isSuccessfull) {
                JavaAgentUtil.print("\nAgent installation completed successfully.");
                JavaAgentUtil.print("Restart your " + appServer.getServerName()+" server");
            } else {
                JavaAgentUtil.print("\nAgent installation failed.");
                printSupportHelp();
            }
        } catch (Throwable th) {
            JavaAgentUtil.print("\nError Occurred during installation. Quitting...\n" + th);
            JavaAgentUtil.print("Agent installation failed.");
            printSupportHelp();
        }
    }

    private void troubleshootAgent(CommandLine cmdLine,String agentDir){
        boolean createDiagnostics = false;
        // -c asks the troubleshooter to also produce a diagnostics file.
        if(cmdLine.hasOption('c')){
            createDiagnostics = true;
        }
        new AgentTroubleshooter(agentDir).troubleshoot(createDiagnostics);
    }

    private void printSupportHelp() {
        JavaAgentUtil.print("\nPlease visit our help page https://www.apm-vendor.example/help/apm/java-agent.html");
        JavaAgentUtil.print("Contact support@apm-vendor.example for further assitance.");
    }

    private void printHelp(String operation) {
        // With no operation, the general help is printed instead, which covers a bare top-level
        // -h.
        if (operation == null) {
            printHelp();
            return;
        }
        HelpFormatter help = new HelpFormatter();
        help.printHelp(CMDLINE_SYNTAX_PREFIX+operation+" [OPTIONS]", OPERATIONS.get(operation));
    }

    /**
     * Prints the general options, then one line per operation with names padded to a common
     * column: with install (7) and troubleshoot (12), maxLength is 12, so install gets 12-7+3 = 8
     * spaces and troubleshoot 3. Line order follows HashMap iteration and is not fixed.
     */
    private void printHelp() {
        HelpFormatter help = new HelpFormatter();
        help.printHelp(CMDLINE_SYNTAX_PREFIX+"[OPTIONS]", getGeneralOptions());
        StringBuilder operationHelp = new StringBuilder();
        int maxLength = findMaxLengthOperation();
        byte minSpaces = 3;
        for (String operation : OPERATIONS.keySet()) {
            char extraSpaces[] = new char[maxLength - operation.length() + minSpaces];
            Arrays.fill(extraSpaces, ' ');
            operationHelp.append("\n ");
            operationHelp.append(operation).append(extraSpaces).append(OPERATION_DESCRIPTION.get(operation));
        }
        JavaAgentUtil.print(operationHelp.toString());
    }

    private void printAgentVersion(){
        JavaAgentUtil.print("APM Insight Java Agent version: "+ JavaAgentConfig.getAgentFullVersion());
    }

    /**
     * ByteBuddyAgent.attach loads this jar as an agent into the JVM with the given pid, passing
     * opts as the agent argument string; failures are printed, not thrown.
     */
    private void attachAgent(String pid, String opts) {
        try {
            ByteBuddyAgent.attach(new File(getAgentPath()), pid, opts);
            JavaAgentUtil.print("APM Insight Java Agent v"+ JavaAgentConfig.getAgentFullVersion()
                    + " loaded to the java process "+pid);
        } catch (Exception e) {
            JavaAgentUtil.print("[JAVA AGENT] Unable to attach agent to PID "+pid+" Exception: "+e.getMessage());
        }
    }

    private void addJarToClassPath(File toolsJar){
        try {
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
            method.setAccessible(true);
            method.invoke(ClassLoader.getSystemClassLoader(), new Object[]{toolsJar.toURI().toURL()});
        } catch (Exception e) {
            JavaAgentUtil.print("[JAVA AGENT] Unable add tools.jar to classpath");
        }
    }

    /**
     * Returns the absolute path of the jar or directory this class was loaded from, or null after
     * printing a message when the code source cannot be resolved.
     */
    private String getAgentPath(){
        try{
            File file = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            return file.getAbsolutePath();
        }
        catch(Exception e){
            JavaAgentUtil.print("[JAVA AGENT] Unable to get agent location");
        }
        return null;
    }

    private int findMaxLengthOperation(){
        int maxLength = 0;
        for (String operation : OPERATIONS.keySet()) {
            maxLength = Math.max(maxLength, operation.length());
        }
        return maxLength;
    }

    /**
     * Top-level flags: -start takes the pid, and the short sub-options after it are only read by
     * parseStartOptions.
     */
    private static Options getGeneralOptions() {
        Options generalOptions = new Options();
        generalOptions.addOption("v", "version", false, "Displays APM Insight java agent version");
        generalOptions.addOption("h", "help", false, "Displays this help");
        generalOptions.addOption("start", true, "Start agent by attaching to the provided Java process ID");

        generalOptions.addOption("lk", true, "For -start, add Site24x7 license key");
        generalOptions.addOption("an", true, "For -start, add Application Name");
        generalOptions.addOption("asp", true, "For -start, add Agent Server Port");
        generalOptions.addOption("ap", true, "For -start, add Agent Proxy [user:pswd@host:port]");
        generalOptions.addOption("ld", true, "For -start, add Log directory");
        generalOptions.addOption("mg", true, "For -start, add Monitor Groups (csv)");
        generalOptions.addOption("mt", true, "For -start, add Monitor Tags (csv)");
        generalOptions.addOption("aph", true, "For -start, add ApmHost");
        generalOptions.addOption("apm_one_java_homepath", true, "For -start, add OneAgent Java dir");
        generalOptions.addOption("apm_one_conf_file", true, "For -start, add OneAgent Conf File");
        return generalOptions;
    }

    private static Options getInstallOptions() {
        Options installOptions = new Options();
        installOptions.addOption("h", "help", false, "Displays this help");
        installOptions.addOption("k", "key", true, "Uses specified license key");
        installOptions.addOption("p", "path", true, "Installs agent in application server located at the specified path");
        return installOptions;
    }

    private static Options getTroubleshootOptions() {
        Options troubleshootOptions = new Options();
        troubleshootOptions.addOption("h", "help", false, "Displays this help");
        troubleshootOptions.addOption("c", false, "Creates a diagnostics file, for detailed debugging");
        return troubleshootOptions;
    }

    /**
     * Operation options are added first and general ones last; commons-cli keys options by their
     * short name, so the repeated -h ends up defined only once.
     */
    private static Options getAllOptions() {
        Options allOptions = new Options();
        for (Options options : OPERATIONS.values()) {
            for (Option option : options.getOptions()) {
                allOptions.addOption(option);
            }
        }
        for(Option option : getGeneralOptions().getOptions()){
            allOptions.addOption(option);
        }
        return allOptions;
    }

    /**
     * Builds the agent argument string by appending each given -start sub-option as key=value
     * prefixed by &&. For -lk abc -an shop the result is
     * &&apminsight.license.key=abc&&apminsight.application.name=shop; with no sub-options it stays
     * empty, and a non-empty result is passed through StringUtils.efficientTrim.
     */
    private String parseStartOptions(CommandLine cmdLine){
        String allStartOptions = "";
        if(cmdLine.hasOption("lk")){
            allStartOptions+="&&"+"apminsight.license.key"+"="+cmdLine.getOptionValue("lk");
        }
        if(cmdLine.hasOption("an")){
            allStartOptions+="&&"+"apminsight.application.name"+"="+cmdLine.getOptionValue("an");
        }
        if(cmdLine.hasOption("asp")){
            allStartOptions +="&&"+"apminsight.agent.server.port"+"="+cmdLine.getOptionValue("asp");
        }
        if(cmdLine.hasOption("ap")){
            allStartOptions += "&&"+"apminsight.agent.proxy"+"="+cmdLine.getOptionValue("ap");
        }
        if(cmdLine.hasOption("ld")){
            allStartOptions += "&&"+"apminsight.log.dir"+"="+cmdLine.getOptionValue("ld");
        }
        if(cmdLine.hasOption("mg")){
            allStartOptions += "&&"+"site24x7.monitor.group"+"="+cmdLine.getOptionValue("mg");
        }
        if(cmdLine.hasOption("mt")){
            allStartOptions += "&&"+"site24x7.tags"+"="+cmdLine.getOptionValue("mt");
        }
        if(cmdLine.hasOption("aph")){
            allStartOptions +="&&"+"apminsight.apm.host"+"="+ cmdLine.getOptionValue("aph");
        }
        if(cmdLine.hasOption("apm_one_conf_file")){
            allStartOptions +="&&"+"oneagent.conf.file"+"="+ cmdLine.getOptionValue("apm_one_conf_file");
        }
        if(cmdLine.hasOption("apm_one_java_homepath")){
            allStartOptions +="&&"+"apminsight.agent.homepath"+"="+ cmdLine.getOptionValue("apm_one_java_homepath");
        }
        if(!StringUtils.isEmptyString(allStartOptions)){
            allStartOptions = StringUtils.efficientTrim(allStartOptions);
        }
        return allStartOptions;
    }
}
