package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.parser.StatementParser;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base of the database trackers (JDBC, Cassandra). Subclasses fill queries, serverAddress,
 * rowsCount and batchQueriesCount, and call standardizeQueries() once the queries are set in
 * quit(). The signature shows the component and the operation, i.e. the first keyword of the
 * first query: "PGSQL - SELECT - 127.0.0.1:5432".
 */
public abstract class AbstractDBTracker extends DefaultTracker implements DatabaseTracker {

    /**
     * String literals ('' and backslash escapes included) and numbers standing on their own.
     * Numbers inside names ("t1", "2019_sales") and bind markers ("$1", ":1") are left alone.
     */
    private static final Pattern QUERY_LITERALS = Pattern.compile("'(?:[^'\\\\]|''|\\\\.)*'|(?<![\\w$.:])\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?(?![\\w$])");

    /**
     * Agent frames are left out of the stack trace of a slow statement.
     */
    private static final String AGENT_PACKAGE_PREFIX = "com.calvodex.apminsight.";

    protected String[] queries;
    protected String serverAddress;
    protected int rowsCount = -1;
    protected int batchQueriesCount;

    /**
     * The JDBC statement whose connection names the database, set by the JDBC trackers. Held only
     * until quit().
     */
    protected Object jdbcStatement;
    private String databaseName;
    /**
     * Set only for a statement slower than the SQL trace threshold.
     */
    private List<String> stackTrace;

    public AbstractDBTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    /**
     * Runs after timing stops. The database name is read then, so the lookup is not counted in
     * the duration. A statement slower than the SQL trace threshold of the sequence's config
     * keeps its stack trace and is handed to the sequence as its recent delayed SQL, which makes
     * the transaction traced.
     */
    @Override
    protected void quit() {
        super.quit();
        if (jdbcStatement != null) {
            databaseName = StatementParser.getDatabaseName(jdbcStatement);
            jdbcStatement = null;
        }
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (duration > seqSpace.getConfig().getSqlTraceThreshold()) {
            stackTrace = getApplicationStackTrace();
            seqSpace.setRecentDelayedSql(this);
        }
    }

    private static List<String> getApplicationStackTrace() {
        StackTraceElement[] elements = new Throwable().getStackTrace();
        List<String> frames = new ArrayList<String>(elements.length);
        for (StackTraceElement element : elements) {
            if (!element.getClassName().startsWith(AGENT_PACKAGE_PREFIX)) {
                frames.add(element.toString());
            }
        }
        return frames;
    }

    /**
     * With query parametrization on (transaction.trace.sql.parametrize), replaces every literal
     * with '?': "SELECT * FROM t1 WHERE id = 42 AND name = 'bob'" gives
     * "SELECT * FROM t1 WHERE id = ? AND name = ?".
     */
    protected void standardizeQueries() {
        if (queries == null || !SequenceSpace.SEQUENCE_BOOK.get().getConfig().shouldRemoveQueryLiterals()) {
            return;
        }
        for (int i = 0; i < queries.length; i++) {
            if (queries[i] != null) {
                queries[i] = QUERY_LITERALS.matcher(queries[i]).replaceAll("?");
            }
        }
    }

    /**
     * The first keyword of the first query, upper-cased, after any leading blanks, comments and
     * '(', '{', '?', '=' of call escapes: "{? = call f(?)}" gives "CALL". Without a query it is
     * the intercepted method name, e.g. "EXECUTEBATCH".
     */
    protected String getOperation() {
        String query = null;
        if (queries != null) {
            for (String q : queries) {
                if (q != null) {
                    query = q;
                    break;
                }
            }
        }
        String operation = query != null ? getFirstKeyword(query) : null;
        return operation != null ? operation : pointcutProperties.getInterceptedMethodName().toUpperCase(Locale.ENGLISH);
    }

    private static String getFirstKeyword(String query) {
        int len = query.length();
        int i = 0;
        while (i < len) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c) || c == '(' || c == '{' || c == '?' || c == '=') {
                i++;
            } else if (query.startsWith("--", i)) {
                int end = query.indexOf('\n', i);
                if (end < 0) {
                    return null;
                }
                i = end + 1;
            } else if (query.startsWith("/*", i)) {
                int end = query.indexOf("*/", i + 2);
                if (end < 0) {
                    return null;
                }
                i = end + 2;
            } else {
                break;
            }
        }
        int start = i;
        while (i < len && Character.isLetter(query.charAt(i))) {
            i++;
        }
        return i > start ? query.substring(start, i).toUpperCase(Locale.ENGLISH) : null;
    }

    /**
     * Records the self time under the component, tagged with the server address.
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        serverAddress = InetAddressUtil.standardizeServerAddress(serverAddress);
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), serverAddress, duration - childDuration, isErroneous());
        return true;
    }

    /**
     * Trace details: the query (batch queries joined by "; "), the rows fetched or affected when
     * known, the batch size, the database name and, for a slow statement, its stack trace.
     */
    @Override
    public Map<String, Object> getMoreData(Map<String, Object> addInfo) {
        addInfo = super.getMoreData(addInfo);
        if (queries != null && queries.length > 0) {
            addInfo.put("query", queries.length == 1 ? queries[0] : String.join("; ", Arrays.asList(queries)));
        }
        if (rowsCount != -1) {
            addInfo.put("rows_count", rowsCount);
        }
        if (batchQueriesCount > 0) {
            addInfo.put("batch_count", batchQueriesCount);
        }
        if (databaseName != null) {
            addInfo.put("database", databaseName);
        }
        if (stackTrace != null) {
            addInfo.put("stacktrace", stackTrace);
        }
        return addInfo;
    }

    /**
     * For example "PGSQL - SELECT - 127.0.0.1:5432" or "JDBC - INSERT Error: SQLException".
     */
    @Override
    public String getTrackerSignature() {
        StringBuilder signature = new StringBuilder();
        signature.append(pointcutProperties.getComponent().toString());
        signature.append(" - ");
        signature.append(getOperation());
        if (!StringUtils.isEmptyString(serverAddress)) {
            signature.append(" - ");
            try {
                signature.append(serverAddress.split("/")[1]);
            } catch (Exception e) {
                signature.append(serverAddress);
            }
        }
        if (isErroneous()) {
            signature.append(" Error: ");
            signature.append(error.getClass().getSimpleName());
        }
        return signature.toString();
    }

    /**
     * Leaves out the address and the error, so statements of one kind on one database share a
     * signature: "PGSQL - SELECT - postgres".
     */
    @Override
    public String getNormalizedSignature() {
        StringBuilder signature = new StringBuilder();
        signature.append(pointcutProperties.getComponent().toString());
        signature.append(" - ");
        signature.append(getOperation());
        if (!StringUtils.isEmptyString(databaseName)) {
            signature.append(" - ");
            signature.append(databaseName);
        }
        return signature.toString();
    }
}
