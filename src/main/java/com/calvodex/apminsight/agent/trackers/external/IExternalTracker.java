package com.calvodex.apminsight.agent.trackers.external;

/**
 * Marker for trackers of calls that leave the application (remote services, HTTP calls).
 */
public interface IExternalTracker {
}
