package com.calvodex.apminsight.agent.metrics.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the metric store that is being filled, and the stores swapped out for dispatch until
 * their dispatch ends. Each dispatch swaps in a fresh store, so a store holds one interval.
 */
public class MetricStoreController {

    private static volatile MetricStore currentStore = new MetricStore();
    private static final List<MetricStore> dispatchingStores = new ArrayList<>();

    private MetricStoreController() {
    }

    public static MetricStore getMetricStore() {
        return currentStore;
    }

    /**
     * The current store and those being dispatched.
     */
    public static synchronized List<MetricStore> getAllMetricStore() {
        List<MetricStore> all = new ArrayList<>(dispatchingStores);
        all.add(currentStore);
        return all;
    }

    /**
     * Replaces the current store with an empty one and returns the old one, which stays in
     * getAllMetricStore until releaseMetricStore.
     */
    public static synchronized MetricStore swapMetricStore() {
        MetricStore store = currentStore;
        currentStore = new MetricStore();
        dispatchingStores.add(store);
        return store;
    }

    public static synchronized void releaseMetricStore(MetricStore store) {
        dispatchingStores.remove(store);
    }
}
