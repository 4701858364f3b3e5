package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

/**
 * Tracks Connection.prepareStatement/prepareCall only to remember the SQL text: the statement the
 * call returns is stored with it in QueryHolder, where the statement tracker finds it when the
 * statement is executed. It is a VoidTracker, so it is never attached to a sequence and works with
 * or without an open transaction.
 */
public class PrepareStatementTracker extends DefaultTracker implements VoidTracker {

    private String sql;

    public PrepareStatementTracker(PointcutProperties pointcutProperties, String sql) {
        super(pointcutProperties, null, null);
        this.sql = sql;
    }

    /**
     * The return value is the prepared statement. A failed prepare ends in quit(Throwable) instead,
     * so nothing is stored for it.
     */
    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        if (returnValue != null) {
            QueryHolder.putPreparedQuery(returnValue, sql);
        }
        sql = null;
    }
}
