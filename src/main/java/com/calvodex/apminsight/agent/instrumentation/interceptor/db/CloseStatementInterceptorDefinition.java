/*
 * Hooks close() on JDBC Statement types from many drivers to discard the batch queries recorded
 * for that statement in the current sequence's query holder. Nothing is traced for the close
 * itself, and getTracker always returns null.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;

public class CloseStatementInterceptorDefinition extends TracingInterceptorDefinition {
    public CloseStatementInterceptorDefinition() {
        // Matches only the no-argument void close(), across the JDBC interface and the vendor
        // statement classes and interfaces listed.
        super(CloseStatementInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("java/sql/Statement"),
                        new InterfaceTypeMatcher("com/mysql/cj/jdbc/JdbcStatement"),
                        new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2Statement"),
                        new ClassMatcher("oracle/jdbc/driver/OracleStatement"),
                        new InterfaceTypeMatcher("oracle/jdbc/internal/OracleStatement"),
                        new ClassMatcher("weblogic/jdbc/wrapper/Statement"),
                        new ClassTypeMatcher("weblogic/jdbc/wrapper/Statement"),
                        new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Statement"),
                        new ClassMatcher("com/sybase/jdbc2/jdbc/SybStatement"),
                        new ClassMatcher("com/sybase/jdbc3/jdbc/SybStatement"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybStatement"),
                        new ClassMatcher("com/ibm/as400/access/AS400JDBCStatement"),
                        new ClassMatcher("com/ibm/as400/access/JDStatementProxy"),
                        new ClassMatcher("com/informix/jdbc/IfxStatement"),
                        new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerStatement")),
                null,
                new MethodMatcher("close", "()V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thiz, Object[] args) {
        // The prepared-statement cleanup calls a static QueryHolder method, but batch queries live
        // in the per-sequence holder. They are removed only when this sequence has a root tracker;
        // without one, the call does nothing.
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.getRootTracker() != null) {
            // The closed statement object thiz is the key whose batch queries are dropped.
            seqSpace.getQueryHolder().removeBatchQueries(thiz);
        }
        return null;
    }
}
