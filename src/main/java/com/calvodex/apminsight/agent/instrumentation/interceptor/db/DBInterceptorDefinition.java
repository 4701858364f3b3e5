/*
 * Maps JDBC driver class names to the database Component used to tag traced calls, and is the base
 * class for the statement interceptors. The constructor fills a pattern table once.
 * getComponent(String) then scans it longest pattern first and falls back to the generic JDBC
 * component when nothing matches.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class DBInterceptorDefinition extends TracingInterceptorDefinition {

    /**
     * Patterns are ordered by descending source length so the more specific ones are tried first.
     * For example, com/ibm/as400/.* (16 chars) comes before com/ibm/db2/.* (14 chars).
     */
    protected Map<Pattern, Component> dbComponents = new TreeMap<Pattern, Component>(new Comparator<Pattern>() {
        @Override
        public int compare(Pattern p1, Pattern p2) {
            int val = p2.pattern().length()-p1.pattern().length();
            if(val==0) {
                // Patterns of the same length but different text must not compare as 0. Otherwise
                // the TreeMap would treat the second one as a duplicate key and overwrite it.
                return p1.pattern().equals(p2.pattern())?0:1;
            }
            return val;
        }
    });

    public DBInterceptorDefinition(String interceptorName, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
        super(interceptorName, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);

        // If a pattern fails to compile, the remaining puts are skipped and only a warning is
        // logged, so lookups fall back to JDBC more often.
        try {
            dbComponents.put(Pattern.compile("com/mysql/.*"), Component.MYSQL);
            dbComponents.put(Pattern.compile("com/ibm/db2/.*"), Component.IBMDB2);
            dbComponents.put(Pattern.compile("oracle/.*"), Component.ORACLE);
            dbComponents.put(Pattern.compile("org/postgresql/.*"), Component.PGSQL);
            dbComponents.put(Pattern.compile("com/sybase/.*"), Component.SYBASE);
            dbComponents.put(Pattern.compile("com/ibm/as400/.*"), Component.IBMDB2);
            dbComponents.put(Pattern.compile("com/informix/.*"), Component.INFORMIX);
            dbComponents.put(Pattern.compile("com/microsoft/.*"), Component.MSSQL);
            dbComponents.put(Pattern.compile("com/yugabyte/.*"), Component.YUGABYTE);
        } catch (Exception ee) {
            JavaAgent.logger.warn("DBInterceptorDefinition - Exception while initializing dbComponents : " + ee.getMessage());
        }
    }
    
    public Component getComponent(String className) {
        for(Map.Entry<Pattern, Component> entry: dbComponents.entrySet()) {
            // matches() requires the whole name to match. For example,
            // org/postgresql/jdbc/PgStatement gives PGSQL, but the dotted form org.postgresql.X
            // matches nothing.
            if(entry.getKey().matcher(className).matches()) {
                return entry.getValue();
            }
        }
        // Class names that match no pattern resolve to the generic JDBC component.
        return getComponent();
    }

    public final Component getComponent() {
        return Component.JDBC;
    }

}
