package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.TypeHierarchy;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * One custom instrumentation entry: a class path (a class, or a package covering every class in
 * it and below) with its methods, each mapped to the component it is reported under. The method
 * "*" stands for every method. A call that is the first tracked call on its thread opens a
 * background transaction; inside an open transaction it is a plain tracker.
 */
public class CustomInterceptorDefinition extends TracingInterceptorDefinition {

    public static final String ALL_METHODS = "*";

    private final Map<String, Component> methodComponents = new HashMap<String, Component>();

    public CustomInterceptorDefinition(String classPath, Map<String, String> methods) {
        super(CustomInterceptorDefinition.class.getName() + ':' + classPath, new ClassOrPackageMatcher(classPath), null, methodMatcher(methods));
        for (Map.Entry<String, String> e : methods.entrySet()) {
            methodComponents.put(e.getKey(), Component.get(e.getValue()));
        }
    }

    private static MethodMatcher methodMatcher(Map<String, String> methods) {
        if (methods.containsKey(ALL_METHODS)) {
            return new MethodMatcher(MethodMatcher.ANY_NAME, "/.*/");
        }
        MethodMatcher[] matchers = new MethodMatcher[methods.size()];
        int i = 0;
        for (String method : methods.keySet()) {
            matchers[i++] = new MethodMatcher(method, "/.*/");
        }
        return new ManyMethodMatcher(matchers);
    }

    @Override
    public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
        Component component = methodComponents.get(interceptedMethod);
        if (component == null) {
            component = methodComponents.get(ALL_METHODS);
        }
        final Component comp = component == null ? Component.APP_CODE : component;
        PointcutProperties p = new BasicPointcutProperties(interceptedClz, interceptedMethod) {
            @Override
            public Component getComponent() {
                return comp;
            }
        };
        if (!SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return new BackgroundSeqRootTracker(p, thisObj, args);
        }
        return new DefaultTracker(p, thisObj, args);
    }

    /**
     * Matches the class itself, or any class of the package and its subpackages.
     */
    private static final class ClassOrPackageMatcher extends ClassTypeMatcher {

        ClassOrPackageMatcher(String classPath) {
            super(classPath);
        }

        @Override
        public boolean matches(TypeHierarchy type) {
            String name = type.getClassName();
            return name.equals(typeName) || (name.startsWith(typeName) && (typeName.endsWith("/") || name.charAt(typeName.length()) == '/'));
        }
    }
}
