package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.ondemand.OnDemandTask;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Samples thread stacks for a while and sends the most frequent ones to the collector as
 * "thread_profile". Each sample takes the threads that are inside a transaction
 * (TransactionProfilerService); when there are none, it takes the running (RUNNABLE) application
 * threads instead. The agent's own threads are never sampled.
 *
 * Two uses: new ThreadProfiler() is scheduled every thread.profiling.interval seconds and reads
 * its settings from the config each run (it does nothing while thread.profiling.enabled is false);
 * new ThreadProfiler(duration, interval, topN) is a one-off run the collector asks for, queued on
 * the OnDemandTasksHandler.
 */
public class ThreadProfiler extends OnDemandTask implements Runnable {

	private static final String AGENT_THREAD_PREFIX = "apminsight";

	private final boolean isOnDemand;

	private int durationInSec;

	/**
	 * In milliseconds. thread.sampling.interval is at least 60, and values below 60 are said to
	 * "affect your application performance", which only fits milliseconds.
	 */
	private int samplingIntervalInMs;

	private int topN;

	private volatile boolean isAborted = false;

	public ThreadProfiler() {
		super("thread-profiler", TaskWeightage.HEAVY);
		this.isOnDemand = false;
	}

	public ThreadProfiler(int durationInSec, int samplingIntervalInMs, int topN) {
		super("ondemand-thread-profiler", TaskWeightage.HEAVY);
		this.isOnDemand = true;
		this.durationInSec = durationInSec;
		this.samplingIntervalInMs = samplingIntervalInMs;
		this.topN = topN;
	}

	/**
	 * The scheduled run. It catches everything, since an exception would cancel the schedule.
	 */
	@Override
	public void run() {
		try {
			JavaAgentConfig config = JavaAgent.getInstance().getAgentConfig();
			if (!config.isThreadProfilingEnabled()) {
				JavaAgent.logger.debug("Thread profiling is disabled. Scheduled thread profile skipped.");
				return;
			}
			isAborted = false;
			profile(config.getThreadProfilingDuration(), config.getThreadSamplingInterval(), config.getTopNMethodsToInstrumentCount());
		}
		catch (Throwable th) {
			JavaAgent.logger.warn("Error in scheduled thread profiling. Exception: " + th.getMessage());
		}
	}

	@Override
	public void runTask() {
		profile(durationInSec, samplingIntervalInMs, topN);
	}

	@Override
	public boolean abortTask() {
		isAborted = true;
		return true;
	}

	private void profile(int duration, int samplingInterval, int stacksCount) {
		JavaAgentConfig config = JavaAgent.getInstance().getAgentConfig();
		// A depth below 1 means the whole stack, as for thread.dump.maxdepth.
		int depth = config.getProfilingStacktraceDepth() < 1 ? Integer.MAX_VALUE : config.getProfilingStacktraceDepth();
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		long ownThreadId = Thread.currentThread().getId();
		Set<Long> jvmThreadIds = getJvmThreadIds();
		Map<String, StackSample> samplesByStack = new HashMap<String, StackSample>();
		int sampleCount = 0;

		JavaAgent.logger.info("Thread profiling started" + (isOnDemand ? " on collector request" : "") + ". Duration: " + duration
				+ " second(s), sampling interval: " + samplingInterval + " ms, top stacks: " + stacksCount);
		long startTime = System.currentTimeMillis();
		long endTime = startTime + duration * 1000L;
		try {
			while (!isAborted && System.currentTimeMillis() < endTime) {
				takeSample(threadMXBean, depth, ownThreadId, jvmThreadIds, samplesByStack);
				sampleCount++;
				Thread.sleep(samplingInterval);
			}
		}
		catch (InterruptedException e) {
			// The executor is shutting down.
			Thread.currentThread().interrupt();
			isAborted = true;
		}
		if (isAborted) {
			JavaAgent.logger.info("Thread profiling aborted after " + sampleCount + " sample(s). Nothing is sent.");
			return;
		}

		List<StackSample> stacks = new ArrayList<StackSample>(samplesByStack.values());
		Collections.sort(stacks, new Comparator<StackSample>() {
			@Override
			public int compare(StackSample s1, StackSample s2) {
				return s2.count < s1.count ? -1 : (s2.count == s1.count ? 0 : 1);
			}
		});
		List<Map<String, Object>> topStacks = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < stacks.size() && i < stacksCount; i++) {
			topStacks.add(stacks.get(i).toMap());
		}

		Map<String, Object> profile = new LinkedHashMap<String, Object>();
		profile.put("ondemand", isOnDemand);
		profile.put("start.time", startTime);
		profile.put("end.time", System.currentTimeMillis());
		profile.put("sampling.interval", samplingInterval);
		profile.put("samples.count", sampleCount);
		profile.put("stacks", topStacks);
		send(profile);
		JavaAgent.logger.info("Thread profiling completed with " + sampleCount + " sample(s) and " + samplesByStack.size() + " distinct stack(s).");
	}

	private void takeSample(ThreadMXBean threadMXBean, int depth, long ownThreadId, Set<Long> jvmThreadIds, Map<String, StackSample> samplesByStack) {
		Set<Long> txnThreadIds = TransactionProfilerService.getTxnThreadIds();
		boolean onlyTxnThreads = !txnThreadIds.isEmpty();
		long[] threadIds;
		if (onlyTxnThreads) {
			List<Long> ids = new ArrayList<Long>(txnThreadIds);
			threadIds = new long[ids.size()];
			for (int i = 0; i < threadIds.length; i++) {
				threadIds[i] = ids.get(i);
			}
		}
		else {
			threadIds = threadMXBean.getAllThreadIds();
		}
		// A thread that has ended gives a null entry.
		for (ThreadInfo threadInfo : threadMXBean.getThreadInfo(threadIds, depth)) {
			if (threadInfo == null || threadInfo.getThreadId() == ownThreadId || threadInfo.getThreadName().startsWith(AGENT_THREAD_PREFIX)) {
				continue;
			}
			// Outside transactions only application threads doing work count; idle pool threads
			// and the JVM's own threads (Reference Handler is always RUNNABLE) would otherwise
			// fill the profile.
			if (!onlyTxnThreads && (threadInfo.getThreadState() != Thread.State.RUNNABLE || jvmThreadIds.contains(threadInfo.getThreadId()))) {
				continue;
			}
			StackTraceElement[] stackTrace = threadInfo.getStackTrace();
			if (stackTrace.length == 0) {
				continue;
			}
			List<String> frames = new ArrayList<String>(stackTrace.length);
			StringBuilder key = new StringBuilder(threadInfo.getThreadState().name());
			for (StackTraceElement element : stackTrace) {
				String frame = element.toString();
				frames.add(frame);
				key.append('\n').append(frame);
			}
			String stackKey = key.toString();
			StackSample sample = samplesByStack.get(stackKey);
			if (sample == null) {
				sample = new StackSample(threadInfo.getThreadState().name(), frames);
				samplesByStack.put(stackKey, sample);
			}
			sample.count++;
		}
	}

	/**
	 * The threads directly in the top thread group ("system"): Reference Handler, Finalizer,
	 * Signal Dispatcher and the like. Application threads live in "main" or its subgroups.
	 */
	private static Set<Long> getJvmThreadIds() {
		ThreadGroup systemGroup = Thread.currentThread().getThreadGroup();
		while (systemGroup.getParent() != null) {
			systemGroup = systemGroup.getParent();
		}
		Thread[] threads = new Thread[systemGroup.activeCount() + 10];
		int count = systemGroup.enumerate(threads, false);
		Set<Long> threadIds = new HashSet<Long>();
		for (int i = 0; i < count; i++) {
			threadIds.add(threads[i].getId());
		}
		return threadIds;
	}

	/**
	 * The profile covers the whole JVM, so it goes to the default context, and only while that
	 * context is registered and monitored.
	 */
	private void send(Map<String, Object> profile) {
		ContextInfo contextInfo = ContextInfoManager.getInstance().getDefaultContextInfo();
		if (contextInfo == null || !contextInfo.isRegistered() || !contextInfo.isActive()) {
			JavaAgent.logger.info("Thread profile not sent: the default context is not registered or not monitored.");
			return;
		}
		try {
			JavaAgent.getInstance().getAgentService().sendDataToServer(contextInfo, "thread_profile", profile);
		}
		catch (Throwable th) {
			JavaAgent.logger.warn("Unable to send the thread profile to the collector. Exception: " + th.getMessage());
		}
	}

	/**
	 * One distinct stack (same thread state and frames, top frame first) and how many times it
	 * was seen.
	 */
	private static class StackSample {
		private final String threadState;
		private final List<String> frames;
		private int count;

		StackSample(String threadState, List<String> frames) {
			this.threadState = threadState;
			this.frames = frames;
		}

		Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("count", count);
			map.put("thread.state", threadState);
			map.put("stacktrace", frames);
			return map;
		}
	}
}
