/*
 * Asks StatementInterceptorDefinition, through its DBInterceptorDefinition type, for the component
 * of class names from several JDBC drivers; only name strings are passed, so no driver class is
 * loaded.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.components.Component;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

class DBInterceptorDefinitionTest {

    /** Drivers that cannot run here: the component comes from the driver package, longest prefix first. */
    @Test
    void driverPackageNamesTheComponent() {
        DBInterceptorDefinition definition = new StatementInterceptorDefinition();
        assertSame(Component.MYSQL, definition.getComponent("com/mysql/cj/jdbc/ClientPreparedStatement"));
        assertSame(Component.ORACLE, definition.getComponent("oracle/jdbc/driver/T4CPreparedStatement"));
        assertSame(Component.IBMDB2, definition.getComponent("com/ibm/db2/jcc/am/Statement"));
        // Two unrelated IBM packages both map to IBMDB2.
        assertSame(Component.IBMDB2, definition.getComponent("com/ibm/as400/access/AS400JDBCStatement"));
        assertSame(Component.MSSQL, definition.getComponent("com/microsoft/sqlserver/jdbc/SQLServerStatement"));
        assertSame(Component.SYBASE, definition.getComponent("com/sybase/jdbc4/jdbc/SybStatement"));
        assertSame(Component.INFORMIX, definition.getComponent("com/informix/jdbc/IfxStatement"));
        assertSame(Component.YUGABYTE, definition.getComponent("com/yugabyte/jdbc/PgStatement"));
        // A driver package with no entry of its own falls back to the generic JDBC component.
        assertSame(Component.JDBC, definition.getComponent("org/mariadb/jdbc/ClientPreparedStatement"));
    }
}
