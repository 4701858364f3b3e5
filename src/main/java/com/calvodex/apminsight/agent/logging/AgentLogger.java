package com.calvodex.apminsight.agent.logging;

import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.apache.logging.log4j.Logger;

/**
 * The agent's logger. It delegates to a log4j2 logger of the agent's own logging context (see
 * AgentLoggingInitializer), never to the application's logging. Messages take "{}" parameters as
 * log4j2 does. Instances come from LoggingConfig.getLogger().
 */
public class AgentLogger {

    private final LoggingConfig config;

    private final Logger logger;

    AgentLogger(LoggingConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    public void trace(String message) {
        logger.trace(message);
    }

    public void trace(String message, Object... params) {
        logger.trace(message, params);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(String message, Object... params) {
        logger.debug(message, params);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable th) {
        logger.warn(message, th);
    }

    public void warn(String message, Object... params) {
        logger.warn(message, params);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable th) {
        logger.error(message, th);
    }

    public void fatal(String message) {
        logger.fatal(message);
    }

    public void fatal(String message, Throwable th) {
        logger.fatal(message, th);
    }

    public void log(Level level, String message) {
        logger.log(level, message);
    }

    public void log(Level level, String message, Throwable th) {
        logger.log(level, message, th);
    }

    public void log(Level level, String message, Object... params) {
        logger.log(level, message, params);
    }

    /**
     * Changes the level by name (TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF, ALL). The name must
     * be upper case; an unknown name leaves the level unchanged.
     */
    public void setLevel(String levelName) {
        Level level = levelName == null ? null : Level.getLevel(levelName.trim());
        if (level == null) {
            logger.warn("Unknown log level \"{}\"; the level stays {}", levelName, getLevel());
            return;
        }
        AgentLoggingInitializer.getInstance().setLevel(config, level);
    }

    /**
     * The level in effect.
     */
    public Level getLevel() {
        return logger.getLevel();
    }
}
