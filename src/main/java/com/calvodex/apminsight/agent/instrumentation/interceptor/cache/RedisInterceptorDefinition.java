/*
 * Instruments Jedis and JRedis client calls so that each matched Redis command produces a
 * CachedFrameworkTracker tagged with the REDIS component and the server's host and port. The
 * constructor gives the superclass a class matcher and a method matcher keyed by method name plus
 * JVM descriptor, so only the listed overloads are intercepted. getTracker turns a generic
 * sendCommand into the real command name. It opens no tracker while a cache tracker is already
 * open in the current sequence. Otherwise it fills in the address found by reflection on the
 * intercepted object.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.cache;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.cache.CachedFrameworkTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RedisInterceptorDefinition extends TracingInterceptorDefinition {                                   

    /**
     * Each descriptor lists argument types in parentheses followed by the return type. For
     * example, set(String, String) returning String matches the first entry, while a set overload
     * with any other signature is not intercepted.
     */
    public static final String[] SET_METHOD_DESC= new String[]{"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)Ljava/lang/String;",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Ljava/lang/String;",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
            "(Ljava/lang/String;[B)V","(Ljava/lang/String;Ljava/lang/String;)Lredis/clients/jedis/Response;",
            "([B[B)Ljava/lang/String;", "([B[BLredis/clients/jedis/params/SetParams;)Ljava/lang/String;",
            "(Ljava/lang/String;Ljava/lang/String;Lredis/clients/jedis/params/SetParams;)Ljava/lang/String;"};  //jedis set with SetParams

    /**
     * Descriptors for get over String or byte-array keys, returning a String, a byte array or a
     * Response.
     */
    public static final String[] GET_METHOD_DESC= new String[]{"(Ljava/lang/String;)[B","(Ljava/lang/String;)Ljava/lang/String;","(Ljava/lang/String;)Lredis/clients/jedis/Response;","([B)[B"};  //[B - byte array

    /**
     * Descriptors for del over one key or a key array, in String or byte form, with boxed Long,
     * primitive long (J), boolean (Z) or Response results.
     */
    public static final String[] DEL_METHOD_DESC= new String[]{"(Ljava/lang/String;)Z",
            "(Ljava/lang/String;)Ljava/lang/Long;",
            "([Ljava/lang/String;)Ljava/lang/Long;",
            "(Ljava/lang/String;)Lredis/clients/jedis/Response;",
            "([Ljava/lang/String;)Lredis/clients/jedis/Response;",
            "([B)Ljava/lang/Long;", "([[B)Ljava/lang/Long;",
            "(Ljava/lang/String;)J", "([Ljava/lang/String;)J",
            "([B)J", "([[B)J"};

    /**
     * Shared by the incr and decr matchers, since both take a single key and return the count as
     * Long, long or Response.
     */
    public static final String[] INCR_DECR_METHOD_DESC= new String[]{"(Ljava/lang/String;)Ljava/lang/Long;",
            "(Ljava/lang/String;)J",
            "(Ljava/lang/String;)Lredis/clients/jedis/Response;",
            "([B)Ljava/lang/Long;",
            "([B)J","(Ljava/lang/String;)J"};
    /**
     * Paired only with the all-lowercase incrby/decrby names; the camel-case incrBy/decrBy
     * matchers use JEDIS_BY_METHOD_DESC instead.
     */
    public static final String JREDIS_BY_METHOD_DESC= "(Ljava/lang/String;I)J"; // (String key, int integerValue)
    /**
     * Descriptors for incrBy/decrBy, where the amount is a long (J) following a String or
     * byte-array key.
     */
    public static final String[] JEDIS_BY_METHOD_DESC = new String[]{"(Ljava/lang/String;J)Ljava/lang/Long;",
            "(Ljava/lang/String;J)Lredis/clients/jedis/Response;",
            "([BJ)Ljava/lang/Long;",
            "(Ljava/lang/String;J)J",
            "([BJ)J"};
    public RedisInterceptorDefinition() {
        // Method names are matched case-sensitively, so incrby and incrBy are separate matchers
        // with separate descriptor sets. sendCommand is matched for four command-argument shapes,
        // and getTracker replaces its name with the actual command.
        super(RedisInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("redis/clients/jedis/Jedis"),
                        new ClassMatcher("redis/clients/jedis/Pipeline"),
                        new ClassMatcher("redis/clients/jedis/Connection"),
                        new ClassMatcher("redis/clients/jedis/Protocol"),
                        new InterfaceTypeMatcher("org/jredis/JRedis"),
                        new ClassMatcher("redis/clients/jedis/BinaryJedis"),
                        new InterfaceTypeMatcher("org/jredis/connector/Connection")),
                null,
                new ManyMethodMatcher(new MethodMatcher("get", GET_METHOD_DESC),
                        new MethodMatcher("set", SET_METHOD_DESC),
                        new MethodMatcher("del", DEL_METHOD_DESC),
                        new MethodMatcher("incr", INCR_DECR_METHOD_DESC),
                        new MethodMatcher("decr", INCR_DECR_METHOD_DESC),
                        new MethodMatcher("incrby", JREDIS_BY_METHOD_DESC),
                        new MethodMatcher("decrby", JREDIS_BY_METHOD_DESC),
                        new MethodMatcher("incrBy", JEDIS_BY_METHOD_DESC),
                        new MethodMatcher("decrBy", JEDIS_BY_METHOD_DESC),
                        new MethodMatcher("mget",new String[]{"([Ljava/lang/String;)Ljava/util/List;","([Ljava/lang/String;)Lredis/clients/jedis/Response;",
                                "([[B)Ljava/util/List;"}),
                        new MethodMatcher("mset",new String[]{"([Ljava/lang/String;)Ljava/lang/String;","([Ljava/lang/String;)Lredis/clients/jedis/Response;",
                                "([[B)Ljava/lang/String;"}), //Multi key/Pipeline
                        new MethodMatcher("sync","()V"),
                        new MethodMatcher("syncAndReturnAll","()Ljava/util/List;"),
                        new MethodMatcher("hget",new String[]{"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;","(Ljava/lang/String;Ljava/lang/String;)Lredis/clients/jedis/Response;",
                                "([B[B)[B"}),
                        new MethodMatcher("hgetAll",new String[]{"(Ljava/lang/String;)Ljava/util/Map;","(Ljava/lang/String;)Lredis/clients/jedis/Response;",
                                "([B)Ljava/util/Map;"}),
                        new MethodMatcher("hset",new String[]{"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
                                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lredis/clients/jedis/Response;",
                                "(Ljava/lang/String;Ljava/util/Map;)Lredis/clients/jedis/Response;",
                                "([B[B[B)Ljava/lang/Long;",
                                "([BLjava/util/Map;)Ljava/lang/Long;",
                                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)J",
                                "(Ljava/lang/String;Ljava/util/Map;)J",
                                "([B[B[B)J","([BLjava/util/Map;)J"}),
                        new MethodMatcher("hdel",new String[]{"(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;",
                                "(Ljava/lang/String;[Ljava/lang/String;)Lredis/clients/jedis/Response;",
                                "([B[[B)Ljava/lang/Long;",
                                "(Ljava/lang/String;[Ljava/lang/String;)J",
                                "([B[[B)J"}),
                        new MethodMatcher("hincrBy",new String[]{
                                "(Ljava/lang/String;Ljava/lang/String;J)Ljava/lang/Long;",
                                "(Ljava/lang/String;Ljava/lang/String;J)Lredis/clients/jedis/Response;",
                                "([B[BJ)Ljava/lang/Long;",
                                "(Ljava/lang/String;Ljava/lang/String;J)J",
                                "([B[BJ)J"}),
                        new MethodMatcher("hmset",new String[]{
                                "(Ljava/lang/String;Ljava/util/Map;)Ljava/lang/String;",
                                "(Ljava/lang/String;Ljava/util/Map;)Lredis/clients/jedis/Response;",
                                "([BLjava/util/Map;)Ljava/lang/String;"}),
                        new MethodMatcher("smembers",new String[]{"(Ljava/lang/String;)Ljava/util/Set;",
                                "(Ljava/lang/String;)Lredis/clients/jedis/Response;",
                                "([B)Ljava/util/Set;"}),

                        new MethodMatcher("sendCommand",new String[]{"(Lredis/clients/jedis/commands/ProtocolCommand;[[B)V",
                                "(Lredis/clients/jedis/commands/ProtocolCommand;[Ljava/lang/String;)V","(Lredis/clients/jedis/Protocol$Command;[[B)Lredis/clients/jedis/Connection;","(Lredis/clients/jedis/CommandArguments;)V"}),

                        new MethodMatcher("serviceRequest","(Lorg/jredis/protocol/Command;[[B)Lorg/jredis/protocol/Response;"))
        );
    }

    @Override
    public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args){
        // For sendCommand, the recorded operation becomes the command itself, so a dispatch like
        // sendCommand(GET, key) is reported under the GET command's text.
        if (interceptedMethName.equals("sendCommand"))
            interceptedMethName=getMethodfromCommand(args);
         // Anonymous properties object that fixes the component to REDIS for every matched class
         // and method.
         BasicPointcutProperties p = new BasicPointcutProperties(interceptedClzName, interceptedMethName) {
                @Override
            public Component getComponent() {
                return Component.REDIS;
            }
        };

        // Checked before any tracker or address lookup, so nested calls inside an open cache
        // tracker cost no reflection.
        Tracker currOpenTracker = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();
        if (currOpenTracker != null && currOpenTracker instanceof CachedFrameworkTracker) {
            // Would refer to a pipeline, multiget or any other cache operation
            // inside this cachedFrameworkTracker .
            return null;
        }
        CachedFrameworkTracker redisTracker = new CachedFrameworkTracker(p, thisObj,args);

        // A failed lookup gives null rather than an exception, so the tracker is still returned,
        // just without an address.
        String address = extractServerAddress(thisObj);
        redisTracker.setServerAddr(address);

        return redisTracker;
    }

    /**
     * Derives "host:port" by reflection, e.g. a Jedis goes getClient() then getHost() "localhost"
     * and getPort() 6379, giving "localhost:6379". Every failure, including a null object, lands
     * in the Throwable catch, logs a warning and returns null.
     */
    private String extractServerAddress(Object serverInfoObj) {
        Object clientObj = null;
        String address = null;
        try {
            String clzName = serverInfoObj.getClass().getName();
            // Substring match on the fully qualified name, so Jedis, Pipeline, Connection and
            // BinaryJedis enter here; org.jredis names do not contain "jedis" and fall to the next
            // branch.
            if (clzName.contains("jedis")) {

                // Classes other than Jedis and Pipeline are probed directly for getHost/getPort.
                clientObj= serverInfoObj;
                if (clzName.endsWith("jedis.Jedis")) {
                    Method method = serverInfoObj.getClass().getMethod("getClient");
                    clientObj = method.invoke(serverInfoObj);
                } else if (clzName.endsWith("jedis.Pipeline")) {
                    Field f = null;
                    try{
                        // Reads the client field declared on Pipeline's direct superclass. If that
                        // field is absent, it reads the connection field declared on Pipeline
                        // itself. If neither exists, the exception reaches the outer catch.
                        f = serverInfoObj.getClass().getSuperclass().getDeclaredField("client");
                    }catch (NoSuchFieldException n){
                        f= serverInfoObj.getClass().getDeclaredField("connection");
                    }
                    if (f != null) {
                        f.setAccessible(true);
                        clientObj = f.get(serverInfoObj);
                    }
                }
                Method method = null;
                try {
                    method = clientObj.getClass().getMethod("getHost");
                    address = (String) method.invoke(clientObj);
                    method = clientObj.getClass().getMethod("getPort");
                    // The port is joined by string concatenation, so an Integer 6379 becomes
                    // ":6379".
                    address = address + ":" + method.invoke(clientObj);
                }catch (NoSuchMethodException e){
                    // Fallback when getHost or getPort is missing. getDeclaredMethod only finds a
                    // method declared on clientObj's own class, and its toString result becomes
                    // the address as is.
                    method = clientObj.getClass().getDeclaredMethod("getHostAndPort");
                    method.setAccessible(true);
                    address = method.invoke(clientObj).toString();
                }

            } else if (clzName.contains("jredis")) {

                // ConnectionBase is loaded through the intercepted object's class loader. Reading
                // socketAddress from serverInfoObj only works when that object is a
                // ConnectionBase; otherwise the catch returns null.
                Class<?> clz = serverInfoObj.getClass().getClassLoader().loadClass("org.jredis.ri.alphazero.connection.ConnectionBase");
                Field field = clz.getDeclaredField("socketAddress");
                field.setAccessible(true);
                address = field.get(serverInfoObj).toString();      //expected format : "localhost/127.0.0.1:6379";

            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[RedisTracker] Unable to extract redis server address. Exception: " + th.getMessage());
            address = null;
        }
        return address;
    }

    /**
     * Every matched sendCommand descriptor puts the command first. For a CommandArguments object,
     * getCommand() is called by reflection; any other argument is converted with toString. If the
     * reflective call fails, the name stays empty and a warning is logged.
     */
    private String getMethodfromCommand(Object[] args){
        String methName ="";
            // Compared by simple name, so any class named CommandArguments takes this branch
            // whatever its package.
            if (args[0].getClass().getSimpleName().equals("CommandArguments")) {
                try {
                    Method m = args[0].getClass().getMethod("getCommand");
                    methName = m.invoke(args[0]).toString();
                } catch (Throwable th) {
                    JavaAgent.logger.warn("Exception while invoking getCommand for Redis operation " + th.getMessage());
                }
            }
        else
                methName=args[0].toString();

         return methName;
    }
}
