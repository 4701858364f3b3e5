/*
 * Tracks a Cassandra statement execution for a driver API reached by reflection. The first
 * argument is kept as the statement. When host capture is on, the queried host is read from the
 * result's execution info or from a throwable's getHost. The no-argument quit extracts and
 * standardizes the query text, then drops the statement.
 */
package com.calvodex.apminsight.agent.trackers.cassandra;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.util.Collection;

public class CassandraTracker extends AbstractDBTracker{

	private Object statement;

	public CassandraTracker(PointcutProperties pointcutProperties, Object thizObj, Object[] args) {
		super(pointcutProperties,thizObj,args);
		statement = (args != null && args.length > 0) ? args[0] : null;
	}

	@Override
	public void quit(int opcode, Object returnValue) {
		super.quit(opcode, returnValue);
		if(JavaAgentConfig.captureHostDetails) {
			try {
				// A null return value makes getClass throw, which is caught and logged like any
				// other lookup failure.
				Method method = returnValue.getClass().getMethod("getExecutionInfo");
				method.setAccessible(true);
				Object obj = method.invoke(returnValue);
				method = obj.getClass().getMethod("getQueriedHost");
				method.setAccessible(true);
				serverAddress = method.invoke(obj).toString();
			}
			catch(Throwable th){
				JavaAgent.logger.log(Level.WARN, "[CassandraTracker] Error while retrieving queried host. Exception: "+th.getMessage());
			}
		}
	}
	

	@Override
	public void quit(Throwable th) {
		super.quit(th);
		if(JavaAgentConfig.captureHostDetails) {			
			try{
				// Only throwables with a public getHost method yield an address; for any other
				// throwable the exception is ignored and serverAddress keeps its earlier value.
				Method m = th.getClass().getMethod("getHost");
				serverAddress = m.invoke(th).toString();
			}
			catch(Exception e){}
		}
	}
	
	@Override
	protected void quit() {
		super.quit();
		queries = extractQuery(statement);
		standardizeQueries();
		statement = null;
	}



	private String[] extractQuery(Object statement){
		if(statement == null){
			return null;
		}
		Class statementClz = statement.getClass();
		String clzName = statementClz.getSimpleName();
		try{
			// matches treats the whole name as a regular expression, so only classes named exactly
			// BoundStatement or BatchStatement take these branches. Classes with other names fall
			// through to the getQueryString branch.
			if(clzName.matches("BoundStatement")){
				Method m = statementClz.getMethod("preparedStatement");
				Object prepStatement = m.invoke(statement);
				m = prepStatement.getClass().getMethod("getQueryString");
				return new String[]{m.invoke(prepStatement).toString()};
			}
			else if(clzName.matches("BatchStatement")){
				Method m = statement.getClass().getMethod("getStatements");
				Collection batchStatements = (Collection) m.invoke(statement);
				// A null collection falls through to the final return null.
				if(batchStatements!=null){
					String[] batchQueries = new String[batchStatements.size()];
					int i = 0;
					for(Object batchStmt : batchStatements){
						batchQueries[i++] = batchStmt.toString(); //calling toString() since SimpleStatement.class has method getQueryString() and BoundStatement.class doesn't.
					}
					return batchQueries;
				}
			}
			else{
				// Any other statement is expected to expose getQueryString. If it lacks one, the
				// exception is logged with the class name and null is returned.
				Method m = statement.getClass().getMethod("getQueryString");
				return new String[]{(String) m.invoke(statement)};
			}
		}
		catch(Exception e){
			JavaAgent.logger.log(Level.WARN,"[CassandraTracker] Unable to fetch query from the statement object. Clz: {} Exception: {}",clzName,e.getMessage());
		}
		return null;
	}

}
