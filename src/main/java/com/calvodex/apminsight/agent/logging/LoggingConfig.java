package com.calvodex.apminsight.agent.logging;

import com.calvodex.org.apache.logging.log4j.Level;

/**
 * The agent's logging destinations. There are four fixed, mutable instances:
 * - CONSOLE_LOGGER: agent log to standard output (apminsight.console.logger=true);
 * - STARTUP_LOGGER: agent log to a file until the instance directory is known;
 * - AGENT_LOGGER: agent log to a file in the instance directory;
 * - DIAGNOSTIC_LOGGER: names the diagnostics files, which JavaAgentConfig moves along with the
 *   startup logs; no agent code logs to it.
 * JavaAgentConfig sets the directory, file name and level, then hands the instance to
 * AgentLoggingInitializer, which applies it. Only one of the first three is active at a time.
 * Files roll over by size: the current file is name, older ones name.1, name.2 ... with at most
 * getLogFileCount() files in all.
 */
public final class LoggingConfig {

    public static final LoggingConfig CONSOLE_LOGGER = new LoggingConfig("apminsight-console", true, 1);

    public static final LoggingConfig STARTUP_LOGGER = new LoggingConfig("apminsight-startup", false, 5);

    public static final LoggingConfig AGENT_LOGGER = new LoggingConfig("apminsight-agent", false, 10);

    public static final LoggingConfig DIAGNOSTIC_LOGGER = new LoggingConfig("apminsight-diagnostic", false, 5);

    private final String loggerName;

    private final boolean isConsole;

    private final int logFileCount;

    private volatile String logDir;

    private volatile String logFileName;

    private volatile String logFileNamePattern;

    private volatile Level level = Level.INFO;

    private volatile AgentLogger logger;

    private LoggingConfig(String loggerName, boolean isConsole, int logFileCount) {
        this.loggerName = loggerName;
        this.isConsole = isConsole;
        this.logFileCount = logFileCount;
    }

    public LoggingConfig setLogDir(String logDir) {
        this.logDir = logDir;
        return this;
    }

    public LoggingConfig setLogFileName(String logFileName) {
        this.logFileName = logFileName;
        return this;
    }

    /**
     * A regular expression matching this destination's file names, rolled ones included.
     */
    public LoggingConfig setLogFileNamePattern(String logFileNamePattern) {
        this.logFileNamePattern = logFileNamePattern;
        return this;
    }

    /**
     * The level applied when this configuration is (re)initialised. A null level is ignored.
     */
    public void setLevel(Level level) {
        if (level != null) {
            this.level = level;
        }
    }

    /**
     * The logger writing to this destination. The same object is returned every time; it follows
     * later re-initialisations.
     */
    public AgentLogger getLogger() {
        AgentLogger current = logger;
        if (current == null) {
            synchronized (this) {
                current = logger;
                if (current == null) {
                    current = new AgentLogger(this, AgentLoggingInitializer.getInstance().getLog4jLogger(loggerName));
                    logger = current;
                }
            }
        }
        return current;
    }

    /**
     * A constant per instance, so callers may compare it with ==.
     */
    public String getLoggerName() {
        return loggerName;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public int getLogFileCount() {
        return logFileCount;
    }

    String getLogDir() {
        return logDir;
    }

    Level getLevel() {
        return level;
    }

    boolean isConsole() {
        return isConsole;
    }

    @Override
    public String toString() {
        return loggerName;
    }
}
