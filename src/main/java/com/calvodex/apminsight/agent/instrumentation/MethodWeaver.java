package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.org.objectweb.asm.ClassVisitor;
import com.calvodex.org.objectweb.asm.Label;
import com.calvodex.org.objectweb.asm.MethodVisitor;
import com.calvodex.org.objectweb.asm.Opcodes;
import com.calvodex.org.objectweb.asm.Type;
import com.calvodex.org.objectweb.asm.commons.AdviceAdapter;
import com.calvodex.org.objectweb.asm.commons.JSRInlinerAdapter;
import com.calvodex.org.objectweb.asm.commons.Method;

import java.util.Map;

/**
 * Weaves the entry and exit calls into the body of every method that has an id, and changes
 * nothing else: no field, method or signature is added, so a class can be woven again by
 * retransformation. The woven method calls the bootstrap bridge:
 * enter(id, class, method, this or null, boxed arguments) on entry, keeping the token in a new
 * local; exit(token, return opcode, boxed return value) before each return; and, from a handler
 * around the whole original body, exitWithError(token, throwable) before rethrowing the same
 * throwable. A method without parameters passes the bridge's shared empty array.
 */
final class MethodWeaver extends ClassVisitor {

    static final String BRIDGE = "com/calvodex/apminsight/agent/bootstrap/AgentBridge";
    private static final Type BRIDGE_TYPE = Type.getObjectType(BRIDGE);
    private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");
    private static final Type OBJECT_ARRAY_TYPE = Type.getType(Object[].class);
    private static final Method ENTER = Method.getMethod("Object enter(int, String, String, Object, Object[])");
    private static final Method EXIT = Method.getMethod("void exit(Object, int, Object)");
    private static final Method EXIT_WITH_ERROR = Method.getMethod("void exitWithError(Object, Throwable)");

    private final String className;
    private final Map<String, Integer> methodIds;
    private int version;

    /**
     * methodIds maps name + descriptor of each method to weave to its registered id.
     */
    MethodWeaver(ClassVisitor cv, String className, Map<String, Integer> methodIds) {
        super(Opcodes.ASM9, cv);
        this.className = className;
        this.methodIds = methodIds;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.version = version;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        Integer id = methodIds.get(name + desc);
        if (mv == null || id == null) {
            return mv;
        }
        mv = new EntryExitAdapter(mv, access, name, desc, id);
        // Class files before Java 6 may use subroutines, which frame computation cannot handle.
        if ((version & 0xFFFF) < Opcodes.V1_6) {
            mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
        }
        return mv;
    }

    private final class EntryExitAdapter extends AdviceAdapter {
        private final int methodId;
        private final String methodName;
        private final boolean isStatic;
        private final Type returnType;
        private final Label tryStart = new Label();
        private final Label tryEnd = new Label();
        private final Label handler = new Label();
        private int tokenLocal;

        EntryExitAdapter(MethodVisitor mv, int access, String name, String desc, int methodId) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.methodId = methodId;
            this.methodName = name;
            this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
            this.returnType = Type.getReturnType(desc);
        }

        @Override
        protected void onMethodEnter() {
            push(methodId);
            push(className);
            push(methodName);
            if (isStatic) {
                visitInsn(Opcodes.ACONST_NULL);
            } else {
                loadThis();
            }
            Type[] argTypes = getArgumentTypes();
            if (argTypes.length == 0) {
                getStatic(BRIDGE_TYPE, "NO_ARGS", OBJECT_ARRAY_TYPE);
            } else {
                push(argTypes.length);
                newArray(OBJECT_TYPE);
                for (int i = 0; i < argTypes.length; i++) {
                    dup();
                    push(i);
                    loadArg(i);
                    valueOf(argTypes[i]);
                    arrayStore(OBJECT_TYPE);
                }
            }
            invokeStatic(BRIDGE_TYPE, ENTER);
            tokenLocal = newLocal(OBJECT_TYPE);
            storeLocal(tokenLocal);
            visitLabel(tryStart);
        }

        @Override
        protected void onMethodExit(int opcode) {
            // A throw leaves through the handler below.
            if (opcode == Opcodes.ATHROW) {
                return;
            }
            if (opcode == Opcodes.RETURN) {
                visitInsn(Opcodes.ACONST_NULL);
            } else {
                if (returnType.getSize() == 2) {
                    dup2();
                } else {
                    dup();
                }
                valueOf(returnType);
            }
            // stack: [rv,] boxed -> [rv,] token, opcode, boxed
            loadLocal(tokenLocal);
            swap();
            push(opcode);
            swap();
            invokeStatic(BRIDGE_TYPE, EXIT);
        }

        /**
         * The handler is added after the method's own handlers, so those keep their priority.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            visitLabel(tryEnd);
            visitTryCatchBlock(tryStart, tryEnd, handler, "java/lang/Throwable");
            visitLabel(handler);
            dup();
            loadLocal(tokenLocal);
            swap();
            invokeStatic(BRIDGE_TYPE, EXIT_WITH_ERROR);
            throwException();
            super.visitMaxs(maxStack, maxLocals);
        }
    }
}
