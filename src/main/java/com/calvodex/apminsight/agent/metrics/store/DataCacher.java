package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps, in memory, the "data" and "trace" payloads that could not be sent while the collector
 * was away (only with data caching on), and sends them again once it answers. The agent service
 * starts run() on its own thread after a successful response while cached data exists. Entries
 * older than the data retention threshold are dropped, and so are the oldest ones once the
 * cached text exceeds MAX_CACHED_CHARS.
 */
public class DataCacher implements Runnable {

    private static final DataCacher INSTANCE = new DataCacher();

    /** 8 M characters, about 16 MB of heap. */
    private static final long MAX_CACHED_CHARS = 8L * 1024 * 1024;

    private final Deque<CachedData> cache = new ArrayDeque<>();
    private long cachedChars = 0;
    private final AtomicBoolean dispatchThreadRunning = new AtomicBoolean(false);

    private DataCacher() {
    }

    public static DataCacher getInstance() {
        return INSTANCE;
    }

    public boolean isDispatchThreadRunning() {
        return dispatchThreadRunning.get();
    }

    /**
     * Caches one serialised payload for the context and marks the agent service as having cached
     * data.
     */
    public synchronized void cacheData(ContextInfo contextInfo, String operation, String jsonOut) {
        cache.addLast(new CachedData(contextInfo, operation, jsonOut));
        cachedChars += jsonOut.length();
        while (cachedChars > MAX_CACHED_CHARS && cache.size() > 1) {
            cachedChars -= cache.removeFirst().jsonOut.length();
            JavaAgent.logger.debug("[DataCacher] Cache full. Dropping the oldest cached payload.");
        }
        JavaAgent.getInstance().getAgentService().cachedDataExists = true;
        JavaAgent.logger.debug("[DataCacher] Cached '{}' payload for context '{}'. Cached payloads: {}", operation, contextInfo.getContextName(), cache.size());
    }

    /**
     * Sends the cached payloads, oldest first. A payload of a context without an instance id
     * waits for a later run; one of a context no longer monitored, or one the collector refuses,
     * is dropped. The run stops, keeping the rest, when the collector cannot be reached again.
     */
    @Override
    public void run() {
        if (!dispatchThreadRunning.compareAndSet(false, true)) {
            return;
        }
        JavaAgentService agentService = JavaAgent.getInstance().getAgentService();
        try {
            long retention = JavaAgent.getInstance().getAgentConfig().getDataRetentionThreshold();
            for (CachedData data : getCachedData()) {
                ContextInfo contextInfo = data.contextInfo;
                if (System.currentTimeMillis() - data.time > retention || !contextInfo.isActive()) {
                    remove(data);
                    continue;
                }
                if (StringUtils.isEmptyString(contextInfo.getInstanceID())) {
                    continue;
                }
                try {
                    agentService.sendCachedDataToServer(contextInfo, data.operation, data.jsonOut);
                    remove(data);
                } catch (Throwable th) {
                    if (isCollectorUnreachable(th)) {
                        JavaAgent.logger.info("[DataCacher] Collector not reachable. Cached data will be sent later. Exception: " + th.getMessage());
                        break;
                    }
                    JavaAgent.logger.warn("[DataCacher] Cached '" + data.operation + "' payload for context '" + contextInfo.getContextName() + "' dropped. Exception: " + th.getMessage());
                    remove(data);
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[DataCacher] Error while sending cached data. Exception: " + th.getMessage());
        } finally {
            synchronized (this) {
                if (cache.isEmpty()) {
                    agentService.cachedDataExists = false;
                }
            }
            dispatchThreadRunning.set(false);
        }
    }

    /**
     * True when no endpoint answered 200, which the agent service reports as "All endpoints
     * failed" (it catches every connection error itself). Any other failure comes after an
     * answer, so sending the payload again would not help.
     */
    public static boolean isCollectorUnreachable(Throwable th) {
        return th instanceof RuntimeException && th.getMessage() != null && th.getMessage().startsWith("All endpoints failed");
    }

    private synchronized List<CachedData> getCachedData() {
        return new ArrayList<>(cache);
    }

    private synchronized void remove(CachedData data) {
        if (cache.remove(data)) {
            cachedChars -= data.jsonOut.length();
        }
    }

    private static class CachedData {
        private final ContextInfo contextInfo;
        private final String operation;
        private final String jsonOut;
        private final long time = System.currentTimeMillis();

        CachedData(ContextInfo contextInfo, String operation, String jsonOut) {
            this.contextInfo = contextInfo;
            this.operation = operation;
            this.jsonOut = jsonOut;
        }
    }
}
