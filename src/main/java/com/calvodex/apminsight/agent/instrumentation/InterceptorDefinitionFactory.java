package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotatedMethodInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.CustomInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.cache.RedisInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.ClosePreparedStatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.CloseStatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.ConnectionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.PostgresInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.PreparedStatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.StatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.MongoDB4xInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.MongoDBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.reactor.netty.NettyServerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringServletInterceptorDefinition;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds every interceptor definition: the built-in ones, in a fixed order (on a method matched by
 * several, their trackers nest in this order), and the custom ones. Custom instrumentation comes
 * from custom_instrumentation.conf and instrumentation.conf (read at start, and again when
 * instrumentation.conf changes) and from the custom.instrumentation map the server sends; both
 * have the form class path -> (method -> component). The definitions for methods annotated
 * with ApmTracker or ApmRootTracker are made when the transformer finds the annotations.
 */
public final class InterceptorDefinitionFactory {

    /** Class paths that are never custom-instrumented, as in JavaAgentConfig. */
    private static final String CUSTOM_CLASS_EXCLUDE = "com/calvodex/apminsight/agent.*|com/amazonaws.*";
    private static final String DEFAULT_COMPONENT = "DEFAULT";
    private static final String ANNOTATION_DEFAULT_COMPONENT = "APP CODE";

    private static final InterceptorDefinitionFactory INSTANCE = new InterceptorDefinitionFactory();

    private final List<TracingInterceptorDefinition> builtInDefinitions;
    private final ConcurrentMap<List<Object>, TracingInterceptorDefinition> annotationDefinitions = new ConcurrentHashMap<List<Object>, TracingInterceptorDefinition>();

    private final Object customLock = new Object();
    private Map<String, Map<String, String>> localCustom = Collections.emptyMap();
    private Map<String, Map<String, String>> serverCustom = Collections.emptyMap();
    private Map<String, Map<String, String>> effectiveCustom = Collections.emptyMap();
    private List<TracingInterceptorDefinition> customDefinitions = Collections.emptyList();

    private volatile DefinitionIndex index;

    private InterceptorDefinitionFactory() {
        builtInDefinitions = Collections.unmodifiableList(Arrays.<TracingInterceptorDefinition>asList(
                new StatementInterceptorDefinition(),
                new PreparedStatementInterceptorDefinition(),
                new ClosePreparedStatementInterceptorDefinition(),
                new CloseStatementInterceptorDefinition(),
                new ConnectionInterceptorDefinition(),
                new PostgresInterceptorDefinition(),
                new MongoDBInterceptorDefinition(),
                new MongoDB4xInterceptorDefinition(),
                new RedisInterceptorDefinition(),
                new NettyServerInterceptorDefinition(),
                new SpringServletInterceptorDefinition()));
        index = new DefinitionIndex(builtInDefinitions);
        loadConfFilesAtStart();
    }

    public static InterceptorDefinitionFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The definitions that may match a method of this name, in order.
     */
    public TracingInterceptorDefinition[] getCandidates(String methodName) {
        DefinitionIndex idx = index;
        TracingInterceptorDefinition[] candidates = idx.byName.get(methodName);
        return candidates != null ? candidates : idx.anyName;
    }

    public List<TracingInterceptorDefinition> getDefinitions() {
        return index.all;
    }

    /**
     * Reloads the custom instrumentation of the local conf files from the raw properties of
     * instrumentation.conf (values like "m1, m2 : COMPONENT"). With retransform set, the loaded
     * classes that the old or the new custom definitions match are retransformed, so the change
     * applies to them at once.
     */
    public void sanitizeInterceptorDefinitions(Map rawProps, boolean retransform) {
        Map<String, Map<String, String>> parsed = parseRawProperties(rawProps);
        synchronized (customLock) {
            localCustom = parsed;
            updateCustomDefinitions(retransform);
        }
    }

    /**
     * Applies the custom.instrumentation map received from the server (class path -> (method ->
     * component)), then retransforms the loaded classes it concerns.
     */
    public void loadInterceptorsFromServer(Map customInstrumentation) {
        Map<String, Map<String, String>> received = new LinkedHashMap<String, Map<String, String>>();
        for (Object o : customInstrumentation.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String classPath = String.valueOf(entry.getKey());
            if (classPath.matches(CUSTOM_CLASS_EXCLUDE) || !(entry.getValue() instanceof Map)) {
                continue;
            }
            Map<String, String> methods = new LinkedHashMap<String, String>();
            for (Object m : ((Map) entry.getValue()).entrySet()) {
                Map.Entry method = (Map.Entry) m;
                methods.put(String.valueOf(method.getKey()), method.getValue() == null ? DEFAULT_COMPONENT : String.valueOf(method.getValue()));
            }
            if (!methods.isEmpty()) {
                received.put(classPath, methods);
            }
        }
        synchronized (customLock) {
            serverCustom = received;
            updateCustomDefinitions(true);
        }
    }

    /**
     * The definition for a method annotated @ApmRootTracker (root) or @ApmTracker, from the
     * element values written in the class file. Equal values share one definition.
     */
    TracingInterceptorDefinition getAnnotationDefinition(Map<String, Object> values, boolean root) {
        String txnName = root && values.get("txnName") != null ? String.valueOf(values.get("txnName")) : null;
        String component = values.get("component") != null ? String.valueOf(values.get("component")) : ANNOTATION_DEFAULT_COMPONENT;
        String name = values.get("name") != null ? String.valueOf(values.get("name")) : "";
        List<Object> key = Arrays.<Object>asList(txnName, component, name);
        TracingInterceptorDefinition definition = annotationDefinitions.get(key);
        if (definition == null) {
            definition = new AnnotatedMethodInterceptorDefinition(txnName, component, name);
            TracingInterceptorDefinition existing = annotationDefinitions.putIfAbsent(key, definition);
            if (existing != null) {
                definition = existing;
            }
        }
        return definition;
    }

    /**
     * An existing custom_instrumentation.conf or instrumentation.conf is read at start: the
     * config listener only reloads files that change later.
     */
    private void loadConfFilesAtStart() {
        try {
            JavaAgent agent = JavaAgent.getInstance();
            if (agent == null) {
                return;
            }
            Properties props = new Properties();
            for (String fileName : new String[]{"custom_instrumentation.conf", "instrumentation.conf"}) {
                props.putAll(Utils.getContentAsProps(new File(agent.getAgentConfig().getInstanceDir(), fileName)));
            }
            if (!props.isEmpty()) {
                sanitizeInterceptorDefinitions(props, false);
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "Error while loading the custom instrumentation files", th);
        }
    }

    /**
     * The same parsing as the custom instrumentation of JavaAgentConfig: whitespace is removed,
     * "m1,m2:COMP" gives {m1=COMP, m2=COMP}, a missing component is DEFAULT, and an empty method
     * name collapses the entry to {*=component}.
     */
    private static Map<String, Map<String, String>> parseRawProperties(Map rawProps) {
        Map<String, Map<String, String>> customInstrumentation = new LinkedHashMap<String, Map<String, String>>();
        for (Object o : rawProps.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String classPath = String.valueOf(entry.getKey()).trim();
            if (classPath.isEmpty() || classPath.matches(CUSTOM_CLASS_EXCLUDE)) {
                continue;
            }
            Map<String, String> methodsMap = new LinkedHashMap<String, String>();
            String[] methodComponent = String.valueOf(entry.getValue()).replaceAll("\\s+", "").split(":");
            String component = methodComponent.length > 1 ? methodComponent[1] : DEFAULT_COMPONENT;
            if (methodComponent.length > 0) {
                for (String method : methodComponent[0].split(",")) {
                    if (method.equals("")) {
                        methodsMap.clear();
                        methodsMap.put(CustomInterceptorDefinition.ALL_METHODS, component);
                        break;
                    }
                    methodsMap.put(method, component);
                }
            } else {
                methodsMap.put(CustomInterceptorDefinition.ALL_METHODS, DEFAULT_COMPONENT);
            }
            customInstrumentation.put(classPath, methodsMap);
        }
        return customInstrumentation;
    }

    /**
     * Merges the local and the server entries (the server's component wins for a method both
     * name), and rebuilds the custom definitions when the result changed.
     */
    private void updateCustomDefinitions(boolean retransform) {
        Map<String, Map<String, String>> merged = new LinkedHashMap<String, Map<String, String>>();
        for (Map<String, Map<String, String>> source : Arrays.asList(localCustom, serverCustom)) {
            for (Map.Entry<String, Map<String, String>> e : source.entrySet()) {
                Map<String, String> methods = merged.get(e.getKey());
                if (methods == null) {
                    methods = new LinkedHashMap<String, String>();
                    merged.put(e.getKey(), methods);
                }
                methods.putAll(e.getValue());
            }
        }
        if (merged.equals(effectiveCustom)) {
            return;
        }
        List<TracingInterceptorDefinition> previous = customDefinitions;
        List<TracingInterceptorDefinition> definitions = new ArrayList<TracingInterceptorDefinition>();
        for (Map.Entry<String, Map<String, String>> e : merged.entrySet()) {
            try {
                definitions.add(new CustomInterceptorDefinition(e.getKey(), e.getValue()));
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "Ignoring invalid custom instrumentation entry " + e.getKey() + '=' + e.getValue(), th);
            }
        }
        effectiveCustom = merged;
        customDefinitions = definitions;
        List<TracingInterceptorDefinition> all = new ArrayList<TracingInterceptorDefinition>(builtInDefinitions);
        all.addAll(definitions);
        index = new DefinitionIndex(all);
        JavaAgent.logger.info("Custom instrumentation loaded: " + merged);

        if (retransform) {
            List<TracingInterceptorDefinition> concerned = new ArrayList<TracingInterceptorDefinition>(previous);
            concerned.addAll(definitions);
            JavaAgent agent = JavaAgent.getInstance();
            if (agent != null && agent.getClassRetransformEngine() != null && !concerned.isEmpty()) {
                agent.getClassRetransformEngine().retransformMatching(concerned);
            }
        }
    }

    /**
     * Definitions by the method names they can match. A definition that matches any name is in
     * every list, and alone in anyName.
     */
    private static final class DefinitionIndex {
        final List<TracingInterceptorDefinition> all;
        final Map<String, TracingInterceptorDefinition[]> byName = new HashMap<String, TracingInterceptorDefinition[]>();
        final TracingInterceptorDefinition[] anyName;

        DefinitionIndex(List<TracingInterceptorDefinition> definitions) {
            this.all = Collections.unmodifiableList(new ArrayList<TracingInterceptorDefinition>(definitions));
            List<Set<String>> namesOf = new ArrayList<Set<String>>();
            Set<String> allNames = new LinkedHashSet<String>();
            List<TracingInterceptorDefinition> any = new ArrayList<TracingInterceptorDefinition>();
            for (TracingInterceptorDefinition d : all) {
                Set<String> names = new LinkedHashSet<String>();
                if (d.collectMethodNames(names)) {
                    namesOf.add(names);
                    allNames.addAll(names);
                } else {
                    namesOf.add(null);
                    any.add(d);
                }
            }
            this.anyName = any.toArray(new TracingInterceptorDefinition[any.size()]);
            for (String name : allNames) {
                List<TracingInterceptorDefinition> list = new ArrayList<TracingInterceptorDefinition>();
                for (int i = 0; i < all.size(); i++) {
                    if (namesOf.get(i) == null || namesOf.get(i).contains(name)) {
                        list.add(all.get(i));
                    }
                }
                byName.put(name, list.toArray(new TracingInterceptorDefinition[list.size()]));
            }
        }
    }
}
