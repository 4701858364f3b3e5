/*
 * Reads how many rows a Postgres or Yugabyte statement fetched when createResultSet runs, and
 * stores that count on the tracker currently open in the sequence. No tracker is created here. The
 * count is recorded only when the open tracker is a StatementTracker, as opened by a statement
 * interceptor earlier in the same call.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.StatementTracker;

import java.util.List;

public class PostgresInterceptorDefinition extends TracingInterceptorDefinition {

    public PostgresInterceptorDefinition() {
        // Every createResultSet overload on these three classes is intercepted, and no exclude
        // matcher is set.
        super(
                PostgresInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("org/postgresql/jdbc4/Jdbc4Statement"),
                        new ClassMatcher("org/postgresql/jdbc/PgStatement"),
                        new ClassMatcher("com/yugabyte/jdbc/PgStatement")
                ),
                null,
                new MethodMatcher("createResultSet", "/.*/")
        );
    }

    // Records the size of the fetched row list on the currently open statement tracker
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        try {
            final Tracker t = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();
            if(t instanceof StatementTracker)
            {
                // The third argument is read as the row list only when more than three arguments
                // are passed. Otherwise -1 is stored.
                int rows = args.length > 3 ? ((List)args[2]).size() : -1;
                ((StatementTracker)t).setRowsFetchedCount(rows);
            }
        } catch (ClassCastException cce) {
            // Reached when the third argument is not a List. The count is then left unset and the
            // error is only logged at debug level.
            JavaAgent.logger.debug("[PgConnect/Yugabyte] Arg 3 is not a list. "+args[2].getClass().getName());
        } catch (Exception e) {
            JavaAgent.logger.debug("[PgConnect/Yugabyte] Unable to fetch postgres/yugabyte rows fetched count. Exception: "+e.getMessage());
        }
        // Always returns null, because this hook only annotates an existing tracker.
        return null;
    }
}
