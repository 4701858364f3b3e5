package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.TypeHierarchy;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.objectweb.asm.ClassReader;
import com.calvodex.org.objectweb.asm.ClassWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Weaves entry and exit calls into the methods that the interceptor definitions match. Matching
 * is decided from the class file bytes; no class is loaded for it. A class is left unchanged
 * (null is returned) when nothing matches, when it is excluded, when it already calls the bridge,
 * or on any error.
 * <p>
 * The constructor first puts the bridge classes on the bootstrap class path, so that classes of
 * every loader can call them, and then connects the bridge to the agent.
 */
public class ClassTransformer implements ClassFileTransformer {

    private static final String AGENT_PACKAGES = "com/calvodex/";
    private static final String BRIDGE_PACKAGE = "com/calvodex/apminsight/agent/bootstrap/";
    private static final String[] BRIDGE_CLASSES = {BRIDGE_PACKAGE + "AgentBridge.class", BRIDGE_PACKAGE + "AgentDispatcher.class"};

    private static final Object BRIDGE_LOCK = new Object();
    private static volatile boolean bridgeInstalled = false;
    private static ModuleReadEdges moduleReadEdges;

    /** Set while this thread transforms, so classes loaded by the transform itself are skipped. */
    private static final ThreadLocal<boolean[]> IN_TRANSFORM = new ThreadLocal<boolean[]>() {
        @Override
        protected boolean[] initialValue() {
            return new boolean[1];
        }
    };

    private final InterceptorDefinitionFactory definitionFactory;
    private final ClassHierarchyResolver hierarchyResolver = new ClassHierarchyResolver();

    public ClassTransformer(JavaAgent agent) {
        this.definitionFactory = InterceptorDefinitionFactory.getInstance();
        installBridge(agent.getInstrumentation());
    }

    /**
     * Writes only the bridge classes into a temporary jar, appends it to the bootstrap class path
     * before any agent code touches them, and installs the dispatcher. The system loader looks
     * parent first, so every later reference resolves to the bootstrap copy.
     */
    private static void installBridge(Instrumentation inst) {
        synchronized (BRIDGE_LOCK) {
            if (bridgeInstalled) {
                return;
            }
            try {
                ClassLoader agentLoader = ClassTransformer.class.getClassLoader();
                // Agent classes on the bootstrap class path already share it with everyone.
                if (agentLoader != null) {
                    File jar = File.createTempFile("apminsight-bridge", ".jar");
                    jar.deleteOnExit();
                    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                    try {
                        for (String resource : BRIDGE_CLASSES) {
                            InputStream in = agentLoader.getResourceAsStream(resource);
                            if (in == null) {
                                throw new IllegalStateException("Bridge class not found: " + resource);
                            }
                            try {
                                out.putNextEntry(new JarEntry(resource));
                                byte[] buf = new byte[4096];
                                int n;
                                while ((n = in.read(buf)) != -1) {
                                    out.write(buf, 0, n);
                                }
                                out.closeEntry();
                            } finally {
                                in.close();
                            }
                        }
                    } finally {
                        out.close();
                    }
                    inst.appendToBootstrapClassLoaderSearch(new JarFile(jar));
                }
                Class<?> bridgeClass = Class.forName(MethodWeaver.BRIDGE.replace('/', '.'), true, null);
                BridgeDispatcher.install();
                moduleReadEdges = new ModuleReadEdges(inst, bridgeClass);
                bridgeInstalled = true;
                JavaAgent.logger.info("Instrumentation bridge installed on the bootstrap class path.");
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.ERROR, "Could not install the instrumentation bridge; no class will be instrumented.", th);
            }
        }
    }

    /**
     * Disconnects the bridge from the agent when the agent shuts down; woven methods then run
     * untraced.
     */
    public static void detachBridge() {
        synchronized (BRIDGE_LOCK) {
            if (bridgeInstalled) {
                BridgeDispatcher.uninstall();
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // The agent's own classes are skipped before any other class is used here: loading one
        // of them may be what called this transform.
        if (className == null || classfileBuffer == null || !bridgeInstalled || className.startsWith(AGENT_PACKAGES)) {
            return null;
        }
        boolean[] inTransform = IN_TRANSFORM.get();
        if (inTransform[0]) {
            return null;
        }
        inTransform[0] = true;
        try {
            if (InstrumentationFilter.isExcluded(className)) {
                return null;
            }
            return weave(loader, className, classBeingRedefined, classfileBuffer);
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "Could not instrument class " + className + ", it is left unchanged.", th);
            return null;
        } finally {
            inTransform[0] = false;
        }
    }

    private byte[] weave(ClassLoader loader, String className, Class<?> classBeingRedefined, byte[] classfileBuffer) throws Exception {
        ClassReader cr;
        try {
            cr = new ClassReader(classfileBuffer);
        } catch (IllegalArgumentException e) {
            // A class file version newer than the bundled ASM supports.
            JavaAgent.logger.log(Level.DEBUG, "Class {} not instrumented: {}", className, e.getMessage());
            return null;
        }
        // Never woven twice.
        if (ClassScan.referencesClass(cr, MethodWeaver.BRIDGE)) {
            return null;
        }
        ClassScan scan = ClassScan.scan(cr);
        if (scan.isAnnotationOrModule()) {
            return null;
        }
        final ClassHierarchyResolver.ClassInfo self = new ClassHierarchyResolver.ClassInfo(scan.name, scan.superName, scan.interfaces, scan.isInterface());
        Map<String, Integer> methodIds = matchMethods(loader, scan, self);
        if (methodIds == null) {
            return null;
        }

        final ClassLoader definingLoader = loader;
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return hierarchyResolver.getCommonSuperClass(definingLoader, self, type1, type2);
            }
        };
        cr.accept(new MethodWeaver(cw, className, methodIds), ClassReader.SKIP_FRAMES);
        byte[] woven = cw.toByteArray();

        if (!moduleReadEdges.ensureReadsBridge(loader, classBeingRedefined, className)) {
            return null;
        }
        JavaAgent.logger.log(Level.DEBUG, "Instrumented {} methods: {}", className, methodIds.keySet());
        return woven;
    }

    /**
     * Returns name + descriptor to method id for every declared method that some definition (or
     * an agent annotation) matches, or null when there is none. The class's supertypes are read
     * only when a definition matching a method's name and descriptor needs them.
     */
    private Map<String, Integer> matchMethods(ClassLoader loader, ClassScan scan, ClassHierarchyResolver.ClassInfo self) {
        Map<String, Integer> methodIds = null;
        TypeHierarchy hierarchy = hierarchyResolver.hierarchyOf(loader, self);
        Map<TracingInterceptorDefinition, Boolean> classMatches = new IdentityHashMap<TracingInterceptorDefinition, Boolean>();
        for (ClassScan.MethodEntry m : scan.methods) {
            if (!m.isInstrumentable()) {
                continue;
            }
            List<TracingInterceptorDefinition> matched = null;
            for (TracingInterceptorDefinition definition : definitionFactory.getCandidates(m.name)) {
                if (!definition.matchesMethod(m.name, m.desc)) {
                    continue;
                }
                Boolean classMatch = classMatches.get(definition);
                if (classMatch == null) {
                    classMatch = definition.matchesClass(hierarchy);
                    classMatches.put(definition, classMatch);
                }
                if (classMatch) {
                    if (matched == null) {
                        matched = new ArrayList<TracingInterceptorDefinition>(2);
                    }
                    matched.add(definition);
                }
            }
            TracingInterceptorDefinition annotated = null;
            if (m.apmRootTracker != null) {
                annotated = definitionFactory.getAnnotationDefinition(m.apmRootTracker, true);
            } else if (m.apmTracker != null) {
                annotated = definitionFactory.getAnnotationDefinition(m.apmTracker, false);
            } else if (scan.classApmTracker != null) {
                annotated = definitionFactory.getAnnotationDefinition(scan.classApmTracker, false);
            }
            if (annotated != null) {
                if (matched == null) {
                    matched = new ArrayList<TracingInterceptorDefinition>(1);
                }
                matched.add(annotated);
            }
            if (matched != null) {
                if (methodIds == null) {
                    methodIds = new HashMap<String, Integer>();
                }
                methodIds.put(m.name + m.desc, TrackerService.registerMethod(scan.name, m.name, m.desc, matched));
            }
        }
        return methodIds;
    }
}
