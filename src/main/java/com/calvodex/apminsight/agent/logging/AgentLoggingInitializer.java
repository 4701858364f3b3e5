package com.calvodex.apminsight.agent.logging;

import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.apache.logging.log4j.Logger;
import com.calvodex.org.apache.logging.log4j.core.Appender;
import com.calvodex.org.apache.logging.log4j.core.LoggerContext;
import com.calvodex.org.apache.logging.log4j.core.appender.ConsoleAppender;
import com.calvodex.org.apache.logging.log4j.core.appender.RollingFileAppender;
import com.calvodex.org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import com.calvodex.org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import com.calvodex.org.apache.logging.log4j.core.config.AbstractConfiguration;
import com.calvodex.org.apache.logging.log4j.core.config.Configuration;
import com.calvodex.org.apache.logging.log4j.core.config.ConfigurationSource;
import com.calvodex.org.apache.logging.log4j.core.config.LoggerConfig;
import com.calvodex.org.apache.logging.log4j.core.layout.PatternLayout;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Configures log4j2 for the agent, in code (there is no log4j2 configuration file).
 *
 * The agent logs through a LoggerContext of its own: it is never registered with log4j2's
 * context selector, reads no configuration file and installs no shutdown hook, so the
 * application's logging is not touched, and the agent can log until its own shutdown hook ends.
 *
 * Each initialize builds a new configuration and swaps it in: the new destination is opened
 * first, then the old one is closed. The loggers of CONSOLE_LOGGER, STARTUP_LOGGER and
 * AGENT_LOGGER all write to the destination of the configuration initialised last, so a logger
 * obtained earlier (e.g. the startup logger kept by some class) follows the switch to the agent
 * log.
 *
 * log4j2 finds its plugins (layouts, converters, lookups) through a plugin index file; the agent's
 * relocated copy is built with an index name of its own, so an application's log4j-core on the
 * same class path never mixes its entries with the agent's.
 */
public final class AgentLoggingInitializer {

    private static final AgentLoggingInitializer INSTANCE = new AgentLoggingInitializer();

    private static final String CONTEXT_NAME = "apminsight-agent";

    // %throwable prints plain stack traces; the extended form would load classes to find their jars.
    private static final String LOG_PATTERN = "[%d{yyyy-MM-dd HH:mm:ss.SSS Z}][%-5level][%t] %msg%n%throwable";

    // Size at which a log file rolls over.
    private static final String MAX_FILE_SIZE = "10 MB";

    // The loggers that carry the agent log; they share its destination and level.
    private static final LoggingConfig[] AGENT_LOG_CONFIGS = {
            LoggingConfig.CONSOLE_LOGGER, LoggingConfig.STARTUP_LOGGER, LoggingConfig.AGENT_LOGGER
    };

    private LoggerContext context;

    // The configuration whose destination the agent log uses; null before the first initialize.
    private LoggingConfig agentLogConfig;

    private AgentLoggingInitializer() {
    }

    public static AgentLoggingInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * Points the agent log at the destination and level of the given configuration.
     * @throws FatalException when the destination cannot be set up; the previous one then stays
     */
    public synchronized void initialize(LoggingConfig config) throws FatalException {
        AgentLogConfiguration newConfiguration = null;
        try {
            LoggerContext ctx = getContext();
            newConfiguration = new AgentLogConfiguration(ctx, config);
            ctx.setConfiguration(newConfiguration);
            agentLogConfig = config;
        } catch (Throwable th) {
            // Closes whatever the failed configuration had already opened.
            if (newConfiguration != null) {
                try {
                    newConfiguration.stop();
                } catch (Throwable ignore) {
                    // nothing more to release
                }
            }
            throw new FatalException("Unable to initialize agent logging for " + config.getLoggerName() + ": " + th, th);
        }
    }

    synchronized Logger getLog4jLogger(String name) {
        return getContext().getLogger(name);
    }

    /**
     * Sets the level of a configuration and applies it at once. A level set on any agent log
     * logger applies to all of them.
     */
    synchronized void setLevel(LoggingConfig config, Level level) {
        config.setLevel(level);
        if (agentLogConfig != null) {
            agentLogConfig.setLevel(level);
        }
        if (context == null) {
            return;
        }
        Configuration configuration = context.getConfiguration();
        for (LoggingConfig agentLog : AGENT_LOG_CONFIGS) {
            configuration.getLoggerConfig(agentLog.getLoggerName()).setLevel(level);
        }
        context.updateLoggers();
    }

    private LoggerContext getContext() {
        if (context == null) {
            LoggerContext ctx = new LoggerContext(CONTEXT_NAME);
            // Given an explicit configuration, so log4j2 looks for no configuration file. Not
            // start(Configuration): that checks the context's initial default configuration and
            // so installs log4j2's shutdown hook, which stops the agent log during the agent's own.
            ctx.setConfiguration(new AgentLogConfiguration(ctx, null));
            context = ctx;
        }
        return context;
    }

    /**
     * The configuration of the agent's context: the agent log loggers to the agent log
     * destination, and the root logger off. Nothing goes to an appender of the application.
     */
    private static final class AgentLogConfiguration extends AbstractConfiguration {

        private final LoggingConfig agentLog;

        AgentLogConfiguration(LoggerContext ctx, LoggingConfig agentLog) {
            super(ctx, ConfigurationSource.NULL_SOURCE);
            this.agentLog = agentLog;
            // The agent stops logging when the JVM stops, after its own shutdown hook.
            this.isShutdownHookEnabled = false;
            setName(CONTEXT_NAME);
        }

        @Override
        protected void doConfigure() {
            getRootLogger().setLevel(Level.OFF);

            Appender agentAppender = agentLog == null ? null : createAppender(agentLog);
            Level agentLevel = agentLog == null ? Level.INFO : agentLog.getLevel();
            for (LoggingConfig config : AGENT_LOG_CONFIGS) {
                LoggerConfig loggerConfig = new LoggerConfig(config.getLoggerName(), agentLevel, false);
                if (agentAppender != null) {
                    loggerConfig.addAppender(agentAppender, null, null);
                }
                addLogger(config.getLoggerName(), loggerConfig);
            }
        }

        private Appender createAppender(LoggingConfig config) {
            PatternLayout layout = PatternLayout.newBuilder()
                    .withPattern(LOG_PATTERN)
                    .withConfiguration(this)
                    .withCharset(Charset.forName("UTF-8"))
                    .build();
            Appender appender;
            if (config.isConsole()) {
                appender = ConsoleAppender.newBuilder()
                        .setName(config.getLoggerName())
                        .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
                        .setLayout(layout)
                        .setConfiguration(this)
                        .build();
            } else {
                File dir = new File(config.getLogDir());
                if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                    throw new IllegalStateException("Unable to create log directory " + dir.getAbsolutePath());
                }
                String fileName = new File(dir, config.getLogFileName()).getAbsolutePath();
                // Rolled files are name.1 (newest) up to name.(count-1).
                DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder()
                        .withMin("1")
                        .withMax(String.valueOf(Math.max(1, config.getLogFileCount() - 1)))
                        .withFileIndex("min")
                        .withConfig(this)
                        .build();
                appender = RollingFileAppender.newBuilder()
                        .setName(config.getLoggerName())
                        .withFileName(fileName)
                        .withFilePattern(escapeFilePattern(fileName) + ".%i")
                        .withAppend(true)
                        .withPolicy(SizeBasedTriggeringPolicy.createPolicy(MAX_FILE_SIZE))
                        .withStrategy(strategy)
                        .setImmediateFlush(true)
                        .setLayout(layout)
                        .setConfiguration(this)
                        .build();
            }
            if (appender == null) {
                throw new IllegalStateException("Unable to open log destination for " + config.getLoggerName());
            }
            addAppender(appender);
            return appender;
        }

        // A path is literal text in a file pattern: "%" and "${" would otherwise be interpreted.
        private static String escapeFilePattern(String path) {
            return path.replace("%", "%%").replace("${", "$${");
        }
    }
}
