package com.calvodex.apminsight.agent.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the agent's own threads. They are daemon threads, so they never keep the JVM alive, and
 * their names start with "apminsight-", which is how the agent recognises its own threads and
 * leaves them untraced.
 */
public class WorkerThreadFactory implements ThreadFactory {

    private static final String THREAD_NAME_PREFIX = "apminsight-";

    private static final WorkerThreadFactory INSTANCE = new WorkerThreadFactory();

    private final AtomicInteger threadCount = new AtomicInteger(1);

    private WorkerThreadFactory() {
    }

    public static WorkerThreadFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Unnamed threads are numbered: "apminsight-worker-1", "apminsight-worker-2" and so on.
     */
    @Override
    public Thread newThread(Runnable r) {
        return newThread(r, "worker-" + threadCount.getAndIncrement());
    }

    /**
     * The prefix is added to the given name, so "sequence-processor" gives
     * "apminsight-sequence-processor". The caller starts the thread.
     */
    public Thread newThread(Runnable r, String name) {
        Thread thread = new Thread(r, THREAD_NAME_PREFIX + name);
        thread.setDaemon(true);
        return thread;
    }
}
