package com.calvodex.apminsight.agent.art.processor;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.RawTransactionData;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Holds raw transaction records for ART until they are taken. The queue is bounded by the
 * tracker store size; a push into a full queue drops the record and returns false.
 */
public class ARTQueue {

    private static volatile ARTQueue instance;

    private final ArrayBlockingQueue<RawTransactionData> queue;

    private ARTQueue(int size) {
        queue = new ArrayBlockingQueue<>(size);
    }

    public static ARTQueue getInstance() {
        if (instance == null) {
            synchronized (ARTQueue.class) {
                if (instance == null) {
                    instance = new ARTQueue(JavaAgent.getInstance().getAgentConfig().getTrackerStoreSize());
                }
            }
        }
        return instance;
    }

    public boolean push(RawTransactionData data) {
        boolean added = queue.offer(data);
        if (!added) {
            JavaAgent.logger.debug("ART queue full. Dropping transaction data.");
        }
        return added;
    }
}
