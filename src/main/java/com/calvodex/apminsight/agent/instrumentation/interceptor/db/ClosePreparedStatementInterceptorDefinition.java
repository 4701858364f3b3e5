/*
 * Hooks close() on JDBC PreparedStatement types from several drivers and, when it runs, removes
 * that statement's entry from QueryHolder. It only cleans up and always returns null instead of a
 * tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.QueryHolder;

public class ClosePreparedStatementInterceptorDefinition extends TracingInterceptorDefinition {
    /**
     * Set after the first logged failure and never reset, so one definition instance logs at most
     * one cleanup warning however many closes fail.
     */
    private boolean isExceptionLogged = false;

    public ClosePreparedStatementInterceptorDefinition() {
        // Only the no-argument void close() is matched, on the JDBC interface and on
        // vendor-specific statement interfaces and classes.
        super(ClosePreparedStatementInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("java/sql/PreparedStatement"),
                        new InterfaceTypeMatcher("com/mysql/cj/jdbc/JdbcPreparedStatement"),
                        new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2PreparedStatement"),
                        new ClassMatcher("oracle/jdbc/driver/OraclePreparedStatement"),
                        new InterfaceTypeMatcher("oracle/jdbc/internal/OraclePreparedStatement"),
                        new ClassMatcher("weblogic/jdbc/wrapper/PreparedStatement"),
                        new ClassTypeMatcher("weblogic/jdbc/wrapper/PreparedStatement"),
                        new ClassMatcher("com/ibm/as400/access/AS400JDBCPreparedStatement"),
                        new ClassMatcher("com/ibm/as400/access/JDPreparedStatementProxy"),
                        new ClassMatcher("com/informix/jdbc/IfxPreparedStatement"),
                        new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerPreparedStatement")
                ),
                null,
                new MethodMatcher("close", "()V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thiz, Object[] args) {
        // The cleanup is wrapped so that no Throwable from removePreparedQuery leaves getTracker.
        try {
            // A null receiver is skipped; otherwise the statement object itself is the key handed
            // to removePreparedQuery.
            if(thiz != null) {
                QueryHolder.removePreparedQuery(thiz);
            }
        }
        catch (Throwable th) {
            if(!isExceptionLogged) {
                JavaAgent.logger.warn("Exception in PreparedStatement close tracker, thisObj: " + thiz + " Exception: ", th);
                isExceptionLogged = true;
            }
        }
        return null;
    }
}
