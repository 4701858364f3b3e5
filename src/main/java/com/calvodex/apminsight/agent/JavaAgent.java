/*
 * Boots the monitoring agent inside the JVM, either at startup through premain or after launch
 * through agentmain, and keeps a single JavaAgent in static fields. Construction builds the
 * configuration, the service, the handler and the retransformation engine. start then registers
 * the class transformer, retransforms escaped classes, adds a shutdown hook and runs service
 * initialization on a worker thread. deleteAgent, disableAgent and enableAgent move a ContextInfo
 * between states and persist it, clearing metric and sequence stores when monitoring stops. On JVM
 * exit the hook shuts the agent down, runs any upgrader and records the shutdown time in the
 * instance's info file.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.autoupgrade.AgentUpgrader;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.instrumentation.ClassRetransformationEngine;
import com.calvodex.apminsight.agent.instrumentation.ClassTransformer;
import com.calvodex.apminsight.agent.instrumentation.Log4j2PluginPreloadingClassTransformer;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.logging.LoggingConfig;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.sequence.SequenceTraceStore;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

public final class JavaAgent implements JavaAgentConstants {
	/**
	 * Set once by createAgent; read by getInstance, agentmain and the shutdown hook.
	 */
	private static JavaAgent agent;
	private static JavaAgentHandler agentHandler;
	private Instrumentation inst;

	/**
	 * Holds the transformers added by setupTransformers so removeAllTransformers can unregister
	 * them; the Log4j2 preloading transformer is not kept here because premain removes it itself.
	 */
	private static List<ClassFileTransformer> classTransformersList = new ArrayList<ClassFileTransformer>(1);

	public final JavaAgentConfig agentConfig;
	public static AgentLogger logger;

	private JavaAgentService agentService;
	private AgentUpgrader agentUpgrader = null;
	private ClassRetransformationEngine classRetransformEngine;

	/**
	 * Becomes true only when start returns without throwing; agentmain reads it to decide whether
	 * to retransform loaded classes.
	 */
	private static boolean isAgentStarted = false;

	public static void premain(String options, Instrumentation inst) {

		// A second premain or agentmain call finds the instance already set and does nothing.
		if (agent != null) {
			return;
		}

		ClassFileTransformer log4j2PluginPreloadingClassTransformer = new Log4j2PluginPreloadingClassTransformer();

		// Registered without retransform capability and only for the span of creation and start;
		// the finally block removes it whether startup succeeds or fails.
		inst.addTransformer(log4j2PluginPreloadingClassTransformer, false);

		try {
			agent = createAgent(inst, options);
			logger.info("APM Insight agent initialized successfully.");
			agent.start();
			logger.info("APM Insight agent started successfully.");
			isAgentStarted = true;
		} catch (FatalException e) {
			// The logger is used only if already assigned, since the failure can come before that.
			if (logger != null) {
				logger.fatal("Agent is aborting initialization.", e);
			}
		} catch (Throwable th) {
			JavaAgentUtil.print("APM Insight: SEVERE: Could not create/start APM Insight agent! Exception: " + th.getMessage());
			if (logger != null) {
				logger.log(Level.FATAL, "Could not create/start APM Insight agent!!", th);
			}
			// The stack trace goes to the default stream even when no logger exists.
			th.printStackTrace(JavaAgentUtil.getDefaultPrintStream());
		} finally {
			inst.removeTransformer(log4j2PluginPreloadingClassTransformer);
		}

	}

	public static void main(String[] args) {

		CommandLineArgsParser parser = new CommandLineArgsParser();
		parser.parse(args);
	}

	public static void agentmain(final String options, final Instrumentation inst) {
		WorkerThreadFactory workerThreadFactory = WorkerThreadFactory.getInstance();

		// Startup runs on a worker thread so the attach call returns at once.
		Thread main = workerThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("apminsight-Main-Starter");
				premain(options, inst);
				if (isAgentStarted) {
					try {
						// After a successful start, classes already loaded at attach time are
						// retransformed so they also get instrumented.
						agent.classRetransformEngine.retransformAllClasses();
					} catch (Throwable th) {
						logger.log(Level.WARN, "[AgentMain] Error occurred while retransforming. ", th);
					}
				}
			}
		});
		main.start();

	}

	public static JavaAgent getInstance() {
		return agent;
	}

	/**
	 * Returns the existing instance when there is one, so options passed on later calls are
	 * ignored.
	 */
	public static JavaAgent createAgent(Instrumentation inst, String options) throws FatalException {
		if (agent == null) {
			agent = new JavaAgent(inst, options);
		}
		return agent;
	}

	/**
	 * The configuration must come first because the service and handler are built from it; the
	 * handler also receives the service's tracker service.
	 */
	private JavaAgent(Instrumentation inst, String options) throws FatalException {
		this.inst = inst;
		agentConfig = new JavaAgentConfig(this, options);
		agentService = new JavaAgentService(agentConfig);
		agentHandler = new JavaAgentHandler(agentConfig, agentService.getTrackerService());
		classRetransformEngine = new ClassRetransformationEngine(inst);
	}

	public void start() {
		// Boolean.parseBoolean treats an absent property as false, so instrumentation stays on
		// unless apminsight_noinstrument is "true" in any case; the shutdown hook and services
		// start either way.
		if(!Boolean.parseBoolean(System.getProperty("apminsight_noinstrument"))){
			setupTransformers(inst);
			classRetransformEngine.retransformEscaped();
		}
		setupShutdownHooks();
		final String threadName = "apminsight-services-starter";

		WorkerThreadFactory workerThreadFactory = WorkerThreadFactory.getInstance();

		workerThreadFactory.newThread(new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setName(threadName);
				logger.info(threadName + " started");
				agentService.init();
				logger.info(threadName + " finished");
				// Once services are initialized, logging is switched to the startup logger's file
				// unless the console logger is active.
				if (agentConfig.getLoggingConfig().getLoggerName() != LoggingConfig.CONSOLE_LOGGER.getLoggerName()) {
					try {
						agentConfig.updateLogging(LoggingConfig.STARTUP_LOGGER.getLogFileName());
					} catch (FatalException | IOException e) {
						logger.warn("Exception while updating log location - " + e);
					}
				}
			}

		}).start();
	}

	/**
	 * Clears agentVerified, then removes transformers so no further classes are woven, before
	 * stopping services and emptying the stores; always returns false.
	 */
	public boolean shutdown() {
		logger.info("Agent shutting down.");
		agentConfig.agentVerified = false;
		removeAllTransformers();
		// Woven methods stay in place; from now on they run untraced.
		ClassTransformer.detachBridge();
		agentService.shutdown();
		for (MetricStore metricStore : MetricStoreController.getAllMetricStore()) {
			metricStore.cleanMetricStore();
		}
		SequenceTraceStore.emptySequenceTraceStore();
		SequenceHeaderQueue.clean();
		return false;
	}

	public static JavaAgentHandler getHandler() {
		return agentHandler;
	}

	/**
	 * Deletion takes two phases: the first call records the mark time and disables with
	 * MARKED_FOR_DELETE, returning true. Later calls return true until inDays days have passed,
	 * then mark the context DELETED, persist it and return false.
	 */
	public boolean deleteAgent(ContextInfo info, int inDays) {
		if (info.getInstanceState() != AgentState.MARKED_FOR_DELETE) {
			info.agentMarkedForDeleteTime = System.currentTimeMillis();
			return disableAgent(info, AgentState.MARKED_FOR_DELETE);
		}
		// 86400000 ms = one day
		if (System.currentTimeMillis() - info.agentMarkedForDeleteTime >= inDays * 86400000L) {
			// The whole agent shuts down only when context monitoring is off.
			if (!agentConfig.isContextMonitoringEnabled()) {
				shutdown();
			}
			info.setAgentState(AgentState.DELETED);
			agentConfig.writeAgentInfo(info);
			return false;
		}
		return true;
	}

	public boolean disableAgent(ContextInfo info) {
		return disableAgent(info, AgentState.UNMANAGED);
	}

	private boolean disableAgent(ContextInfo info, AgentState agentState) {
		// After shutdown agentVerified is false, so the state is rewritten even when it already
		// matches.
		if (agentConfig.agentVerified && info.getInstanceState() == agentState) { // already disabled
			return true;
		}
		logger.info("Disabling monitoring for context '" + info.getContextName() + "'");
		info.setAgentState(agentState);
		// Drops data already collected for the context being disabled.
		cleanStore();
		agentConfig.writeAgentInfo(info);
		return true;
	}

	public void cleanStore() {
		for (MetricStore metricStore : MetricStoreController.getAllMetricStore()) {
			metricStore.cleanMetricStore();
		}
		SequenceTraceStore.emptySequenceTraceStore();
		SequenceHeaderQueue.clean();
	}

	public boolean enableAgent(ContextInfo info) {
		// Unlike disabling, enabling leaves the stores untouched.
		if (agentConfig.agentVerified && info.getInstanceState() == AgentState.MANAGED) { // already enabled
			return true;
		}
		logger.info("Enabling the agent for context '" + info.getContextName() + "'");
		info.setAgentState(AgentState.MANAGED);
		agentConfig.writeAgentInfo(info);
		return true;
	}

	private void setupTransformers(Instrumentation inst) {
		ClassTransformer classTransformer = new ClassTransformer(agent);

		// Passing true lets this transformer take part in retransformEscaped and
		// retransformAllClasses.
		inst.addTransformer(classTransformer, true);
		logger.info(JavaAgent.class.getSimpleName() + " setupTransformers completed with canRetransform as " + inst.isRetransformClassesSupported());

		classTransformersList.add(classTransformer);
	}

	private void removeAllTransformers() {
		for (ClassFileTransformer ct : classTransformersList) {
			inst.removeTransformer(ct);
		}
		logger.info(classTransformersList.size() + " transformer(s) successfully removed from instrumentation.");
	}

	private void setupShutdownHooks() {
		Runtime.getRuntime().addShutdownHook(new OnAppServerShutdownCleaner());
	}

	public JavaAgentService getAgentService() {
		return agentService;
	}

	public JavaAgentConfig getAgentConfig() {
		return agentConfig;
	}

	public ClassRetransformationEngine getClassRetransformEngine() {
		return classRetransformEngine;
	}

	public Instrumentation getInstrumentation() {
		return inst;
	}

	public void setAgentUpgrader(AgentUpgrader agentUpgrader) {
		this.agentUpgrader = agentUpgrader;
		logger.info("AgentUpgrader (" + this.agentUpgrader.toString() + ") was set to act when appserver shuts down.");
	}

	/**
	 * Runs as the JVM shutdown hook registered by setupShutdownHooks.
	 */
	final class OnAppServerShutdownCleaner extends Thread {
		OnAppServerShutdownCleaner() {
			setName("apminsight-cleaner");
			setDaemon(false);
		}

		@Override
		public void run() {
			// The agent is shut down before any upgrader runs.
			agent.shutdown();
			if (agentUpgrader != null) {
				agentUpgrader.execute();
			}
			try {
				long shutdownTime = System.currentTimeMillis();
				File file = new File(agentConfig.getInstanceDir(), "apminsight.info");
				// replaceAll updates an existing agent.shutdown.time entry with the current
				// millis; if the file has no such entry, the contains check fails and the key is
				// appended instead.
				String contentToWrite = FileUtil.getInstance().readCharacterFile(file).replaceAll("agent.shutdown.time=\\d+", "agent.shutdown.time=" + shutdownTime);
				if (contentToWrite.contains("agent.shutdown.time")) {
					FileUtil.getInstance().writeCharacterFile(file, contentToWrite);
				}
				else {
					Utils.appendContentToFile(file, "agent.shutdown.time=" + shutdownTime);
				}
			}
			catch (Exception e) {
			}
		}
	}
}
