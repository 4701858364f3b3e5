/*
 * Intercepts statement-preparing calls on JDBC connections, including the Oracle driver's allocate
 * methods. When SQL capture is enabled in the current sequence's config, it returns a
 * PrepareStatementTracker that holds the SQL text. Pointcut properties come from
 * PointcutPropertiesPoolService, keyed by class, method and the component from the inherited
 * getComponent. When capture is off, the config is missing or no SQL is present, no tracker is
 * created.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.PrepareStatementTracker;

public class ConnectionInterceptorDefinition extends DBInterceptorDefinition {

    /**
     * Seven prepareStatement overloads, each with the SQL String first and a PreparedStatement
     * return. The trailing arguments are none, a boolean (Z), an int (I), an int array, two or
     * three ints, or a String array.
     */
    private static final String[] PREPARESTATEMENT_METHOD_DESC = {"(Ljava/lang/String;)Ljava/sql/PreparedStatement;", "(Ljava/lang/String;Z)Ljava/sql/PreparedStatement;", "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;", 
        "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;", "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;", 
        "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;", "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;"};
    
    public ConnectionInterceptorDefinition() {
        // Matching is by name and descriptor. The allocate methods take a PhysicalConnection
        // before the SQL, and prepareCall is registered three times, once per descriptor.
        super(
                ConnectionInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("java/sql/Connection"),
                        new ClassMatcher("com/mysql/jdbc/ConnectionImpl"),
                        new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2Connection"),
                        new ClassMatcher("oracle/jdbc/driver/OracleConnection"),
                        new ClassMatcher("com/ibm/ws/rsadapter/jdbc/WSJdbcConnection"),
                        new ClassMatcher("oracle/jdbc/driver/T4CDriverExtension"),
                        new ClassMatcher("weblogic/jdbc/wrapper/Connection"),
                        new ClassTypeMatcher("weblogic/jdbc/wrapper/Connection"),
                        new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Connection"),
                        new ClassMatcher("org/postgresql/jdbc3/AbstractJdbc3Connection"),
                        new ClassMatcher("org/postgresql/jdbc/PgConnection"),
                        new ClassMatcher("com/yugabyte/jdbc/PgConnection"),
                        new ClassMatcher("com/sybase/jdbc2/jdbc/SybConnection"),
                        new ClassMatcher("com/sybase/jdbc3/jdbc/SybConnection"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybConnection"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybConnectionProxy"),
                        new ClassMatcher("com/ibm/as400/access/AS400JDBCConnection"),
                        new ClassMatcher("com/ibm/as400/access/JDConnectionProxy"),
                        new ClassMatcher("com/informix/jdbc/IfxSqliConnect"),
                        new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerConnection")
                ),
                null,
                new ManyMethodMatcher(new MethodMatcher("prepareStatement", PREPARESTATEMENT_METHOD_DESC),
                        new MethodMatcher("allocatePreparedStatement", new String[]{"(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;II)Loracle/jdbc/driver/OraclePreparedStatement;",
                        								"(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;Ljava/util/Properties;)Loracle/jdbc/driver/OraclePreparedStatement;"}), 
                        new MethodMatcher("allocateCallableStatement", new String[]{"(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;II)Loracle/jdbc/driver/OracleCallableStatement;",
        										"(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;Ljava/util/Properties;)Loracle/jdbc/driver/OracleCallableStatement;"}), 
                        new MethodMatcher("prepareCall", "(Ljava/lang/String;)Ljava/sql/CallableStatement;"),
                        new MethodMatcher("prepareCall", "(Ljava/lang/String;II)Ljava/sql/CallableStatement;"),
                        new MethodMatcher("prepareCall", "(Ljava/lang/String;III)Ljava/sql/CallableStatement;"))
        );
    }

    /**
     * Builds a tracker only for captured SQL; every other path returns null, so the call gets no
     * PrepareStatementTracker.
     */
    @Override
    public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
        ApplicationConfig config = SequenceSpace.SEQUENCE_BOOK.get().getConfig();
        // A null config is handled the same as captureSql being false.
        if (config != null && config.captureSql) {
            String sql = null;
            // The SQL position depends on the method. allocatePreparedStatement(conn, "SELECT 1",
            // 0, 0) carries it in args[1], while prepareStatement("SELECT 1") carries it in
            // args[0]. The length checks turn a shorter args array into null instead of an index
            // exception.
            if("allocatePreparedStatement".equals(interceptedMethod) || "allocateCallableStatement".equals(interceptedMethod)) {
    			sql = args.length > 1 ? (String)args[1] : null;	
    		}
    		else {
    			// The cast relies on every matched descriptor placing a String at this index.
    			sql = args.length > 0 ? (String)args[0] : null;
    		}
            // A caller passing null SQL gets no tracker, since a PrepareStatementTracker is built
            // only around non-null text.
            if(sql != null) {
                // getComponent(interceptedClz) comes from the DBInterceptorDefinition parent and
                // is passed, with the class and method names, to the pool service that supplies
                // the properties object.
                return new PrepareStatementTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClz, interceptedMethod, getComponent(interceptedClz)), sql);
            }
            else {
                return null;
            }
        } else {
            return null;
        }
    }
}
