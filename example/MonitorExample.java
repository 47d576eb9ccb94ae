import java.util.SortedMap;
import java.util.TreeMap;

import com.renranix.jdbcstatwrapper.JDBCStatWrapperMonitor;

/**
 * Plays the part of the JDBC wrapper classes: reports a connection, statements,
 * executions and result sets to the monitor, leaves one statement unclosed,
 * closes one result set twice, then prints the report.
 */
public class MonitorExample {

    /**
     * Run the example.
     * @param args unused
     */
    public static void main(String[] args) {
        String byId = "SELECT name FROM person WHERE id = ?";
        String byCity = "SELECT id FROM person WHERE city = ?";
        String all = "SELECT * FROM person";

        // Parameters are keyed by their 1-based index, and the key built from them follows key
        // order, not insertion order.
        SortedMap params = new TreeMap();
        params.put(Integer.valueOf(1), Integer.valueOf(7));

        // Each object is reported under its own id, and it must be closed under the same id or it
        // counts as unclosed.
        JDBCStatWrapperMonitor.incrementConnectionsOpened(1);

        JDBCStatWrapperMonitor.incrementStatementsOpened(byId, 2);
        // The third argument is the execution time and the last is the id of the statement that
        // ran.
        JDBCStatWrapperMonitor.incrementTimesExecuted(byId, params, 30, 2);
        JDBCStatWrapperMonitor.incrementResultSetsOpened(byId, params, 3);
        JDBCStatWrapperMonitor.incrementResultSetsClosed(byId, params, 3);
        // The same parameters again: a duplicate query.
        JDBCStatWrapperMonitor.incrementTimesExecuted(byId, params, 28, 2);
        JDBCStatWrapperMonitor.incrementStatementsClosed(byId, 2);

        SortedMap cityParams = new TreeMap();
        cityParams.put(Integer.valueOf(1), "Lyon");
        JDBCStatWrapperMonitor.incrementStatementsOpened(byCity, 4);
        JDBCStatWrapperMonitor.incrementTimesExecuted(byCity, cityParams, 42, 4);
        JDBCStatWrapperMonitor.incrementResultSetsOpened(byCity, cityParams, 5);
        JDBCStatWrapperMonitor.incrementResultSetsClosed(byCity, cityParams, 5);
        // Closed twice.
        JDBCStatWrapperMonitor.incrementResultSetsClosed(byCity, cityParams, 5);
        JDBCStatWrapperMonitor.incrementStatementsClosed(byCity, 4);

        // Opened, never executed and never closed.
        JDBCStatWrapperMonitor.incrementStatementsOpened(all, 6);

        JDBCStatWrapperMonitor.incrementConnectionsClosed(1);

        JDBCStatWrapperMonitor.logStats();
    }
}
