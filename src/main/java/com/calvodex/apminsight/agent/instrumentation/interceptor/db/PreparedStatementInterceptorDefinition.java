/*
 * Lists the prepared-statement classes and execution methods to trace across the supported JDBC
 * drivers. The tracing logic itself comes from StatementInterceptorDefinition. Its getTracker
 * marks trackers created through this subclass as prepared.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

public class PreparedStatementInterceptorDefinition extends StatementInterceptorDefinition {

	public PreparedStatementInterceptorDefinition() {
		// Only the no-argument execute, executeQuery, executeUpdate and executeBatch variants are
		// matched, because a prepared statement's SQL was supplied when it was prepared. The
		// WebLogic wrapper is matched both as an exact class and through a class type matcher. No
		// exclude matcher is set, and the name is interned.
		super(
			PreparedStatementInterceptorDefinition.class.getName().intern(),
		   new AnyClassTypeMatcher(
					new InterfaceTypeMatcher("java/sql/PreparedStatement"), 
					new InterfaceTypeMatcher("com/mysql/cj/jdbc/JdbcPreparedStatement"), 
					new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2PreparedStatement"),
					new ClassMatcher("oracle/jdbc/driver/OraclePreparedStatement"),
					new InterfaceTypeMatcher("oracle/jdbc/internal/OraclePreparedStatement"),
					new ClassMatcher("weblogic/jdbc/wrapper/PreparedStatement"),
					new ClassTypeMatcher("weblogic/jdbc/wrapper/PreparedStatement"),
					new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Statement"),
					new ClassMatcher("org/postgresql/jdbc/PgPreparedStatement"),
					new ClassMatcher("com/yugabyte/jdbc/PgPreparedStatement"),
					new ClassMatcher("com/sybase/jdbc2/jdbc/SybPreparedStatement"),
					new ClassMatcher("com/sybase/jdbc3/jdbc/SybPreparedStatement"),
					new ClassMatcher("com/sybase/jdbc4/jdbc/SybPreparedStatement"),
					new ClassMatcher("com/ibm/as400/access/AS400JDBCPreparedStatement"),
					new ClassMatcher("com/ibm/as400/access/JDPreparedStatementProxy"),
					new ClassMatcher("com/informix/jdbc/IfxPreparedStatement"),
					new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerPreparedStatement")
		   ),
		   null, 
		   new ManyMethodMatcher (
		   	new MethodMatcher("execute", "()Z"), 
		   	new MethodMatcher("executeQuery", "()Ljava/sql/ResultSet;"),
		   	new MethodMatcher("executeUpdate", "()I"),
		   	new MethodMatcher("executeBatch", "()[I")
		   ));
	}

}
