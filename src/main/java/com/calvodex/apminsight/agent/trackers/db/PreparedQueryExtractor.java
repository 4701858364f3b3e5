package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.reflect.Field;

/**
 * Reads the SQL text of a prepared statement from the driver object's fields. Used for drivers
 * whose toString() does not give the SQL, when QueryHolder has nothing for the statement.
 */
public class PreparedQueryExtractor {

    /**
     * String fields in which drivers keep the SQL text, in the order they are tried, e.g. "sql"
     * (jTDS, HSQLDB, MariaDB), "userSQL" (SQL Server), "SQLText" (Derby).
     */
    private static final String[] SQL_FIELDS = {"sql", "sqlStatement", "originalSql", "userSQL", "preparedSql", "sqlString", "sqlText", "SQLText", "queryString"};

    /**
     * Fields through which pool and proxy wrappers reach the driver statement, e.g. "delegate"
     * (HikariCP), "statement" (DBCP), "inner" (c3p0).
     */
    private static final String[] DELEGATE_FIELDS = {"delegate", "statement", "stmt", "inner", "wrappedStatement"};

    /**
     * Wrappers are followed at most this many levels down.
     */
    private static final int MAX_WRAPPER_DEPTH = 3;

    /**
     * Returns the SQL text, or null when no known field holds it or reflection fails.
     */
    public static String getPreparedQueryByReflection(Object prepStmt) {
        try {
            Object stmt = prepStmt;
            for (int depth = 0; stmt != null && depth <= MAX_WRAPPER_DEPTH; depth++) {
                Object value = readField(stmt, SQL_FIELDS, true);
                if (value != null) {
                    return (String) value;
                }
                stmt = readField(stmt, DELEGATE_FIELDS, false);
            }
        } catch (Throwable th) {
            JavaAgent.logger.debug("Unable to get prepared query by reflection from " + prepStmt.getClass().getName() + ". Exception: " + th.getMessage());
        }
        return null;
    }

    /**
     * Looks up the names in order, each from the object's class up through its superclasses, and
     * returns the first non-null value (only String values when stringOnly is set).
     */
    private static Object readField(Object obj, String[] names, boolean stringOnly) throws IllegalAccessException {
        for (String name : names) {
            for (Class<?> clz = obj.getClass(); clz != null && clz != Object.class; clz = clz.getSuperclass()) {
                Field field;
                try {
                    field = clz.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    continue;
                }
                if (stringOnly && field.getType() != String.class) {
                    break;
                }
                field.setAccessible(true);
                Object value = field.get(obj);
                if (value != null) {
                    return value;
                }
                break;
            }
        }
        return null;
    }
}
