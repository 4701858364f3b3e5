/*
 * Records one intercepted MongoDB collection call as a leaf tracker. The constructor keeps the
 * intercepted object, the operation label and a criteria string built from the call arguments.
 * quit() then reads the collection name, the database name and, when host capture is on, the
 * server address by reflection, and drops the object. generateMetric records component data and
 * three response-time metrics. The query text and both signatures are built from the names that
 * quit() stored, so before quit() runs they contain null.
 */
package com.calvodex.apminsight.agent.trackers.mongodb;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class used to track mongodb operations.
 */
public class MongoDBTracker extends DefaultTracker implements DatabaseTracker, MetricConstants {

    /**
     * The intercepted collection object. quit() reads names from it and then sets it to null, so
     * the tracker keeps no reference to it afterwards.
     */
    protected Object dcObj;
    protected String dbName;
    protected String collectionName;
    /**
     * Stays null unless host capture is enabled. generateMetric overwrites it with its
     * standardized form.
     */
    private String serverAddress;
    private String criteria;
    /**
     * Caller-supplied label, used lower-cased and upper-cased in metric names. If it is null,
     * generateDBMetric throws inside its try block after the all-operations metric has already
     * been recorded.
     */
    private String operation;

    public MongoDBTracker(PointcutProperties pointcut, Object thiz, Object[] args, String operation) {
        super(pointcut, thiz, args);
        this.isLeafTracker = true;
        this.dcObj = thiz;
        this.operation = operation;

        // With an empty argument array, criteria stays null and constructQuery writes empty
        // parentheses.
        if(args.length>0) {
            // Criteria text: a List first argument is rendered element by element; for "update"
            // the second argument (the change) is used when present; otherwise the first
            // argument's toString(), or no criteria when it is null.
            criteria = (args[0] != null && args[0] instanceof List) ? Arrays.deepToString(((List) args[0]).toArray()) : (pointcut.getInterceptedMethodName().equals("update") && args.length > 1 && args[1] != null) ? args[1].toString() : args[0] != null ? args[0].toString() : null; //Query or Command to be Executed
        }
    }

    protected void quit() {
        // getQueryInfo must run before dcObj is cleared, because it dereferences dcObj.
        super.quit();
        getQueryInfo();
        dcObj = null;
    }

    protected void getQueryInfo() {
        // Follows the reflective chain getName() on the collection, then getDB().getName(), then
        // getMongo().getAddress(). On any failure it logs and stops, so fields set before the
        // failure keep their values. For example, if getDB is missing, collectionName is set but
        // dbName stays null.
        try {
            Method method;
            method = dcObj.getClass().getMethod("getName");
            collectionName = method.invoke(dcObj).toString();
            method = dcObj.getClass().getMethod("getDB");
            Object obj = method.invoke(dcObj);
            method = obj.getClass().getMethod("getName");
            dbName = method.invoke(obj).toString();
            if (JavaAgentConfig.captureHostDetails) {
                method = obj.getClass().getMethod("getMongo");
                obj = method.invoke(obj);
                method = obj.getClass().getMethod("getAddress");
                serverAddress = method.invoke(obj).toString();
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[MongoDB] Error occurred while capturing additional info. Exception:" + th.getMessage());
        }
    }

    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        // The component time excludes child trackers (duration minus childDuration), while the
        // database metrics below use the full duration. metricData must be a ComponentMetric.
        serverAddress = InetAddressUtil.standardizeServerAddress(serverAddress);
        ((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(),serverAddress, duration-childDuration,isErroneous());
        generateDBMetric(seqHeader);
        return true;

    }

    private void generateDBMetric(SequenceHeader seqHeader) {
        String contextName = seqHeader.getContextName();
        String seqNameSpace = seqHeader.getRootTracker().getSequenceNameSpace();

        MetricStore metricStore = MetricStoreController.getMetricStore();
        // Fixed name for the all-operations metric. The anonymous MetricName returns the context
        // name as its namespace, so this metric aggregates per context rather than per sequence.
        String metricName = "db/all/all/dummy-db";
        ResponseTimeMetric metric = (ResponseTimeMetric) metricStore.getMetric(new MetricName(contextName, "", metricName) {
            @Override
            public String getNameSpace() {
                return getContextName();
            }
        }, MetricType.RESPONSETIME, false).getMetricData();
        metric.setContextName(contextName);
        if (isErroneous()) {
            metric.recordErroneousData(duration);
        } else {
            metric.recordData(duration);
        }
        
        try {
        	String metricDisplayName = "";
            // Locale.ENGLISH keeps case mapping independent of the default locale. For operation
            // "Find" and collection "users", this gives "db/find/all/dummy-db" and
            // "db/FIND/users/dummy-db".
            metricName = "db/" + operation.toLowerCase(Locale.ENGLISH) + "/" + "all" + "/" + "dummy-db";
            metricDisplayName = "db/" + operation.toUpperCase(Locale.ENGLISH) + "/" + collectionName + "/" + "dummy-db";

            metric = (ResponseTimeMetric) metricStore.getMetric(new MetricName(contextName, "", metricName) {
                @Override
                public String getNameSpace() {
                    return getContextName();
                }
            }, MetricType.RESPONSETIME, false).getMetricData();
            metric.setContextName(contextName);
            // Unlike the two metrics above, the per-collection metric is keyed by the sequence
            // namespace, so it is kept separately for each sequence.
            ResponseTimeMetric collectionMetric = (ResponseTimeMetric) metricStore.getMetric(contextName, seqNameSpace, metricDisplayName, MetricType.RESPONSETIME, false).getMetricData();
            collectionMetric.setContextName(contextName);
            if (isErroneous()) {
                metric.recordErroneousData(duration);
                collectionMetric.recordErroneousData(duration);
            } else {
                metric.recordData(duration);
                collectionMetric.recordData(duration);
            }
        } catch (Exception e) {
            // The all-operations metric recorded before the try block is kept even when this path
            // fails.
            String message = MessageFormat.format("Exception while generating metric for query: {0} Sequence: {1}", operation, seqNameSpace);
            JavaAgent.logger.log(Level.WARN, message, e);
        }
    }


    private String constructQuery(){
        // For database "shop", collection "orders", method "find" and criteria "{a=1}", this
        // builds "shop.orders.find({a=1})". A null name prints as "null".
        StringBuilder query = new StringBuilder();
        query.append(dbName);
        query.append('.');
        query.append(collectionName);
        query.append('.');

        query.append(pointcutProperties.getInterceptedMethodName());
        query.append('(');
        query.append(criteria != null ? criteria : "");
        query.append(')');

        return query.toString();
    }
    
    public Map<String, Object> getMoreData(Map<String, Object> addInfo) {
        // Adds the entry to the caller's map and returns that same map.
        addInfo.put("query", constructQuery());
        return addInfo;
    }

    public String getTrackerSignature() {
        StringBuilder signature = new StringBuilder();
        signature.append(pointcutProperties.getComponent().toString());
        signature.append(" - ");
        signature.append(pointcutProperties.getInterceptedMethodName().toUpperCase());
        if(!StringUtils.isEmptyString(serverAddress)){
            signature.append(" - ");
            try {
                signature.append(serverAddress.split("/")[1]);
            } catch (Exception e) {
                signature.append(serverAddress);
            }
        }
        if (isErroneous()) {
            signature.append(" Error: ");
            // Appends only the simple class name of the recorded error, not its message.
            signature.append(error.getClass().getSimpleName());
        }
        return signature.toString();
    }

    public String getNormalizedSignature () {
    
        // Leaves out the server and the error, so the same method on the same database and
        // collection gives one signature regardless of host or outcome.
        StringBuilder signature = new StringBuilder();
        signature.append(pointcutProperties.getComponent().toString());
        signature.append(" - ");
        signature.append(pointcutProperties.getInterceptedMethodName().toUpperCase());
        signature.append(" - ");
        signature.append(dbName);
        signature.append(".");
        signature.append(collectionName);
        
        return signature.toString();
    
    }

}
