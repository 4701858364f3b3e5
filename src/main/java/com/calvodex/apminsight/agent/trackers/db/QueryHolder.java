package com.calvodex.apminsight.agent.trackers.db;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds SQL text that the driver statement objects do not give back.
 * <p>
 * The prepared-query store is static and shared by all threads: a statement is prepared once and
 * may be executed on any thread, in any transaction. Its keys are weak and compared by identity,
 * so a statement that the application never closes is forgotten once it is garbage collected,
 * and a driver's own equals/hashCode is never called.
 * <p>
 * The batch store is per sequence (one instance per SequenceSpace, so one thread): it keeps the
 * SQL passed to Statement.addBatch until executeBatch or close takes it out.
 */
public class QueryHolder {

    private static final ReferenceQueue<Object> STALE_STATEMENTS = new ReferenceQueue<Object>();
    private static final Map<StatementKey, String> PREPARED_QUERIES = new ConcurrentHashMap<StatementKey, String>();

    private Map<Object, List<String>> batchQueries;

    /**
     * Keeps the SQL a statement was prepared with. A later put for the same statement replaces it.
     */
    public static void putPreparedQuery(Object stmt, String sql) {
        expungeStaleEntries();
        PREPARED_QUERIES.put(new StatementKey(stmt, STALE_STATEMENTS), sql);
    }

    /**
     * Returns the SQL stored for the statement, or null when none is held.
     */
    public static String getPreparedQuery(Object stmt) {
        return stmt == null ? null : PREPARED_QUERIES.get(new StatementKey(stmt, null));
    }

    /**
     * Removes and returns the SQL stored for the statement, or null when none was held.
     */
    public static String removePreparedQuery(Object stmt) {
        expungeStaleEntries();
        return stmt == null ? null : PREPARED_QUERIES.remove(new StatementKey(stmt, null));
    }

    /**
     * Drops the entries whose statements have been garbage collected.
     */
    private static void expungeStaleEntries() {
        Reference<?> ref;
        while ((ref = STALE_STATEMENTS.poll()) != null) {
            PREPARED_QUERIES.remove(ref);
        }
    }

    /**
     * Appends the SQL to the batch kept for this statement, in addBatch order.
     */
    public void addBatchQuery(Object stmt, String sql) {
        if (batchQueries == null) {
            batchQueries = new IdentityHashMap<Object, List<String>>();
        }
        List<String> queries = batchQueries.get(stmt);
        if (queries == null) {
            queries = new ArrayList<String>();
            batchQueries.put(stmt, queries);
        }
        queries.add(sql);
    }

    /**
     * Removes and returns the batch kept for this statement, or null when nothing was added.
     */
    public List<String> removeBatchQueries(Object stmt) {
        return batchQueries == null ? null : batchQueries.remove(stmt);
    }

    /**
     * Weak reference compared by the identity of its referent. The hash is fixed at creation, so
     * a cleared key can still be found and removed.
     */
    private static final class StatementKey extends WeakReference<Object> {
        private final int hash;

        StatementKey(Object stmt, ReferenceQueue<Object> queue) {
            super(stmt, queue);
            hash = System.identityHashCode(stmt);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof StatementKey)) {
                return false;
            }
            Object referent = get();
            return referent != null && referent == ((StatementKey) o).get();
        }
    }
}
