package com.calvodex.apminsight.agent.jvm.monitor;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Per-thread CPU time and allocated bytes for transactions. Both getters return -1 when the JVM
 * cannot measure the value or initialize has not enabled it; callers treat -1 as "nothing
 * recorded".
 */
public class ThreadMxBeanUtil {

    private static ThreadMXBean threadMXBean;

    private static volatile boolean isCpuTimeEnabled = false;

    private static volatile boolean isAllocatedMemoryEnabled = false;

    /**
     * Switches on thread CPU time and allocation measurement where supported. Allocation needs
     * the com.sun.management extension of the bean, which not every JVM has.
     */
    public static void initialize() {
        try {
            threadMXBean = ManagementFactory.getThreadMXBean();
            if (threadMXBean.isCurrentThreadCpuTimeSupported()) {
                if (!threadMXBean.isThreadCpuTimeEnabled()) {
                    threadMXBean.setThreadCpuTimeEnabled(true);
                }
                isCpuTimeEnabled = true;
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Thread CPU time measurement is not available: " + th);
        }
        try {
            if (threadMXBean instanceof com.sun.management.ThreadMXBean) {
                com.sun.management.ThreadMXBean sunThreadMXBean = (com.sun.management.ThreadMXBean) threadMXBean;
                if (sunThreadMXBean.isThreadAllocatedMemorySupported()) {
                    if (!sunThreadMXBean.isThreadAllocatedMemoryEnabled()) {
                        sunThreadMXBean.setThreadAllocatedMemoryEnabled(true);
                    }
                    isAllocatedMemoryEnabled = true;
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Thread memory allocation measurement is not available: " + th);
        }
        JavaAgent.logger.info("Thread CPU time measurement enabled: " + isCpuTimeEnabled + ", thread memory allocation measurement enabled: " + isAllocatedMemoryEnabled);
    }

    /**
     * CPU time (user and system) of the current thread in nanoseconds, or -1.
     */
    public static long getCurrThreadTotalCpuTimeInNanoSec() {
        if (!isCpuTimeEnabled) {
            return -1;
        }
        try {
            return threadMXBean.getCurrentThreadCpuTime();
        } catch (Throwable th) {
            return -1;
        }
    }

    /**
     * Bytes allocated so far by the current thread, or -1.
     */
    public static long getCurrThreadAllocatedBytes() {
        if (!isAllocatedMemoryEnabled) {
            return -1;
        }
        try {
            return ((com.sun.management.ThreadMXBean) threadMXBean).getThreadAllocatedBytes(Thread.currentThread().getId());
        } catch (Throwable th) {
            return -1;
        }
    }
}
