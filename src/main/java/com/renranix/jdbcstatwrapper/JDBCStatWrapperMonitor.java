package com.renranix.jdbcstatwrapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * JDBCStatWrapperMonitor collates usage statistics and warnings for the classes
 * which wrap basic JDBC access logic. This monitor is static and globally
 * accessible.
 * 
 */
public class JDBCStatWrapperMonitor {
    
    /**
     * Per-query statistics, keyed by the exact query string. Queries that differ only in
     * whitespace or case get separate entries.
     */
    protected static Map queryStats = new HashMap();
    protected static QueryStats totalStats = new QueryStats();
    protected static long connectionsOpened = 0;
    protected static long connectionsClosed = 0;
    /**
     * Maps an object id to the stack captured when the object was opened.
     */
    protected static Map objectsCreated = new HashMap();
    /**
     * Maps an object id to a list holding one stack for each time it was closed.
     */
    protected static Map objectsClosedStacks = new HashMap();

    /**
     * Holds ids opened and not yet closed. logStats reports these as unclosed.
     */
    protected static Set objectsNotClosed = new HashSet();
    protected static Set objectsClosed = new HashSet();
    protected static Set objectsClosedMultipleTimes = new HashSet();

    /**
     * Holds ids of statements executed at least once.
     */
    protected static Set statementsExecuted = new HashSet();
    protected static Set statementsNotExecuted = new HashSet();
    protected static Set statementsExecutedMultipleTimes = new HashSet();
        
    /**
     * Print stats to standard output.
     *
     */
    public static synchronized void logStats() {

        System.out.println("Total JDBC Stats");
        System.out.println("==========");
        System.out.println("Total Connection Opened: " + getConnectionsOpened());
        System.out.println("Total Connection Closed: " + getConnectionsClosed());
        System.out.println("Total Statements Opened: " + totalStats.getStatementsOpened());
        System.out.println("Total Statements Closed: " + totalStats.getStatementsClosed());
        System.out.println("Total Queries Executed : " + totalStats.getTimesExecuted());
        System.out.println("Total Exec Time        : " + totalStats.getTotalExecutionTime());
        System.out.println("Total Avg Exec Time    : " + totalStats.getAverageExecutionTime());
        System.out.println("Total ResultSets Opened: " + totalStats.getResultSetsOpened());
        System.out.println("Total ResultSets Closed: " + totalStats.getResultSetsClosed());
        
        System.out.println("==========");
        System.out.println("StackTrace of unclosed objects:");

        int x = 0;
        for(Iterator it = objectsNotClosed.iterator(); it.hasNext(); ) {
            System.out.println("Object " + (++x));

            StackTraceElement[] stack = (StackTraceElement[])(JDBCStatWrapperMonitor.objectsCreated.get(it.next()));
            // Ids with no recorded creation stack are skipped, but their number still advances the
            // counter.
            if (stack == null) continue;
            for (int i = 0; i < stack.length; i++ ) {
                System.out.println("\t\t" + stack[i].toString());
            }
        }
        

        System.out.println("==========");
        System.out.println("StackTrace of objects closed multiple times:");

        x = 0;
        Iterator closedMultipleIt = objectsClosedMultipleTimes.iterator();
        while (closedMultipleIt.hasNext()) {
            Integer objectId = (Integer)closedMultipleIt.next();
            System.out.println("Object " + (++x));

            // StackTrace off creation
            StackTraceElement[] stack = (StackTraceElement[])JDBCStatWrapperMonitor.objectsCreated.get(objectId);
            for (int i = 0; i < stack.length; i++ ) {
                System.out.println("\t\t" + stack[i].toString());
            }
            System.out.println("\t\t==========");
            System.out.println("\t\tStackTrace of each closing:");

            // StackTrace for each close
            List closings = (List)objectsClosedStacks.get(objectId);
            for (int y=0; y < closings.size(); y++) {
                // Closings are numbered from 0.
                System.out.println("\t\tClosing " + y);
                StackTraceElement[] stackClosing = (StackTraceElement[])closings.get(y);
                for (int i = 0; i < stackClosing.length; i++ ) {
                    System.out.println("\t\t\t" + stackClosing[i].toString());
                }
            }
        }
        
        System.out.println("==========");
        System.out.println("Per-Query JDBC Stats");

        // HashMap iteration order means queries are printed in no particular order.
        Iterator perQueryIt = JDBCStatWrapperMonitor.queryStats.values().iterator();
        QueryStats perQueryStats = null;
        while(perQueryIt.hasNext()) {
            perQueryStats = (QueryStats)perQueryIt.next();
            System.out.println("\t==========");
            System.out.println("\tQuery: " + perQueryStats.getQuery());
            System.out.println("\t\tStatements Opened: " + perQueryStats.getStatementsOpened());
            System.out.println("\t\tStatements Closed: " + perQueryStats.getStatementsClosed()
                               + (perQueryStats.getStatementsClosed() < perQueryStats.getStatementsOpened() ? "\t\t\tSTATEMENTS NOT CLOSED" : ""));
            System.out.println("\t\tQueries Executed : " + perQueryStats.getTimesExecuted()
                               + (perQueryStats.getStatementsOpened() > perQueryStats.getTimesExecuted() ? "\t\t\tUNUSED STATEMENTS OPENED" : ""));
            System.out.println("\t\tTotal Exec Time  : " + perQueryStats.getTotalExecutionTime());
            System.out.println("\t\tAvg Exec Time    : " + perQueryStats.getAverageExecutionTime());
            System.out.println("\t\tPercent of Total : " + getFormattedPercent(perQueryStats.getPercentExecutionTime(), 1));
            System.out.println("\t\tResultSets Opened: " + perQueryStats.getResultSetsOpened());
            System.out.println("\t\tResultSets Closed: " + perQueryStats.getResultSetsClosed()
                               + (perQueryStats.getResultSetsClosed() < perQueryStats.getResultSetsOpened() ? "\t\t\tRESULTSETS NOT CLOSED" : ""));

            System.out.println("\t\tUniqueParams Used: " + perQueryStats.getParams().size()
                               + (perQueryStats.getParams().size() != 0 && perQueryStats.getParams().size() < perQueryStats.getTimesExecuted() ? "\t\t\tDUPLICATE QUERIES ISSUED" : ""));
        }
    }

    private static final String PARAM_KEY_SEP = ",";
    private static final String PARAM_KEY_NULL = "<null params>";
    
    /**
     * Turn a parameter map into a string key by joining the string forms
     * of its values.
     */
    static String makeKeyFromParamMap(SortedMap params) {
        // A null or empty map always maps to one shared key, so all parameterless uses of a query
        // count as a single unique parameter set.
        if (params == null || params.size() == 0) return PARAM_KEY_NULL;
        
        StringBuffer buff = new StringBuffer(100);
        
        // Loop through params and implode values. Types may have already
        // been determined, so they should not be included in the key.
        for (Iterator it=params.keySet().iterator(); it.hasNext();) {
            // Values are taken in the SortedMap's key order, so equal parameter sets always give
            // the same key whatever order they were put in.
            buff.append(params.get(it.next()).toString()).append(PARAM_KEY_SEP);
        }
        // Drops the trailing separator left by the loop. The map is non-empty at this point, so at
        // least one separator was appended. For example, values "a" and 5 give "a,5," and then
        // "a,5".
        buff.delete(buff.length() - PARAM_KEY_SEP.length(), buff.length());
                
        return buff.toString();
    }
    

    /**
     * Get the number of connections closed.
     * @return
     */
    public static synchronized long getConnectionsClosed() {
        return connectionsClosed;
    }

    /**
     * Set the number of connections closed.
     * @param connectionsClosed
     */
    public static synchronized void setConnectionsClosed(long connectionsClosed) {
        JDBCStatWrapperMonitor.connectionsClosed = connectionsClosed;
    }

    /**
     * Get the number of connections opened.
     * @return
     */
    public static synchronized long getConnectionsOpened() {
        return connectionsOpened;
    }

    /**
     * Set the number of connections opened.
     * @param connectionsOpened
     */
    public static synchronized void setConnectionsOpened(long connectionsOpened) {
        JDBCStatWrapperMonitor.connectionsOpened = connectionsOpened;
    }
    

    /**
     * Increment the amount of jdbc calls made for a StatementBase object.
     * @param query
     * @param params
     * @param execTime
     * @param objectId
     */
    public static synchronized void incrementTimesExecuted(final String query, 
                                                  final SortedMap params,
                                                  final long execTime,
                                                  final int objectId) {        
        if (query != null) {
            // The QueryStats entry is created on first use by whichever event arrives first for a
            // query.
            QueryStats stats = (QueryStats)JDBCStatWrapperMonitor.queryStats.get(query);
            if (stats == null) {
                stats = new QueryStats();
                stats.setQuery(query);
                queryStats.put(query, stats);
            }
            
            // Add in current param set for this query.
            
            String pKey = makeKeyFromParamMap(params);
            // The key goes into a set, so repeated parameter values do not grow the unique count.
            stats.getParams().add(pKey);
            stats.timesExecuted++;
            stats.totalExecutionTime += execTime;
        }
        
        // Totals are updated even when query is null. The global totals can therefore exceed the
        // sum of the per-query figures.
        JDBCStatWrapperMonitor.totalStats.timesExecuted++;
        JDBCStatWrapperMonitor.totalStats.totalExecutionTime += execTime;

        // Execution tracking by object id happens whether or not a query was given.
        executeStatement(objectId);
    }
    
    /**
     * Increment the amount of ResultSets opened.
     * @param query
     * @param params
     * @param objectId
     */
    public static synchronized void incrementResultSetsOpened(final String query,
					     final SortedMap params,
					     final int objectId) {
        if (query != null) {
            QueryStats stats = (QueryStats)JDBCStatWrapperMonitor.queryStats.get(query);

            if (stats == null) {
                stats = new QueryStats();
                stats.setQuery(query);
                queryStats.put(query, stats);
            }
	    // Opening a result set also records the parameter key. The unique parameter count
	    // therefore reflects result set events as well as executions.
	    stats.getParams().add(makeKeyFromParamMap(params));
            stats.resultSetsOpened++;
        }

        JDBCStatWrapperMonitor.totalStats.resultSetsOpened++;
        JDBCStatWrapperMonitor.openObject(objectId);

    }
    
    /**
     * Increment the amount of ResultSets closed.
     * @param query
     * @param params
     * @param objectId
     */
    public static synchronized void incrementResultSetsClosed(final String query, 
        final SortedMap params, final int objectId) {
        if (query != null) {
            QueryStats stats = (QueryStats)JDBCStatWrapperMonitor.queryStats.get(query);

            if (stats == null) {
                stats = new QueryStats();
                stats.setQuery(query);
                queryStats.put(query, stats);
            }
	    // Closing a result set records the parameter key too. A key seen at open time adds nothing
	    // new here.
	    stats.getParams().add(makeKeyFromParamMap(params));
            stats.resultSetsClosed++;
        }

        JDBCStatWrapperMonitor.totalStats.resultSetsClosed++;
        // Closing a result set updates the same close tracking used for statements and
        // connections.
        JDBCStatWrapperMonitor.closeObject(objectId);

    }
    
    /**
     * Increment the amount of statements opened.
     * @param query
     * @param objectId
     */
    public static synchronized void incrementStatementsOpened(final String query,
                                                 final int objectId) {
        if (query != null) {
            QueryStats stats = (QueryStats)JDBCStatWrapperMonitor.queryStats.get(query);

            // Create QueryStats object if not already done for query
            if (stats == null) {
                stats = new QueryStats();
                stats.setQuery(query);
                queryStats.put(query, stats);
            }

            stats.statementsOpened++;
        }
        
        JDBCStatWrapperMonitor.totalStats.statementsOpened++;
        // Statements, result sets and connections share one id space in the object-tracking maps
        // and sets.
        JDBCStatWrapperMonitor.openObject(objectId);
        // A statement counts as not executed until executeStatement removes its id.
        statementsNotExecuted.add(new Integer(objectId));
    }
    
    /**
     * Increment the amount of statements closed.
     * @param query
     * @param objectId
     */
    public static synchronized void incrementStatementsClosed(final String query,
                                                 final int objectId) {
        
        if (query != null) {
            QueryStats stats = (QueryStats)JDBCStatWrapperMonitor.queryStats.get(query);

            if (stats == null) {
                stats = new QueryStats();
                stats.setQuery(query);
                JDBCStatWrapperMonitor.queryStats.put(query, stats);
            }

            stats.statementsClosed++;
        }

        JDBCStatWrapperMonitor.totalStats.statementsClosed++;
        JDBCStatWrapperMonitor.closeObject(objectId);
    }
    
    /**
     * Increment the connections made stat.
     * @param objectId
     */
    public static synchronized void incrementConnectionsOpened(int objectId) {
        JDBCStatWrapperMonitor.connectionsOpened++;
        // The connection id is tracked like statements and result sets, so unclosed connections
        // show up in the report.
        JDBCStatWrapperMonitor.openObject(objectId);
    }

    /**
     * Increment the connections closed stat.
     * @param objectId
     */
    public static synchronized void incrementConnectionsClosed(int objectId) {
        JDBCStatWrapperMonitor.connectionsClosed++;
        // Closing a connection records its closing stack. A second close of the same id is
        // reported as a multiple close.
        JDBCStatWrapperMonitor.closeObject(objectId);
    }


    /**
     * Track the stack trace for the created object.
     */
    private static void openObject(int objectId) {
        // Reopening an id overwrites its creation stack and marks it unclosed again. The closed
        // sets keep the id, so a later close counts as a repeat.
        Integer i = new Integer(objectId);
        StackTraceElement[] stack = getUnwrappedStackTrace();
        
        // Add in stack to objectsCreated;
        JDBCStatWrapperMonitor.objectsCreated.put(i, stack);
        
        // Add in objectId as not closed;
        JDBCStatWrapperMonitor.objectsNotClosed.add(i);        
    }

    /**
     * Track stack trace of closed object.
     */
    private static void closeObject(int objectId) {
        Integer i = new Integer(objectId);
        
        // Remove from unclosed;
        JDBCStatWrapperMonitor.objectsNotClosed.remove(i);
        
        // To see if multiple closes.
        if (JDBCStatWrapperMonitor.objectsClosed.contains(i))
            JDBCStatWrapperMonitor.objectsClosedMultipleTimes.add(i);
        else
            JDBCStatWrapperMonitor.objectsClosed.add(i);
        
        // A stack is stored for every close, the first one included. This lets the multiple-close
        // report show each closing site.
        List closingStacks = (List)JDBCStatWrapperMonitor.objectsClosedStacks.get(i);
        if (closingStacks == null) {
            closingStacks = new ArrayList();
            JDBCStatWrapperMonitor.objectsClosedStacks.put(i, closingStacks);
        }
        
        closingStacks.add(getUnwrappedStackTrace());
    }

    /**
     * Track first execution of statement.
     */
    private static void executeStatement(int objectId) {
        Integer i = new Integer(objectId);
        
        // Remove from not executed statements.
        JDBCStatWrapperMonitor.statementsNotExecuted.remove(i);

        // To see if multiple executions.
        if (JDBCStatWrapperMonitor.statementsExecuted.contains(i))
            JDBCStatWrapperMonitor.statementsExecutedMultipleTimes.add(i);
        else
            JDBCStatWrapperMonitor.statementsExecuted.add(i);

    }


    /**
     * Determine whether or not the given stack trace element belongs to this
     * package.
     */
    private static boolean isStackTraceElementPartOfThisPackage(StackTraceElement ste) {
        
        final String className = ste.getClassName();
        
        // Compare the element's class name to this package's name.
        if (className.startsWith(JDBCStatWrapperMonitor.class.getPackage().getName())) 
            return true;
        else
            return false;
    }
  
    
    /**
     * Get a stacktrace from the current point where this method is called
     * minus any stackframes that are part of this package.
     */
    private static StackTraceElement[] getUnwrappedStackTrace() {
        
        
        StackTraceElement[] stack = null;
        
        // Create an exception to get its stack trace.
        try {
            // Throwing and catching an exception captures the call stack at this point. Frame 0 is
            // this method.
            throw new Exception();
        } catch (Exception e) {
            e.fillInStackTrace();
            stack = e.getStackTrace();
        }
        
        // Prune the trace of any elements that are part of this
        // package.
        if (stack != null && stack.length > 0) {
            
            // Loop through stack and track index for first element that
            // is not part of this package.
            int stackIndx = 0;
            // Frames are scanned from the innermost outward. The loop stops at the first frame
            // whose class is outside this package, so frames above the wrapper call are kept.
            for (; stackIndx < stack.length; stackIndx++) {
                if (!isStackTraceElementPartOfThisPackage(stack[stackIndx])) {
                    break;
                }
            }
            
            // Create a new, pruned stack for return to user.
            if (stackIndx < stack.length) {
                StackTraceElement[] stackShort = 
                    new StackTraceElement[stack.length - stackIndx];
                System.arraycopy(stack, stackIndx, stackShort, 0, 
                                 stack.length - stackIndx);
                stack = stackShort;
            }
        }
        
        return stack;
    }


    //----------------------------------------------------------------------
    //  I N T E R N A L M E T H O D S
    //----------------------------------------------------------------------
    private static String getFormattedPercent(double percentRaw, int precision) {

        //Precision must be positive.
        precision = Math.abs(precision);

        // The share's decimal form is scaled, not its binary value, so 0.58 gives "58.0%" and not
        // "57.9%". Digits past the precision are truncated: 0.1234 gives "12.3%" for precision 1
        // and "12.34%" for precision 2. A share that is not a number (no execution time at all)
        // prints as 0.
        BigDecimal share = (Double.isNaN(percentRaw) || Double.isInfinite(percentRaw)) ? BigDecimal.ZERO : BigDecimal.valueOf(percentRaw);

        return share.movePointRight(2).setScale(precision, RoundingMode.DOWN).toPlainString() + "%";
    }

    /**
     * Inner statclass to collect stats for a query.
     */
    public static class QueryStats {
        protected String query;
        /**
         * Holds the distinct parameter keys built by makeKeyFromParamMap for this query.
         */
        protected Set uniqueParams = new HashSet();
        protected long resultSetsOpened;
        protected long resultSetsClosed;
        protected long statementsOpened;
        protected long statementsClosed;
        protected long timesExecuted;
        protected long totalExecutionTime;

        public long getAverageExecutionTime() {
            try {
                // Integer division in the unit of the recorded times, e.g. 250 over 4 executions
                // gives 62. When timesExecuted is 0 the ArithmeticException is caught and 0 is
                // returned.
                return (totalExecutionTime / timesExecuted);
            } catch (Exception e) {
                return 0;
            }
        }
        /**
         * Get the params.
         * @return
         */
        public Set getParams() {
            return uniqueParams;
        }

        /**
         * Set the params.
         * @param uniqueParams
         */
        public void setParams(Set uniqueParams) {
            this.uniqueParams = uniqueParams;
        }

        /**
         * Get the query that relates to this class of stats.
         * @return
         */
        public String getQuery() {
            return query;
        }

        /**
         * Set the query that relates to this class of stats.
         * @param query
         */
        public void setQuery(String query) {
            this.query = query;
        }

        /**
         * Get the count of how many times ResultSets were closed.
         * @return
         */
        public long getResultSetsClosed() {
            return resultSetsClosed;
        }

        /**
         * Set the count of how many times ResultSets were closed.
         * @param resultSetsClosed
         */
        public void setResultSetsClosed(long resultSetsClosed) {
            this.resultSetsClosed = resultSetsClosed;
        }

        /**
         * Get the count of how many times ResultSets were opened.
         * @return
         */
        public long getResultSetsOpened() {
            return resultSetsOpened;
        }

        /**
         * Set the count of how many times ResultSets were opened.
         * @param resultSetsOpened
         */
        public void setResultSetsOpened(long resultSetsOpened) {
            this.resultSetsOpened = resultSetsOpened;
        }

        /**
         * Get the count of how many times Statements were closed.
         * @return
         */
        public long getStatementsClosed() {
            return statementsClosed;
        }

        /**
         * Set the count of how many times Statements were closed.
         * @param statementsClosed
         */
        public void setStatementsClosed(long statementsClosed) {
            this.statementsClosed = statementsClosed;
        }

        /**
         * Get the count of how many times Statements were opened.
         * @return
         */
        public long getStatementsOpened() {
            return statementsOpened;
        }

        /**
         * Set the count of how many times Statements were opened.
         * @param statementsOpened
         */
        public void setStatementsOpened(long statementsOpened) {
            this.statementsOpened = statementsOpened;
        }

        /**
         * Get the total amount of time spent in Statement.execute calls.
         * @return
         */
        public long getTotalExecutionTime() {
            return totalExecutionTime;
        }

        /**
         * Set the total amount of time spent in Statement.execute calls.
         * @param totalExecutionTime
         */
        public void setTotalExecutionTime(long totalExecutionTime) {
            this.totalExecutionTime = totalExecutionTime;
        }

        /**
         * Get the total amount of times Statement.execute was called.
         * @return
         */
        public long getTimesExecuted() {
            return timesExecuted;
        }

        /**
         * Set the total amount of times Statement.execute was called.
         * @param timesExecuted
         */
        public void setTimesExecuted(long timesExecuted) {
            this.timesExecuted = timesExecuted;
        }

        public double getPercentExecutionTime() {
            // This is the share of the global total execution time, e.g. 30 out of 120 gives 0.25.
            // If the global total is 0 the double division gives NaN or Infinity rather than
            // throwing.
            return ((double)getTotalExecutionTime() / JDBCStatWrapperMonitor.totalStats.getTotalExecutionTime());
        }
    }


}
