/*
 * Covers compiling queries and modules and starting the results, both through a compiler reached
 * over HTTP and through a local compiler in stubs/compiler. Each test gets a Server running the
 * example program, the URI of its Rows stream and an empty temporary directory for the schema,
 * module and project files it writes; stop deletes those files and the directory. Several tests
 * write the Rows descriptor out as a schema file, compile a module or project that uses it, then
 * check that the descriptor read back equals the original. The rest read module structure from a
 * project or from a structure document.
 */
package com.zalvazo.toolbox;

import static org.junit.Assert.*;

import com.zalvazo.ccl.structure.ModuleStructure;
import com.zalvazo.ccl.structure.NoSuchStreamException;
import com.zalvazo.ccl.structure.impl.StructureImpl;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleDescriptorUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Server;

public class CompileJobsTest {
    static final String CPL = "http://www.zalvazo.com/cpl/2004/04/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    Server server;
    String mgr, rows;
    File dir;

    @Before
    public void start() throws Exception {
        // Absolute, so the compiler is found whatever the working directory; set before any
        // compile call.
        System.setProperty("c8.compilerPath", new File("stubs/compiler").getAbsolutePath());
        server = new Server(0, null, null, null).start();
        server.startProgram(new File("stubs/programs/example.xml"));
        mgr = server.getManagerUrl();
        rows = "ccl://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/Rows";
        // write puts every file directly in dir, which is what lets stop delete them one level
        // deep before deleting dir.
        dir = Files.createTempDirectory("compile").toFile();
    }

    @After
    public void stop() throws Exception {
        server.close();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    boolean started(String program) throws Exception {
        for (Object o : Toolbox.listPrograms(new Workspace(mgr, "Default"))) {
            if (((Program) o).getName().equals(program)) return true;
        }
        return false;
    }

    @Test
    public void remoteCompileRegistersAndStartsTheQuery() throws Exception {
        // In is bound to the Rows stream; Out gets an empty URI.
        StreamBinding[] bindings = { new InputStreamBinding("In", rows), new OutputStreamBinding("Out", "") };
        ParameterInfo[] params = { new ParameterInfo("Limit", ParameterInfo.INTEGER, "3") };
        // -1999 µs lies in the second before zero, so the seconds part is that of Date(-1) in the
        // local time zone and the fraction is 1000000 - 1999 = 998001 µs, quoted in single quotes.
        assertEquals("'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(-1)) + ".998001'",
            ParameterInfo.newTimestampParameter("At", Timestamp.newInstanceFromMicroSeconds(-1999)).getValue());
        // The query is compiled by the compiler served at the server's root.
        URL url = new URL(mgr), compiler = new URL("http://127.0.0.1:" + server.getPort() + "/");
        Toolbox.registerCclQuery(url, compiler, "Default", "Q1",
            "INSERT INTO Out SELECT * FROM In WHERE Id < Limit", bindings, params, "");
        assertTrue(started("Q1"));
        try {
            // A name starting with a digit and a compiler on port 1 must give
            // IllegalArgumentException.
            Toolbox.registerCclQuery(url, new URL("http://127.0.0.1:1/"), "Default", "1bad", "x", bindings, params, "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The query text is an unclosed module element, so compilation fails and the message
            // begins with "CCL Compilation failed".
            Toolbox.registerCclQuery(url, compiler, "Default", "Q2", "<DefineCPLModule xmlns=\"" + CPL + "\">", bindings, params, "");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("CCL Compilation failed"));
        }
    }

    /**
     * Both interface streams use the given schema file, Limit is an integer parameter, and the
     * body declares one local stream, Work, and no queries.
     */
    String module(String schemaFile) {
        return "<DefineCPLModule xmlns=\"" + CPL + "\" xmlns:xsi=\"" + XSI + "\" Name=\"M\" CplVersion=\"2\"><Interface>"
            + "<Inputs><Input Name=\"In\" StreamSchema=\"" + schemaFile + "\"/></Inputs>"
            + "<Outputs><Output Name=\"Out\" StreamSchema=\"" + schemaFile + "\"/></Outputs>"
            + "<Params><Param Name=\"Limit\" xsi:type=\"IntegerColumnType\"/></Params></Interface>"
            + "<Body><Streams><Stream Name=\"Work\" StreamSchema=\"\"/></Streams><Queries/></Body></DefineCPLModule>";
    }

    @Test
    public void localCompileWritesAProgramThatStarts() throws Exception {
        TupleDescriptor td = Toolbox.fetchStreamTupleDescriptor(rows);
        // The Rows descriptor is written as the schema rows.ccs, which the module names for In and
        // Out.
        write("rows.ccs", TupleDescriptorUtilities.tupleDescriptorToSchema("RowSchema", td));
        File out = new File(dir, "m.ccx");
        Toolbox.compile(write("m.ccl", module("rows.ccs")).getPath(), out.getPath(), null, null);
        Toolbox.startProgram(mgr, "Default", out.getPath());
        // Out of the started module M uses rows.ccs, so its descriptor equals that of Rows.
        assertEquals(td, Toolbox.fetchStreamTupleDescriptor("ccl://127.0.0.1:" + server.getPort() + "/Stream/Default/M/Out"));
    }

    @Test
    public void schemasCompileBackToEqualDescriptorsAndReservedWordsAreRead() throws Exception {
        TupleDescriptor td = Toolbox.fetchStreamTupleDescriptor(rows);
        File ccs = write("rows.ccs", TupleDescriptorUtilities.tupleDescriptorToSchema("RowSchema", td));
        // Compiling the written schema gives back a descriptor equal to the one it came from.
        assertEquals(td, Toolbox.compileSchema(ccs.getPath()));
        assertTrue(Toolbox.getReservedWords().contains("SELECT"));
    }

    @Test
    public void moduleStructureListsStreamsAndColumns() throws Exception {
        TupleDescriptor td = Toolbox.fetchStreamTupleDescriptor(rows);
        write("rows.ccs", TupleDescriptorUtilities.tupleDescriptorToSchema("RowSchema", td));
        write("m.ccl", module("rows.ccs"));
        // The project loads m.ccl as M, binds In to Rows and sets Limit to 3.
        File project = write("p.ccp", "<CplProject xmlns=\"" + CPL + "\" Name=\"project\"><LoadModule Name=\"M\" ExternalName=\"m.ccl\">"
            + "<InputValues><InputValue Name=\"In\" Value=\"" + rows + "\"/></InputValues><OutputValues/>"
            + "<ParamValues><ParamValue Name=\"Limit\" Value=\"3\"/></ParamValues></LoadModule></CplProject>");
        ModuleStructure m = Toolbox.getModuleStructureInfo(project.getPath());
        assertEquals("M", m.getName());
        assertEquals(td, m.getInputStream("In").getSchema().toTupleDescriptor());
        assertEquals(td, m.getOutputStream("Out").getSchema().toTupleDescriptor());
        // Only Work counts as a local stream.
        assertEquals(1, m.getLocalStreams().size());
        assertEquals("3", m.getParameter("Limit").getValue());
        try {
            // A stream name the module lacks throws NoSuchStreamException.
            m.getStream("Nope");
            fail();
        } catch (NoSuchStreamException expected) {
        }
    }

    @Test
    public void structureDocumentsGiveParametersAndAdapters() throws Exception {
        // Structure document: Threshold defaults to 10, and the adapter CsvIn has direction Input,
        // Enabled="no" and a Filename parameter.
        String doc = "<CclFile xmlns=\"http://www.zalvazo.com/sccl/2007/04/\" Name=\"T\">"
            + "<ModuleParameters><Parameter Name=\"Threshold\"><Type>IntegerColumnType</Type><DefaultValue>10</DefaultValue></Parameter></ModuleParameters>"
            + "<Adapters><Adapter Name=\"CsvIn\" Enabled=\"no\"><AdapterType>ReadFromCsvFile</AdapterType><Direction>Input</Direction>"
            + "<Stream>TradesIn</Stream><Parameters><Value Name=\"Filename\">trades.csv</Value></Parameters></Adapter></Adapters></CclFile>";
        ModuleStructure m = new StructureImpl(new ByteArrayInputStream(doc.getBytes("UTF-8")));
        assertEquals("10", m.getParameter("Threshold").getValue());
        assertEquals("trades.csv", m.getAdapter("CsvIn").getParameters().get("Filename"));
        assertTrue(m.getAdapter("CsvIn").isInput());
        assertFalse(m.getAdapter("CsvIn").isEnabled());
    }

    @Test
    public void localCompileAndRegisterStartsTheQuery() throws Exception {
        // Out is given the Example program's Text stream as its URI.
        StreamInfo[] streams = { StreamInfo.newBoundInputStream("In", rows),
            new StreamInfo("Out", "ccl://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/Text", StreamInfo.OUTPUT) };
        ParameterInfo[] params = { new ParameterInfo("Limit", ParameterInfo.INTEGER, "3") };
        Toolbox.registerQuery(new URL(mgr), "Default", "Q3", "INSERT INTO Out SELECT Name FROM In", streams, params);
        assertTrue(started("Q3"));
        // The query selects only Name, so the Out stream of Q3 has a single field.
        assertEquals(1, Toolbox.fetchStreamTupleDescriptor("ccl://127.0.0.1:" + server.getPort() + "/Stream/Default/Q3/Out").getFieldCount());
    }
}
