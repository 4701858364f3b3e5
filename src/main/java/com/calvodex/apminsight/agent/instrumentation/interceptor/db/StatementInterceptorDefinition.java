/*
 * Chooses which JDBC statement classes and methods are traced and builds a StatementTracker for
 * each traced call. The constructors fix the matching. At call time, getTracker first checks that
 * the current sequence has an active transaction with SQL capture on. It then either stores
 * addBatch SQL or creates a tracker whose pointcut properties carry the driver component resolved
 * from the intercepted class name. Subclasses pass their own matchers through the four-argument
 * constructor and inherit this logic.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.StatementTracker;

public class StatementInterceptorDefinition extends DBInterceptorDefinition {

	private static final String[] EXECUTE_METHOD_DESC = {"(Ljava/lang/String;)Z", "(Ljava/lang/String;I)Z", "(Ljava/lang/String;[I)Z", "(Ljava/lang/String;[Ljava/lang/String;)Z"};
	/**
	 * The same four overloads for executeUpdate, each returning int.
	 */
	private static final String[] EXECUTEUPDATE_METHOD_DESC = {"(Ljava/lang/String;)I", "(Ljava/lang/String;I)I", "(Ljava/lang/String;[I)I", "(Ljava/lang/String;[Ljava/lang/String;)I"};
	public static final String STMT_EXECUTEBATCH = "executeBatch";

	/**
	 * Matches plain statements across the supported drivers. Only the SQL-taking execute methods
	 * plus addBatch and executeBatch are included, so no exclude matcher is needed.
	 */
	public StatementInterceptorDefinition() {
		this(
			StatementInterceptorDefinition.class.getName(),
		   new AnyClassTypeMatcher(
					new InterfaceTypeMatcher("java/sql/Statement"),
					new InterfaceTypeMatcher("com/mysql/cj/jdbc/JdbcStatement"),
					new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2Statement"),
					new InterfaceTypeMatcher("com/mysql/jdbc/Statement"),
					new ClassMatcher("oracle/jdbc/driver/OracleStatement"),
					new InterfaceTypeMatcher("oracle/jdbc/internal/OracleStatement"),
					new ClassMatcher("weblogic/jdbc/wrapper/Statement"),
					new ClassTypeMatcher("weblogic/jdbc/wrapper/Statement"),
					new ClassMatcher("org/postgresql/jdbc3/AbstractJdbc3Statement"),
					new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Statement"),
					new ClassMatcher("org/postgresql/jdbc/PgStatement"),
					new ClassMatcher("com/yugabyte/jdbc/PgStatement"),
					new ClassMatcher("com/sybase/jdbc2/jdbc/SybStatement"),
					new ClassMatcher("com/sybase/jdbc3/jdbc/SybStatement"),
					new ClassMatcher("com/sybase/jdbc4/jdbc/SybStatement"),
					new ClassMatcher("com/ibm/as400/access/AS400JDBCStatement"),
					new ClassMatcher("com/ibm/as400/access/JDStatementProxy"),
					new ClassMatcher("com/informix/jdbc/IfxStatement"),
					new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerStatement")
           ),
           null, 
			new ManyMethodMatcher (
				new MethodMatcher("execute", EXECUTE_METHOD_DESC), 
				new MethodMatcher("executeUpdate", EXECUTEUPDATE_METHOD_DESC),
				new MethodMatcher("executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;"),
            new MethodMatcher("addBatch", "(Ljava/lang/String;)V"),
            new MethodMatcher("executeBatch", "()[I") 
			));
	}

	/**
	 * Lets subclasses such as PreparedStatementInterceptorDefinition supply their own class and
	 * method matchers.
	 */
	public StatementInterceptorDefinition(String name, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
		super(name, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
	}

	@Override
	public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();

        // Nothing is tracked outside an active transaction or when SQL capture is off, and in that
        // case addBatch SQL is not stored either.
        if (seqSpace.isActiveTransaction() && seqSpace.getConfig().captureSql) {
            if("addBatch".equals(interceptedMethod)) {
                // addBatch gets no tracker. Its SQL is handed to the sequence's query holder
                // together with the statement object.
                seqSpace.getQueryHolder().addBatchQuery(thisObj, (String)args[0]);
                return null;
            } 
            // Pointcut properties are fetched or created from the class, method and component. For
            // example, executeQuery on a class under com/mysql/ resolves to MYSQL. The last flag
            // is true only for the prepared-statement subclass.
            return new StatementTracker(
					PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClz, interceptedMethod, getComponent(interceptedClz)), 
					thisObj, args, this instanceof PreparedStatementInterceptorDefinition);
        }
		
		// Returning null means this call is not traced.
		return null;
	}

}
