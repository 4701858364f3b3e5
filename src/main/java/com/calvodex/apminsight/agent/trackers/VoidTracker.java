package com.calvodex.apminsight.agent.trackers;

/**
 * Marker for trackers that exist only for their side effects. The sequence space passes them
 * through unchanged: they are never attached, counted or closed.
 */
public interface VoidTracker {
}
