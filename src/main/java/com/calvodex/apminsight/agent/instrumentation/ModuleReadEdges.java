package com.calvodex.apminsight.agent.instrumentation;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * On Java 9 and later, code woven into a class of a named module (java.base, java.net.http, an
 * application module on the module path...) may only call the bridge if that module reads the
 * bootstrap loader's unnamed module, where the bridge lives. This adds that read edge through
 * Instrumentation.redefineModule. Everything goes through reflection because the agent is
 * compiled for Java 8; on Java 8 it does nothing.
 */
final class ModuleReadEdges {

    /** The class loader type of the modules of layers the application creates. */
    private static final String LAYER_LOADER = "jdk.internal.loader.Loader";

    private final Instrumentation inst;
    private final Object bridgeModule;
    private final Method getModule;
    private final Method isNamed;
    private final Method canRead;
    private final Method redefineModule;
    private final Set<Object> modulesDone = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());
    private volatile Map<String, Object> bootLayerPackages;

    /**
     * bridgeClass is the bridge as loaded from the bootstrap class path.
     */
    ModuleReadEdges(Instrumentation inst, Class<?> bridgeClass) {
        this.inst = inst;
        Object module = null;
        Method gm = null, named = null, reads = null, redefine = null;
        try {
            gm = Class.class.getMethod("getModule");
            Class<?> moduleClass = Class.forName("java.lang.Module");
            named = moduleClass.getMethod("isNamed");
            reads = moduleClass.getMethod("canRead", moduleClass);
            redefine = Instrumentation.class.getMethod("redefineModule", moduleClass, Set.class, Map.class, Map.class, Set.class, Map.class);
            module = gm.invoke(bridgeClass);
        } catch (Throwable th) {
            // Java 8: there are no modules.
            module = null;
        }
        this.bridgeModule = module;
        this.getModule = gm;
        this.isNamed = named;
        this.canRead = reads;
        this.redefineModule = redefine;
    }

    /**
     * Makes the module of the woven class read the bridge, and returns false when that cannot be
     * known: the class then must not be woven. The module comes from the class itself when it is
     * being redefined, otherwise from the boot layer by package name; a class defined by the
     * loader of another module layer is in a module this cannot find.
     */
    boolean ensureReadsBridge(ClassLoader loader, Class<?> classBeingRedefined, String internalClassName) throws Exception {
        if (bridgeModule == null) {
            return true;
        }
        Object module = classBeingRedefined != null ? getModule.invoke(classBeingRedefined) : findBootLayerModule(internalClassName);
        if (module == null) {
            return loader == null || !LAYER_LOADER.equals(loader.getClass().getName());
        }
        if (modulesDone.contains(module) || !(Boolean) isNamed.invoke(module)) {
            return true;
        }
        if (!(Boolean) canRead.invoke(module, bridgeModule)) {
            redefineModule.invoke(inst, module, Collections.singleton(bridgeModule), Collections.emptyMap(), Collections.emptyMap(),
                    Collections.emptySet(), Collections.emptyMap());
        }
        modulesDone.add(module);
        return true;
    }

    private Object findBootLayerModule(String internalClassName) throws Exception {
        int slash = internalClassName.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        Map<String, Object> packages = bootLayerPackages;
        if (packages == null) {
            packages = new HashMap<String, Object>();
            Class<?> layerClass = Class.forName("java.lang.ModuleLayer");
            Object bootLayer = layerClass.getMethod("boot").invoke(null);
            Set<?> modules = (Set<?>) layerClass.getMethod("modules").invoke(bootLayer);
            Method getPackages = Class.forName("java.lang.Module").getMethod("getPackages");
            for (Object module : modules) {
                for (Object pkg : (Set<?>) getPackages.invoke(module)) {
                    packages.put((String) pkg, module);
                }
            }
            bootLayerPackages = packages;
        }
        return packages.get(internalClassName.substring(0, slash).replace('/', '.'));
    }
}
