package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Acts on the collector's memory leak requests. Profiling samples the heap and its pools every
 * sampling interval for the capture duration (or until the collector stops it) and then sends
 * the samples to the collector as "memleak_profile". A pool's usage after the last GC growing from
 * sample to sample is what points at a leak. The collector's duration is in minutes, as for the
 * thread profile, and the sampling interval in seconds.
 */
public class MemoryLeakUserActionHandler {

	private static final Object LOCK = new Object();

	private static ScheduledExecutorService executor;

	private static ScheduledFuture<?> samplingTask;

	private static ScheduledFuture<?> stopTask;

	private static List<Map<String, Object>> samples;

	private static List<Map<String, Object>> userActions;

	public static void startMemoryLeakProfiling(int captureDuration, int samplingInterval) {
		synchronized (LOCK) {
			if (AutomaticLeakDetection.isActive()) {
				JavaAgent.logger.info("Memory leak profiling is already running. Start request ignored.");
				return;
			}
			samples = new ArrayList<Map<String, Object>>();
			userActions = new ArrayList<Map<String, Object>>();
			AutomaticLeakDetection.activate(captureDuration, samplingInterval);
			executor = Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
			// A period must be positive, so an interval below a second samples every second.
			samplingTask = executor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					addSample();
				}
			}, 0, Math.max(1, samplingInterval), TimeUnit.SECONDS);
			stopTask = executor.schedule(new Runnable() {
				@Override
				public void run() {
					stopMemoryLeakProfiling();
				}
			}, captureDuration, TimeUnit.MINUTES);
		}
		JavaAgent.logger.info("Memory leak profiling started for " + captureDuration + " minute(s), sampling every " + samplingInterval + " second(s).");
	}

	/**
	 * Ends the profiling, whether the collector asks or the capture duration is over, and sends
	 * what was gathered from the profiling thread, so the caller (a collector response being
	 * parsed) does not wait for it.
	 */
	public static void stopMemoryLeakProfiling() {
		synchronized (LOCK) {
			if (!AutomaticLeakDetection.isActive()) {
				return;
			}
			AutomaticLeakDetection.deactivate();
			samplingTask.cancel(false);
			stopTask.cancel(false);
			final Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("start.time", AutomaticLeakDetection.getStartTime());
			result.put("end.time", System.currentTimeMillis());
			result.put("capture.duration", AutomaticLeakDetection.getCaptureDurationInMin());
			result.put("sampling.interval", AutomaticLeakDetection.getSamplingIntervalInSec());
			result.put("samples", samples);
			result.put("user.actions", userActions);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					send(result);
				}
			});
			executor.shutdown();
			executor = null;
			samples = null;
			userActions = null;
		}
		JavaAgent.logger.info("Memory leak profiling stopped.");
	}

	/**
	 * Each user event (as the collector sent it) is kept with the time it arrived and the memory
	 * state at that moment, so the result shows the memory around what the user did.
	 */
	public static void processUserTriggeredActions(List userEvents) {
		synchronized (LOCK) {
			if (!AutomaticLeakDetection.isActive()) {
				return;
			}
			for (Object userEvent : userEvents) {
				Map<String, Object> action = new LinkedHashMap<String, Object>();
				action.put("action", userEvent);
				action.put("memory", takeSample());
				userActions.add(action);
			}
		}
		JavaAgent.logger.info("Memory leak profiling: " + userEvents.size() + " user action(s) recorded.");
	}

	private static void addSample() {
		try {
			Map<String, Object> sample = takeSample();
			synchronized (LOCK) {
				if (AutomaticLeakDetection.isActive()) {
					samples.add(sample);
				}
			}
		}
		catch (Throwable th) {
			// Thrown out of a periodic task it would end the sampling.
			JavaAgent.logger.warn("Error taking a memory leak profiling sample. Exception: " + th.getMessage());
		}
	}

	/**
	 * Heap usage, each heap pool's usage now and after its last collection, and the collection
	 * counts. Sizes are in bytes.
	 */
	private static Map<String, Object> takeSample() {
		Map<String, Object> sample = new LinkedHashMap<String, Object>();
		sample.put("time", System.currentTimeMillis());
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		sample.put("heap.used", heap.getUsed());
		sample.put("heap.committed", heap.getCommitted());
		sample.put("heap.max", heap.getMax());
		List<Map<String, Object>> pools = new ArrayList<Map<String, Object>>();
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			if (pool.getType() != MemoryType.HEAP || !pool.isValid()) {
				continue;
			}
			Map<String, Object> poolSample = new LinkedHashMap<String, Object>();
			poolSample.put("name", pool.getName());
			poolSample.put("used", pool.getUsage().getUsed());
			MemoryUsage afterGc = pool.getCollectionUsage();
			if (afterGc != null) {
				poolSample.put("used.after.gc", afterGc.getUsed());
			}
			pools.add(poolSample);
		}
		sample.put("pools", pools);
		long gcCount = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			gcCount += Math.max(0, gc.getCollectionCount());
		}
		sample.put("gc.count", gcCount);
		return sample;
	}

	private static void send(Map<String, Object> result) {
		ContextInfo contextInfo = ContextInfoManager.getInstance().getDefaultContextInfo();
		if (contextInfo == null || !contextInfo.isRegistered() || !contextInfo.isActive()) {
			JavaAgent.logger.info("Memory leak profile not sent: the default context is not registered or not monitored.");
			return;
		}
		try {
			JavaAgent.getInstance().getAgentService().sendDataToServer(contextInfo, "memleak_profile", result);
			JavaAgent.logger.info("Memory leak profile sent to the collector.");
		}
		catch (Throwable th) {
			JavaAgent.logger.warn("Unable to send the memory leak profile to the collector. Exception: " + th.getMessage());
		}
	}
}
