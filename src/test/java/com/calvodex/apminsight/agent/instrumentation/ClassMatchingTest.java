/*
 * Builds a three-level chain of abstract classes below java.sql.PreparedStatement and resolves
 * each one into a TypeHierarchy through ClassHierarchyResolver. The class matchers are then tested
 * on those hierarchies: exact names, superclasses, interfaces at any depth, and any-of
 * combinations. A second test covers method matchers by name and descriptor, including /regex/
 * descriptors and a ManyMethodMatcher with a null member. It also covers how
 * TracingInterceptorDefinition combines an exclude matcher and an include matcher.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.TypeHierarchy;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The matcher rules, asked about class files the way the transformer asks: from their bytes. */
class ClassMatchingTest {

    /**
     * Abstract, so none of the JDBC methods need bodies; only the class structure matters.
     */
    abstract static class BaseStatement implements java.sql.PreparedStatement {
    }

    abstract static class DriverStatement extends BaseStatement {
    }

    abstract static class GeneratedStatement extends DriverStatement {
    }

    /**
     * Internal names, for example
     * com/calvodex/apminsight/agent/instrumentation/ClassMatchingTest$BaseStatement.
     */
    private static final String BASE = name(BaseStatement.class);
    private static final String DRIVER = name(DriverStatement.class);

    private static String name(Class<?> c) {
        return c.getName().replace('.', '/');
    }

    private static TypeHierarchy hierarchy(Class<?> c) {
        // Looks up the class's info by internal name through the test's class loader, which also
        // supplies the JDK interfaces higher up, then builds the full hierarchy from it.
        ClassHierarchyResolver resolver = new ClassHierarchyResolver();
        ClassLoader loader = ClassMatchingTest.class.getClassLoader();
        return resolver.hierarchyOf(loader, resolver.getClassInfo(loader, name(c)));
    }

    @Test
    void classMatchersFollowTheirRules() {
        TypeHierarchy base = hierarchy(BaseStatement.class);
        TypeHierarchy driver = hierarchy(DriverStatement.class);
        TypeHierarchy generated = hierarchy(GeneratedStatement.class);

        // exact name only
        assertTrue(new ClassMatcher(DRIVER).matches(driver));
        assertFalse(new ClassMatcher(DRIVER).matches(generated));
        assertFalse(new ClassMatcher(DRIVER).matches(base));

        // anywhere up the superclass chain, never the named class itself
        assertTrue(new ClassTypeMatcher(BASE).matches(driver));
        assertTrue(new ClassTypeMatcher(BASE).matches(generated));
        assertFalse(new ClassTypeMatcher(BASE).matches(base));
        assertFalse(new ClassTypeMatcher(DRIVER).matches(base));

        // declared, through a superinterface (JDK class files), and through a superclass
        assertTrue(new InterfaceTypeMatcher("java/sql/PreparedStatement").matches(base));
        assertTrue(new InterfaceTypeMatcher("java/sql/Statement").matches(base));
        assertTrue(new InterfaceTypeMatcher("java/sql/Statement").matches(generated));
        // AutoCloseable is reached through Statement, which extends it.
        assertTrue(new InterfaceTypeMatcher("java/lang/AutoCloseable").matches(generated));
        assertFalse(new InterfaceTypeMatcher("java/sql/Connection").matches(generated));

        ClassMatcher unrelated = new ClassMatcher("org/example/Unrelated");
        InterfaceTypeMatcher connection = new InterfaceTypeMatcher("java/sql/Connection");
        // One matching member is enough: ClassTypeMatcher(BASE) matches generated even though the
        // other two do not.
        assertTrue(new AnyClassTypeMatcher(unrelated, connection, new ClassTypeMatcher(BASE)).matches(generated));
        assertTrue(new AnyClassTypeMatcher(unrelated, new ClassMatcher(DRIVER)).matches(driver));
        // False, because ClassTypeMatcher(DRIVER) never matches DRIVER itself and no other member
        // matches.
        assertFalse(new AnyClassTypeMatcher(unrelated, connection, new ClassTypeMatcher(DRIVER)).matches(driver));
    }

    @Test
    void methodMatchersFollowTheirRules() {
        // Each listed descriptor must match exactly; the name is case-sensitive and is not treated
        // as a prefix.
        MethodMatcher execute = new MethodMatcher("execute", new String[]{"(Ljava/lang/String;)Z", "(Ljava/lang/String;I)Z"});
        assertTrue(execute.matches("execute", "(Ljava/lang/String;I)Z"));
        assertFalse(execute.matches("Execute", "(Ljava/lang/String;)Z"));
        assertFalse(execute.matches("executeQuery", "(Ljava/lang/String;)Z"));
        // (String, int[]) differs from (String, int) only by '[', and exact comparison rejects it.
        assertFalse(execute.matches("execute", "(Ljava/lang/String;[I)Z"));

        // "/regex/" is a pattern over the whole descriptor
        assertTrue(new MethodMatcher("doDispatch", "/.*/").matches("doDispatch", "(Ljakarta/servlet/ServletRequest;)V"));
        MethodMatcher stringFirst = new MethodMatcher("send", "/\\(Ljava/lang/String;.*/");
        assertTrue(stringFirst.matches("send", "(Ljava/lang/String;I)V"));
        // The pattern requires a String as the first parameter; this descriptor starts with I.
        assertFalse(stringFirst.matches("send", "(ILjava/lang/String;)V"));

        // Accepts a method when any member does, and the null member neither matches nor throws.
        ManyMethodMatcher many = new ManyMethodMatcher(new MethodMatcher("close", "()V"), null, new MethodMatcher("get", "/.*/"));
        assertTrue(many.matches("close", "()V"));
        assertTrue(many.matches("get", "(J)Ljava/lang/Object;"));
        // close must be exactly ()V, so the boolean overload fails.
        assertFalse(many.matches("close", "(Z)V"));
        assertFalse(many.matches("put", "()V"));

        // include must match, exclude must not; without an include nothing is woven
        TracingInterceptorDefinition excluding = new TracingInterceptorDefinition("d", null, new MethodMatcher("get", "()I"), many);
        assertTrue(excluding.matchesMethod("get", "(I)I"));
        assertFalse(excluding.matchesMethod("get", "()I"));
        // With neither matcher given, no method matches.
        assertFalse(new TracingInterceptorDefinition("d", null, null, null).matchesMethod("get", "()I"));
    }
}
