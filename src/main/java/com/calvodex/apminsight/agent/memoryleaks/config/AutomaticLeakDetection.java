package com.calvodex.apminsight.agent.memoryleaks.config;

/**
 * State of the memory leak profiling the collector starts with memleak.profiling.start: whether
 * it is running, since when, and with which capture duration and sampling interval. While it is
 * active the collector's memleak.profiling.stop and memleak.user.action are acted on.
 */
public class AutomaticLeakDetection {

	private static volatile boolean isActive = false;

	private static volatile long startTime;

	private static volatile int captureDurationInMin;

	private static volatile int samplingIntervalInSec;

	public static boolean isActive() {
		return isActive;
	}

	public static void activate(int captureDurationInMin, int samplingIntervalInSec) {
		AutomaticLeakDetection.captureDurationInMin = captureDurationInMin;
		AutomaticLeakDetection.samplingIntervalInSec = samplingIntervalInSec;
		AutomaticLeakDetection.startTime = System.currentTimeMillis();
		isActive = true;
	}

	public static void deactivate() {
		isActive = false;
	}

	public static long getStartTime() {
		return startTime;
	}

	public static int getCaptureDurationInMin() {
		return captureDurationInMin;
	}

	public static int getSamplingIntervalInSec() {
		return samplingIntervalInSec;
	}
}
