package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Finished sequences waiting for the sequence processor. Bounded by the tracker store size:
 * add() runs on application threads and never blocks (a full queue drops the header), while
 * take() blocks the processor until a header arrives.
 */
public class SequenceHeaderQueue {

    private static final ArrayBlockingQueue<SequenceHeader> QUEUE;
    private static final int MAX_DROP_LOGS = 20;
    private static int dropLogCount = 0;

    static {
        int size = JavaAgent.getInstance().agentConfig.getTrackerStoreSize();
        QUEUE = new ArrayBlockingQueue<SequenceHeader>(size);
        JavaAgent.logger.info("Sequence header queue size: " + size);
    }

    private SequenceHeaderQueue() {
    }

    /**
     * Returns false when the queue is full; the header is then dropped. Only the first 20 drops
     * are logged.
     */
    public static boolean add(SequenceHeader seqHeader) {
        if (QUEUE.offer(seqHeader)) {
            return true;
        }
        if (dropLogCount < MAX_DROP_LOGS) {
            dropLogCount++;
            JavaAgent.logger.warn("Sequence queue full. Dropping txn: " + (seqHeader.getRootTracker() != null ? seqHeader.getRootTracker().getSequenceNameSpace() : null) + " Current size: " + QUEUE.size());
        }
        return false;
    }

    public static SequenceHeader take() throws InterruptedException {
        return QUEUE.take();
    }

    public static void clean() {
        QUEUE.clear();
    }
}
