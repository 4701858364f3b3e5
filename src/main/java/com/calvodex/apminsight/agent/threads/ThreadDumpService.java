package com.calvodex.apminsight.agent.threads;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.ondemand.OnDemandTask;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes a thread dump of the JVM when the collector sends generate.thread.dump and answers that
 * action (its action id) with the dump as "thread_dump". Each stack is cut at
 * thread.dump.maxdepth frames; a depth below 1 means the whole stack.
 */
public class ThreadDumpService extends OnDemandTask {

	/**
	 * Whether the dump lists the monitors and ownable synchronizers each thread holds. That costs
	 * more, so the collector's request (false) leaves it out.
	 */
	private final boolean includeLockInfo;

	private final String actionId;

	public ThreadDumpService(boolean includeLockInfo, String actionId) {
		super("thread-dump-service", TaskWeightage.LITE);
		this.includeLockInfo = includeLockInfo;
		this.actionId = actionId;
	}

	@Override
	public void runTask() {
		ContextInfo contextInfo = ContextInfoManager.getInstance().getDefaultContextInfo();
		if (contextInfo == null || !contextInfo.isRegistered()) {
			JavaAgent.logger.warn("Thread dump not taken: the default context is not registered. Action ID: " + actionId);
			return;
		}
		try {
			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
			ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(includeLockInfo && threadMXBean.isObjectMonitorUsageSupported(),
					includeLockInfo && threadMXBean.isSynchronizerUsageSupported());
			long dumpTime = System.currentTimeMillis();
			Map<String, Object> response = new LinkedHashMap<String, Object>();
			response.put("time", dumpTime);
			response.put("threads.count", threadInfos.length);
			response.put("thread.dump", toText(threadInfos, JavaAgent.getInstance().getAgentConfig().threadDumpMaxDepth));
			JavaAgent.getInstance().getAgentService().sendITAutomationActionResponse(contextInfo, "thread_dump", actionId, response);
			JavaAgent.logger.info("Thread dump of " + threadInfos.length + " thread(s) sent. Action ID: " + actionId);
		}
		catch (Throwable th) {
			JavaAgent.logger.warn("Unable to send the thread dump. Action ID: " + actionId + ". Exception: " + th.getMessage());
		}
	}

	/**
	 * A dump takes a moment, so there is nothing to abort.
	 */
	@Override
	public boolean abortTask() {
		return false;
	}

	/**
	 * The usual text form, one block per thread:
	 * "name" Id=12 BLOCKED on java.lang.Object@1b6d3586 owned by "worker-2" Id=14
	 *     at com.example.Shop.buy(Shop.java:42)
	 *     - locked java.lang.Object@4554617c
	 */
	private static String toText(ThreadInfo[] threadInfos, int maxDepth) {
		int depth = maxDepth < 1 ? Integer.MAX_VALUE : maxDepth;
		StringBuilder dump = new StringBuilder();
		dump.append("Full thread dump ").append(System.getProperty("java.vm.name")).append(" (")
				.append(System.getProperty("java.vm.version")).append("):\n\n");
		for (ThreadInfo threadInfo : threadInfos) {
			if (threadInfo == null) {
				continue;
			}
			dump.append('"').append(threadInfo.getThreadName()).append("\" Id=").append(threadInfo.getThreadId())
					.append(' ').append(threadInfo.getThreadState());
			if (threadInfo.getLockName() != null) {
				dump.append(" on ").append(threadInfo.getLockName());
			}
			if (threadInfo.getLockOwnerName() != null) {
				dump.append(" owned by \"").append(threadInfo.getLockOwnerName()).append("\" Id=").append(threadInfo.getLockOwnerId());
			}
			if (threadInfo.isSuspended()) {
				dump.append(" (suspended)");
			}
			if (threadInfo.isInNative()) {
				dump.append(" (in native)");
			}
			dump.append('\n');
			StackTraceElement[] stackTrace = threadInfo.getStackTrace();
			MonitorInfo[] lockedMonitors = threadInfo.getLockedMonitors();
			for (int i = 0; i < stackTrace.length && i < depth; i++) {
				dump.append("\tat ").append(stackTrace[i]).append('\n');
				if (i == 0 && threadInfo.getLockInfo() != null) {
					dump.append("\t- ").append(threadInfo.getThreadState() == Thread.State.BLOCKED ? "blocked on " : "waiting on ")
							.append(threadInfo.getLockInfo()).append('\n');
				}
				for (MonitorInfo monitorInfo : lockedMonitors) {
					if (monitorInfo.getLockedStackDepth() == i) {
						dump.append("\t- locked ").append(monitorInfo).append('\n');
					}
				}
			}
			if (stackTrace.length > depth) {
				dump.append("\t...\n");
			}
			LockInfo[] lockedSynchronizers = threadInfo.getLockedSynchronizers();
			if (lockedSynchronizers.length > 0) {
				dump.append("\n\tNumber of locked synchronizers = ").append(lockedSynchronizers.length).append('\n');
				for (LockInfo lockInfo : lockedSynchronizers) {
					dump.append("\t- ").append(lockInfo).append('\n');
				}
			}
			dump.append('\n');
		}
		return dump.toString();
	}
}
