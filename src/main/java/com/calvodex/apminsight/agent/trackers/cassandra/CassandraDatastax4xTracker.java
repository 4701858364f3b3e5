/*
 * Tracks a Cassandra statement execution through driver objects reached only by reflection. The
 * constructor keeps the first argument as the statement. On a normal return or on a throwable, and
 * only when host capture is enabled, the coordinator address is read from the result or exception.
 * The no-argument quit then turns the statement into query strings, standardizes them and drops
 * the statement reference.
 */
package com.calvodex.apminsight.agent.trackers.cassandra;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;

import java.util.Iterator;

/**
* instrumentation for datastax cassandra driver version > 4.x
*/

public class CassandraDatastax4xTracker extends AbstractDBTracker {

	private Object statement;
		
	public CassandraDatastax4xTracker(PointcutProperties pointcutProperties, Object thisObj, Object[] args) {
		super(pointcutProperties, thisObj, args);
		statement = (args != null && args.length > 0) ? args[0] : null;
	}
		
	@Override
	public void quit(int opcode, Object returnValue) {
		super.quit(opcode, returnValue);
		if (JavaAgentConfig.captureHostDetails) {
			collectQueriedServerAddress(returnValue);
		}
	}
	
	@Override
	public void quit(Throwable th) {
		super.quit(th);
		if (JavaAgentConfig.captureHostDetails) {
			collectQueriedServerAddress(th);
		}
	}
	
	@Override
	protected void quit() {
		super.quit();
		queries = extractQuery();
		standardizeQueries();
		// Cleared so the tracker no longer references the driver statement once its queries are
		// extracted.
		statement = null;
	}
		
	private String[] extractQuery() {
		if (statement == null) {
			return null;
		}
		try {
				// Types are recognised by simple class name, so any class whose name contains
				// SimpleStatement, BoundStatement or BatchStatement matches. Any other type yields
				// null queries.
				String className = statement.getClass().getSimpleName();
				
				if (className.contains("SimpleStatement")) {
					return new String[]{ extractQueryFromSimpleStatement(statement) };
					
				} else if (className.contains("BoundStatement")) {
					return new String[]{ extractQueryFromBoundStatement(statement) };
					
				} else if (className.contains("BatchStatement")) {
					int size = (int)statement.getClass().getMethod("size").invoke(statement);
					Iterator<?> statementItr = (Iterator<?>) statement.getClass().getMethod("iterator").invoke(statement);
					// The array is sized from size(), but only simple and bound members are
					// stored, so slots for other member types stay null. If the iterator yields
					// more members than size reported, the index overruns; that throwable is
					// caught and null is returned.
					String[] statements = new String[size];
					int i = 0;
					while(statementItr.hasNext()) {
						Object stmt = statementItr.next();
						String stmtClassName = stmt.getClass().getSimpleName();
						if (stmtClassName.contains("SimpleStatement")) {
							statements[i++] = extractQueryFromSimpleStatement(stmt);
						}
						else if (stmtClassName.contains("BoundStatement")) {
							statements[i++] = extractQueryFromBoundStatement(stmt);
						}					
					}
					return statements;					
				}
				return null;	
		}
		catch(Throwable t) {
			JavaAgent.logger.warn("[CassandraDatastax4xTracker] Error occurred extracting query: "+t.getMessage());
			return null;
		}
	}
	
	private String extractQueryFromSimpleStatement(Object statement) throws Exception {
		return (String) statement.getClass().getMethod("getQuery").invoke(statement);
	}
	
	private String extractQueryFromBoundStatement(Object statement) throws Exception {
		// A bound statement's text is read from its prepared statement.
		Object prepStmt = statement.getClass().getMethod("getPreparedStatement").invoke(statement);
		return (String) prepStmt.getClass().getMethod("getQuery").invoke(prepStmt);
	}
	
	private void collectQueriedServerAddress(Object obj) {
		try {
			// Walks from the result or exception to its execution info, then the coordinator node,
			// that node's end point and the resolved address. A missing method, or a null anywhere
			// along the chain, is logged and leaves serverAddress unchanged.
			Object executionInfo = obj.getClass().getMethod("getExecutionInfo").invoke(obj);
			Object coordinator = executionInfo.getClass().getMethod("getCoordinator").invoke(executionInfo);
			Object endPoint  =  coordinator.getClass().getMethod("getEndPoint").invoke(coordinator);
			serverAddress = endPoint.getClass().getMethod("resolve").invoke(endPoint).toString();
		}
		catch (Throwable th) {
			JavaAgent.logger.warn("[CassandraDatastax4xTracker] Error occurred while retrieving queried host: "+th.getMessage());
		}
	}
}
