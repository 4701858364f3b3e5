package com.calvodex.apminsight.agent.trackers.db;

/**
 * Marker for trackers whose time is database time. The sequence processor adds their duration to
 * the transaction's SQL time.
 */
public interface DatabaseTracker {
}
