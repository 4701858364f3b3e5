/*
 * Runs the same JDBC job against a live PostgreSQL server and checks the trackers it produces. The
 * trackers carry the server address, row counts and, for prepared statements, the SQL taken from
 * the driver. The SQL stack-trace threshold is set to zero, so the slow-statement record can also
 * be checked for application frames.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs PostgreSQL on 127.0.0.1:5432 with user, password and database apmtest (.ci/run starts it). */
class PostgresJdbcTrackingTest {

    @BeforeAll
    static void startAgent() throws Exception {
        Map<String, String> conf = AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost());
        // With a threshold of 0, every statement counts as delayed and keeps a stack trace. That
        // is why getRecentDelayedSql can be asserted non-null below.
        conf.put("transaction.trace.sql.stacktrace.threshold", "0");
        AgentTestSupport.startAgent(conf);
        AgentTestSupport.registerDefaultContext("pg-test");
    }

    @Test
    void statementsBecomePgsqlTrackersWithAddressAndRows() throws Exception {
        // The URL, user and password match the server named in the class comment. Without that
        // server the connection fails and the test errors.
        testapp.JdbcJob.run("jdbc:postgresql://127.0.0.1:5432/apmtest", "apmtest", "apmtest");
        SequenceHeader header = AgentTestSupport.nextSequence(10000);
        // The trace shows SELECT rows_count=2 worked through. Rows 1, 2 and 3 are inserted, and
        // the batch deletes id 3. That leaves 1 and 2, both under the bound of 10.
        assertEquals("BackgroundSeqRootTracker JdbcJob.run [APP CODE]\n"
                + "  StatementTracker PGSQL - CREATE - 127.0.0.1:5432 [PGSQL]\n"
                + "  StatementTracker PGSQL - INSERT - 127.0.0.1:5432 [PGSQL]\n"
                + "  StatementTracker PGSQL - INSERT - 127.0.0.1:5432 [PGSQL]\n"
                + "  StatementTracker PGSQL - UPDATE - 127.0.0.1:5432 [PGSQL]\n"
                + "  StatementTracker PGSQL - SELECT - 127.0.0.1:5432 [PGSQL]\n"
                + "  StatementTracker PGSQL - SELECT - 127.0.0.1:5432 Error: PSQLException [PGSQL]\n", AgentTestSupport.tree(header));
        // Prepared SQL is the driver's toString (bound values inlined, then parametrized); the
        // prepared batch comes from the driver's batch list, the SELECT's rows from createResultSet.
        assertEquals(List.of("{query=create local temporary table item(id int primary key, name varchar(?)), database=apmtest}",
                "{query=insert into item values ((?::int4), (?)), rows_count=1, database=apmtest}",
                "{query=insert into item values (?, ?); insert into item values (?, ?), batch_count=2, database=apmtest}",
                "{query=update item set name = ? where id = ?; delete from item where id = ?, batch_count=2, database=apmtest}",
                "{query=select name from item where id < (?::int4), rows_count=2, database=apmtest}",
                "{query=select * from missing_table, database=apmtest}"), H2JdbcTrackingTest.moreData(header));

        // Over the SQL stack trace threshold (0 ms here) a statement keeps the application's frames.
        AbstractDBTracker slow = header.getRecentDelayedSql();
        // The most recent delayed statement is the failing SELECT, since a threshold of 0 makes
        // every statement delayed.
        assertNotNull(slow);
        String stack = String.valueOf(slow.getMoreData(new LinkedHashMap<>()).get("stacktrace"));
        assertTrue(stack.contains("testapp.JdbcJob.run("), stack);
        // The agent's own frames are filtered out, while the application frame in JdbcJob.run
        // stays.
        assertFalse(stack.contains("com.calvodex."), stack);
    }
}
