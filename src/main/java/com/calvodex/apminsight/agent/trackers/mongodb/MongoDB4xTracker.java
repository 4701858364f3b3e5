package com.calvodex.apminsight.agent.trackers.mongodb;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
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
import java.util.Locale;
import java.util.Map;

/**
 * Tracks MongoCollection operations of the 4.x driver API (find, insertOne, updateMany...). The
 * collection gives its namespace (database and collection name) but not the server, so
 * serverAddress stays null and signatures and component data carry no address.
 */
public class MongoDB4xTracker extends DefaultTracker implements DatabaseTracker {

    private Object collectionObj;
    private String dbName;
    private String collectionName;
    private String serverAddress;
    private String filter;
    private String operation;

    /**
     * thisObj is the MongoCollection, filter the filter's toString() ("" for inserts) and
     * operation the collection method name.
     */
    public MongoDB4xTracker(PointcutProperties pointcut, Object thisObj, String filter, String operation) {
        super(pointcut, thisObj, null);
        this.isLeafTracker = true;
        this.collectionObj = thisObj;
        this.filter = filter;
        this.operation = operation;
    }

    /**
     * Collection details are read only after timing stops. collectionObj is cleared afterwards, so
     * the tracker stops holding the intercepted object.
     */
    @Override
    protected void quit() {
        super.quit();
        getNamespaceInfo();
        collectionObj = null;
    }

    /**
     * Reads getNamespace(), then its collection and database names, by reflection. The driver's
     * collection class is not public, so the method is made accessible first. A failure is only
     * logged and leaves the names null.
     */
    private void getNamespaceInfo() {
        try {
            Method method = collectionObj.getClass().getMethod("getNamespace");
            method.setAccessible(true);
            Object namespace = method.invoke(collectionObj);
            method = namespace.getClass().getMethod("getCollectionName");
            collectionName = String.valueOf(method.invoke(namespace));
            method = namespace.getClass().getMethod("getDatabaseName");
            dbName = String.valueOf(method.invoke(namespace));
        } catch (Throwable th) {
            JavaAgent.logger.warn("[MongoDB] Error occurred while capturing collection namespace. Exception:" + th.getMessage());
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        serverAddress = InetAddressUtil.standardizeServerAddress(serverAddress);
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), serverAddress, duration - childDuration, isErroneous());
        generateDBMetric(seqHeader);
        return true;
    }

    /**
     * Records three response-time metrics, as for the legacy API: all database calls, per
     * operation, and per operation and collection. With operation "insertOne" and collection
     * "users" the names are "db/all/all/dummy-db", "db/insertone/all/dummy-db" and
     * "db/INSERTONE/users/dummy-db".
     */
    private void generateDBMetric(SequenceHeader seqHeader) {
        String contextName = seqHeader.getContextName();
        String seqNameSpace = seqHeader.getRootTracker().getSequenceNameSpace();

        MetricStore metricStore = MetricStoreController.getMetricStore();
        String metricName = "db/all/all/dummy-db";
        // Overriding getNameSpace keys this metric by context name only, not by the sequence
        // namespace.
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

        // The overall metric is already recorded, so a failure here loses only the per-operation
        // metrics.
        try {
            metricName = "db/" + operation.toLowerCase(Locale.ENGLISH) + "/all/dummy-db";
            String metricDisplayName = "db/" + operation.toUpperCase(Locale.ENGLISH) + "/" + collectionName + "/dummy-db";

            metric = (ResponseTimeMetric) metricStore.getMetric(new MetricName(contextName, "", metricName) {
                @Override
                public String getNameSpace() {
                    return getContextName();
                }
            }, MetricType.RESPONSETIME, false).getMetricData();
            metric.setContextName(contextName);
            // Only this per-collection metric is stored under the sequence namespace.
            ResponseTimeMetric metric1 = (ResponseTimeMetric) metricStore.getMetric(contextName, seqNameSpace, metricDisplayName, MetricType.RESPONSETIME, false).getMetricData();
            metric1.setContextName(contextName);
            if (isErroneous()) {
                metric.recordErroneousData(duration);
                metric1.recordErroneousData(duration);
            } else {
                metric.recordData(duration);
                metric1.recordData(duration);
            }
        } catch (Exception e) {
            String error = MessageFormat.format("Exception while generating metric for query: {0} Sequence: {1}", operation, seqNameSpace);
            JavaAgent.logger.log(Level.WARN, error, e);
        }
    }

    /**
     * For example "shop.users.find(Filter{fieldName='name', value=a})". A null filter gives empty
     * parentheses.
     */
    private String constructQuery() {
        StringBuilder query = new StringBuilder();
        query.append(dbName);
        query.append('.');
        query.append(collectionName);
        query.append('.');
        query.append(operation);
        query.append('(');
        query.append(filter != null ? filter : "");
        query.append(')');
        return query.toString();
    }

    @Override
    public Map<String, Object> getMoreData(Map<String, Object> addInfo) {
        addInfo.put("query", constructQuery());
        return addInfo;
    }

    /**
     * For example "MONGODB - FIND", with " - host:port" when an address is known and
     * " Error: MongoWriteException" on failure.
     */
    @Override
    public String getTrackerSignature() {
        StringBuilder signature = new StringBuilder();
        signature.append(pointcutProperties.getComponent().toString());
        signature.append(" - ");
        signature.append(operation.toUpperCase(Locale.ENGLISH));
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
     * Leaves out filter and address, so calls on the same collection share one signature.
     */
    @Override
    public String getNormalizedSignature() {
        StringBuilder signature = new StringBuilder();
        signature.append(pointcutProperties.getComponent().toString());
        signature.append(" - ");
        signature.append(operation.toUpperCase(Locale.ENGLISH));
        signature.append(" - ");
        signature.append(dbName);
        signature.append(".");
        signature.append(collectionName);
        return signature.toString();
    }
}
