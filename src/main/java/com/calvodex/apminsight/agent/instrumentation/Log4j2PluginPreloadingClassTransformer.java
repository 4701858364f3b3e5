package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.org.objectweb.asm.ClassReader;
import com.calvodex.org.objectweb.asm.ClassVisitor;
import com.calvodex.org.objectweb.asm.ClassWriter;
import com.calvodex.org.objectweb.asm.MethodVisitor;
import com.calvodex.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Limits the agent's relocated log4j2 to the plugin index file (Log4j2Plugins.dat) of the agent's
 * own jar. log4j2 preloads its plugins from every index file the class loader finds under one
 * resource name, and the first entry read for a plugin wins. The library jar already stores the
 * agent's index under a relocated name, so an application's log4j-core and the agent's log4j2
 * never read each other's index; what can still turn up under the relocated name is the index of
 * another copy of the agent's libraries on the same class path, which this leaves out.
 * <p>
 * It is registered only while the agent is created and started, when the agent's log4j2 loads. It
 * changes one class only, the agent's relocated PluginRegistry: there, the lookup of the plugin
 * index files is redirected to getAgentPluginIndexFiles, which keeps the files of the agent's own
 * jar. Every other class, the application's log4j2 included, is left untouched.
 */
public class Log4j2PluginPreloadingClassTransformer implements ClassFileTransformer {

    private static final String AGENT_PLUGIN_REGISTRY = "com/calvodex/org/apache/logging/log4j/core/config/plugins/util/PluginRegistry";
    private static final String PRELOAD_METHOD = "decodeCacheFiles";
    private static final String GET_RESOURCES_DESC = "(Ljava/lang/String;)Ljava/util/Enumeration;";
    private static final String HELPER = "com/calvodex/apminsight/agent/instrumentation/Log4j2PluginPreloadingClassTransformer";
    private static final String HELPER_DESC = "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/util/Enumeration;";

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (!AGENT_PLUGIN_REGISTRY.equals(className) || classBeingRedefined != null) {
            return null;
        }
        try {
            ClassReader cr = new ClassReader(classfileBuffer);
            ClassWriter cw = new ClassWriter(cr, 0);
            cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                    if (!PRELOAD_METHOD.equals(name)) {
                        return mv;
                    }
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String mName, String mDesc, boolean isInterface) {
                            // The receiver becomes the helper's first argument: the stack is unchanged.
                            if (opcode == Opcodes.INVOKEVIRTUAL && "java/lang/ClassLoader".equals(owner) && "getResources".equals(mName) && GET_RESOURCES_DESC.equals(mDesc)) {
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, HELPER, "getAgentPluginIndexFiles", HELPER_DESC, false);
                            } else {
                                super.visitMethodInsn(opcode, owner, mName, mDesc, isInterface);
                            }
                        }
                    };
                }
            }, 0);
            return cw.toByteArray();
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Called by the agent's PluginRegistry instead of loader.getResources(name). Returns the
     * files found in the jar (or directory) that holds the agent's PluginRegistry; when none is
     * there, everything found, as before.
     */
    public static Enumeration<URL> getAgentPluginIndexFiles(ClassLoader loader, String name) throws IOException {
        Enumeration<URL> resources = loader.getResources(name);
        String ownLocation = getOwnLocation();
        if (ownLocation == null) {
            return resources;
        }
        List<URL> all = Collections.list(resources);
        List<URL> own = new ArrayList<URL>(1);
        for (URL url : all) {
            if (url.toString().startsWith(ownLocation)) {
                own.add(url);
            }
        }
        return Collections.enumeration(own.isEmpty() ? all : own);
    }

    /**
     * The URL prefix of the agent's relocated log4j2, e.g. "jar:file:/opt/agent.jar!/".
     */
    private static String getOwnLocation() {
        String resource = AGENT_PLUGIN_REGISTRY + ".class";
        ClassLoader cl = Log4j2PluginPreloadingClassTransformer.class.getClassLoader();
        URL url = cl != null ? cl.getResource(resource) : ClassLoader.getSystemResource(resource);
        if (url == null) {
            return null;
        }
        String form = url.toString();
        return form.endsWith(resource) ? form.substring(0, form.length() - resource.length()) : null;
    }
}
