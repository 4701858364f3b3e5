package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.jmx.CustomJmxExtension;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;

import java.io.File;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Collects JVM metrics (capture.jvm.metrics) and the user's MBean attributes from
 * jmx_extensions.conf (capture.jmx.metrics) every jvm.polling.interval and sends them to the
 * collector as "jvm_metrics" for the default context. Both flags and the interval are read again
 * before each collection, so a config reload applies from the next one.
 */
public class JmxService {

	private static final JmxService INSTANCE = new JmxService();

	private ScheduledExecutorService executor;

	private JmxService() {
	}

	public static JmxService getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts the collection once; later calls do nothing. jmx_extensions.conf present at start is
	 * loaded here, because the config listener only reloads files that change afterwards.
	 */
	public synchronized void initialize() {
		if (executor != null) {
			return;
		}
		JavaAgentConfig config = JavaAgent.getInstance().getAgentConfig();
		File jmxExtensionsConf = new File(config.getInstanceDir(), "jmx_extensions.conf");
		if (jmxExtensionsConf.exists()) {
			try {
				CustomJmxExtension.getInstance().initialize(jmxExtensionsConf);
			}
			catch (Throwable th) {
				JavaAgent.logger.warn("Unable to load " + jmxExtensionsConf.getAbsolutePath() + ". Exception: " + th.getMessage());
			}
		}
		executor = Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
		scheduleNextCollection(config);
		JavaAgent.logger.info("JMX service started. JVM metrics: " + config.isCaptureJVMMetricsEnabled() + ", JMX metrics: "
				+ config.isCaptureJmxMetricsEnabled() + ", polling interval: " + config.getJvmPollingInterval() + " second(s)");
	}

	/**
	 * The interval is in seconds (jvm.polling.interval is set in minutes). Less than a minute is
	 * taken as a minute.
	 */
	private void scheduleNextCollection(JavaAgentConfig config) {
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				JavaAgentConfig agentConfig = JavaAgent.getInstance().getAgentConfig();
				try {
					collectAndSend(agentConfig);
				}
				catch (Throwable th) {
					JavaAgent.logger.warn("Error collecting JVM metrics. Exception: " + th.getMessage());
				}
				scheduleNextCollection(agentConfig);
			}
		}, Math.max(60, config.getJvmPollingInterval()), TimeUnit.SECONDS);
	}

	private void collectAndSend(JavaAgentConfig config) {
		Map<String, Object> payload = new LinkedHashMap<String, Object>();
		payload.put("time", System.currentTimeMillis());
		if (config.isCaptureJVMMetricsEnabled()) {
			payload.put("jvm", getJvmMetrics(config.shouldStandardizeMemoryPoolNames()));
		}
		if (config.isCaptureJmxMetricsEnabled()) {
			List<Map<String, Object>> jmxMetrics = CustomJmxExtension.getInstance().collect();
			if (!jmxMetrics.isEmpty()) {
				payload.put("jmx", jmxMetrics);
			}
		}
		if (payload.size() == 1) {
			return;
		}
		ContextInfo contextInfo = ContextInfoManager.getInstance().getDefaultContextInfo();
		if (contextInfo == null || !contextInfo.isRegistered() || !contextInfo.isActive()) {
			return;
		}
		try {
			JavaAgent.getInstance().getAgentService().sendDataToServer(contextInfo, "jvm_metrics", payload);
		}
		catch (Throwable th) {
			JavaAgent.logger.warn("Unable to send JVM metrics to the collector. Exception: " + th.getMessage());
		}
	}

	/**
	 * Memory (bytes), memory pools, garbage collectors, threads, classes, CPU and uptime.
	 */
	private static Map<String, Object> getJvmMetrics(boolean standardizePoolNames) {
		Map<String, Object> jvm = new LinkedHashMap<String, Object>();
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		jvm.put("heap.used", heap.getUsed());
		jvm.put("heap.committed", heap.getCommitted());
		jvm.put("heap.max", heap.getMax());
		MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
		jvm.put("nonheap.used", nonHeap.getUsed());
		jvm.put("nonheap.committed", nonHeap.getCommitted());
		jvm.put("nonheap.max", nonHeap.getMax());

		List<Map<String, Object>> pools = new ArrayList<Map<String, Object>>();
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			if (!pool.isValid()) {
				continue;
			}
			MemoryUsage usage = pool.getUsage();
			Map<String, Object> poolMetrics = new LinkedHashMap<String, Object>();
			poolMetrics.put("name", standardizePoolNames ? standardizePoolName(pool.getName()) : pool.getName());
			poolMetrics.put("type", pool.getType().name());
			poolMetrics.put("used", usage.getUsed());
			poolMetrics.put("committed", usage.getCommitted());
			poolMetrics.put("max", usage.getMax());
			pools.add(poolMetrics);
		}
		jvm.put("memory.pools", pools);

		List<Map<String, Object>> collectors = new ArrayList<Map<String, Object>>();
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			Map<String, Object> gcMetrics = new LinkedHashMap<String, Object>();
			gcMetrics.put("name", gc.getName());
			gcMetrics.put("count", gc.getCollectionCount());
			gcMetrics.put("time", gc.getCollectionTime());
			collectors.add(gcMetrics);
		}
		jvm.put("gc", collectors);

		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		jvm.put("threads.count", threads.getThreadCount());
		jvm.put("threads.daemon", threads.getDaemonThreadCount());
		jvm.put("threads.peak", threads.getPeakThreadCount());
		ClassLoadingMXBean classes = ManagementFactory.getClassLoadingMXBean();
		jvm.put("classes.loaded", classes.getLoadedClassCount());
		jvm.put("classes.unloaded", classes.getUnloadedClassCount());
		jvm.put("processors", ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors());
		jvm.put("system.load.average", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
		jvm.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
		return jvm;
	}

	/**
	 * Drops the collector's prefix from a pool name, so the same pool has one name whatever GC
	 * runs: "PS Eden Space", "G1 Eden Space" and "Par Eden Space" all give "Eden Space", and
	 * "PS Old Gen", "G1 Old Gen", "CMS Old Gen" and "Tenured Gen" give "Old Gen".
	 */
	private static String standardizePoolName(String poolName) {
		String name = poolName.replaceFirst("^(PS|G1|Par|CMS) ", "");
		return "Tenured Gen".equals(name) ? "Old Gen" : name;
	}
}
