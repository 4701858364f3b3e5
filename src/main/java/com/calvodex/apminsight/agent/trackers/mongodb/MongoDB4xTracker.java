package com.calvodex.apminsight.agent.trackers.mongodb;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;

import java.lang.reflect.Method;

/**
 * Tracks MongoCollection operations of the 4.x driver API (find, insertOne, updateMany...) the way
 * MongoDBTracker tracks the legacy DBCollection: the filter's toString() is the criteria. The
 * collection gives its namespace (database and collection name) but not the server, so the
 * address stays null and signatures and component data carry none.
 */
public class MongoDB4xTracker extends MongoDBTracker {

    /**
     * thisObj is the MongoCollection, filter the filter's toString() ("" for inserts) and
     * operation the collection method name.
     */
    public MongoDB4xTracker(PointcutProperties pointcut, Object thisObj, String filter, String operation) {
        super(pointcut, thisObj, new Object[] { filter }, operation);
    }

    /**
     * Reads getNamespace(), then its collection and database names, by reflection. The driver's
     * collection class is not public, so the method is made accessible first. A failure is only
     * logged and leaves the names null.
     */
    @Override
    protected void getQueryInfo() {
        try {
            Method method = dcObj.getClass().getMethod("getNamespace");
            method.setAccessible(true);
            Object namespace = method.invoke(dcObj);
            collectionName = String.valueOf(namespace.getClass().getMethod("getCollectionName").invoke(namespace));
            dbName = String.valueOf(namespace.getClass().getMethod("getDatabaseName").invoke(namespace));
        } catch (Throwable th) {
            JavaAgent.logger.warn("[MongoDB] Error occurred while capturing collection namespace. Exception:" + th.getMessage());
        }
    }
}
