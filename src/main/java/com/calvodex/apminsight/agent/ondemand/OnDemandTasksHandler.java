package com.calvodex.apminsight.agent.ondemand;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the tasks the collector asks for, one at a time and in arrival order, on the
 * "ondemand-task-handler" thread. The queue is static, so a task added before that thread starts
 * (a connect response is parsed before startServices when data caching is off) waits in it.
 */
public class OnDemandTasksHandler implements Runnable {

	private static final BlockingQueue<OnDemandTask> TASK_QUEUE = new LinkedBlockingQueue<OnDemandTask>();

	private static volatile boolean isStopped = false;

	private static volatile OnDemandTask runningTask;

	private static volatile Thread handlerThread;

	public static void addTask(OnDemandTask task) {
		TASK_QUEUE.offer(task);
		JavaAgent.logger.info("ON DEMAND task " + task + " queued. Tasks waiting: " + TASK_QUEUE.size());
	}

	@Override
	public void run() {
		handlerThread = Thread.currentThread();
		while (!isStopped) {
			OnDemandTask task;
			try {
				task = TASK_QUEUE.take();
			}
			catch (InterruptedException e) {
				// shutdown interrupts the wait; the loop condition then ends the thread.
				continue;
			}
			// A task taken just as shutdown began is dropped.
			if (isStopped) {
				break;
			}
			runningTask = task;
			try {
				JavaAgent.logger.info("ON DEMAND task " + task + " started.");
				task.runTask();
				JavaAgent.logger.info("ON DEMAND task " + task + " completed.");
			}
			catch (Throwable th) {
				// One failing task must not stop the handler.
				JavaAgent.logger.warn("ON DEMAND task " + task + " failed.", th);
			}
			finally {
				runningTask = null;
			}
		}
		JavaAgent.logger.info("ON DEMAND task handler stopped.");
	}

	/**
	 * Stops the loop and drops the waiting tasks. A running task is asked to abort. Returns true
	 * when nothing is left running: no task was running or the running one aborted. A task that
	 * cannot abort (the agent update) is left to finish.
	 */
	public static boolean shutdown() {
		isStopped = true;
		TASK_QUEUE.clear();
		OnDemandTask task = runningTask;
		if (task != null) {
			return task.abortTask();
		}
		Thread thread = handlerThread;
		if (thread != null) {
			thread.interrupt();
		}
		return true;
	}
}
