/*
 * Records one intercepted JDBC statement execution as a non-leaf database tracker. The constructor
 * keeps the statement object and its arguments; for executeBatch it gathers the batched SQL at
 * once, from QueryHolder or by reading driver-specific fields through reflection. When the call
 * ends, quit(int, Object) derives a row count from the return value. quit() then works out the SQL
 * for non-batch calls from the prepared statement's toString, a query cache or the first argument,
 * calls standardizeQueries and drops its references. Driver handling is chosen by substrings of
 * the runtime class name, such as mysql, postgresql, yugabyte or microsoft.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.parser.StatementParser;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class StatementTracker extends AbstractDBTracker {

    /**
     * Kept until quit() so that a non-prepared call can take its SQL text from the first argument;
     * quit() clears it.
     */
    protected Object[] args; 

    /**
     * Set only for non-batch prepared statements; quit() reads the SQL from it and then sets it to
     * null.
     */
    protected Object statement;

    public StatementTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args, boolean isPreparedStatement) {
        super(pointcutProperties, thiz, args);
        isLeafTracker = false;
        this.args = args;
        jdbcStatement = thiz;
        // Batch SQL is collected here, and startTime is taken again afterwards, so the cache
        // lookups and reflection happen before the recorded start.
        if("executeBatch".equals(pointcutProperties.getInterceptedMethodName())) {
            queries = getBatchAddedSQLs(thiz, isPreparedStatement);
            startTime = System.currentTimeMillis();
        }
        else if(isPreparedStatement) {
            statement = thiz;
        }
        // The address is parsed only when captureHostDetails is on.
        if (JavaAgentConfig.captureHostDetails)
            serverAddress = StatementParser.getAddress(thiz);
    }

    @Override
    public void quit(int opcode, Object rv) {
        super.quit(opcode, rv);
        // An Integer return value is taken as the row count. Otherwise a count is derived only
        // while none has been set yet (-1), so a value from setRowsFetchedCount is kept.
        if (rv instanceof Integer) {
            this.rowsCount = (int) rv;
        } else if (this.rowsCount == -1) {
            this.rowsCount = getRowsFetched(rv);
        }
    }

    /**
     * Returns -1 when the class name matches no known driver or reflection fails; a null rv also
     * ends in the catch block. MySQL results use getUpdateCount, Microsoft results use the private
     * numFetchedRows field, and yugabyte results use the size of the rows list.
     */
    private int getRowsFetched(Object rv) {
        int rowsFetched = -1;
        try {
            Class<?> clz = rv.getClass();
            String clzName = clz.getName();
            if (clzName.contains("mysql")) {
                Method m = clz.getMethod("getUpdateCount");
                rowsFetched = Integer.parseInt(m.invoke(rv).toString());
                // An update count of -1 is reported as 1, for example for a MySQL result set; any
                // other count is kept as it is.
                rowsFetched = rowsFetched == -1 ? 1 : rowsFetched;
            }  else if (clzName.contains("microsoft")) {
                Field f = clz.getDeclaredField("numFetchedRows");
                f.setAccessible(true);
                rowsFetched = (Integer)f.get(rv);
            }
            else if (clzName.contains("yugabyte")) {
                Field f = clz.getDeclaredField("rows");
                f.setAccessible(true);
                rowsFetched = ((List<?>) f.get(rv)).size();
            }
        } catch (Exception e) {
            JavaAgent.logger.debug("Unable to get rows fetched using reflection." + e.getMessage());
        }

        return rowsFetched;
    }

    @Override
    protected void quit() {
        super.quit();
        // executeBatch is skipped because the constructor already filled queries.
        if(!"executeBatch".equals(pointcutProperties.getInterceptedMethodName())) {
            if(statement!=null) {
                try {
                    String className = statement.getClass().getName();
                    String sql = null;
                    if(className.contains("mysql")) {
                        sql = statement.toString();
                        // Keeps all the text after the first ": " or "] - " separator, so a
                        // separator inside the SQL stays. For example,
                        // "...ClientPreparedStatement: SELECT 1" gives "SELECT 1". With no
                        // separator the whole string is used.
                        String[] s = sql.split(": |] - ", 2);
                        sql = s.length > 1 ? s[1] : s[0];
                    }
                    else if(className.contains("postgresql") || className.contains("yugabyte")) {
                        // For postgresql and yugabyte the statement's toString is used unchanged
                        // as the SQL.
                        sql = statement.toString();
                    }
                    else {
                        // For other drivers the cached query is tried first, then reflection if it
                        // is enabled.
                        sql = getPreparedQuery(statement);
                    }
                    // A null SQL leaves queries as it was.
                    if(sql != null)
                        queries = new String[]{sql};
                }
                catch (Exception e) {
                    JavaAgent.logger.log(Level.WARN, "Unable to fetch query for pointcut: " + pointcutProperties.toString(), e);
                }
            }
            else if (args != null && args[0] != null){
                queries = new String[]{(String) args[0]};
            } else {
                JavaAgent.logger.warn("args holds no query in call " + pointcutProperties.getInterceptedClassName() + "." + pointcutProperties.getInterceptedMethodName() + "()");
            }
        }
        // standardizeQueries runs for batch and non-batch calls alike.
        standardizeQueries();
        // Dropping these references stops the finished tracker from holding on to the driver
        // objects.
        statement = null;
        args = null;
    }

    /**
     * A prepared statement yields its single cached SQL, removed from QueryHolder, with
     * batchQueriesCount set to the size of the driver's batch list. For example, a list of 3
     * parameter sets gives one SQL and a count of 3. The result is null when no query was cached.
     * A plain statement uses the batch list recorded for the current sequence and falls back to
     * reflection.
     */
    protected String[] getBatchAddedSQLs(Object statement, boolean isPreparedStatement) {
        if(isPreparedStatement) {
            String query = QueryHolder.removePreparedQuery(statement);
            if (query != null) {
                List<?> batchedItems = getBatchedItemListbyReflection(statement);
                if (batchedItems != null) {
                    batchQueriesCount = batchedItems.size();
                }
                return new String[]{query};
            } else {
                return null;
            }
        }
        else {
            List<String> batchQueries = SequenceSpace.SEQUENCE_BOOK.get().getQueryHolder().removeBatchQueries(statement);
            if(batchQueries == null) {
                JavaAgent.logger.debug("Attempt to get batchQueries from cache failed. Attempting reflection.");
                List<?> batchedItems = getBatchedItemListbyReflection(statement);
                if (batchedItems != null) {
                    batchQueriesCount = batchedItems.size();
                }
                return getBatchAddedSQLs(statement, isPreparedStatement, batchedItems);
            }
            else {
                batchQueriesCount = batchQueries.size();
                return batchQueries.toArray(new String[batchQueries.size()]);
            }
        }
    }

    /**
     * Each non-null batch item's toString becomes one SQL. Null items are skipped and the array is
     * trimmed: [a, null, b] leaves i=2 and returns [a, b]. With no list, postgresql and yugabyte
     * statements return their whole toString; any other driver logs a warning and returns null.
     */
    protected String[] getBatchAddedSQLs(Object statement, boolean isPreparedStatement, List<?> batchedArgs) {
        if (batchedArgs != null) {
            String[] batchedSQLs = new String[batchedArgs.size()];
            int i = 0;
            for (Object batchedQuery : batchedArgs) {
                if(batchedQuery !=null)
                    batchedSQLs[i++] = batchedQuery.toString();
            }
            if(batchedArgs.size()!=i) {
                String[] trimmedSQLs = new String[i];
                System.arraycopy(batchedSQLs, 0, trimmedSQLs, 0, i);
                batchedSQLs = trimmedSQLs;
            }
            return batchedSQLs;
        } else if(statement.getClass().getName().contains("postgresql") || statement.getClass().getName().contains("yugabyte")) {
            return new String[]{statement.toString()};
        } else {
            RootTracker rt = SequenceSpace.SEQUENCE_BOOK.get().getRootTracker();
            JavaAgent.logger.log(Level.WARN, "Attempt to extract batch queries failed for Statement: {} Web-Transaction: {}", statement.getClass().getName(), rt!=null? rt.getSequenceNameSpace() : " rootTracker is null");
            return null;
        }
    }

    /**
     * The field name is chosen by class-name substring, with batchedArgs as the default. The field
     * is looked up on the class, then its superclass, then the superclass above that. The
     * substring match is case-sensitive, so "SQLServer" must appear exactly. A missing field or a
     * value that is not a List gives null and a warning.
     */
    private List<?> getBatchedItemListbyReflection(Object statement) {
        Class<?> clz = statement.getClass();
        String className = clz.getName();
        String fieldStr = null;
        List<?> batchedArgs = null;
        Field field = null;
        try {
            fieldStr = "batchedArgs";
            if (className.contains("mysql")) {
                fieldStr = "batchedArgs";
            } else if(className.contains("postgresql") || className.contains("yugabyte")) {
                fieldStr = "batchStatements";
            } else if(className.contains("jtds")) {
                fieldStr = "batchValues";
            } else if(className.contains("oracle")) {
                fieldStr = "m_batchItems";
            } else if(className.contains("ibm")) {
                fieldStr = "batchValues";
            } else if(className.contains("SQLServer")) {
                fieldStr = "batchParamValues";
            }
            
            try {
                field = clz.getDeclaredField(fieldStr);
            } catch (NoSuchFieldException n) {

                try {
                    field = clz.getSuperclass().getDeclaredField(fieldStr);
                } catch (NoSuchFieldException n1) {

                    field = clz.getSuperclass().getSuperclass().getDeclaredField(fieldStr);
                }
            }
            field.setAccessible(true);
            batchedArgs = (List<?>) field.get(statement);
        } catch (Exception e) {
            JavaAgent.logger.warn("Unable to get batchedItemsList for statementObj of class : " + statement.getClass().getName());
        }
        return batchedArgs;
    }

    /**
     * The cached prepared query wins; reflection is used only when captureSqlByReflection is set.
     */
    private String getPreparedQuery(Object prepStmt) {
        String query = QueryHolder.getPreparedQuery(prepStmt);
        if(query == null) {
            boolean attemptByReflection = JavaAgent.getInstance().agentConfig.captureSqlByReflection;
            JavaAgent.logger.debug("PreparedQuery not found in PreparedQueryStore. Attempt by reflection: " + attemptByReflection);
            if(attemptByReflection) {
                query = PreparedQueryExtractor.getPreparedQueryByReflection(prepStmt);
            }
        }
        return query;
    }

    /**
     * The value set here survives quit(int, Object) unless the return value is an Integer.
     */
    public void setRowsFetchedCount(int n) {
        this.rowsCount = n;
    }
}
