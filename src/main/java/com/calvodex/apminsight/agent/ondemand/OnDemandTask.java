package com.calvodex.apminsight.agent.ondemand;

/**
 * A job the collector asks for (thread profile, thread dump, agent update). Tasks are queued with
 * OnDemandTasksHandler.addTask and run one at a time on the handler's thread.
 */
public abstract class OnDemandTask {

	/**
	 * How much a task costs the application: LITE tasks finish quickly, HEAVY ones (a thread
	 * profile) sample the application for minutes.
	 */
	public enum TaskWeightage {
		LITE,
		HEAVY
	}

	private final String taskName;

	private final TaskWeightage weightage;

	public OnDemandTask(String taskName, TaskWeightage weightage) {
		this.taskName = taskName;
		this.weightage = weightage;
	}

	/**
	 * Does the work. It runs on the handler's thread, so it must catch what it can handle itself.
	 */
	public abstract void runTask();

	/**
	 * Asks a running task to stop early. Returns true when the task stops, false when it cannot be
	 * stopped and runs to its end.
	 */
	public abstract boolean abortTask();

	@Override
	public String toString() {
		return taskName + '(' + weightage + ')';
	}
}
