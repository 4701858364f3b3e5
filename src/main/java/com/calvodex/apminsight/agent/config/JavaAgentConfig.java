/*
 * Turns the agent's startup options, conf files, system properties and environment variables into
 * one configuration object whose getters the rest of the agent reads. init runs in a fixed order:
 * "&&" options become system properties, a JSON file keyed by the working directory may redirect
 * the instance directory, apminsight.conf and background_transaction.conf are loaded from that
 * directory, logging starts, and then license, connection, one-time, context, info-file and
 * tunable values are applied. Later, updateLogging moves startup logs and conf files into the
 * instance directory, while reinit and the debug-mode timer re-apply tunables from
 * agentUserConfig. writeAgentInfo saves a context's id and state to apminsight.info files, which
 * initAgentInfoValues restores on the next start. additionalAgentConfig is shared state: it is
 * filled from the conf files, tags and custom instrumentation, then stripped of local-only keys in
 * getAgentCollectorSyncConfValues.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.DataCenter;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.communication.ProxyConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.context.ContextNameChanger;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.instrumentation.InstrumentationFilter;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.logging.AgentLoggingInitializer;
import com.calvodex.apminsight.agent.logging.LoggingConfig;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.sequence.SequenceFilterByName;
import com.calvodex.apminsight.agent.sequence.SequenceNameChanger;
import com.calvodex.apminsight.agent.service.VulnerableJarVersionCollector;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.apminsight.agent.util.HostNameUtil;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.LRUMap;
import com.calvodex.apminsight.agent.util.SecurityUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.json.simple.parser.JSONParser;
import com.calvodex.org.json.simple.parser.ParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * JavaAgentConfig class is used to initialize a custom configuration of the
 * user/customer for the respective agent type.
 */

public class JavaAgentConfig implements JavaAgentConstants, LoggingConstants {

    /**
     * Joined with AGENT_MINOR_VERSION by getAgentFullVersion, so "7.0" and "1" give "7.0.1". That
     * string is printed at startup, reported in the VM environment and written to each
     * apminsight.info file.
     */
    public static final String AGENT_MAJOR_VERSION = "7.0";

    public static final String AGENT_MINOR_VERSION = "1";

    private File agentInstallDir;    // agent install directory in the user's machine

    /**
     * Null until initLogging runs inside init. Code that runs before that point, such as
     * setDynamicLoadingProps and initInstanceFromJson, reports through JavaAgentUtil.print
     * instead.
     */
    AgentLogger logger;

    /**
     * Holds the startup or console logger config during init. updateLogging replaces it with
     * AGENT_LOGGER, which then writes into the instance directory.
     */
    private LoggingConfig loggingConfig;

    private ContextInfoManager contextManager;

    /**
     * Read first from context.monitoring.enabled in apminsight.conf. initAgentInfoValues then
     * forces it to true whenever an apminsight_monitors directory exists, even if the conf value
     * is false.
     */
    private boolean isContextMonitoringEnabled;

    /**
     * Once true, initAgentRuntimeConfig skips reading the license key, application name, port and
     * host flags and only re-runs the connection settings. Declared volatile so that a write from
     * one thread is seen by others.
     */
    public volatile boolean agentVerified;

    /**
     * Seconds between configuration polls. initAgentConfValues raises any configured value below
     * 60 to 60.
     */
    private int agentPollingInterval = 60; // in seconds  /* default is kept a minute */

    /**
     * Stays 0 unless apminsight.info holds a parsable agent.shutdown.time. getVMEnvironment
     * reports it only when it is non-zero.
     */
    private long lastKnownAgentShutdownTime; // in milli seconds

    /**
     * Filled by the first non-empty source in this order: the instance JSON, the agent options,
     * the apminsight.application.name system property or application.name in the conf, and finally
     * auto-detection in setConfigsBeforeConnect.
     */
    private String applicationName = ""; // name of the user application

    private String licenseKey; // user's license key

    /**
     * Either a comma-separated apm.host value split into entries ("h1,h2" gives two) or a single
     * entry: the collector domain of the data center derived from the license key.
     */
    private String[] apmHost; // configuration used to identify the host server to which user agent is meant to be connected to.

    private boolean isBehindProxy; // checks if a user is connected via proxy

    /**
     * Static, so it is shared by every instance of this class. initAgentRuntimeConfig resets it
     * from the license key before initConnectionConfig uses it to pick the default host.
     */
    private static DataCenter dataCenter = DataCenter.US; // Tells which data centre user is connected to
    /**
     * -1 means no port is known. It can be set by the instance JSON, the agent options,
     * apminsight.info or the port property, and writeAgentInfo stores it only when it is not -1.
     */
    private int agentServerPort = -1;

    /**
     * Resolved by initLogging. updateLogging compares it with the instance directory to decide
     * whether startup logs must be moved.
     */
    private String startupLogDir;

    public boolean isKnownDispatcher = false;

    /**
     * Sent to the collector through getAgentCollectorSyncConfValues after local keys are removed.
     * initAgentConfValues, initAgentOneTimeConfValues and setConfigsBeforeConnect add derived
     * entries to it: group name, tags and custom instrumentation.
     */
    private Map<String, Object> additionalAgentConfig = new HashMap<String, Object>(); // props read from apminsight.conf file will be put here.

    /**
     * Never filled by init. updateAgentUserConfig merges into it, and reinit feeds it back through
     * initAgentConfValues.
     */
    private Map<String, Object> agentUserConfig = new HashMap<String, Object>(); // agent props set by the user before the agent is connected with the server

    public boolean captureSqlByReflection = SQL_CAPTURE_USE_REFLECTION_DV; // whether sql is captured using reflection

    /**
     * Parsed with Byte.parseByte. A value outside -128 to 127, or a non-number, keeps the previous
     * value and logs a warning.
     */
    private byte printStatistics = 0; // flag to check if printing of the agent statistics need to be enabled.

    private int trackerStoreSize = 500; // default trackerStoreSize per agent

    private static final String APMINSIGHT_PKG = "com.calvodex.apminsight.agent";

    private String agentHomePath = "";

    private AgentConfigListener configListener; // instance of AgentConfigListener class

    /**
     * Public and static, so a sequence.bag.max.tracker value read by any instance changes it for
     * all instances.
     */
    public static int maxTrackerInSeq = 1000;

    /**
     * The four metric store sizes below are each overridden by their own metricstore.*.bucket.size
     * key. A non-numeric value keeps the current size.
     */
    private int maxWebMetricStoreSize = 250;

    private int maxBackgroundMetricStoreSize = 100;

    private int maxDBMetricStoreSize = 500;

    private int maxCustomMetricStoreSize = 100;

    private int seqTraceStoreSize = 30;

    private boolean isCaptureJmxMetricsEnabled = true;

    private boolean isCaptureJVMMetricsEnabled = true;

    /**
     * Kept in minutes. getJvmPollingInterval returns seconds, so the default of 5 is reported as
     * 300.
     */
    private int jvmPollingInterval = 5; // min

    /**
     * Public and mutable. A configured value below 1 is stored as Integer.MAX_VALUE, which places
     * no practical limit on depth.
     */
    public int threadDumpMaxDepth  = 20;

    private String charsetEncoding = "UTF-8"; // default charset encoding type

    private boolean isDebugModeEnabled = false;

    private boolean isThreadProfilingEnabled = true;

    private int threadProfilingDuration = 300;

    /**
     * Raised to 60 whenever a smaller value is configured, with a warning about the performance
     * impact.
     */
    private int threadSamplingInterval = 60;

    /**
     * Kept in seconds: 28800 / 3600 = 8 hours, which matches the inline note.
     */
    private int threadProfilingInterval = 28800;  // by default thread profiling will happen once in every 8 hours.

    private int topNMethodsToInstrumentCount = 50;

    private int profilingStacktraceDepth = 200;

    private boolean isDiagnosticLoggingEnabled = true;

    private boolean isVulnerableJarVersionCheckEnabled = true;

    private boolean isDataCompressionEnabled = true;

    /**
     * Created as a 25-entry LRUMap when auto-detection is on, and set to null when it is off.
     * getDropThreshold checks for null before reading it.
     */
    private LRUMap<String, Integer> dropThresholdPerTxn;  // unique identifier of each transaction type with auto detected drop threshold

    private boolean autoDetectDropThresholdEnabled = true;

    private boolean isSmartPackageFilterEnabled = true;

    private boolean isSmartSamplingEnabled = SMART_SAMPLER_ENABLED_DV;

    private int smartSamplerCPUThreshold = 70;

    private int smartSamplerMemoryThreshold = 70;

    /**
     * Static, so the capture.externalcalls.hostdetails value read by any instance applies to all
     * instances.
     */
    public static boolean captureHostDetails = true;

    private int componentsPerTxnLimit = 15;

    /**
     * The last 12 characters of the license key, computed once by generateDTId. It stays null for
     * keys shorter than 12 characters.
     */
    private String distributedTracingId;

    private boolean enableHostLicense = false;

    private boolean useActualHostname = false; //tells whether the actual hostname of the machine should be used or not

    private boolean forceStopRumInjection = FORCE_STOP_RUM_INJECTION_DV;
    
    private boolean isCloudDetectionEnabled = CLOUD_DETECTION_ENABLED_DV;

    private boolean isDataCachingEnabled = false; 
        
    /**
     * Kept in milliseconds: 3600000 ms is one hour. setDataRetentionThreshold rewrites it from
     * values with a D, H or M suffix.
     */
    private long dataRetentionThreshold = 3600000L; 
    
    private boolean trackLoops = TRACK_LOOPS_DV;

    private boolean isDataExporterEnabled = false;

    private boolean isARTEnabled = false;

    private boolean rtIncludeAsyncTime = false;

    private boolean isAutoAppNameDetectionEnabled = false;

    private boolean canAppendProfileToAutoDetectedAppName = false;

    private boolean standardizeMemoryPoolNames = false;

    private String tempChecksumURL;

    private String tempDownloadURL;

    /**
     * Set when the resolved license key starts with "APMI_". The same branch turns compression off
     * and memory pool standardisation on.
     */
    private boolean isAppManagerAgent;

    private ProxyConfig proxyConfig;

    /**
     * Taken from the instance JSON when one is found, and otherwise the install directory. Conf
     * files, info files and the final logs are all resolved against it.
     */
    private File instanceDir;

    /**
     * Computed from the working directory by getValidInstanceKey. It names the per-instance JSON
     * file under APM_Java_Instances.
     */
    private String instanceKey;

    /**
     * constructor which initializes the agent configuration and the configuration listener
     */
    public JavaAgentConfig(JavaAgent javaAgent, String options) throws FatalException {
        // init must finish first because the listener is given this object and the logger that
        // init creates. If the listener fails, configListener stays null, and refreshNow,
        // getAgentCollectorSyncConfValues, removeNonNativeConfigs and the debug-mode task all
        // check for that.
        init(javaAgent, options);
        try {
            this.configListener = new AgentConfigListener(this, logger);
        } catch (Throwable th) {
            logger.warn("Unable to initialize AgentConfigListener. Exception: " + th.getMessage());
        }
        
    }

    /**
     * agent configuration initialization method
     */
    public void init(JavaAgent javaAgent, String options) throws RuntimeException, FatalException {
        // The banner is built before the logger exists. It is printed and logged only after
        // initLogging, so it can name the log directory, for example "INFO: APM Insight javaagent
        // v7.0.1 successfully hooked up with JVM (PID:1234)".
        StringBuilder sb = new StringBuilder("INFO: APM Insight javaagent v");
        sb.append(getAgentFullVersion()); // retrieve the agent version as per the format defined
        sb.append(" successfully hooked up with JVM (PID:");
        sb.append(JavaAgentUtil.getJvmProcessId()); // read the JVM process id
        sb.append(')');
        this.agentInstallDir = JavaAgentUtil.getAgentInstallDirectory(); // getting the agent's installation directory
        // Every later path is resolved from this directory or from the instance directory derived
        // from it, so a missing directory stops startup with a FatalException.
        if (agentInstallDir == null) {
            String errMsg = "APM Insight: SEVERE: Unable to find agent installed directory. Try setting path in apminsight.home";
            JavaAgentUtil.print(errMsg);
            throw new FatalException(errMsg);
        }
        // "&&k=v" options become system properties before the home path is read, since they can
        // carry apminsight.agent.homepath (the -start option apm_one_java_homepath).
        if(!StringUtils.isEmptyString(options) && options.startsWith("&&")) {
            // For example, "&&k1=v1&&k2=v2" is passed on as "k1=v1&&k2=v2", which sets two system
            // properties.
            setDynamicLoadingProps(options.substring(2));
        }
        // The system property wins over the environment variable. When both are empty, the install
        // directory becomes the home path.
        agentHomePath = System
                .getProperty("apminsight.agent.homepath", System.getenv("APMINSIGHT_AGENT_HOMEPATH")); // getting the agent's environmental path
        if(StringUtils.isEmptyString(agentHomePath)){
            agentHomePath = this.agentInstallDir.getAbsolutePath();
        }
        // Must follow the home path lookup, because the JSON file sits under agentHomePath. It may
        // set the application name, the server port and instanceDir before the conf files are
        // located.
        initInstanceFromJson();

        if(instanceDir == null){
            instanceDir = agentInstallDir;
        }
        
        Properties agentConfigProp = null;
        // background_transaction.conf is loaded into the same Properties object as
        // apminsight.conf, and the combined set is then copied into additionalAgentConfig. A
        // SecurityException or IOException at any step stops startup.
        try {
            File confFile = new File(getInstanceDir(), "apminsight.conf");
            // File permissions are adjusted before the file is read.
            FileUtil.changePermissions(confFile);
            //		Reading the configuration parameters from apminsight.conf file and loading the same to Java Properties
            agentConfigProp = Utils.getContentAsProps(confFile);

            // Reading the background transcation configurations
            Utils.getContentAsProps(new File(getInstanceDir(), "background_transaction.conf"), agentConfigProp);
           //adding the properties to the map
            this.additionalAgentConfig.putAll((Map) agentConfigProp);

        } catch (SecurityException se) {
            throw new FatalException("Agent doesnt have necessary permissions to read/write apminsight.conf file");
        }
        catch (IOException e) {
            String errMsg = "Exception occured while loading configuration files from " + getInstanceDir() + "." + e
                .getMessage();
            throw new FatalException(errMsg);
        }
        if(!StringUtils.isEmptyString(options)) {
            if(options.startsWith("&&")) {
                // Already applied before the home path was read.
            } else {
                // Options without the "&&" prefix have the form name[:port], split at the first
                // colon. "orders:8080" gives the name "orders" and port 8080, and "orders" alone
                // gives only the name. A non-numeric port becomes a RuntimeException.
                String[] options_parts = options.split(":",2);
                try {
                    // A name that the instance JSON already supplied is kept. The port, likewise,
                    // is taken from the options only while it is still -1.
                    this.applicationName =  StringUtils.isEmptyString(this.applicationName) ? options_parts[0] : this.applicationName;
                    if(options_parts.length == 2) {

                    this.agentServerPort =  this.agentServerPort == -1 ? Integer.parseInt(options_parts[1]) : this.agentServerPort;
                    }
                } catch(Exception e) {
                    throw new RuntimeException("Exception while setting app name/port with values from agent options "+e.getMessage());
                }
            }
        }
        
        // Runs after the conf files load because the log directory, level and console flag come
        // from them. Nothing before this point may use logger.
        initLogging(agentConfigProp);

        
        JavaAgentUtil.print(sb.toString()+". For more information check agent logs located at "+agentConfigProp.getProperty("apminsight.log.dir", getInstanceDir().getAbsolutePath()));
        logger.info(sb.toString());
        logger.info("JVM started using command: "+System.getProperty("sun.java.command"));
        Properties oneConfProp = null;
        // The system property is checked before the environment variable. When either gives a
        // path, setOneAgentConfigs loads that file and turns on app-name auto-detection.
        String oneConfFilePath = System.getProperty("oneagent.conf.file", System.getenv("APMINSIGHT_ONEAGENT_CONF_FILEPATH"));

        if(!StringUtils.isEmptyString(oneConfFilePath)) {
            oneConfProp = new Properties();
            setOneAgentConfigs(oneConfFilePath,oneConfProp);
        }
        setAutoConfigurations();
        logger.log(Level.DEBUG, "APM Insight config: {}", agentConfigProp);
        // License, application name, port and connection settings are resolved here, before the
        // remaining steps. The data center it derives is also needed by initConnectionConfig,
        // which it calls at its end.
        initAgentRuntimeConfig(agentConfigProp, oneConfProp);
        
        initAgentOneTimeConfValues(agentConfigProp);

        // Merge patterns come from transaction_merge_patterns.conf in the instance directory.
        SequenceNameChanger.initialize(new File(getInstanceDir(), "transaction_merge_patterns.conf"));
        File confFile = new File(getInstanceDir(), "transaction_drop_patterns.conf");
        
        if (confFile.exists()) {
            try {
                
                // The file holds one pattern per line. Newlines are turned into commas, so "a\nb"
                // reaches SequenceFilterByName as "a,b". A read or parse failure is only logged.
                String dropPatterns = FileUtil.getInstance().readCharacterFile(confFile).replaceAll("\n", ",");
                SequenceFilterByName.initialize(dropPatterns);
            } catch (Exception e) {
                logger.log(Level.WARN,"Error while reading doingdrop patterns configurations. Exception: "+e.getMessage());
               
            }
        }

        // Debug mode stays off unless the debug config holds an agent.debug.mode property. A value
        // that is present but not "true" also leaves it off.
        String mode = AgentDebugModeConfig.getInstance().getConfig().getProperty("agent.debug.mode");
        if (mode != null) {
            isDebugModeEnabled = Boolean.parseBoolean(mode);
        }

        contextManager = ContextInfoManager.getInstance();
        isContextMonitoringEnabled = Boolean.parseBoolean(agentConfigProp.getProperty("context.monitoring.enabled"));

        logger.info("Context based monitoring enabled: "+isContextMonitoringEnabled);
        if (isContextMonitoringEnabled) {
            ContextNameChanger.initialize(new File(instanceDir, "context_naming_patterns.conf"));
        }
        // The default context, whose name is "", must exist before initAgentInfoValues calls
        // getDefaultContextInfo on it.
        contextManager.createContextInfoIfNotExists("", null, null, agentConfigProp);

        // Can throw FatalException when the default context and every stored context are marked
        // deleted, which aborts startup here.
        initAgentInfoValues(agentConfigProp);  // restores agent ids and states from the stored info files

        // Applied last, so its tunables, such as data.compression.enabled, can override values set
        // earlier by the license-key branch in initAgentRuntimeConfig.
        initAgentConfValues((Map) agentConfigProp);
        ThreadMxBeanUtil.initialize();
       
    }
    
    /**
     * Under JBoss Modules, packages listed in jboss.modules.system.pkgs are loaded from the system
     * class loader. Appending com.calvodex makes module class loaders delegate the agent's
     * packages there. The property is left alone when it is absent or already names the agent
     * package.
     */
    private void setAutoConfigurations() {
        String value = System.getProperty("jboss.modules.system.pkgs");
        // The check is a plain substring test, so any value that already contains the text is left
        // unchanged.
        if(value != null && !value.contains("com.calvodex")) {
            value = value+","+"com.calvodex";
            System.setProperty("jboss.modules.system.pkgs", value);
        }
    }

    private void setDynamicLoadingProps(String options) {
        // For example, "a=1&&b=&&c=x=y" sets a to "1", skips b, and sets c to "x=y".
        String[] optionsList = options.split("&&");
        for(String o : optionsList) {
            // Split at the first "=" only, so a value may hold "=", and "k=" or "k" alone is skipped.
            String thisOption[] = o.split("=", 2);
            if(thisOption.length == 2 && !StringUtils.isEmptyString(thisOption[1])) {
                System.setProperty(thisOption[0], thisOption[1]);
            }
        }
    }


    private void initLogging(Properties agentConfigProp) throws FatalException {

        // The log directory is chosen in this order: the apminsight.log.dir system property, the
        // same key in the conf, the instance directory if it differs from the install directory,
        // and then agentHomePath.
        startupLogDir =  System.getProperty("apminsight.log.dir", agentConfigProp.getProperty("apminsight.log.dir"));
        if(!this.instanceDir.getAbsolutePath().equals(this.agentInstallDir.getAbsolutePath()) && StringUtils.isEmptyString(startupLogDir)){
            startupLogDir = this.instanceDir.getAbsolutePath();
        }
        startupLogDir = StringUtils.isEmptyString(startupLogDir) ? agentHomePath : startupLogDir;
        // The file name comes from constructAndgetLogFileName, for example
        // apminsight_startup_<yyyy-MM-dd-HH-mm-ss_Z>_<pid>.log. The pattern lets rolled copies of
        // the file be matched.
        LoggingConfig.STARTUP_LOGGER.setLogDir(startupLogDir)
                .setLogFileName(constructAndgetLogFileName("startup"))
                .setLogFileNamePattern("apminsight_startup_.*log.*");
        // Console logging is used only when apminsight.console.logger is "true". An absent key
        // means the startup file logger is used.
        boolean isConsoleLoggingEnabled = (agentConfigProp.getProperty("apminsight.console.logger") != null) ? Boolean.parseBoolean(agentConfigProp.getProperty("apminsight.console.logger")) : false;
        loggingConfig = isConsoleLoggingEnabled ? LoggingConfig.CONSOLE_LOGGER : LoggingConfig.STARTUP_LOGGER;
        String configuredLogLevel = agentConfigProp.getProperty("apminsight.log.level");
        if (!StringUtils.isEmptyString(configuredLogLevel)) {
            // Level.getLevel returns null for a name it does not know, so an unknown level is
            // ignored and the logger config keeps its default.
            Level level = Level.getLevel(configuredLogLevel);
            if (level != null) {
                this.loggingConfig.setLevel(level);
            }
        }

        // The diagnostic log goes into the same startup directory, with the process id in its name
        // so that several JVMs can share the directory.
        LoggingConfig.DIAGNOSTIC_LOGGER.setLogDir(startupLogDir)
                .setLogFileName("apminsight_agent_diagnostics_" + JavaAgentUtil.getJvmProcessId() + ".log")
                .setLogFileNamePattern("apminsight_agent_diagnostics_.*log.*");

        AgentLoggingInitializer.getInstance().initialize(loggingConfig);

        logger = loggingConfig.getLogger();
        // JavaAgent.logger is static and used across the agent, so it must be repointed each time
        // this logger is replaced.
        JavaAgent.logger = this.logger;
        this.logger.info("Logging initialized successfully.");
        if(!StringUtils.isEmptyString(agentHomePath)){
            JavaAgent.logger.info("Agent Java Home Path : " + agentHomePath);
        }
    }

    /**
     * Switches logging to AGENT_LOGGER in the instance directory, creating the directory if needed
     * and keeping the current level. It then copies conf files from the install directory and
     * moves startup and diagnostic logs, unless those logs are already in the instance directory.
     */
    public void updateLogging(String startupLogFile) throws FatalException, IOException {
        File updatedLogDir = getInstanceDir();
        if(!updatedLogDir.exists()){
            updatedLogDir.mkdirs();
        }
        LoggingConfig.AGENT_LOGGER.setLogDir(updatedLogDir.getAbsolutePath()).setLogFileName(constructAndgetLogFileName("agent"))
                                                                .setLogFileNamePattern("apminsight_agent_.*log.*");
        LoggingConfig.DIAGNOSTIC_LOGGER.setLogDir(updatedLogDir.getAbsolutePath());
        loggingConfig = LoggingConfig.AGENT_LOGGER;
        loggingConfig.setLevel(logger.getLevel());

        AgentLoggingInitializer.getInstance().initialize(loggingConfig);

        logger = loggingConfig.getLogger();
        JavaAgent.logger = this.logger;
        logger.info("Logging updated to "+loggingConfig.getLoggerName()+" successfully.");
        // When the startup logs were already written to the instance directory, there is nothing
        // to copy or move.
        if(startupLogDir.equals(getInstanceDir().getAbsolutePath())) {
            return;
        }
        // Copy failures are logged per file, so one unreadable conf file does not stop the rest
        // from being copied.
        for(String s : ALL_CONF_FILES) {
            File thisFile = new File(agentInstallDir,s);
            if(thisFile.exists()) {
                try {
                    FileUtil.fileCopy(thisFile,new File(updatedLogDir,thisFile.getName()), false);
                } catch(IOException e) {
                    JavaAgent.logger.warn("Exception while copying file "+thisFile.getAbsolutePath()+" into instance dir");
                }
            }
        }
        // Index 0 is the base file name and index i ≥ 1 appends ".i". With a count of 3, the loop
        // tries name, name.1 and name.2. It stops at the first missing startup file, while a
        // missing diagnostic file is only skipped.
        for (int i = 0; i < Math.max(LoggingConfig.STARTUP_LOGGER.getLogFileCount(), LoggingConfig.DIAGNOSTIC_LOGGER.getLogFileCount()); i++) {
            File thisFile = new File(startupLogDir,LoggingConfig.STARTUP_LOGGER.getLogFileName()+(i >=1 ?"."+i : ""));
            if(!thisFile.exists()) {
                break;
            }
            try {
                FileUtil.copyAndDelete(thisFile,updatedLogDir,thisFile.getName());
            } catch(IOException e) {
                JavaAgent.logger.warn("Exception while moving startup log file "+thisFile.getAbsolutePath()+" into instance dir");
            }
            thisFile = new File(startupLogDir,LoggingConfig.DIAGNOSTIC_LOGGER.getLogFileName()+(i >= 1 ? "."+i : ""));
            if(thisFile.exists()) {
                try {
                    FileUtil.copyAndDelete(thisFile,updatedLogDir,thisFile.getName());
                } catch(IOException e) {
                    JavaAgent.logger.warn("Exception while moving diagnostic log file "+thisFile.getAbsolutePath()+" into instance dir");
                }
            }
        }

    }
    // Restores the agent id, state and delete time of the default context and of each monitored context from their info files.
    private void initAgentInfoValues(Map agentConfigProp) throws FatalException {
        // Becomes true only when the default context has an id and is deleted. Each later context
        // is then combined with &=, so one context that is not deleted makes the result false.
        boolean isAllDeleted = false;
        try {

            //reading the apminsight.info file values
            File pathToAgentInfo = new File(getInstanceDir(), "apminsight.info");
            Properties agentInfoProp = Utils.getContentAsProps(pathToAgentInfo);
            // An info file whose host.type is DOCKER is not restored, so the default context keeps
            // its fresh id and state. host.type is written by writeAgentInfo from
            // EnvironmentIdentifier.
            if (!agentInfoProp.isEmpty() && !"DOCKER".equals(agentInfoProp.getProperty("host.type"))) {
                String id = agentInfoProp.getProperty("agent.id");
                if (!StringUtils.isEmptyString(id)) {
                    ContextInfo defaultContext = contextManager.getDefaultContextInfo();
                    defaultContext.setInstanceID(id, false);
                    try {
                        // When getValueOf throws IllegalArgumentException for an unknown or
                        // missing state, the default state AGENT_STATE_DV is used.
                        defaultContext.setAgentState(AgentState.getValueOf(agentInfoProp.getProperty("agent.state")));
                    } catch (IllegalArgumentException e) {
                        defaultContext.setAgentState(AGENT_STATE_DV);
                    }
                    if (!StringUtils.isEmptyString(agentInfoProp.getProperty("agent.deleted.time"))) {
                        try {
                            // An unparsable delete time leaves the context's current value in
                            // place.
                            defaultContext.agentMarkedForDeleteTime = Long.parseLong(agentInfoProp.getProperty("agent.deleted.time"));
                        } catch (NumberFormatException e) {

                        }
                    }
                    if (!StringUtils.isEmptyString(agentInfoProp.getProperty("agent.shutdown.time"))) {
                        JavaAgent.logger.info("Agent last shutdown time: "+agentInfoProp.getProperty("agent.shutdown.time"));
                        try {
                            // Reported in the VM environment; an unparsable value leaves it unset.
                            this.lastKnownAgentShutdownTime = Long.parseLong(agentInfoProp.getProperty("agent.shutdown.time").trim());
                        } catch (NumberFormatException e) {

                        }
                    }
                    if(!StringUtils.isEmptyString(agentInfoProp.getProperty("agent.server.port"))) {
                        // A port stored by writeAgentInfo replaces any port taken from the
                        // instance JSON or the agent options.
                        this.agentServerPort = Integer.parseInt(agentInfoProp.getProperty("agent.server.port"));
                        JavaAgent.logger.info("Agent server port read from info file: "+this.agentServerPort);
                    }
                    JavaAgent.logger.info("Initializing the default context " + defaultContext.toString());
                    isAllDeleted = defaultContext.isDeleted();
                }
            }

            // Each subdirectory of apminsight_monitors is a context named "/" plus the directory
            // name, so "shop" becomes "/shop". writeAgentInfo builds the same path by dropping the
            // leading "/".
            File contextHome = new File(getInstanceDir() + File.separator + "apminsight_monitors");
            if (contextHome.exists()) {
                isContextMonitoringEnabled = true;
                File[] contexts = contextHome.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                });
                for (File context : contexts) {
                    agentInfoProp = Utils.getContentAsProps(new File(context, "apminsight.info"));
                    if (!agentInfoProp.isEmpty()) {
                        String id = agentInfoProp.getProperty("agent.id");
                        if (!StringUtils.isEmptyString(id)) {
                            // The context is created with its stored id and raw state string and
                            // with the same conf map that the default context received.
                            ContextInfo contextInfo = contextManager.createContextInfoIfNotExists("/" + context.getName(), id.trim(), agentInfoProp.getProperty("agent.state"), agentConfigProp);
                            if (!StringUtils.isEmptyString(agentInfoProp.getProperty("agent.deleted.time"))) {
                                try {
                                    contextInfo.agentMarkedForDeleteTime = Long.parseLong(agentInfoProp.getProperty("agent.deleted.time"));
                                } catch (NumberFormatException e) {

                                }
                            }
                            JavaAgent.logger.info("Initializing the context" + contextInfo.toString());
                            isAllDeleted &= contextInfo.isDeleted();
                        }
                    }
                }
            }
            // Example: the default context is deleted and both stored contexts are deleted, giving
            // true and a FatalException. If one stored context is live, the result is false and
            // startup continues.
            if (isAllDeleted) {
                String msg = "Agent is in deleted state. Agent Initialization Aborted!";
                this.logger.log(Level.FATAL, msg);
                throw new FatalException(msg);
            }
        } catch (FatalException e) {
            // FatalException is rethrown so that init aborts. Any other exception is logged and
            // startup continues with whatever was restored.
            throw e;
        } catch (Exception e) {
            JavaAgent.logger.info("Exception while initializing agent info values. " + e.getMessage());
        }
    }

    /**
     * Resolves the license key, its decryption, the data center, the application name, the port
     * and the host flags, but only while the agent is unverified. It always finishes by rebuilding
     * the connection settings and encrypting sensitive conf values.
     */
    public void initAgentRuntimeConfig(Properties agentConfigProp, Properties oneAgentConfProp) {
        if (!this.agentVerified) {

            String key_str = null, iv_str = null;

            if (oneAgentConfProp != null){
                // The one-agent file's key takes priority. When present, its start time and agent
                // id are read here and passed as the key and iv arguments of decryptString below.
                licenseKey = oneAgentConfProp.getProperty("APMINSIGHT_LICENSEKEY");
                if (!StringUtils.isEmptyString(licenseKey)) {
                    try {
                        key_str = oneAgentConfProp.getProperty("APMINSIGHT_AGENT_START_TIME");
                        iv_str = oneAgentConfProp.getProperty("APMINSIGHT_AGENT_ID");
                    } catch (Exception e) {
                        JavaAgent.logger.error("Error occured when reading Agent ID and start time. "+e.getMessage());
                        throw new RuntimeException("Invalid properties from One Agent before getting license key.");
                    }
                } else {
                    JavaAgent.logger.warn("One agent conf file found. But license key not found ! ");
                }
            }
            // The fallbacks, in order: license.key in the conf, the apminsight.license.key system
            // property, then the S247_LICENSE_KEY environment variable.
            licenseKey = (StringUtils.isEmptyString(licenseKey)) ? agentConfigProp.getProperty("license.key") : licenseKey;
            licenseKey = (StringUtils.isEmptyString(licenseKey)) ? System.getProperty("apminsight.license.key", System.getenv("S247_LICENSE_KEY")) : licenseKey;

            if (StringUtils.isEmptyString(licenseKey)) {
                logger.log(Level.FATAL, "Valid value for key \"{}\" must be set.", "license.key");
                throw new RuntimeException("license.key is invalid.");
            }

            licenseKey = StringUtils.efficientTrim(licenseKey);
            try {
                // If decryption fails, the trimmed value is kept as it is, so a key that was never
                // encrypted still works.
                licenseKey = SecurityUtil.decryptString(licenseKey, key_str, iv_str);
            } catch (Exception e1) {
                this.logger.debug("Decryption failed : "+e1.getMessage());
            }
            if(licenseKey.startsWith("APMI_")){
                isAppManagerAgent = true;
                isDataCompressionEnabled = false;
                standardizeMemoryPoolNames = true;
                // The key must be exactly "APMI_" followed by 64 hex digits. Any other "APMI_" key
                // stops startup with a RuntimeException.
                if(!licenseKey.matches("^APMI_[A-Fa-f0-9]{64}$")){
                    logger.log(Level.FATAL, "Invalid license key provided. Kindly provide correct one");
                    throw new RuntimeException("license.key property is invalid.");
                }
            }
            // generateDTId keeps the first value it computed, so a later license change does not
            // alter the tracing id.
            distributedTracingId = generateDTId();
            // Must come before initConnectionConfig, which uses the data center's collector domain
            // when no host is configured.
            dataCenter = JavaAgentUtil.getDataCenter(licenseKey);

            if(StringUtils.isEmptyString(applicationName)){
                applicationName = System.getProperty("apminsight.application.name",
                        agentConfigProp.getProperty("application.name"));
            }
            try{
                // The port is taken from the system property, then the conf key, then the
                // APMINSIGHT_PORT variable. When all are absent, Integer.parseInt(null) throws
                // NumberFormatException, which is caught, so the earlier port stays.
                agentServerPort = Integer.parseInt(System
                        .getProperty("apminsight.agent.server.port", agentConfigProp
                                .getProperty("agent.server.port", System.getenv("APMINSIGHT_PORT"))));
                 logger.info("Server port: "+agentServerPort);
            } catch(NumberFormatException ne){

            }
            useActualHostname = Boolean.parseBoolean(agentConfigProp.getProperty("use.actual.hostname"));
            enableHostLicense = Boolean.parseBoolean(agentConfigProp.getProperty("hostlicense.apply"));
        }
        initConnectionConfig(agentConfigProp);
        try {
            // Encrypts sensitive values in the conf file on disk. A failure is logged and does not
            // stop startup.
            JavaAgentUtil.encryptSensitiveData(new File(this.instanceDir,"apminsight.conf"));
        } catch (Exception ex) {
            logger.log(Level.WARN, "Exception: " + ex.getMessage(), ex);
        }

    }

    void initConnectionConfig(Properties agentConfigProp) {

        // The environment variable counts as configured even when empty, but the lookup below then
        // falls through to apm.host in the conf.
        if (System.getProperties().containsKey("apminsight.apm.host") || agentConfigProp.containsKey("apm.host") || System.getenv("APMINSIGHT_HOST") != null) {
            // Host sources in order: the apminsight.apm.host system property, a non-empty
            // APMINSIGHT_HOST, and then apm.host in the conf.
            String allHosts = System.getProperty("apminsight.apm.host",  !StringUtils.isEmptyString(System.getenv("APMINSIGHT_HOST")) ? System.getenv("APMINSIGHT_HOST") : agentConfigProp.getProperty("apm.host")); // retrieving host from config
            allHosts = StringUtils.efficientTrim(allHosts);
            if (StringUtils.isEmptyString(allHosts)) {
                logger.log(Level.FATAL, "Valid value for key \"{}\" must be set.", "apm.host");
                throw new RuntimeException("apm.host property must be set.");
            }
            this.logger.info("apm.host configured: " + allHosts);
            apmHost = allHosts.split(",");

        }
        else {
            apmHost = new String[]{ dataCenter.getCollectorDomain() }; // using default host server as per the Datacenter set for the agent
    }

        // A proxy URL from the system property or APMINSIGHT_PROXY_URL turns the proxy on
        // regardless of behind.proxy in the conf.
        isBehindProxy = (System.getProperty("apminsight.agent.proxy", System.getenv("APMINSIGHT_PROXY_URL")) != null) ? true
                : Boolean.parseBoolean(agentConfigProp.getProperty("behind.proxy"));
        
        if(isBehindProxy){
            try {
                String proxyStr = System.getProperty("apminsight.agent.proxy", System.getenv("APMINSIGHT_PROXY_URL"));
                if(!StringUtils.isEmptyString(proxyStr)) {
                    int schemeIndex = proxyStr.indexOf("://");
                    proxyStr = schemeIndex > -1 ? proxyStr.substring(schemeIndex+3) : proxyStr;
                    String[] info = proxyStr.split("@"); //checking if proxy host uses auth 
                    if(info.length > 1) {
                        String[] user = info[0].split(":");
                        String[] host = info[1].split(":");
                        proxyConfig = new ProxyConfig(host[0], host[1], user[0], user[1]);
                        }
                    else {
                        String[] host = info[0].split(":");
                        proxyConfig = new ProxyConfig(host[0], host[1], "", "");
                        }    
                    }
                else {
                    // A password from the conf is decrypted with the license key as the key
                    // argument. A null result or an exception keeps the raw conf value.
                    String pswd = agentConfigProp.getProperty("proxy.auth.password", "");
                    try{
                        String plainText = SecurityUtil.decryptString(pswd, licenseKey, null);
                        pswd = plainText != null ? plainText : pswd;
                    }
                    catch(Exception e){}
                    proxyConfig = new ProxyConfig(agentConfigProp.getProperty("proxy.server.host"), agentConfigProp.getProperty("proxy.server.port"), agentConfigProp.getProperty("proxy.auth.username", ""), pswd);
                }
            } catch (Exception e) {
                // Any parse problem, such as a proxy URL without a port, turns the proxy off
                // instead of stopping startup.
                logger.warn("Ignoring Proxy details. "+e.getMessage());
                isBehindProxy = false;
                }

        }
    }

    /**
     * Called at startup with the conf map and again by reinit with agentUserConfig, with or
     * without the debug overlay. A key that is absent leaves its field unchanged. A value that
     * fails to parse keeps the previous value and logs a warning naming the key.
     */
    void initAgentConfValues(Map<String, Object> agentConfig) throws RuntimeException {
        // The async tracer receives the same map before any field here is updated.
        AsyncTracerService.getInstance().init(agentConfig);
        Object tempVar = null;

        tempVar = agentConfig.get("diagnostic.logging.enabled");
        if (tempVar != null) {
            isDiagnosticLoggingEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        if ((tempVar = agentConfig.get("checksum.fetch.url")) != null) {
            tempChecksumURL = tempVar.toString().trim();
        }

        if ((tempVar = agentConfig.get("agent.download.url")) != null) {
            tempDownloadURL = tempVar.toString().trim();
        }

        tempVar = agentConfig.get("data.compression.enabled");
        if(tempVar != null) {
            isDataCompressionEnabled = Boolean.parseBoolean(tempVar.toString());
            logger.info("Data Compression enabled: "+isDataCompressionEnabled);
        }
        
        tempVar = agentConfig.get("agent.polling.interval"); // Polling of the agent configuration
        if(tempVar != null){
            try {
                this.agentPollingInterval = Integer.parseInt(tempVar.toString());
                // Example: 30 is raised to 60 and logged as 1 minute(s); 120 is kept and logged as
                // 2 minute(s).
                this.agentPollingInterval = agentPollingInterval < 60 ? 60 : agentPollingInterval;
                logger.log(Level.INFO, "Agent Polling Interval set to " + (this.agentPollingInterval / 60) + " minute(s)");
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                                "APM Insight will use the previous value \"{}\".",
                        "agent.polling.interval", agentPollingInterval);
            }
        }

        tempVar = agentConfig.get("smart.sampler.enabled");
        if (tempVar != null) {
            this.isSmartSamplingEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("smart.sampler.cpuThreshold");
        if (tempVar != null) {
            try {
                 this.smartSamplerCPUThreshold = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                        "APM Insight will use the previous value \"{}\".", "smart.sampler.cpuThreshold", this.smartSamplerCPUThreshold);
            }
        }

        tempVar = agentConfig.get("smart.sampler.usedMemoryThreshold");
        if (tempVar != null) {
            try {
                this.smartSamplerMemoryThreshold = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                        "APM Insight will use the previous value \"{}\".", "smart.sampler.usedMemoryThreshold",
                        this.smartSamplerMemoryThreshold);
            }
        }
        tempVar = agentConfig.get("sequence.bag.max.tracker");
        if(tempVar != null){
            try{
                // This writes the static field, so the new limit applies to every instance.
                maxTrackerInSeq = Integer.parseInt(tempVar.toString());
            } catch(Exception ne){
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                                "APM Insight will use the previous value \"{}\".", "sequence.bag.max.tracker",
                        maxTrackerInSeq);
            }
        }
        
        tempVar = agentConfig.get("agent.print.statistics");
        if(tempVar != null){
            try {
                this.printStatistics = Byte.parseByte(tempVar.toString());
            } catch (Exception ne){
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                                "APM Insight will use the previous value \"{}\".", "agent.print.statistics",
                        printStatistics);
            }
        }
        tempVar = agentConfig.get("transient.rootracker.vault.size");
        if(tempVar != null) {
            try {
                this.trackerStoreSize = Integer.parseInt(tempVar.toString());
            } catch (Exception e){
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                                "APM Insight will use the previous value \"{}\".", "transient.rootracker.vault.size",
                        this.trackerStoreSize);
            }
        }
        
        tempVar = agentConfig.get("metricstore.metric.bucket.size");
        if (tempVar != null) {
            try {
                this.maxWebMetricStoreSize = Integer.parseInt(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". "
		    + "APM Insight will use the previous value \"{}\".", "metricstore.metric.bucket.size", this.maxWebMetricStoreSize);
            }
                
        }

    	tempVar = agentConfig.get("metricstore.bgmetric.bucket.size");
        if (tempVar != null) {
            try {
                this.maxBackgroundMetricStoreSize = Integer.parseInt(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". "
		    + "APM Insight will use the previous value \"{}\".", "metricstore.bgmetric.bucket.size", this.maxBackgroundMetricStoreSize);
            }
                
        }
        
        tempVar = agentConfig.get("metricstore.dbmetric.bucket.size");
        if (tempVar != null) {
            try {
                this.maxDBMetricStoreSize = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". "
		    + "APM Insight will use the previous value \"{}\".", "metricstore.dbmetric.bucket.size", this.maxDBMetricStoreSize);
            }
        }

        tempVar = agentConfig.get("metricstore.custom.metric.bucket.size");
        if (tempVar != null) {
            try {
                this.maxCustomMetricStoreSize = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". "
		    + "APM Insight will use the previous value \"{}\".", "metricstore.custom.metric.bucket.size", this.maxCustomMetricStoreSize);
            }
        }

        tempVar = agentConfig.get("transaction.tracestore.size");
        if (tempVar != null) {
            try {
                this.seqTraceStoreSize = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". "
		    + "APM Insight will use the previous value \"{}\".", "transaction.tracestore.size", this.seqTraceStoreSize);
            }
        }

        tempVar = agentConfig.get("sql.capture.use_reflection");
        if(tempVar != null){
            captureSqlByReflection = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("capture.jmx.metrics");
        if(tempVar != null) {
            this.isCaptureJmxMetricsEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("jvm.polling.interval");
        if(tempVar != null) {

            try {
                this.jvmPollingInterval = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". "
		    + "APM Insight will use the previous value \"{}\".", "jvm.polling.interval", this.jvmPollingInterval);
            }

        }

    	tempVar = agentConfig.get("capture.jvm.metrics");
        if (tempVar != null) {
            this.isCaptureJVMMetricsEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("thread.dump.maxdepth");
        if(tempVar != null) {
            try {
                this.threadDumpMaxDepth = Integer.parseInt(tempVar.toString());
                if(threadDumpMaxDepth < 1) {
                    // Example: 0 or -5 becomes Integer.MAX_VALUE, while 40 is kept as it is.
                    threadDumpMaxDepth = Integer.MAX_VALUE;
                }
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                        "APM Insight will use the previous value \"{}\".", "thread.dump.maxdepth", this.threadDumpMaxDepth);
            }
        }

        tempVar = agentConfig.get("webtransaction.encoding.charset");
        try {
            // An unsupported name leaves the previous charset. An illegal name makes
            // Charset.isSupported throw, which the Throwable catch turns into a warning.
            if (tempVar != null && Charset.isSupported(tempVar.toString())) {
        	this.charsetEncoding = tempVar.toString();
            }
        } catch (Throwable th) {
            logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                    "APM Insight will use the previous value \"{}\".", "webtransaction.encoding.charset", this.charsetEncoding);
        }

        tempVar = agentConfig.get("apminsight.log.level");
        if (tempVar != null) {
            // The level is uppercased before it is applied to the logger currently in use, so
            // "debug" and "DEBUG" behave the same.
            this.logger.setLevel(tempVar.toString().toUpperCase());
        }

        tempVar = agentConfig.get("transaction.tracker.drop.threshold.autodetect");


        if (tempVar != null) {
            this.autoDetectDropThresholdEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        // A fresh map is created on every call while auto-detection is on, so each reinit drops
        // the thresholds learned so far.
        if (this.autoDetectDropThresholdEnabled) {
            this.dropThresholdPerTxn = new LRUMap<>(25);
        }
        else {
            this.dropThresholdPerTxn = null;
        }

        tempVar = agentConfig.get("thread.profiling.enabled");
        if (tempVar != null) {
            this.isThreadProfilingEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("thread.profiling.duration");
        if (tempVar != null) {
            try {
                this.threadProfilingDuration = Integer.parseInt(tempVar.toString());
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                        "APM Insight will use the previous value \"{}\".", "thread.profiling.duration", this.threadProfilingDuration);
            }
        }

        tempVar = agentConfig.get("thread.sampling.interval");
        if (tempVar != null) {
            try {
                this.threadSamplingInterval = Integer.parseInt(tempVar.toString());
                // Example: 30 is stored as 60 with a warning, while 90 is stored unchanged.
                if(threadSamplingInterval < 60) {
                    threadSamplingInterval = 60;
                    logger.log(Level.WARN, "Thread Sampling interval is too low, this may affect your application performance. Setting it to 60");
                }
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                        "APM Insight will use the previous value \"{}\".", "thread.sampling.interval", this.threadSamplingInterval);
            }
        }

        tempVar = agentConfig.get("thread.profiling.interval");
        if (tempVar != null) {
            try {
                this.threadProfilingInterval = Integer.parseInt(tempVar.toString());
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                        "APM Insight will use the previous value \"{}\".", "thread.profiling.interval", this.threadProfilingInterval);
            }
        }

        tempVar = agentConfig.get("profiling.top.method.count");
        if (tempVar != null) {
            try {
                this.topNMethodsToInstrumentCount = Integer.parseInt(tempVar.toString());
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                        "APM Insight will use the previous value \"{}\".", "profiling.top.method.count", this.topNMethodsToInstrumentCount);
            }
        }

        tempVar = agentConfig.get("profiling.stacktrace.depth");
        if (tempVar != null) {
            try {
                this.profilingStacktraceDepth = Integer.parseInt(tempVar.toString());
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                        "APM Insight will use the previous value \"{}\".", "profiling.stacktrace.depth", this.profilingStacktraceDepth);
            }
        }

        tempVar = agentConfig.get("smart.package.filter.enabled");
        if(tempVar != null){
            isSmartPackageFilterEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("capture.externalcalls.hostdetails");
        if(tempVar != null){
            captureHostDetails = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("transaction.component.store.size");
        if(tempVar != null){
            try {
                this.componentsPerTxnLimit = Integer.parseInt(tempVar.toString());
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". " +
                        "APM Insight will use the previous value \"{}\".", "transaction.component.store.size", this.componentsPerTxnLimit);
            }
        }

        tempVar = agentConfig.get("vulnerable.jar.check.enabled");
        if (tempVar != null) {
            this.isVulnerableJarVersionCheckEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("forcestop.rum.injection");
        if (tempVar != null) {
            this.forceStopRumInjection = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("cloud.detection.enabled");
        if (tempVar != null) {
            this.isCloudDetectionEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        if ((tempVar = agentConfig.get("transaction.trace.track.loop")) != null) {
            trackLoops = Boolean.parseBoolean(tempVar.toString());
        }

        if ((tempVar = agentConfig.get("data.exporter.enabled")) != null) {
            isDataExporterEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        if ((tempVar = agentConfig.get("art.enabled")) != null) {
            isARTEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        if ((tempVar = agentConfig.get("rt.include.async.time")) != null) {
            rtIncludeAsyncTime = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("data.retention");
        if (tempVar != null) {
            this.isDataCachingEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        tempVar = agentConfig.get("data.retention.time");
        if (tempVar != null) {
            // Parsed by setDataRetentionThreshold. A value it rejects leaves the threshold
            // unchanged.
            setDataRetentionThreshold(tempVar.toString());
        }
        
        tempVar = agentConfig.get("auto.appname.enabled");
        if (tempVar != null) {
            this.isAutoAppNameDetectionEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("append.profile.autoappname");
        if (tempVar != null) {
            this.canAppendProfileToAutoDetectedAppName = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("standardize.memory.pools");
        if (tempVar != null){
            this.standardizeMemoryPoolNames = Boolean.parseBoolean(tempVar.toString());
        }

        // Group name sources in order: a system property, application.group.name in the map, and
        // then APMINSIGHT_MONITOR_GROUP. It is stored only when the result is non-empty.
        tempVar = System.getProperty("site24x7.monitor.group", (String) agentConfig.get("application.group.name"));
        tempVar = StringUtils.isEmptyString((String) tempVar) ? System.getenv("APMINSIGHT_MONITOR_GROUP") : tempVar;
        if (!StringUtils.isEmptyString((String) tempVar)) {
            additionalAgentConfig.put("application.group.name", (String) tempVar);
        }

        tempVar = System.getProperty("site24x7.tags", (String) agentConfig.get("tags"));
        tempVar = StringUtils.isEmptyString((String) tempVar) ? System.getenv("APMINSIGHT_TAGS") : tempVar;
        try{
            Map<String, String> tagValues = new HashMap<>();
            if (!StringUtils.isEmptyString((String) tempVar)) {
                // Example: "env:prod,team:core" becomes {env=prod, team=core}. Each tag is split
                // at its first colon, so a value may contain ":". A tag with no colon throws, and
                // then the whole tags entry is removed.
                String[] tags = tempVar.toString().split(",");
                for(String tag : tags) {
                    String[] keyValue = tag.split(":", 2);
                    tagValues.put(keyValue[0], keyValue[1]);
                }
                additionalAgentConfig.put("tags", tagValues);
            }
        } catch(Exception e){
            logger.warn("Error while processing tags value. Exception: " + e.getMessage());
            additionalAgentConfig.remove("tags");
        }
    }

    /**
     * Reads custom_instrumentation.conf into a map from class to method-to-component entries, and
     * passes exclude.packages to InstrumentationFilter. Each part catches its own failures, so a
     * bad instrumentation file does not block the exclusion update.
     */
    void initAgentOneTimeConfValues(Map agentConfigProp) {
        try {
            //Initialize custom package instrumentation
            File customInstrumentationConf = new File(getInstanceDir(), "custom_instrumentation.conf");
            Map<String, String> props = (Map<String, String>) (Map) Utils.getContentAsProps(customInstrumentationConf);

            if(!props.isEmpty()) {
                Map<String, Map<String, String>> customInstrumentation = new HashMap<String, Map<String, String>>();   
                Map<String, String> methodsMap;
                for(Map.Entry<String,String> entry : props.entrySet()){
                	if(!entry.getKey().matches("com/calvodex/apminsight/agent.*|com/amazonaws.*")){ // Filters pattern starting with "com/calvodex/apminsight/agent" OR "com/amazonaws"
                        methodsMap = new HashMap<String, String>();
                        // Whitespace is removed, and the value is split at ":" into methods and
                        // component. "get, put : DB" gives {get=DB, put=DB}. "get" alone uses the
                        // component DEFAULT.
                        String[] methodComponent = entry.getValue().replaceAll("\\s+","").split(":"); // Segregates methods and component from properties value
                        String component = (methodComponent.length > 1) ? methodComponent[1] : "DEFAULT"; 
                        if(methodComponent.length > 0) {
                            for(String method :methodComponent[0].split(",")){
                            	// An empty entry, as in ":DB" or "get,,put", replaces every method
                            	// with "*" and instruments the whole class with that component.
                            	if(method.equals("")) {
                            		method = "*";
                            		methodsMap.clear();
                            		methodsMap.put(method, component);
                            		break;
                            	}
                                methodsMap.put(method, component);
                        }
                        }
                        else {
                            // Reached when the value is only ":". split drops the trailing empty
                            // parts, which leaves no elements at all.
                            methodsMap.put("*", "DEFAULT");
                    }

                      customInstrumentation.put(entry.getKey(), methodsMap);
                }
            }   
                if(!customInstrumentation.isEmpty()){
                    this.additionalAgentConfig.put("custom.instrumentation", customInstrumentation);
                    logger.info("Custom Instrumentation configurations read and ready to sent to server. " + customInstrumentation);
                } else {
                    logger.info("No custom instrumentation configured removing the stock conf file.");
                    // Reached only when the file had entries but every key was filtered out. The
                    // file is then deleted.
                    customInstrumentationConf.delete();
                }
            }
        } catch (Throwable th) {
            logger.log(Level.WARN, "Error in initializing custom package instrumentation", th);
        }
        try {
            String excludePackages = (String) agentConfigProp.get("exclude.packages");
            if(!StringUtils.isEmptyString(excludePackages)) {
                InstrumentationFilter.updateExclusionPattern(excludePackages);
            }
        }
        catch (Exception e) {
            logger.log(Level.WARN,"Exception in updating exclude patterns.", e);
        }
    }

    private String generateDTId() {
        if(distributedTracingId == null) {
            // Example: a 40-character key gives its last 12 characters as the id, while an
            // 11-character key leaves the id null.
            if(licenseKey==null || licenseKey.length()<12) {
                distributedTracingId = null ; 
            } else {
                distributedTracingId = licenseKey.substring(licenseKey.length()-12);
            }
        }
        return distributedTracingId ; 
    }
    

    public Map<String, Object> getVMEnvironment() {
        // A LinkedHashMap keeps the insertion order, so entries appear in the order they are
        // added. The OS and JVM, runtime and memory groups each have their own try block, so a
        // failure in one group does not stop the others.
        Map<String, Object> vmEnv = new LinkedHashMap<String, Object>();
	vmEnv.put("Agent Install Path", agentInstallDir.getAbsolutePath());
	vmEnv.put("Agent Version", getAgentFullVersion());
     
        if(this.lastKnownAgentShutdownTime != 0) {
                vmEnv.put("agent.shutdown.time",this.lastKnownAgentShutdownTime);
        }

        if (isVulnerableJarVersionCheckEnabled) {
            VulnerableJarVersionCollector vulnerableJarVersionCollector = VulnerableJarVersionCollector.getInstance();
            // Undetected jar versions are collected first, so the loop below can report them too.
            vulnerableJarVersionCollector.collectUndetectedJarVersions(); //collecting undetected jar versions

            for (Map.Entry<String, String> entry : vulnerableJarVersionCollector.getAllDetectedJarVersions()) {
					// Only the first space-separated token of the recorded version is reported, so
					// "2.17.1 extra" becomes "2.17.1".
					String version = entry.getValue().split(" ")[0];
					vmEnv.put(entry.getKey() + " Version", version);
                }
        }

        try{
        vmEnv.put("OS", System.getProperty("os.name"));
        vmEnv.put("OS Version", System.getProperty("os.version"));
        vmEnv.put("OS Arch", System.getProperty("os.arch"));
        vmEnv.put("Application Server", EnvironmentIdentifier.getAppServer().toString());
        vmEnv.put("JVM Name", System.getProperty("java.vm.name"));
        vmEnv.put("JVM Version", System.getProperty("java.vm.version"));
        vmEnv.put("Java Vendor", System.getProperty("java.vendor"));
        vmEnv.put("Java Version", System.getProperty("java.version"));
        this.logger.info("Java Version: " + System.getProperty("java.version"));
        vmEnv.put("Java Home", System.getProperty("java.home"));
        vmEnv.put("Class Version", System.getProperty("java.class.version"));
        vmEnv.put("IP", HostNameUtil.getIPAddresses());
        this.logger.info("Classpath: " + System.getProperty("java.class.path"));
        this.logger.info("Library Path: " + System.getProperty("java.library.path"));
        }catch(Throwable th){
            logger.log(Level.WARN, "JavAgentConfig - "+"Failed to collect jvm information. "+th);
        }
        try{
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            double classVersion = Double.parseDouble(System.getProperty("java.class.version"));
            if(classVersion < 53.0){  // bootclasspath is not supported from java9
                this.logger.info("Boot Classpath: " + runtimeMXBean.getBootClassPath());
            }
            this.logger.info("Java Arguments: " + runtimeMXBean.getInputArguments());
            vmEnv.put("Application Starttime", runtimeMXBean.getStartTime());
            // RuntimeMXBean names usually have the form pid@host, and the part before "@" is taken
            // as the process id.
            vmEnv.put("Jvm PID", runtimeMXBean.getName().split("@")[0]);
        } catch(Throwable th){
            logger.log(Level.WARN, "JavaAgentConfig - "+"Failed to get runtime information.", th);
        }

        try{
            MemoryUsage heapMemoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            // Memory sizes are converted from bytes to MB before they are stored.
            vmEnv.put("Heap Initial", JavaAgentUtil.convertBytesToMB(heapMemoryUsage.getInit()));
            vmEnv.put("Heap Maximum", JavaAgentUtil.convertBytesToMB(heapMemoryUsage.getMax()));
            MemoryUsage nonHeapMemoryUsage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
            vmEnv.put("Non-Heap Initial", JavaAgentUtil.convertBytesToMB(nonHeapMemoryUsage.getInit()));
            vmEnv.put("Non-Heap Maximum", JavaAgentUtil.convertBytesToMB(nonHeapMemoryUsage.getMax()));
        } catch(Throwable th){
            logger.log(Level.WARN, "JavaAgentConfig - "+"Failed to get heap/nonheap memory information.", th);
        }

        if(vmEnv.toString().length() >  25000){ // Conditions to reduce jvm payload size
            vmEnv.remove("Classpath");
            vmEnv.remove("Java Arguments");
        }

        return vmEnv;
    }

    public Map<String, Object> getAgentCollectorSyncConfValues(){
        if(new File(this.getInstanceDir(),"apminsight.conf").exists()){
            // Stripped on every call, not only while license.key is present: the key may come from
            // -Dapminsight.license.key or S247_LICENSE_KEY instead, and then the proxy password
            // and the other local keys would go to the collector.
            additionalAgentConfig.remove("license.key");
            additionalAgentConfig.remove("application.name");
            additionalAgentConfig.remove("behind.proxy");
            additionalAgentConfig.remove("proxy.server.host");
            additionalAgentConfig.remove("proxy.server.port");
            additionalAgentConfig.remove("proxy.auth.username");
            additionalAgentConfig.remove("proxy.auth.password");
            additionalAgentConfig.remove("apm.host");
            additionalAgentConfig.remove("apm.port");
            additionalAgentConfig.remove("apm.protocol.https");
            additionalAgentConfig.remove("agent.server.port");
            additionalAgentConfig.remove("apminsight.log.dir");
            additionalAgentConfig.remove("apminsight.log.level");
            additionalAgentConfig.remove("apminsight.console.logger");
            additionalAgentConfig.remove("hostlicense.apply");
            additionalAgentConfig.remove("use.actual.hostname");
            additionalAgentConfig.remove("context.monitoring.enabled");
            additionalAgentConfig.remove("capture.jvm.metrics");
            // Returns null when nothing is left after the local keys are removed. When the conf
            // file is absent, the map is returned without any keys removed.
            if(this.additionalAgentConfig.isEmpty()){
                return null;
            }
            // The live map is modified and returned, not a copy.
            // Without a listener, the conf file's own time is the one the listener would hold.
            this.additionalAgentConfig.put("last.modified.time", configListener != null ? configListener.getLastModifiedTime() : new File(this.getInstanceDir(),"apminsight.conf").lastModified());
        }
        JavaAgent.logger.info("Additional config : "+this.additionalAgentConfig.toString());
        return additionalAgentConfig;
    }

    public void writeAgentInfo(ContextInfo info) {
        // A context without an id has nothing worth saving, so no file is written.
        if (StringUtils.isEmptyString(info.getInstanceID())) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("agent.id", "" + info.getInstanceID());
        p.setProperty("agent.state", info.getInstanceState().toString());
        p.setProperty("agent.version", getAgentFullVersion());
        p.setProperty("host.type", EnvironmentIdentifier.getHostType()); // the environment the agent runs in
        if (agentServerPort != -1) p.setProperty("agent.server.port", String.valueOf(agentServerPort)); // read back by initAgentInfoValues; -1 (unset) is not stored
        // The delete time is written only in the MARKED_FOR_DELETE state, which is when
        // initAgentInfoValues needs it.
        if (info.getInstanceState() == AgentState.MARKED_FOR_DELETE) {
            p.setProperty("agent.deleted.time", String.valueOf(info.agentMarkedForDeleteTime));
        }
        String contextName = info.getContextName();
        String filePath = getInstanceDir() +File.separator;
        if (!contextName.isEmpty()) {
            // Example: the context "/shop" is saved to
            // <instanceDir>/apminsight_monitors/shop/apminsight.info, and the default context ""
            // is saved to <instanceDir>/apminsight.info.
            filePath = filePath + "apminsight_monitors" + File.separator + contextName.substring(1) + File.separator;
        }
        try {
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            filePath = filePath + "apminsight.info";
            Utils.writePropsAsFile(p, filePath);
            logger.info("Agent info successfully updated at " + filePath);
            FileUtil.changePermissions(filePath);
            // Once the instance directory holds its own info file, the older copy in the install
            // directory is deleted so the next start cannot restore it.
            if (!agentInstallDir.equals(getInstanceDir()) && new File(agentInstallDir,"apminsight.info").exists() && new File(getInstanceDir(),"apminsight.info").exists() ){
                /*
                 *  delete the old one from agent install path after writing in instance dir
                 */
                new File(agentInstallDir,"apminsight.info").delete();
            }
        } catch (SecurityException se) {
            logger.warn("Unable to set user permissions for info file: " + filePath);
        }catch(Throwable ex){
            logger.warn("Unable to write the agent info at "+filePath+". Exception: "+ex.getMessage()+"APM Insight will continue to work keeping agent info in memory");
        }
    }

    public void refreshNow() {
        if (this.configListener != null) {
            try {
                // Runs the listener's check immediately. Any failure is only logged, so callers
                // never see an exception.
                this.configListener.execute();
            } catch (Throwable th) {
                logger.warn("Unable to execute configListener. Exception: " + th.getMessage());
            }
        }
    }

    public void reinit() {
        if (isDebugModeEnabled) {
            // The debug config is layered onto a copy of agentUserConfig, so debug values override
            // user values and agentUserConfig itself is left unchanged.
            Map<String, Object> customConfig = new HashMap<String, Object>(agentUserConfig);
            customConfig.putAll((Map) AgentDebugModeConfig.getInstance().getConfig());
            initAgentConfValues(customConfig);
        }
        else {
            initAgentConfValues(agentUserConfig);
        }
    }

    public int getAgentPollingInterval() {
        return agentPollingInterval;
    }

    public boolean isProxyEnabled() {

        return isBehindProxy;
    }

    public String getTempChecksumURL() {
        return tempChecksumURL;
    }

    public String getTempAgentDownloadURL() {
        return tempDownloadURL;
    }

    public AgentLogger getLogger() {
        return logger;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

	public boolean updateNewLicenseKey(String newLicenseKey) {
		try {
			File confFile = new File(getInstanceDir(), "apminsight.conf");
			if (!confFile.exists()) {
				// With no conf file, the encrypted key is kept as a system property, where
				// initAgentRuntimeConfig looks for it. The field itself holds the plain key.
				System.setProperty("apminsight.license.key", SecurityUtil.encryptString(newLicenseKey, null, null));
				logger.info("New license key successfully updated for -Dapminsight.license.key");
			} else {
				Properties configProps = Utils.getContentAsProps(confFile);
				configProps.setProperty("license.key", SecurityUtil.encryptString(newLicenseKey, null, null));
				logger.info("New license key successfully updated at " + confFile.getAbsolutePath());
				// The new key is encrypted and written back into apminsight.conf together with its
				// other properties.
				FileUtil.refillPropertiesFile(confFile, configProps, true);
			}
			this.licenseKey = newLicenseKey;
			return true;
		} catch (Exception e) {
			JavaAgent.logger.warn("Exception in updating new license key" + e.getMessage());
        }
		// On failure the old key stays in memory and false is returned.
		return false;
    }

    public String[] getAPMHost() {
        return apmHost;
    }

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    public boolean isDesktopApp() {
        // Only whether the APMDesktop property exists matters; its value is never read.
        return System.getProperty("APMDesktop")!=null;
    }

    public File getAgentInstallDir(){
        return this.agentInstallDir;
    }

    public String getApminsightPkg(){
        return APMINSIGHT_PKG;
    }

    public String getApplicationName(){
        return this.applicationName;
    }

    public int getAgentServerPort() {
        return agentServerPort;
    }

    public void setAgentServerPort(int agentServerPort) {
        this.agentServerPort = agentServerPort;
    }

    public File getInstanceDir(){
        return this.instanceDir;
    }

    public void setInstanceDir(String instanceDirPath){
        this.instanceDir = new File(instanceDirPath);
    }

    public String getStartupLogDir() {
        return this.startupLogDir;
    }

    public LoggingConfig getLoggingConfig(){
        return loggingConfig;
    }

    public byte printAgentStatistics(){
        return printStatistics;
    }

    public int getTrackerStoreSize() {
        return this.trackerStoreSize;
    }

    public int getMaxWebMetricStoreSize() {
        return this.maxWebMetricStoreSize;
    }

    public int getMaxBackgroundMetricStoreSize() {
        return maxBackgroundMetricStoreSize;
    }

    public int getMaxDBMetricStoreSize() {
        return this.maxDBMetricStoreSize;
    }

    public int getMaxCustomMetricStoreSize() {
        return maxCustomMetricStoreSize;
    }

    public int getSeqTraceStoreSize() {
        return seqTraceStoreSize;
    }

    public int getJvmPollingInterval(){
        // Converts minutes to seconds: 5 becomes 300.
        return jvmPollingInterval*60;
    }

    public boolean isCaptureJVMMetricsEnabled() {
	    return isCaptureJVMMetricsEnabled;
    }

    public String getCharsetEncoding() {
        return this.charsetEncoding;
    }

    public Integer getDropThreshold(final String seqNameSpace) {
        try {
            // Returns null when auto-detection is off or when no threshold has been stored for
            // that transaction yet.
            if(dropThresholdPerTxn == null ) return null;
            return this.dropThresholdPerTxn.get(seqNameSpace);
        }
        catch (Exception e) {
            logger.log(Level.WARN, "Error occurred in get operation in LRUMap. Exception: ", e);
        }
        return null;
    }

    public Integer setDropThreshold(final String seqNameSpace, final Integer dropThreshold) {
        try {
            // A null threshold is ignored and nothing is stored.
            if(dropThreshold == null) return null;
            return this.dropThresholdPerTxn.put(seqNameSpace, dropThreshold);
        }
        catch (Exception e) {
            logger.log(Level.WARN,"Error occurred in put operation in LRUMap. Exception: ", e);
        }
        return null;
    }

    public void clearDropThreshold() {
        if(dropThresholdPerTxn != null) {
            this.dropThresholdPerTxn.clear();
            logger.debug("Auto drop tracker threshold per transaction data is cleared");
        }
    }

    public boolean isAutoDetectDropThresholdEnabled() {
        return autoDetectDropThresholdEnabled ;
    }

    // Displays agent version in required format
    public static String getAgentFullVersion() {
        return AGENT_MAJOR_VERSION + "." + AGENT_MINOR_VERSION;
    }

    public boolean isCaptureJmxMetricsEnabled() {
	return this.isCaptureJmxMetricsEnabled;
    }

    public boolean isContextMonitoringEnabled() {
        return isContextMonitoringEnabled;
    }
    public int getSmartSamplerCPUThreshold() {
        return smartSamplerCPUThreshold;
    }

    public int getSmartSamplerMemoryThreshold() {
        return smartSamplerMemoryThreshold;
    }

    public boolean isSmartSamplingEnabled() {
        return this.isSmartSamplingEnabled;
    }

    public boolean isSmartPackageFilterEnabled() {
        return this.isSmartPackageFilterEnabled;
    }

    public int getComponentsPerTxnLimit() {
        return this.componentsPerTxnLimit;
    }

    public void updateAdditionalAgentConfig(Map config) { // additional agent configuration of the user is updated
        // Replaces the whole contents of the map, but keeps the same map object that other code
        // may already hold.
        this.additionalAgentConfig.clear();
        this.additionalAgentConfig.putAll(config);
    }

    public void updateAgentUserConfig(Map config) { // user added agent configuration
        // Merges the new entries into the existing ones; keys are only added or overwritten, never
        // removed.
        this.agentUserConfig.putAll(config);
    }

    public Map<String, Object> getAgentUserConfig() { // user added agent configuration data
        return this.agentUserConfig;
    }

    public boolean isDebugModeEnabled() {
        return isDebugModeEnabled;
    }

    public void enableDebugMode() {
        // The flag must be set before reinit so that reinit layers the debug config on top of the
        // user values.
        isDebugModeEnabled = true;
        try {
            reinit();
            scheduleDebugModeDisableTask();
            logger.info("DEBUG mode has been enabled.");
        } catch (Throwable th) {
            logger.log(Level.WARN, "Error Occurred while enabling debug mode. Exception: ", th);
        }
    }

    public void scheduleDebugModeDisableTask() {
        int debugModeDuration = AgentDebugModeConfig.getInstance().getDebugModeDuration();
        // Each call creates its own single-thread executor. The task shuts that executor down when
        // it finishes.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("apminsight-debug-mode");
                // The flag is cleared first so that reinit applies only the user config.
                // debug_mode.conf is then rewritten with agent.debug.mode=false, and the
                // listener's last modified time is updated after that write.
                isDebugModeEnabled = false;
                try {
                    reinit();
                    File debugFile = new File(getInstanceDir(), "debug_mode.conf");
                    Map<String, String> resetConfig = new HashMap<String, String>();
                    resetConfig.put("agent.debug.mode", "false");
                    FileUtil.refillPropertiesFile(debugFile, resetConfig, false);
                    if (configListener != null) {
                        configListener.updateLastModifiedTime();
                    }
                    logger.info("Debug mode disabled. Agent configurations resetted to user-defined values");
                } catch (Throwable th) {
                    logger.log(Level.WARN, "Error Occurred while disabling debug mode. Exception: ", th);
                }
                // One executor per activation: its thread ends with its only task.
                executorService.shutdown();
            }
        }, debugModeDuration, TimeUnit.SECONDS);
        logger.info("DEBUG mode disable task scheduled to execute in " + debugModeDuration + " seconds.");
    }

    public boolean isVulnerableJarVersionCheckEnabled() {
        return isVulnerableJarVersionCheckEnabled;
    }

    public boolean isThreadProfilingEnabled() {
        return this.isThreadProfilingEnabled;
    }

    public boolean isDiagnosticLoggingEnabled() {
        return this.isDiagnosticLoggingEnabled;
    }

    public int getThreadProfilingDuration() {
        return this.threadProfilingDuration;
    }

    public int getThreadSamplingInterval() {
        return this.threadSamplingInterval;
    }

    public int getThreadProfilingInterval() {
        return this.threadProfilingInterval;
    }

    public int getTopNMethodsToInstrumentCount() {
        return this.topNMethodsToInstrumentCount;
    }

    public int getProfilingStacktraceDepth() {
        return this.profilingStacktraceDepth;
    }

    public String getDistributedTracingId() {
        return distributedTracingId;
    }

    public boolean isUseActualHostname() {
        return useActualHostname;
    }

    public boolean isEnableHostLicense() {
        return enableHostLicense;
    }

    public boolean isAppManagerAgent(){
        return isAppManagerAgent;
    }

    public ProxyConfig getProxyConfig(){
        return this.proxyConfig;
    }

    public boolean isDataCompressionEnabled() {
        return isDataCompressionEnabled;
    }

    public boolean isForceStopRumInjection() {
        return forceStopRumInjection;
    }

    public boolean isCloudDetectionEnabled() {
        return isCloudDetectionEnabled;
    }
     
    public boolean shouldTrackLoops() {
        return this.trackLoops;
    }

    public boolean isDataExporterEnabled() {
        return this.isDataExporterEnabled;
    }

    public boolean isARTEnabled() {
        return this.isARTEnabled;
    }

    /**
     * Whether a transaction's response time runs to the end of its last async task.
     */
    public boolean shouldRtIncludeAsyncTime() {
        return this.rtIncludeAsyncTime;
    }

    public boolean isAutoAppNameDetectionEnabled() {
        return isAutoAppNameDetectionEnabled;
    }

    public boolean canAppendProfileToAutoDetectedAppName() {
        return canAppendProfileToAutoDetectedAppName;
     	}

     	public boolean isDataCachingEnabled() {
     		return isDataCachingEnabled;
     	}
     	
     	public void setDataRetentionThreshold(String valUnits) {
            try {
                // The last character selects the unit, in either case. "2D" gives 2 × 86400000 =
                // 172800000 ms, "3h" gives 10800000 ms and "30M" gives 1800000 ms.
                switch (Character.toUpperCase(valUnits.charAt(valUnits.length()-1))) {
                    case 'D':
                        dataRetentionThreshold = Long.parseLong(valUnits.substring(0,valUnits.length()-1)) * 86400000 ;
                        break;
                    case 'H':
                        dataRetentionThreshold = Long.parseLong(valUnits.substring(0,valUnits.length()-1)) * 3600000 ;
                        break;
                    case 'M':
                        dataRetentionThreshold = Long.parseLong(valUnits.substring(0,valUnits.length()-1)) * 60000 ;
                        break;
                    default:
                        // Reached for other suffixes such as "10S". The current threshold stays as
                        // it is.
                        JavaAgent.logger.warn("Data retention threshold not in accepted format [<value><unit>] (Units : M(minutes)/H(hours)/D(days) ). Proceeding with default threshold of 1 hour");
                }
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                // An empty value or a non-numeric value part keeps the current threshold too.
                JavaAgent.logger.warn("Data retention threshold not in accepted format [<value><unit>] (Units : M(minutes)/H(hours)/D(days) ). Proceeding with default threshold of 1 hour");
            }
        }
     	
     	public long getDataRetentionThreshold() {
     		return dataRetentionThreshold;
     	}

     	private String constructAndgetLogFileName(String logtype) {
         String LOG_FILE_NAME_DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss_Z";
 	    StringBuilder logFileName = new StringBuilder("apminsight_");
 	    logFileName.append(logtype+"_");
 	    // Example result: apminsight_agent_<yyyy-MM-dd-HH-mm-ss_Z>_<pid>.log. The Z pattern adds
 	    // the zone offset, and the process id separates JVMs that start in the same second.
 	    logFileName.append(new SimpleDateFormat(LOG_FILE_NAME_DATE_FORMAT).format(new Date(System.currentTimeMillis())));
 	    logFileName.append('_');
 	    logFileName.append(JavaAgentUtil.getJvmProcessId());
 	    logFileName.append(".log");
 	    return logFileName.toString();
     }

    /**
     * Writes AppName, InstanceDir, RegisteredPort and CreationTime to
     * <home>/APM_Java_Instances/<instanceKey>.json. An existing file is never overwritten, so the
     * first registration is kept and initInstanceFromJson restores it on every later start.
     */
    public void construct_write_instances_json() {
        File apmInstancesJson = new File(agentHomePath,"APM_Java_Instances"); // tracking the agent home path
        if( !apmInstancesJson.exists() )
            apmInstancesJson.mkdirs(); // if folder doesn't exist, then create a new folder for storing the instances JSON file
        apmInstancesJson = new File(apmInstancesJson+File.separator+instanceKey+".json"); // json file for each "instanceKey"
        if(!apmInstancesJson.exists()){
            Map<String, String> thisinstance = new HashMap<>();
            thisinstance.put("AppName",getApplicationName());
            thisinstance.put("InstanceDir",getInstanceDir().getAbsolutePath());
            thisinstance.put("RegisteredPort",String.valueOf(getAgentServerPort()));
            thisinstance.put("CreationTime",String.valueOf(System.currentTimeMillis()));
            if(StringUtils.isEmptyString(instanceKey)){
                instanceKey = getValidInstanceKey(instanceKey);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.putAll(thisinstance);
            try(FileWriter fileWriter = new FileWriter(apmInstancesJson)){
                JSONValue.writeJSONString(jsonObject,fileWriter);
                JavaAgent.logger.info("Instance details successfully updated to file: "+apmInstancesJson.getAbsolutePath());
            }
            catch (IOException e) {
                JavaAgent.logger.warn("Exception occured when writing to instance json file. "+e.getMessage());
            }
        }
}

private void initInstanceFromJson() {
        File apmInstancesJson = null;
        // The key is recomputed from the working directory, so JVMs started from the same
        // directory share one JSON file.
        instanceKey = getValidInstanceKey(instanceKey);
        apmInstancesJson = new File(agentHomePath+File.separator+"APM_Java_Instances"+File.separator+instanceKey+".json");
        if(apmInstancesJson.exists()){
            Map<String, String> thisinstance = null;
            JSONParser parser = new JSONParser();
            try (FileReader fileReader = new FileReader(apmInstancesJson)){
                JSONObject jobj = (JSONObject) parser.parse(fileReader);
                thisinstance = (Map<String, String>)jobj;
            }
            catch (IOException | ParseException e) {
                // A read or parse failure is printed and ignored, and startup keeps the install
                // directory and the values it already has.
                JavaAgentUtil.print("Exception occured when reading from instance json file:"+apmInstancesJson.getAbsolutePath()+" "+e.getMessage());
            }
            if(thisinstance != null && !thisinstance.isEmpty()) {
                if(StringUtils.isEmptyString(this.applicationName)) {
                    this.applicationName = thisinstance.get("AppName");
                }
                // The stored port replaces any earlier port, but a name that was already set is
                // kept.
                agentServerPort = Integer.valueOf(thisinstance.get("RegisteredPort").toString());
                instanceDir = new File(thisinstance.get("InstanceDir"));
            }
        }
    }

    	/*
    	Whether memory pool names should be standardized instead of using the collector specific names
    	*/
    	public boolean shouldStandardizeMemoryPoolNames(){
    		return standardizeMemoryPoolNames;
    	}

    	/**
    	 * Deletes background_transaction.conf, renames custom_instrumentation.conf to
    	 * instrumentation.conf, and rewrites apminsight.conf without application.group.name and
    	 * tags. Any failure is logged and the files stay as they were at that point.
    	 */
    	public void removeNonNativeConfigs(){
        try {
            File confFile = new File(this.getInstanceDir(), "background_transaction.conf");
            if (confFile.exists()) {
                confFile.delete();
                JavaAgent.logger.info("background_transaction.conf file has been deleted successfully.");
            }

            confFile = new File(this.getInstanceDir(), "custom_instrumentation.conf");
                if (confFile.exists()) {
                    boolean isSuccess = confFile.renameTo(new File(this.getInstanceDir(), "instrumentation.conf"));
                    JavaAgent.logger.info("custom_instrumentation.conf file has been renamed: " + isSuccess);
                }

            confFile = new File(this.getInstanceDir(), "apminsight.conf");
            Properties agentConfigProps = Utils.getContentAsProps(confFile);
            agentConfigProps.remove("application.group.name");
            agentConfigProps.remove("tags");

            BufferedReader br = new BufferedReader(new FileReader(confFile));
            String line;
            StringBuffer fileContent = new StringBuffer();
            while((line = br.readLine()) != null) {
            if(line.startsWith("#")){
                fileContent.append(line);
            } else {
                        // The trailing space keeps a line such as "key=" from splitting into one
                        // part, so keys with empty values are still treated as key/value lines and
                        // kept.
                        line = line + " ";
                        String keyValue[] = line.split("=");
                        if (keyValue.length == 1) {
                            keyValue = line.split(":");
                        }
                        if(keyValue.length != 1){
                            // A line whose key is not in the filtered properties is dropped; a
                            // "tags=a:b" line disappears this way. Comment lines and lines with no
                            // separator are kept.
                            if(agentConfigProps.getProperty(keyValue[0].trim()) == null){
                                continue;
                            }
                        }
                        fileContent.append(line.trim());
                    }
                fileContent.append('\n');
                }
            br.close();
            // An empty result would blank the conf file, so nothing is written in that case.
            if(fileContent.length() == 0){
                JavaAgent.logger.warn("Error while updating conf file, content is empty. Aborting write operation to conf file");
                return;
            }
            BufferedWriter out = new BufferedWriter(new FileWriter(confFile));
            out.write(fileContent.toString());
            out.close();
            JavaAgent.logger.info("All additional config properties are removed from apminsight.conf file");
            if (configListener != null) {
                configListener.updateLastModifiedTime();
            }
        } catch (Throwable th){
            JavaAgent.logger.warn("Error occurred while removing non-native configurations. Exception: "+th.getMessage());
        }

    }

    public void setApplicationName(String appName){
        this.applicationName = appName;
    }

    public String getValidInstanceKey(String instanceKey) {
        instanceKey = System.getProperty("user.dir");
        // Example: a working directory of "/srv/app.v1" becomes "_srv_app_v1". When user.dir is
        // empty, sun.java.command or the first classpath entry is used instead.
        instanceKey = StringUtils.isEmptyString(instanceKey) ? System.getProperty("sun.java.command", System.getProperty("java.class.path").split(":")[0]) : instanceKey;
        instanceKey = instanceKey.replaceAll("[/:\\\\.]","_");
        return instanceKey;
    }

    /** adding tags from system props
     *  if needed app name detection is initiated here
     */
    public void setConfigsBeforeConnect() {
        String identifiedAppName;
        AppNameDetector.addMonitorTagsfromSysProps();

        // Auto-detection runs only when no source has supplied an application name. If the
        // detected profile tag is "prod" and appending is on, "orders" becomes "orders-prod".
        if (StringUtils.isEmptyString(this.applicationName) && isAutoAppNameDetectionEnabled()) {
            identifiedAppName = AppNameDetector.identifyAppName();
            if (!StringUtils.isEmptyString(identifiedAppName)) {
                if (canAppendProfileToAutoDetectedAppName()) {
                    identifiedAppName = (AppNameDetector.getIdentifiedTags().get("profile")!= null ) ? (identifiedAppName+"-"+AppNameDetector.getIdentifiedTags().get("profile")) : identifiedAppName;
                }
                setApplicationName(identifiedAppName);
            }
        }

        if (AppNameDetector.getIdentifiedTags() != null && !AppNameDetector.getIdentifiedTags().isEmpty()) {
            // putIfAbsent keeps tags already set from the conf, system properties or environment,
            // so detected tags are used only when there are none.
            additionalAgentConfig.putIfAbsent("tags", AppNameDetector.getIdentifiedTags());
        }
    }

    private void setOneAgentConfigs (String oneConfFilePath, Properties oneConfProp){
        logger.info("Java Agent has been added from OneAgent.");
        // Detection is turned on even when the file is missing. initAgentConfValues runs later and
        // can still turn it off through auto.appname.enabled.
        this.isAutoAppNameDetectionEnabled = true;
        File oneAgentConf = new File(oneConfFilePath);
        if (oneAgentConf.exists()) {
            try {
                oneConfProp.putAll(Utils.getContentAsProps(oneAgentConf));
            } catch (IOException e) {
                logger.warn("Unable to read props from one agent conf file at " + oneAgentConf.toString());
            }
        } else {
            logger.warn("OneAgentConf "+oneAgentConf.getAbsolutePath()+" doesn't exist!");
        }
    }

}
