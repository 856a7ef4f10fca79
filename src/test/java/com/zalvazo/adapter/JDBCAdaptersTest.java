/*
 * Tests the JDBC input and output adapters against an in-memory H2 database and a local Server
 * running the example program. The input adapter reads table t and publishes to the Rows stream;
 * the output adapter subscribes to Rows and inserts tuples into t. Each test starts with a fresh
 * server and an empty table, and every adapter thread started is collected so stop can interrupt
 * it.
 */
package com.zalvazo.adapter;

import static org.junit.Assert.*;

import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.MessageBundle;
import com.zalvazo.tuple.ResetTuple;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.io.TupleReceiverDriver;
import com.zalvazo.tuple.stream.Subscription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Server;

public class JDBCAdaptersTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
     * adapters' own connections see the table this test creates.
     */
    static final String DB = "jdbc:h2:mem:adapters;DB_CLOSE_DELAY=-1";
    Server server;
    String rows;
    Connection db;
    List<Thread> adapters = new ArrayList<Thread>();

    @Before
    public void start() throws Exception {
        server = new Server(0, null, null, null).start();
        server.startProgram(new File("stubs/programs/example.xml"));
        rows = "ccl://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/Rows";
        db = DriverManager.getConnection(DB, "sa", "");
        Statement st = db.createStatement();
        // The database outlives each test, so earlier objects are dropped before t is made again;
        // tag only marks rows written by the output adapter.
        st.execute("DROP ALL OBJECTS");
        st.execute("CREATE TABLE t (tag VARCHAR(10), id INTEGER, price DOUBLE, name VARCHAR(20), active BOOLEAN, at TIMESTAMP, total BIGINT)");
    }

    @After
    public void stop() throws Exception {
        for (Thread t : adapters) t.interrupt();
        db.close();
        server.close();
    }

    /**
     * The adapter flags take file paths, so query and descriptor text go to temp files that are
     * removed when the JVM exits.
     */
    static String file(String text) throws Exception {
        File f = File.createTempFile("jdbc", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    List<String> inputArgs(String... more) throws Exception {
        // The descriptor file holds the server's own descriptor of Rows, so its fields match the
        // stream.
        String td = Toolbox.fetchStreamTupleDescriptor(rows).toXML();
        // ORDER BY id fixes which row arrives first; the 60000 ms poll interval is far longer than
        // any test waits.
        List<String> args = new ArrayList<String>(Arrays.asList("--queryFile=" + file("SELECT id, price, name, active, at, total FROM t ORDER BY id"),
            "--username=sa", "--password=", "--databaseURL=" + DB, "--streamUrl=" + rows, "--driver=org.h2.Driver",
            "--pollInterval=60000", "--tupleDescriptorFile=" + file(td)));
        args.addAll(Arrays.asList(more));
        return args;
    }

    @Test
    public void inputAdapterSendsEveryRowTyped() throws Exception {
        db.createStatement().execute("INSERT INTO t VALUES ('a', 1, 1.5, 'one', TRUE, TIMESTAMP '2020-01-02 03:04:05.678', 10000000000)");
        db.createStatement().execute("INSERT INTO t VALUES ('a', 2, 2.5, 'two', FALSE, NULL, 2)");
        // Subscribes before the adapter starts, so the first rows are not missed.
        Subscription sub = Toolbox.subscribeToStream(rows);
        JDBCInputAdapter adapter = new JDBCInputAdapter();
        assertTrue(adapter.processCommandLine(inputArgs("--fetchSize=0").toArray(new String[0])));
        assertTrue(adapter.initializeAdapter());
        adapter.start();
        adapters.add(adapter);
        Tuple one = (Tuple) sub.getNextMessage(10000);
        assertEquals(Integer.valueOf(1), one.getValue("Id").toJMSObject());
        assertEquals(Double.valueOf(1.5), one.getValue("Price").toJMSObject());
        assertEquals("one", one.getValue("Name").toJMSObject());
        assertEquals(Boolean.TRUE, one.getValue("Active").toJMSObject());
        // The timestamp must come back through toJDBCObject equal to the inserted one,
        // milliseconds included.
        assertEquals(java.sql.Timestamp.valueOf("2020-01-02 03:04:05.678"), one.getValue("At").toJDBCObject());
        // 10000000000 is beyond int range, so the BIGINT column must arrive as a Long.
        assertEquals(Long.valueOf(10000000000L), one.getValue("Total").toJMSObject());
        Tuple two = (Tuple) sub.getNextMessage(5000);
        assertEquals(Boolean.FALSE, two.getValue("Active").toJMSObject());
        sub.disconnect();
    }

    @Test
    public void incrementalUpdatesSendOneBundleStartingWithAReset() throws Exception {
        db.createStatement().execute("INSERT INTO t VALUES ('a', 1, 1.5, 'one', TRUE, NULL, 1)");
        Subscription sub = Toolbox.subscribeToStream(rows);
        JDBCInputAdapter adapter = new JDBCInputAdapter();
        assertTrue(adapter.processCommandLine(inputArgs("--incrementalUpdates=true").toArray(new String[0])));
        assertTrue(adapter.initializeAdapter());
        adapter.start();
        adapters.add(adapter);
        // With --incrementalUpdates=true the single row arrives inside one bundle, after a
        // ResetTuple.
        MessageBundle b = (MessageBundle) sub.getNextMessage(10000);
        assertEquals(2, b.getMessageCount());
        assertTrue(b.getMessageAtPosition(0) instanceof ResetTuple);
        assertEquals("one", ((Tuple) b.getMessageAtPosition(1)).getValue("Name").toString());
        sub.disconnect();
    }

    @Test
    public void aMissingRequiredFlagPrintsTheUsage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        try {
            List<String> args = inputArgs();
            // Drops --queryFile, the first flag, so a required flag is missing; main prints its
            // usage to System.out, which is captured here and restored in finally.
            args.remove(0);
            JDBCInputAdapter.main(args.toArray(new String[0]));
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().startsWith("Usage:"));
    }

    void runOutputAdapter(String query) throws Exception {
        final JDBCOutputAdapter adapter = new JDBCOutputAdapter();
        assertTrue(adapter.processCommandLine(new String[] { "--queryFile=" + file(query), "--db-username=sa",
            "--db-password=", "--databaseURL=" + DB, "--streamUrl=" + rows, "--driver=org.h2.Driver" }));
        assertTrue(adapter.initializeAdapter());
        Thread t = new Thread() {
            public void run() {
                adapter.run();
            }
        };
        t.start();
        adapters.add(t);
        // Gives the output adapter time to subscribe before the row is published.
        Thread.sleep(1000);
        TupleDescriptor td = Toolbox.fetchStreamTupleDescriptor(rows);
        Map row = new HashMap();
        row.put("Id", "7");
        row.put("Price", "0.25");
        // The apostrophe must reach the column unchanged.
        row.put("Name", "it's");
        row.put("Active", "true");
        // Microseconds, as TimeFieldType keeps them: 1500000 is 1500 ms, which the checks read
        // back with getTime.
        row.put("At", "1500000");
        row.put("Total", "12345678901");
        Toolbox.publishRow(rows, (Message) td.makeNewTuple(Timestamp.currentTimestamp(), row));
    }

    ResultSet awaitRow(String tag) throws Exception {
        // Tries up to 100 times with 100 ms pauses, about 10 seconds, and returns the result set
        // already on the first matching row.
        for (int i = 0; i < 100; i++) {
            ResultSet rs = db.createStatement().executeQuery("SELECT id, price, name, active, at, total FROM t WHERE tag = '" + tag + "'");
            if (rs.next()) return rs;
            Thread.sleep(100);
        }
        fail("no row " + tag);
        return null;
    }

    @Test
    public void outputAdapterWritesTuplesByNameAndByPosition() throws Exception {
        // Counts receiver threads before starting the adapters, so threads left from earlier tests
        // do not skew the final check.
        int receivers = receiverThreads();
        runOutputAdapter("INSERT INTO t (tag, id, price, name, active, at, total) VALUES ('named', ?Id, ?Price, ?Name, ?Active, ?At, ?Total)");
        ResultSet rs = awaitRow("named");
        assertEquals(7, rs.getInt(1));
        assertEquals(0.25, rs.getDouble(2), 0);
        assertEquals("it's", rs.getString(3));
        assertTrue(rs.getBoolean(4));
        assertEquals(1500, rs.getTimestamp(5).getTime());
        assertEquals(12345678901L, rs.getLong(6));
        // Plain ? markers bind the tuple fields by position, Id through Total, with the tag fixed
        // as a literal at the end.
        runOutputAdapter("INSERT INTO t (id, price, name, active, at, total, tag) VALUES (?, ?, ?, ?, ?, ?, 'plain')");
        rs = awaitRow("plain");
        assertEquals("it's", rs.getString(3));
        assertEquals(1500, rs.getTimestamp(5).getTime());
        for (Thread t : adapters) {
            // Interrupting each adapter thread must end it and its receiver; join waits up to 5
            // seconds for that.
            t.interrupt();
            t.join(5000);
        }
        assertEquals("cancelling stops each adapter's receiver", receivers, receiverThreads());
    }

    static int receiverThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Counts only live TupleReceiverDriver threads, found among all threads the JVM
            // reports.
            if (t instanceof TupleReceiverDriver && t.isAlive()) n++;
        }
        return n;
    }

    @Test
    public void placeholderParserChecksItself() throws Exception {
        // main runs the parser's own checks; then a query with no placeholders must come back
        // unchanged.
        PreparedStatementExtension.main(new String[0]);
        assertEquals("INSERT INTO t VALUES ('abc')", new PreparedStatementExtension("INSERT INTO t VALUES ('abc')").getQuery());
        // ?v is a named placeholder, while the quoted 'k' holds none.
        assertEquals(Arrays.asList("v"), new PreparedStatementExtension("VALUES ('k', ?v)").getFields());
        // A ? placed right after a closing quote is still taken as a placeholder named b.
        assertEquals(Arrays.asList("b"), new PreparedStatementExtension("'x'?b").getFields());
    }
}
