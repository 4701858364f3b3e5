/*
 * Traces collection operations made through the DBCollection and DBCollectionImpl classes. The
 * constructor registers both class names together with the find, insert, remove and update
 * overloads to intercept. For each matched call, getTracker looks at the current SequenceSpace. It
 * creates a MongoDBTracker only when SQL capture is configured on and no MongoDBTracker is already
 * open, and otherwise returns null. Unlike MongoDB4xInterceptorDefinition, this definition passes
 * the whole argument array to the tracker without extracting a filter.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.mongo;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.mongodb.MongoDBTracker;

public class MongoDBInterceptorDefinition extends TracingInterceptorDefinition {

    public MongoDBInterceptorDefinition() {
        super(MongoDBInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("com/mongodb/DBCollection"),
                        new ClassMatcher("com/mongodb/DBCollectionImpl")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("find", new String[]{"()Lcom/mongodb/DBCursor;",
                                "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBCursor;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;)Lcom/mongodb/DBCursor;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionFindOptions;)Lcom/mongodb/DBCursor;"
                        }),
                        new MethodMatcher("insert", new String[]{"(Ljava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
                                "(Ljava/util/List;Lcom/mongodb/InsertOptions;)Lcom/mongodb/WriteResult;"
                        }),
                        new MethodMatcher("remove", new String[]{"(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionRemoveOptions;)Lcom/mongodb/WriteResult;"
                        }),
                        new MethodMatcher("update", new String[]{"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Ljava/lang/Boolean;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionUpdateOptions;)Lcom/mongodb/WriteResult;"
                        })
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        Tracker currOpenTracker = seqSpace.getCurrentOpenTracker();
        // When a matched method runs inside another matched one, for example one overload
        // delegating to a listed variant, the open tracker is already a MongoDBTracker and no
        // second tracker is made, so the operation is recorded once. A null config, or captureSql
        // set to false, also turns tracking off.
        if (!(currOpenTracker instanceof MongoDBTracker) && seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
            return new MongoDBTracker(new BasicPointcutProperties(className, methodName) {
                @Override
                public Component getComponent() {
                    return Component.MONGODB;
                }
            }, thisObj, args, methodName);
        }
        return null;
    }
}
