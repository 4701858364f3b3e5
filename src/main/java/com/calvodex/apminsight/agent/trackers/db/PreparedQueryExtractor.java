package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.reflect.Field;

/**
 * Reads the SQL text of a prepared statement from the driver object's own fields. Used for drivers
 * whose toString() does not give the SQL, when QueryHolder has nothing for the statement. Pool
 * wrappers are not read through: the sequence space keeps the innermost of nested statement
 * trackers, the one of the driver statement.
 */
public class PreparedQueryExtractor {

    /**
     * String fields in which drivers keep the SQL text, in the order they are tried, e.g. "sql"
     * (jTDS, HSQLDB, MariaDB), "userSQL" (SQL Server), "SQLText" (Derby).
     */
    private static final String[] SQL_FIELDS = {"sql", "sqlStatement", "originalSql", "userSQL", "preparedSql", "sqlString", "sqlText", "SQLText", "queryString"};

    /**
     * Returns the SQL text, or null when no known field holds it or reflection fails.
     */
    public static String getPreparedQueryByReflection(Object prepStmt) {
        try {
            return readSqlField(prepStmt);
        } catch (Throwable th) {
            JavaAgent.logger.debug("Unable to get prepared query by reflection from " + prepStmt.getClass().getName() + ". Exception: " + th.getMessage());
        }
        return null;
    }

    /**
     * Looks up the names in order, each from the statement's class up through its superclasses,
     * and returns the first non-null String value.
     */
    private static String readSqlField(Object stmt) throws IllegalAccessException {
        for (String name : SQL_FIELDS) {
            for (Class<?> clz = stmt.getClass(); clz != null && clz != Object.class; clz = clz.getSuperclass()) {
                Field field;
                try {
                    field = clz.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    continue;
                }
                if (field.getType() != String.class) {
                    break;
                }
                field.setAccessible(true);
                String value = (String) field.get(stmt);
                if (value != null) {
                    return value;
                }
                break;
            }
        }
        return null;
    }
}
