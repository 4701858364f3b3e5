package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.org.objectweb.asm.AnnotationVisitor;
import com.calvodex.org.objectweb.asm.ClassReader;
import com.calvodex.org.objectweb.asm.ClassVisitor;
import com.calvodex.org.objectweb.asm.MethodVisitor;
import com.calvodex.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the transformer needs to know about a class file before deciding to weave it: its header,
 * its declared methods, the agent annotations on the class and its methods, and whether it
 * already calls the bridge. Read without method bodies.
 */
final class ClassScan extends ClassVisitor {

    static final String APM_TRACKER_DESC = "Lcom/calvodex/apminsight/agent/api/ApmTracker;";
    static final String APM_ROOT_TRACKER_DESC = "Lcom/calvodex/apminsight/agent/api/ApmRootTracker;";
    private static final int CONSTANT_CLASS_TAG = 7;

    int access;
    String name;
    String superName;
    String[] interfaces;
    /** Element values of @ApmTracker on the class, null when absent. */
    Map<String, Object> classApmTracker;
    final List<MethodEntry> methods = new ArrayList<MethodEntry>();

    static final class MethodEntry {
        final int access;
        final String name;
        final String desc;
        Map<String, Object> apmTracker;
        Map<String, Object> apmRootTracker;

        MethodEntry(int access, String name, String desc) {
            this.access = access;
            this.name = name;
            this.desc = desc;
        }

        /**
         * Constructors, static initialisers, bodiless, synthetic and bridge methods are never
         * woven.
         */
        boolean isInstrumentable() {
            return name.charAt(0) != '<' && (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) == 0;
        }
    }

    private ClassScan() {
        super(Opcodes.ASM9);
    }

    static ClassScan scan(ClassReader cr) {
        ClassScan scan = new ClassScan();
        cr.accept(scan, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return scan;
    }

    /**
     * True if the constant pool names the given class, i.e. the class already calls it.
     */
    static boolean referencesClass(ClassReader cr, String internalName) {
        char[] buf = new char[cr.getMaxStringLength()];
        for (int i = 1; i < cr.getItemCount(); i++) {
            int offset = cr.getItem(i);
            // Long and double entries take two slots; the second has no offset.
            if (offset > 0 && cr.readByte(offset - 1) == CONSTANT_CLASS_TAG && internalName.equals(cr.readUTF8(offset, buf))) {
                return true;
            }
        }
        return false;
    }

    boolean isInterface() {
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    boolean isAnnotationOrModule() {
        return (access & (Opcodes.ACC_ANNOTATION | Opcodes.ACC_MODULE)) != 0;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.access = access;
        this.name = name;
        this.superName = superName;
        this.interfaces = interfaces;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        if (visible && APM_TRACKER_DESC.equals(descriptor)) {
            classApmTracker = new HashMap<String, Object>();
            return new ValuesCollector(classApmTracker);
        }
        return null;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        final MethodEntry entry = new MethodEntry(access, name, descriptor);
        methods.add(entry);
        return new MethodVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (visible && APM_TRACKER_DESC.equals(desc)) {
                    entry.apmTracker = new HashMap<String, Object>();
                    return new ValuesCollector(entry.apmTracker);
                }
                if (visible && APM_ROOT_TRACKER_DESC.equals(desc)) {
                    entry.apmRootTracker = new HashMap<String, Object>();
                    return new ValuesCollector(entry.apmRootTracker);
                }
                return null;
            }
        };
    }

    /**
     * Keeps the element values written in the class file; defaults are not stored there.
     */
    private static final class ValuesCollector extends AnnotationVisitor {
        private final Map<String, Object> values;

        ValuesCollector(Map<String, Object> values) {
            super(Opcodes.ASM9);
            this.values = values;
        }

        @Override
        public void visit(String name, Object value) {
            values.put(name, value);
        }
    }
}
