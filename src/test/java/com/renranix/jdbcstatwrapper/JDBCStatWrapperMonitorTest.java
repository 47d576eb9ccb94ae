/*
 * Tests the monitor's static counters by calling its increment methods and then reading either its
 * fields or the text that logStats prints to standard output. The emptyMonitor method resets every
 * shared field before each test, so counts don't leak from one test to another. The report helper
 * captures the printed text, and queryPart cuts one query's block out of it. The assertions then
 * match exact labels, tabs and flag words.
 */
package com.renranix.jdbcstatwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests the monitor through its public calls and the report of logStats.
 */
public class JDBCStatWrapperMonitorTest {

    /**
     * Empty the monitor's static figures, which it never resets itself.
     */
    @Before
    public void emptyMonitor() {
        // The figures are static and live for the whole JVM, so without this reset the totals from
        // one test would be added to the next test's expected numbers.
        JDBCStatWrapperMonitor.queryStats.clear();
        // The totals are replaced with a fresh object rather than cleared, which starts every
        // counter in it at zero.
        JDBCStatWrapperMonitor.totalStats = new JDBCStatWrapperMonitor.QueryStats();
        JDBCStatWrapperMonitor.connectionsOpened = 0;
        JDBCStatWrapperMonitor.connectionsClosed = 0;
        JDBCStatWrapperMonitor.objectsCreated.clear();
        JDBCStatWrapperMonitor.objectsClosedStacks.clear();
        JDBCStatWrapperMonitor.objectsNotClosed.clear();
        JDBCStatWrapperMonitor.objectsClosed.clear();
        JDBCStatWrapperMonitor.objectsClosedMultipleTimes.clear();
        JDBCStatWrapperMonitor.statementsExecuted.clear();
        JDBCStatWrapperMonitor.statementsNotExecuted.clear();
        JDBCStatWrapperMonitor.statementsExecutedMultipleTimes.clear();
    }

    /**
     * Capture what logStats prints.
     */
    private static String report() {
        // The real stream is kept so that it can be put back afterwards.
        PrintStream out = System.out;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        // Autoflush is on so each printed line reaches the buffer before it is read.
        System.setOut(new PrintStream(buff, true));
        try {
            JDBCStatWrapperMonitor.logStats();
        } finally {
            // The stream is restored in finally, so a throwing logStats can't leave later output
            // going to the buffer.
            System.setOut(out);
        }
        // Platform line endings become "\n", so the assertions' "\n" literals match on every OS.
        return buff.toString().replace(System.lineSeparator(), "\n");
    }

    /**
     * The per-query part of a report for one query.
     */
    private static String queryPart(String report, String query) {
        // A block starts at the tab-prefixed Query line, so one query name can't match inside
        // another name.
        int start = report.indexOf("\tQuery: " + query + "\n");
        assertTrue("no entry for " + query, start >= 0);
        int end = report.indexOf("\t==========", start);
        // A block ends at the next tab-indented separator after its start; for the last block,
        // where none follows, it runs to the end of the report.
        return report.substring(start, end < 0 ? report.length() : end);
    }

    /**
     * A parameter map with the given values under keys 1, 2, ...
     */
    private static SortedMap params(Object[] values) {
        // Keys start at 1, matching JDBC's 1-based parameter indices; for example, {"a", 5} gives
        // {1="a", 2=5}.
        SortedMap map = new TreeMap();
        for (int i = 0; i < values.length; i++) {
            map.put(Integer.valueOf(i + 1), values[i]);
        }
        return map;
    }

    /**
     * Connections opened and closed are counted and reported.
     */
    @Test
    public void countsConnections() throws InterruptedException {
        // Ids 1 and 2 are opened and only 1 is closed, so the expected counts are 2 opened and 1
        // closed.
        JDBCStatWrapperMonitor.incrementConnectionsOpened(1);
        JDBCStatWrapperMonitor.incrementConnectionsOpened(2);
        JDBCStatWrapperMonitor.incrementConnectionsClosed(1);

        assertEquals(2, JDBCStatWrapperMonitor.getConnectionsOpened());
        assertEquals(1, JDBCStatWrapperMonitor.getConnectionsClosed());
        String report = report();
        assertTrue(report.contains("Total Connection Opened: 2\n"));
        assertTrue(report.contains("Total Connection Closed: 1\n"));

        // Connections opened and closed by several threads at once are all counted.
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Thread t covers ids 100+2000t up to 2099+2000t. The four ranges are disjoint and
            // miss 1 and 2, so each id is a distinct object.
            final int firstId = 100 + t * 2000;
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    for (int id = firstId; id < firstId + 2000; id++) {
                        JDBCStatWrapperMonitor.incrementConnectionsOpened(id);
                        JDBCStatWrapperMonitor.incrementConnectionsClosed(id);
                    }
                }
            });
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }
        // The threads add 4 × 2000 = 8000 opens and 8000 closes, giving 2 + 8000 = 8002 opened and
        // 1 + 8000 = 8001 closed. Lost updates from races would lower these numbers.
        assertEquals(8002, JDBCStatWrapperMonitor.getConnectionsOpened());
        assertEquals(8001, JDBCStatWrapperMonitor.getConnectionsClosed());
        // Only id 2 from the first part is left open.
        assertEquals(1, JDBCStatWrapperMonitor.objectsNotClosed.size());
    }

    /**
     * Statements are counted per query and in total, and unclosed ones flagged.
     */
    @Test
    public void countsStatementsPerQuery() {
        // Per query, q1 has 2 opened and 1 closed, so it is flagged. q2 has 1 opened and 1 closed,
        // so it is not flagged. The totals are 3 opened and 2 closed.
        JDBCStatWrapperMonitor.incrementStatementsOpened("q1", 1);
        JDBCStatWrapperMonitor.incrementStatementsOpened("q1", 2);
        JDBCStatWrapperMonitor.incrementStatementsOpened("q2", 3);
        JDBCStatWrapperMonitor.incrementStatementsClosed("q1", 1);
        JDBCStatWrapperMonitor.incrementStatementsClosed("q2", 3);

        String report = report();
        assertTrue(report.contains("Total Statements Opened: 3\n"));
        assertTrue(report.contains("Total Statements Closed: 2\n"));
        String q1 = queryPart(report, "q1");
        assertTrue(q1.contains("Statements Opened: 2\n"));
        assertTrue(q1.contains("Statements Closed: 1\t\t\tSTATEMENTS NOT CLOSED\n"));
        assertTrue(queryPart(report, "q2").contains("Statements Closed: 1\n"));
    }

    /**
     * Executions, times, shares, parameters, duplicates and unused statements per query.
     */
    @Test
    public void countsExecutionsPerQuery() {
        JDBCStatWrapperMonitor.incrementStatementsOpened("q1", 1);
        // Both q1 runs use the parameters "a",5. This gives one unique parameter key across two
        // executions, which is what the duplicate flag marks.
        JDBCStatWrapperMonitor.incrementTimesExecuted("q1", params(new Object[] {"a", Integer.valueOf(5)}), 30, 1);
        JDBCStatWrapperMonitor.incrementTimesExecuted("q1", params(new Object[] {"a", Integer.valueOf(5)}), 28, 1);
        // q2 opens statements 2 and 3, but only 2 executes, so q2 is flagged for unused
        // statements.
        JDBCStatWrapperMonitor.incrementStatementsOpened("q2", 2);
        JDBCStatWrapperMonitor.incrementStatementsOpened("q2", 3);
        JDBCStatWrapperMonitor.incrementTimesExecuted("q2", params(new Object[] {"b"}), 42, 2);

        String report = report();
        // Total time is 30+28+42 = 100 over 3 runs, and integer division gives 100/3 = 33.
        assertTrue(report.contains("Total Queries Executed : 3\n"));
        assertTrue(report.contains("Total Exec Time        : 100\n"));
        assertTrue(report.contains("Total Avg Exec Time    : 33\n"));
        String q1 = queryPart(report, "q1");
        assertTrue(q1.contains("Queries Executed : 2\n"));
        // For q1, 30+28 = 58 and 58/2 = 29. Its share is 58 of the 100 total, printed as 58.0%.
        assertTrue(q1.contains("Total Exec Time  : 58\n"));
        assertTrue(q1.contains("Avg Exec Time    : 29\n"));
        assertTrue(q1.contains("Percent of Total : 58.0%\n"));
        assertTrue(q1.contains("UniqueParams Used: 1\t\t\tDUPLICATE QUERIES ISSUED\n"));
        String q2 = queryPart(report, "q2");
        assertTrue(q2.contains("Queries Executed : 1\t\t\tUNUSED STATEMENTS OPENED\n"));
        assertTrue(q2.contains("Percent of Total : 42.0%\n"));
        assertTrue(q2.contains("UniqueParams Used: 1\n"));
    }

    /**
     * Result sets are counted per query and in total, and unclosed ones flagged.
     */
    @Test
    public void countsResultSetsPerQuery() {
        // A null parameter map is accepted for result sets. Two are opened and one closed, so q1
        // is flagged.
        JDBCStatWrapperMonitor.incrementResultSetsOpened("q1", null, 1);
        JDBCStatWrapperMonitor.incrementResultSetsOpened("q1", null, 2);
        JDBCStatWrapperMonitor.incrementResultSetsClosed("q1", null, 1);

        String report = report();
        assertTrue(report.contains("Total ResultSets Opened: 2\n"));
        assertTrue(report.contains("Total ResultSets Closed: 1\n"));
        String q1 = queryPart(report, "q1");
        assertTrue(q1.contains("ResultSets Opened: 2\n"));
        assertTrue(q1.contains("ResultSets Closed: 1\t\t\tRESULTSETS NOT CLOSED\n"));
    }

    /**
     * The leak report shows the caller's stacks of unclosed and multiply closed objects.
     */
    @Test
    public void reportsUnclosedAndMultiplyClosedObjects() {
        // This method is in the monitor's package, so its frame is pruned too: the first frame
        // kept is the one that called this method.
        String caller = new Throwable().getStackTrace()[1].toString();
        // Connection 1 is never closed and statement 2 is closed twice. This gives one unclosed
        // object and one object closed more than once.
        JDBCStatWrapperMonitor.incrementConnectionsOpened(1);
        JDBCStatWrapperMonitor.incrementStatementsOpened("q1", 2);
        JDBCStatWrapperMonitor.incrementStatementsClosed("q1", 2);
        JDBCStatWrapperMonitor.incrementStatementsClosed("q1", 2);

        String report = report();
        int unclosed = report.indexOf("StackTrace of unclosed objects:\n");
        int multiple = report.indexOf("StackTrace of objects closed multiple times:\n");
        // The report lists the unclosed section before the multiply-closed section, and both come
        // before the per-query stats, so these substrings split them in order.
        String unclosedPart = report.substring(unclosed, multiple);
        String multiplePart = report.substring(multiple, report.indexOf("Per-Query JDBC Stats"));
        assertTrue(unclosedPart.contains("Object 1\n\t\t" + caller + "\n"));
        assertFalse(unclosedPart.contains("Object 2\n"));
        assertTrue(multiplePart.contains("Object 1\n\t\t" + caller + "\n"));
        // Closings are numbered from 0. Each closing's stack is indented one tab deeper than the
        // object's creation stack.
        assertTrue(multiplePart.contains("\t\tClosing 0\n\t\t\t" + caller + "\n"));
        assertTrue(multiplePart.contains("\t\tClosing 1\n\t\t\t" + caller + "\n"));
        // Two close calls must produce exactly two closing entries.
        assertFalse(multiplePart.contains("Closing 2"));
    }

    /**
     * Parameter keys, null queries and the average of a query never executed.
     */
    @Test
    public void rules() {
        // Equal parameters give one key whatever order they were put in.
        SortedMap reversed = new TreeMap();
        reversed.put(Integer.valueOf(2), Integer.valueOf(5));
        reversed.put(Integer.valueOf(1), "a");
        // Values are joined with commas in key order, not insertion order. So keys 2=5 then 1="a"
        // still give "a,5".
        assertEquals("a,5", JDBCStatWrapperMonitor.makeKeyFromParamMap(reversed));
        assertEquals("a,5", JDBCStatWrapperMonitor.makeKeyFromParamMap(params(new Object[] {"a", Integer.valueOf(5)})));
        // A null map and an empty map must produce the same key.
        assertEquals(JDBCStatWrapperMonitor.makeKeyFromParamMap(null),
                     JDBCStatWrapperMonitor.makeKeyFromParamMap(new TreeMap()));

        // A null query counts in the totals only.
        JDBCStatWrapperMonitor.incrementStatementsOpened(null, 1);
        // A null query with null parameters still adds its 10 ms to the totals.
        JDBCStatWrapperMonitor.incrementTimesExecuted(null, null, 10, 1);
        assertTrue(JDBCStatWrapperMonitor.queryStats.isEmpty());
        assertEquals(1, JDBCStatWrapperMonitor.totalStats.getStatementsOpened());
        assertEquals(10, JDBCStatWrapperMonitor.totalStats.getTotalExecutionTime());

        // The average is 0 for a query never executed.
        JDBCStatWrapperMonitor.incrementStatementsOpened("q1", 2);
        // Statement 2 opens q1 without running it. The expected average of 0 shows that zero
        // executions do not cause a division error.
        assertTrue(queryPart(report(), "q1").contains("Avg Exec Time    : 0\n"));
    }
}
