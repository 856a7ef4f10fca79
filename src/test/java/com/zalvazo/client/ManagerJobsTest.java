/*
 * Checks manager work done through Client and Toolbox against a Server started without credentials
 * and with an adapter catalogue directory. Tests start and stop the example program from the
 * command line and through Toolbox, create and destroy a workspace, read manager, workspace,
 * application and module status, resolve stream URIs and fetch descriptors, read the adapter
 * catalogue and reject wrong credentials. Programs are found by name through listPrograms on the
 * Default workspace.
 */
package com.zalvazo.client;

import static org.junit.Assert.*;

import com.zalvazo.adl.AdapterDefinition;
import com.zalvazo.adl.AdapterParameter;
import com.zalvazo.status.StatusInfo;
import com.zalvazo.status.StatusInfoImpl;
import com.zalvazo.status.StatusUtils;
import com.zalvazo.toolbox.Credentials;
import com.zalvazo.toolbox.Program;
import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.toolbox.Workspace;
import com.zalvazo.tuple.TupleDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Server;

public class ManagerJobsTest {
    static final String PROGRAM = "stubs/programs/example.xml";
    Server server;
    String mgr;

    @Before
    public void start() throws Exception {
        // The directory given as the last argument is what getAdapterDefinitions later reads: two
        // definitions, the first of type ReadFromCsvFile.
        server = new Server(0, null, null, new File("stubs/adapters")).start();
        mgr = server.getManagerUrl();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /**
     * Scans the programs of Default by name; the two strings keep a failing assertEquals readable.
     */
    String state(String program) throws Exception {
        for (Object o : Toolbox.listPrograms(new Workspace(mgr, "Default"))) {
            if (((Program) o).getName().equals(program)) return "listed";
        }
        return "gone";
    }

    @Test
    public void commandLineStartsAndStopsAProgram() throws Exception {
        // The start command takes the program file, while stop takes the program name.
        Client.main(new String[] { "start", mgr, "Default", PROGRAM });
        assertEquals("listed", state("Example"));
        Client.main(new String[] { "stop", mgr, "Default", "Example" });
        assertEquals("gone", state("Example"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aFileWhoseRootIsNotAProgramIsRefused() throws Exception {
        // The root element is a Workspace rather than a program, so the call must throw
        // IllegalArgumentException.
        Toolbox.startProgram(mgr, "Default", new ByteArrayInputStream(
            "<Workspace xmlns=\"http://www.zalvazo.com/cpx/2004/03/\" Name=\"X\"/>".getBytes()));
    }

    @Test
    public void workspacesAreCreatedListedAndDestroyed() throws Exception {
        Toolbox.createWorkspace(mgr, "Lab", "for tests");
        String found = null;
        for (Object o : Toolbox.listWorkspaces(mgr)) {
            Workspace ws = (Workspace) o;
            if (ws.getName().equals("Lab")) found = ws.getDecription();
        }
        assertEquals("for tests", found);
        Toolbox.destroyWorkspace(mgr, "Lab", true);
        // Destroying Lab leaves only the workspace the server started with.
        assertEquals(1, Toolbox.listWorkspaces(mgr).size());
    }

    @Test
    public void programsStartStopAndReportTheirFigures() throws Exception {
        // true when the program is started now, false the second time because it is already
        // running.
        assertTrue(Toolbox.startProgramIfNotStarted(mgr, "Default", PROGRAM));
        assertFalse(Toolbox.startProgramIfNotStarted(mgr, "Default", PROGRAM));
        Toolbox.publishRow("http://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/Text",
            java.util.Collections.singletonMap("StringField", "x"));
        // Gives the program time to count the one row sent to Text, so its input count reads 1.
        Thread.sleep(700);
        Workspace ws = (Workspace) Toolbox.listWorkspaces(mgr).get(0);
        Program p = (Program) ws.getPrograms().get(0);
        assertEquals("Example", p.getName());
        assertEquals("1", p.getInputMessages());
        assertEquals("1.0", p.getManagerVersion());
        assertEquals("Example", ((Program) Toolbox.listPrograms(ws).get(0)).getName());
        // Stopping without unloading keeps the program listed; startProgramIfNotStarted below
        // still returns true for it because it is no longer running.
        Client.stopWithoutUnloadingProgram(null, new URL(mgr), "Default", "Example");
        assertEquals("listed", state("Example"));
        Workspace fresh = new Workspace(mgr, "Default");
        // A fresh Workspace takes its program list from ws, so it holds the one program.
        fresh.updateWorkspace(ws);
        assertEquals(1, fresh.getPrograms().size());
        assertTrue("a stopped program is started again", Toolbox.startProgramIfNotStarted(mgr, "Default", PROGRAM));
        Toolbox.stopProgram(mgr, "Default", "Example");
        assertEquals("gone", state("Example"));
    }

    @Test
    public void statusIsReadThroughStatusInfo() throws Exception {
        server.startProgram(new File(PROGRAM));
        // Name of the first workspace object in the manager's status.
        assertEquals("Default", Toolbox.getManagerStatus(mgr).getObjectName("CclWorkspaceInfo", 0));
        StatusInfo ws = Toolbox.getWorkspaceStatus(mgr, "Default");
        assertEquals("Example", ws.getMessage("CclCompilerInfo", 0, "CclName").getValue("Value").toString());
        StatusInfo app = Toolbox.getApplicationStatus(mgr, "Default", "Example");
        assertEquals("0", app.getMessage("CclApplicationInfo", 0, "OutputMessages").getValue("Value").toString());
        // The module asked for has the same name as the program that holds it.
        StatusInfo module = Client.getModuleStatus(null, mgr, "Default", "Example", "Example");
        assertEquals(1, module.getObjectCount("CclApplicationInfo"));
        assertEquals("[Example]", StatusUtils.getNamesOfApplicationsInWorkspace(mgr, "Default").toString());
        try {
            // A workspace that does not exist makes the call throw.
            Toolbox.getWorkspaceStatus(mgr, "NoSuchWorkspace");
            fail();
        } catch (Exception expected) {
        }
        String text = "<Status xmlns=\"http://www.zalvazo.com/cpx/2004/03/\" SourceTimestamp=\"5\"/>";
        // The two status documents differ only by a space before the closing slash, yet compare
        // equal and hash alike.
        StatusInfo one = new StatusInfoImpl(text), two = new StatusInfoImpl(text.replace("/>", " />"));
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
    }

    @Test
    public void streamUrisResolveAndDescriptorsAreFetched() throws Exception {
        server.startProgram(new File(PROGRAM));
        String ccl = "ccl://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/Rows";
        // The ccl URI resolves to the http URI with the same host, port and path.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/Rows",
            Toolbox.resolveStreamUri(ccl).toString());
        assertEquals(1, Toolbox.resolveClusteredStreamUri(ccl).size());
        TupleDescriptor td = Toolbox.fetchStreamTupleDescriptor(ccl);
        // Rows has six fields, one of them the TimeFieldType field At.
        assertEquals(6, td.getFieldCount());
        assertEquals("TimeFieldType", td.getField(td.getFieldIndex("At")).getFieldType());
    }

    @Test
    public void adapterDefinitionsComeFromTheCatalogue() throws Exception {
        List defs = Client.getAdapterDefinitions(new URL(mgr));
        assertEquals(2, defs.size());
        AdapterDefinition csv = (AdapterDefinition) defs.get(0);
        assertEquals("ReadFromCsvFile", csv.getType());
        assertEquals("Filename", ((AdapterParameter) csv.getParameters().get(0)).getName());
    }

    @Test
    public void credentialsAreChecked() throws Exception {
        // The server without credentials is closed and replaced by one requiring u and p, so mgr
        // must be read again.
        server.close();
        server = new Server(0, "u", "p", null).start();
        mgr = server.getManagerUrl();
        assertEquals(1, Toolbox.listWorkspaces(new Credentials("u", "p"), mgr).size());
        try {
            // The wrong password makes the listing throw.
            Toolbox.listWorkspaces(new Credentials("u", "wrong"), mgr);
            fail();
        } catch (Exception expected) {
        }
    }
}
