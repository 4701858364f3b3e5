/*
 * Declares which MongoCollection calls are traced and builds a tracker for each traced call. The
 * constructor gives the base class a matcher for types implementing the
 * com/mongodb/client/MongoCollection interface, plus a set of method names, each with its accepted
 * JVM descriptors. When a matched call runs, getTracker receives the class name, method name,
 * receiver and arguments. It picks out the argument that holds the query filter and wraps
 * everything in a MongoDB4xTracker whose pointcut reports the MONGODB component.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.mongo;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.mongodb.MongoDB4xTracker;

public class MongoDB4xInterceptorDefinition extends TracingInterceptorDefinition {
    public MongoDB4xInterceptorDefinition() {
        // The third argument is passed as null. Each method is listed in two forms: the plain one,
        // and one whose first parameter is a ClientSession. getTracker relies on that layout when
        // it locates the filter. updateOne and updateMany also list forms whose second parameter
        // is a List in place of a Bson update document.
        super(
                MongoDB4xInterceptorDefinition.class.getName(),
                new InterfaceTypeMatcher("com/mongodb/client/MongoCollection"),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("find", new String[]{
                                "(Lorg/bson/conversions/Bson;Ljava/lang/Class;)Lcom/mongodb/client/FindIterable;",
                                "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Class;)Lcom/mongodb/client/FindIterable;"
                        }),
                        new MethodMatcher("insertOne", new String[]{
                                "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)Lcom/mongodb/client/result/InsertOneResult;",
                                "(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)Lcom/mongodb/client/result/InsertOneResult;"
                        }),
                        new MethodMatcher("insertMany",
                                new String[]{
                                        "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)Lcom/mongodb/client/result/InsertManyResult;",
                                        "(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)Lcom/mongodb/client/result/InsertManyResult;"
                                }),
                        new MethodMatcher("deleteOne",
                                new String[]{
                                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
                                        "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;"
                                }),
                        new MethodMatcher("deleteMany",
                                new String[]{
                                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
                                        "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;"
                                }),
                        new MethodMatcher("updateOne",
                                new String[]{
                                        "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                        "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                        "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                        "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;"
                                }),
                        new MethodMatcher("updateMany",
                                new String[]{
                                        "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                        "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                        "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                        "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;"
                                }),
                        new MethodMatcher("replaceOne",
                                new String[]{
                                        "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                        "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;"
                                }),
                        new MethodMatcher("countDocuments",
                                new String[]{
                                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
                                        "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J"
                                }),
                        new MethodMatcher("distinct",
                                new String[]{
                                        "(Ljava/lang/String;Lorg/bson/conversions/Bson;Ljava/lang/Class;)Lcom/mongodb/client/DistinctIterable;",
                                        "(Lcom/mongodb/client/ClientSession;Ljava/lang/String;Lorg/bson/conversions/Bson;Ljava/lang/Class;)Lcom/mongodb/client/DistinctIterable;"
                                })
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // Stays empty for insert calls and when no argument array is given.
        String filter = "";
        int filter_index = 0;

        if (args != null && !methodName.startsWith("insert")) {
            // Skips a leading session argument. The driver's session class is named after the
            // interface (ClientSessionImpl), so a simple name starting with "ClientSession" moves
            // the index to 1.
            filter_index = args[0].getClass().getSimpleName().startsWith("ClientSession") ? 1 : 0;
            // distinct takes the field name before the filter, so its filter sits one slot further
            // on. Example: distinct(session, "city", filter, cls) gives 1 for the session, then 2,
            // which is the filter; distinct("city", filter, cls) gives 0, then 1.
            filter_index = methodName.equals("distinct") ? filter_index + 1 : filter_index;
            // The tracker receives the filter's toString output. For find(filter, cls) the index
            // stays 0; for countDocuments(session, filter, options) it is 1.
            filter = args[filter_index].toString();
        }

        // The anonymous BasicPointcutProperties subclass overrides only getComponent, so this
        // pointcut is reported as MONGODB. The receiver, the filter text and the method name go to
        // the tracker unchanged.
        return new MongoDB4xTracker(new BasicPointcutProperties(className, methodName) {
            @Override
            public Component getComponent() {
                return Component.MONGODB;
            }
        }, thisObj, filter, methodName);
    }
}
