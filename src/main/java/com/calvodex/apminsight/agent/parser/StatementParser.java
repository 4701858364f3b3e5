/*
 * Reads the database name and the server address of a JDBC statement through reflection, so the
 * statement can be passed in as a plain Object. Both public methods start from the statement's
 * getConnection. getAddress then fetches the connection URL and hands it to the private overload.
 * That overload tries the descriptor pattern before the plain URL pattern. Any failure is logged
 * and yields null.
 */
package com.calvodex.apminsight.agent.parser;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatementParser {

    private static final Pattern JDBC_URL_PATTERN = Pattern.compile(".+:(//|@)(.+:\\d+|.+)(:|/).+");
    /**
     * Only lowercase host= and port= match; "(host=db1)(port=1521)" gives "db1" and "1521".
     */
    private static final Pattern JDBC_DESCRIPTOR_URL_PATTERN = Pattern.compile(".*[(]host=(.*?)[)].*?[(]port=(\\d+)[)].*");

    public static String getDatabaseName(Object stmt) {
        String databaseName = null;
        try {
            Method m = stmt.getClass().getMethod("getConnection");
            // setAccessible lets a public method run even when the driver's implementing class is
            // not public.
            m.setAccessible(true);
            Object conn = m.invoke(stmt); //Connection
            m = conn.getClass().getMethod("getCatalog");
            m.setAccessible(true);
            databaseName = (String) m.invoke(conn);
        } catch(Exception sqlEx) {
            JavaAgent.logger.warn("Exception occured. Returning databaseName as null", sqlEx);
        }
        return databaseName;
    }

    public static String getAddress(Object stmt) {
        String address = null, jdbcUrl = null;
        try {
            Method m = stmt.getClass().getMethod("getConnection");
            m.setAccessible(true);
            Object obj = m.invoke(stmt); //Connection
            // For statement classes whose name contains "informix", getURL is called on the
            // connection itself instead of on its metadata.
            if (!stmt.getClass().getName().contains("informix")) {
                m = obj.getClass().getMethod("getMetaData");
                m.setAccessible(true);
                obj = m.invoke(obj); //DatabaseMetaData
            }
            m = obj.getClass().getMethod("getURL");
            m.setAccessible(true);
            jdbcUrl = (String) m.invoke(obj);
            // A null URL throws here, so the catch block returns null.
            address = getAddress(jdbcUrl.trim());
        } catch(Exception ex) {
            JavaAgent.logger.warn("Server address extraction from connection object failed. Exception: " + ex.getMessage());
            JavaAgent.logger.debug("Connection URL: " + jdbcUrl);
        }
        return address;
    }

    private static String getAddress(String jdbcUrl) {
        String address = null;
        Matcher m = JDBC_DESCRIPTOR_URL_PATTERN.matcher(jdbcUrl);
        if (m.matches()) {
            address = m.group(1) + ":" + m.group(2);
        } else {
            m = JDBC_URL_PATTERN.matcher(jdbcUrl);
            if (m.matches()) {
                address = m.group(2).split(",")[0];
            }
        }
        return address;
    }

}
