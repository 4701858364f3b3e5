package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.instrumentation.matchers.TypeHierarchy;
import com.calvodex.org.objectweb.asm.ClassReader;
import com.calvodex.org.objectweb.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers supertype questions at transform time from class-file bytes, never by loading a class:
 * the bytes of a supertype are read as a resource through the loader that defines the class being
 * transformed. Results are cached per loader. A class whose bytes cannot be found simply ends the
 * walk, so its supertypes count as unknown.
 */
final class ClassHierarchyResolver {

    static final String OBJECT = "java/lang/Object";

    /** Stands for a class whose bytes were not found. */
    private static final ClassInfo MISSING = new ClassInfo(null, null, new String[0], false);

    private final Map<ClassLoader, Map<String, ClassInfo>> cacheByLoader = new WeakHashMap<ClassLoader, Map<String, ClassInfo>>();
    private final Map<String, ClassInfo> bootstrapCache = new ConcurrentHashMap<String, ClassInfo>();

    static final class ClassInfo {
        final String name;
        final String superName;
        final String[] interfaces;
        final boolean isInterface;

        ClassInfo(String name, String superName, String[] interfaces, boolean isInterface) {
            this.name = name;
            this.superName = superName;
            this.interfaces = interfaces == null ? new String[0] : interfaces;
            this.isInterface = isInterface;
        }
    }

    /**
     * Returns the header of the named class as the given loader sees it, or null when its bytes
     * cannot be read.
     */
    ClassInfo getClassInfo(ClassLoader loader, String internalName) {
        Map<String, ClassInfo> cache = getCache(loader);
        ClassInfo info = cache.get(internalName);
        if (info == null) {
            info = readClassInfo(loader, internalName);
            cache.put(internalName, info);
        }
        return info == MISSING ? null : info;
    }

    private Map<String, ClassInfo> getCache(ClassLoader loader) {
        if (loader == null) {
            return bootstrapCache;
        }
        synchronized (cacheByLoader) {
            Map<String, ClassInfo> cache = cacheByLoader.get(loader);
            if (cache == null) {
                cache = new ConcurrentHashMap<String, ClassInfo>();
                cacheByLoader.put(loader, cache);
            }
            return cache;
        }
    }

    private static ClassInfo readClassInfo(ClassLoader loader, String internalName) {
        String resource = internalName + ".class";
        try {
            // The system loader reaches the bootstrap classes through its parents.
            InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
            if (in == null) {
                return MISSING;
            }
            try {
                byte[] bytes = readAll(in);
                // Only the header is read, whose format does not change between versions, so a
                // class file newer than this ASM knows is read as a Java 8 one.
                if (bytes.length > 8 && (((bytes[6] & 0xFF) << 8) | (bytes[7] & 0xFF)) > Opcodes.V1_8) {
                    bytes[6] = 0;
                    bytes[7] = (byte) Opcodes.V1_8;
                }
                ClassReader cr = new ClassReader(bytes);
                return new ClassInfo(cr.getClassName(), cr.getSuperName(), cr.getInterfaces(), (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0);
            } finally {
                in.close();
            }
        } catch (Throwable th) {
            return MISSING;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The nearest common superclass of two classes, for stack map frames. An interface, or a
     * class whose chain cannot be read, gives java/lang/Object.
     */
    String getCommonSuperClass(ClassLoader loader, ClassInfo self, String type1, String type2) {
        if (type1.equals(type2)) {
            return type1;
        }
        ClassInfo info1 = lookup(loader, self, type1);
        ClassInfo info2 = lookup(loader, self, type2);
        if (info1 == null || info2 == null || info1.isInterface || info2.isInterface) {
            return OBJECT;
        }
        Set<String> chain1 = new HashSet<String>();
        for (ClassInfo i = info1; i != null; i = i.superName == null ? null : lookup(loader, self, i.superName)) {
            chain1.add(i.name);
        }
        for (ClassInfo i = info2; i != null; i = i.superName == null ? null : lookup(loader, self, i.superName)) {
            if (chain1.contains(i.name)) {
                return i.name;
            }
        }
        return OBJECT;
    }

    private ClassInfo lookup(ClassLoader loader, ClassInfo self, String name) {
        return self != null && name.equals(self.name) ? self : getClassInfo(loader, name);
    }

    /**
     * The hierarchy of the class being transformed. The supertypes are read on the first
     * question that needs them.
     */
    TypeHierarchy hierarchyOf(ClassLoader loader, ClassInfo self) {
        return new ClassFileHierarchy(loader, self);
    }

    private final class ClassFileHierarchy implements TypeHierarchy {
        private final ClassLoader loader;
        private final ClassInfo self;
        private List<String> superClasses;
        private Set<String> allInterfaces;

        ClassFileHierarchy(ClassLoader loader, ClassInfo self) {
            this.loader = loader;
            this.self = self;
        }

        @Override
        public String getClassName() {
            return self.name;
        }

        @Override
        public boolean hasSuperClass(String internalName) {
            return getSuperClasses().contains(internalName);
        }

        @Override
        public boolean hasInterface(String internalName) {
            if (allInterfaces == null) {
                Set<String> found = new HashSet<String>();
                Deque<String> toVisit = new ArrayDeque<String>();
                Collections.addAll(toVisit, self.interfaces);
                for (String sc : getSuperClasses()) {
                    ClassInfo info = getClassInfo(loader, sc);
                    if (info != null) {
                        Collections.addAll(toVisit, info.interfaces);
                    }
                }
                while (!toVisit.isEmpty()) {
                    String itf = toVisit.poll();
                    if (found.add(itf)) {
                        ClassInfo info = getClassInfo(loader, itf);
                        if (info != null) {
                            Collections.addAll(toVisit, info.interfaces);
                        }
                    }
                }
                allInterfaces = found;
            }
            return allInterfaces.contains(internalName);
        }

        private List<String> getSuperClasses() {
            if (superClasses == null) {
                List<String> chain = new ArrayList<String>();
                String sc = self.superName;
                while (sc != null && !chain.contains(sc)) {
                    chain.add(sc);
                    ClassInfo info = getClassInfo(loader, sc);
                    sc = info == null ? null : info.superName;
                }
                superClasses = chain;
            }
            return superClasses;
        }
    }
}
