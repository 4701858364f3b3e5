package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.TypeHierarchy;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Retransforms classes that were loaded before the transformer saw them, so that they pass
 * through it. Classes go in small batches; when a batch fails, its classes are tried one by one,
 * and a class that still fails is logged and left as it is.
 */
public class ClassRetransformationEngine {

    private static final int BATCH_SIZE = 50;

    private final Instrumentation inst;

    public ClassRetransformationEngine(Instrumentation inst) {
        this.inst = inst;
    }

    /**
     * Retransforms the loaded classes that some interceptor definition matches by class, such as
     * JDK or library classes loaded before the agent started.
     */
    public void retransformEscaped() {
        retransformMatching(InterceptorDefinitionFactory.getInstance().getDefinitions());
    }

    /**
     * Retransforms the loaded classes that one of the given definitions matches by class. The
     * transformer then decides which methods to weave.
     */
    public void retransformMatching(Collection<TracingInterceptorDefinition> definitions) {
        List<Class<?>> matching = new ArrayList<Class<?>>();
        for (Class<?> clazz : inst.getAllLoadedClasses()) {
            if (!isCandidate(clazz)) {
                continue;
            }
            try {
                TypeHierarchy hierarchy = new LoadedClassHierarchy(clazz);
                for (TracingInterceptorDefinition definition : definitions) {
                    if (definition.matchesClass(hierarchy)) {
                        matching.add(clazz);
                        break;
                    }
                }
            } catch (Throwable th) {
                // a class whose supertypes cannot be resolved is skipped
            }
        }
        retransform(matching);
    }

    /**
     * Retransforms every modifiable loaded class except the agent's own and those the
     * instrumentation filter excludes anyway.
     */
    public void retransformAllClasses() {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> clazz : inst.getAllLoadedClasses()) {
            if (isCandidate(clazz)) {
                classes.add(clazz);
            }
        }
        retransform(classes);
    }

    private boolean isCandidate(Class<?> clazz) {
        try {
            return !clazz.isArray() && !clazz.isPrimitive() && inst.isModifiableClass(clazz)
                    && !InstrumentationFilter.isExcluded(clazz.getName().replace('.', '/'));
        } catch (Throwable th) {
            return false;
        }
    }

    private void retransform(List<Class<?>> classes) {
        if (classes.isEmpty()) {
            return;
        }
        JavaAgent.logger.info("Retransforming " + classes.size() + " loaded classes.");
        int failed = 0;
        for (int from = 0; from < classes.size(); from += BATCH_SIZE) {
            List<Class<?>> batch = classes.subList(from, Math.min(from + BATCH_SIZE, classes.size()));
            try {
                inst.retransformClasses(batch.toArray(new Class<?>[batch.size()]));
            } catch (Throwable batchError) {
                for (Class<?> clazz : batch) {
                    try {
                        inst.retransformClasses(clazz);
                    } catch (Throwable th) {
                        failed++;
                        JavaAgent.logger.log(Level.DEBUG, "Could not retransform " + clazz.getName(), th);
                    }
                }
            }
        }
        JavaAgent.logger.info("Retransformation done" + (failed > 0 ? ", " + failed + " classes failed." : "."));
    }

    /**
     * The hierarchy of a loaded class, read from its Class object.
     */
    private static final class LoadedClassHierarchy implements TypeHierarchy {
        private final Class<?> clazz;
        private Set<String> interfaces;

        LoadedClassHierarchy(Class<?> clazz) {
            this.clazz = clazz;
        }

        @Override
        public String getClassName() {
            return clazz.getName().replace('.', '/');
        }

        @Override
        public boolean hasSuperClass(String internalName) {
            for (Class<?> sc = clazz.getSuperclass(); sc != null; sc = sc.getSuperclass()) {
                if (sc.getName().replace('.', '/').equals(internalName)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean hasInterface(String internalName) {
            if (interfaces == null) {
                Set<String> found = new HashSet<String>();
                for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                    collectInterfaces(c, found);
                }
                interfaces = found;
            }
            return interfaces.contains(internalName);
        }

        private static void collectInterfaces(Class<?> c, Set<String> found) {
            for (Class<?> itf : c.getInterfaces()) {
                if (found.add(itf.getName().replace('.', '/'))) {
                    collectInterfaces(itf, found);
                }
            }
        }
    }
}
