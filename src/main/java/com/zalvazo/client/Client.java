package com.zalvazo.client;

import com.zalvazo.adl.DefinitionParser;
import com.zalvazo.compiler.CompilerCache;
import com.zalvazo.manager.ManagerCache;
import com.zalvazo.manager.soap.Manager;
import com.zalvazo.status.StatusInfo;
import com.zalvazo.status.StatusInfoImpl;
import com.zalvazo.toolbox.Credentials;
import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.util.LoggerKeeper;
import com.zalvazo.util.SecuritySettings;
import com.zalvazo.util.XmlToString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.ServiceException;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Client APIs to perform various operations on a Manager instance. Note that these operations are usually asynchronous,
 * meaning that the server responds immediately, but the requested operation may continue until later. The server
 * detects this condition and sets the status of the object (Workspace or Program (Application)) appropriately. For
 * example, the startProgram API causes the server to start the specified application, and response is received
 * immediately before the program actually starts. The method explicitly waits for the program to start, however, before
 * returning to the caller.
 */

public class Client implements CcxNamespaceURI {
	public final static String PROGRAM_ELEMENT_NAME = "Program";

	private final static String MANAGER_REGISTER_AND_START_PROGRAM = "manager-register-and-start-program";
	private final static String START = "start";
	private final static String MANAGER_UNREGISTER_PROGRAM = "manager-unregister-program";
	private final static String STOP = "stop";

	/**
	 * Compile a CCL query
	 * 
	 * Compile a CCL query and return the resultant CCX as a string. In practice it is likely that you will want to
	 * convert the CCX into a Program immediately.
	 * 
	 * @param creds
	 *            credentials to use to access the compiler
	 * @param compilerUrl
	 *            the URL of the compiler
	 * @param cclQuery
	 *            the CCL query to compile
	 * @param compilerFlags
	 *            flags passed to the compiler
	 * @param ws
	 *            the workspace name passed to the compiler
	 * @param load
	 *            value of the Load compatibility flag. This is opaque to the Manager.
	 * @param projectFile
	 *            the project file passed to the compiler
	 * 
	 * @return a compilation result XML document as a string
	 */
	public static
	           String
	           compileCclQuery(Credentials creds, URL compilerUrl, String cclQuery, String compilerFlags, String ws,
	                           String load, String projectFile) throws Exception {
		// Compiler stubs are obtained from CompilerCache for this URL and credentials. The result
		// is the compilation result document, returned unparsed.
		com.zalvazo.manager.soap.Compiler cmp = CompilerCache.findCompiler(compilerUrl, creds);
		return cmp.compile(cclQuery, compilerFlags, ws, load, projectFile);
	}

	/**
	 * Start a program
	 * 
	 * Load, register, and start a CCX program.
	 * 
	 * @param creds
	 *            the credentials to use to access the Manager
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param ws
	 *            the name of the workspace on the Manager into which to load to program
	 * @param fn
	 *            the local file specification of the CCX program to start
	 */
	public static
	           void startProgram(Credentials creds, String mgrUrl, String ws, String fn) throws Exception {
		InputStream in = new FileInputStream(new File(fn));
		try {
			startProgram(creds, new URL(mgrUrl), ws, in);
		} finally {
			in.close();
		}
	}

	/**
	 * Start a program
	 * 
	 * Load, register, and start a CCX program.
	 * 
	 * @param creds
	 *            the credentials to use to access the Manager
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param ws
	 *            the name of the workspace on the Manager into which to load to program
	 * @param fd
	 *            a File form specifying the CCX program to start
	 */
	public static
	           void startProgram(Credentials creds, String mgrUrl, String ws, File fd) throws Exception {
		InputStream in = new FileInputStream(fd);
		try {
			startProgram(creds, new URL(mgrUrl), ws, in);
		} finally {
			in.close();
		}
	}

	/**
	 * Start a program
	 * 
	 * Load, register, and start a CCX program.
	 * 
	 * @param creds
	 *            the credentials to use to access the Manager
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param ws
	 *            the name of the workspace on the Manager into which to load to program
	 * @param prog
	 *            a Stream specifying the CCX program to start
	 */
	public static
	           void startProgram(Credentials creds, URL mgrUrl, String ws, InputStream prog) throws Exception {
		// Checked up front so that a null stream fails with a clear message instead of inside the
		// XML parser.
		if (prog == null) throw new IllegalArgumentException("null input stream passed");

		CcxProgram ccxProg = new CcxProgram(prog);
		Document cmd = makeRegisterAndStartCommand(ccxProg.getRoot(), ccxProg.getName());
		prepareAndSendCommand(cmd, mgrUrl, ws, creds);
		// The Manager answers before the program is running, so this blocks until "Started", a
		// failure state, or about 30 seconds pass.
		waitForProgramStart(mgrUrl, creds, ws, ccxProg.getName(), 1000, 30);
	}

	/**
	 * Start a program if it's not already started
	 * 
	 * This method verifies that the specified program is loaded, registered, and started so that it is available for use
	 * by clients; if the program is not loaded, it is loaded, registered, and started. If the program is loaded,
	 * registered, and started, no further action is taken.
	 * 
	 * @param creds
	 *            the credentials to use to access the Manager
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param ws
	 *            the name of the workspace on the Manager into which to load to program
	 * @param prog
	 *            a Stream specifying the CCX program to start
	 * 
	 * @return true == program was started, false == program was already started.
	 */
	public static
	           boolean startProgramIfNotAlreadyStarted(Credentials creds, URL mgrUrl, String ws, InputStream prog)
	                                                                                                              throws Exception {
		CcxProgram ccxProg = new CcxProgram(prog);

		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		try {
			// Will throw an exception if the specified program is not loaded; a loaded program in
			// another state is registered and started below.
			if ("Started".equals(mgr.getCurrentProgramState(ws, ccxProg.getName(), "Started"))) return false;
		} catch (Exception e) {
			// Do nothing
		}

		// If we get here the program is not started
		Document cmd = makeRegisterAndStartCommand(ccxProg.getRoot(), ccxProg.getName());
		prepareAndSendCommand(cmd, mgrUrl, ws, creds);
		waitForProgramStart(mgrUrl, creds, ws, ccxProg.getName(), 1000, 30);
		return true;
	}

	private static
	               void prepareAndSendCommand(Document cmd, URL mgrUrl, String ws, Credentials creds)
	                                                                                                  throws IOException,
	                                                                                                  ServiceException {
		// The command is serialized as namespace-aware XML without an XML declaration and sent as
		// a string through executeCommand.
		OutputFormat format = new OutputFormat(cmd); // Serialize DOM
		StringWriter stringOut = new StringWriter(); // Writer will be a String
		XMLSerializer serial = new XMLSerializer(stringOut, format);
		format.setIndent(2);
		format.setIndenting(true);
		format.setOmitXMLDeclaration(true);
		serial.setNamespaces(true);
		serial.asDOMSerializer();
		serial.serialize(cmd.getDocumentElement());
		String cmdStr = stringOut.toString();

		sendCommand(mgrUrl, creds, ws, cmdStr);
	}

	private static
	               void sendCommand(URL mgrUrl, Credentials creds, String ws, String s) throws ServiceException,
	                                                                                    RemoteException {
		// Manager stubs come from ManagerCache, keyed by URL and credentials.
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		mgr.executeCommand(ws, s);
	}

	/**
	 * Stop a program without unloading it.
	 * 
	 * Stop a running program in the workspace.
	 * 
	 * @param creds
	 *            the credentials to use to access the Manager
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param ws
	 *            the name of the workspace containing the program to stop
	 * @param progName
	 *            the name of the program to stop
	 */
	public static
	           void stopWithoutUnloadingProgram(Credentials creds, URL mgrUrl, String ws, String progName)
	                                                                                                       throws Exception {
		prepareAndSendCommand(makeStopWithoutUnloadCommand(progName), mgrUrl, ws, creds);
		// Waits for "Stopped" rather than "Unloaded", since this command leaves the program
		// loaded.
		waitForProgramStopWithoutUnload(mgrUrl, creds, ws, progName, 1000, 30);
	}

	/**
	 * Stop a program
	 * 
	 * Stop, unregister, and unload a running program in the workspace.
	 * 
	 * @param creds
	 *            the credentials to use to access the Manager
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param ws
	 *            the name of the workspace containing the program to stop
	 * @param progName
	 *            the name of the program to stop
	 */
	public static
	           void stopProgram(Credentials creds, URL mgrUrl, String ws, String progName) throws Exception {
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		String progState = mgr.getCurrentProgramState(ws, progName, "");
		// An empty state or "Unloaded" means there is nothing to stop. Returning here avoids
		// sending an unload for a program the Manager does not know.
		if (progState.equals("Unloaded") || progState.equals("")) return;

		prepareAndSendCommand(makeStopCommand(progName), mgrUrl, ws, creds);
		waitForProgramStop(mgrUrl, ws, progName, 1000, 30, creds);
	}

	public static
	           void stopProgram(Credentials creds, String mgrUrl, String ws, String progName) throws Exception {
		stopProgram(creds, new URL(mgrUrl), ws, progName);
	}

	/**
	 * Get aggregated status for a Manager.
	 * 
	 * @param mgrUrl
	 *            the URL of the Manager
	 * 
	 * @return A {@link StatusInfo} object representing all the status information of this Manager
	 */
	public static
	           StatusInfo getManagerStatus(Credentials creds, String mgrUrl) throws Exception {
		return getManagerStatus(creds, new URL(mgrUrl));
	}

	/**
	 * Get aggregated status for a Manager.
	 * 
	 * @param mgrUrl
	 *            the URL of the Manager
	 * 
	 * @return A {@link StatusInfo} object representing all the status information of this Manager
	 */
	public static
	           StatusInfo getManagerStatus(Credentials creds, URL mgrUrl) throws Exception {
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		String s = mgr.getManagerStatus();
		return new StatusInfoImpl(s);
	}

	/**
	 * Get aggregated status for an application (Program)
	 * 
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param wsName
	 *            The workspace name
	 * @param progName
	 *            The program (application) name
	 * @param verbose
	 *            If true, the Manager will return additional CCX module information for some modules in the program.
	 *            Setting this parameter to true may considerably increase the size of the status document.
	 * 
	 * @return A {@link StatusInfo} object representing all the status information of the application
	 */
	public static
	           StatusInfo getApplicationStatus(Credentials creds, URL mgrUrl, String wsName, String progName,
	                                           boolean verbose) throws Exception {
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		String s = mgr.getApplicationStatus(wsName, progName, verbose);
		return new StatusInfoImpl(s);
	}

	/**
	 * Get aggregated status for an application (Program)
	 * 
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param wsName
	 *            The workspace name
	 * @param progName
	 *            The program (application) name
	 * @param verbose
	 *            If true, the Manager will return additional CCX module information for some modules in the program.
	 *            Setting this parameter to true may considerably increase the size of the status document.
	 * 
	 * @return A {@link StatusInfo} object representing all the status information of the application
	 */
	public static
	           StatusInfo getApplicationStatus(Credentials creds, String mgrUrl, String wsName, String progName,
	                                           boolean verbose) throws Exception {
		return getApplicationStatus(creds, new URL(mgrUrl), wsName, progName, verbose);
	}

	/**
	 * Get aggregated status for an application (Program)
	 * 
	 * @param creds
	 *            Credentials to use for access
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param wsName
	 *            the workspace name
	 * @param progName
	 *            the program (application) name
	 * 
	 * @return A {@link StatusInfo} object representing all the status information of the application
	 */
	public static
	           StatusInfo getApplicationStatus(Credentials creds, URL mgrUrl, String wsName, String progName)
	                                                                                                         throws Exception {
		return getApplicationStatus(creds, mgrUrl, wsName, progName, false);
	}

	/**
	 * Get aggregated status for an application (Program)
	 * 
	 * @param creds
	 *            Credentials to use for access
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param wsName
	 *            the workspace name
	 * @param progName
	 *            the program (application) name
	 * 
	 * @return A {@link StatusInfo} object representing all the status information of the application
	 */
	public static
	           StatusInfo getApplicationStatus(Credentials creds, String mgrUrl, String wsName, String progName)
	                                                                                                             throws Exception {
		return getApplicationStatus(creds, new URL(mgrUrl), wsName, progName, false);
	}

	public static
	           StatusInfo getModuleStatus(Credentials creds, URL mgrUrl, String wsName, String progName, String moduleName)
	                                                                                                                        throws Exception {
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		return new StatusInfoImpl(mgr.getModuleStatus(wsName, progName, moduleName));
	}

	public static
	           StatusInfo getModuleStatus(Credentials creds, String mgrUrl, String wsName, String progName,
	                                      String moduleName) throws Exception {
		return getModuleStatus(creds, new URL(mgrUrl), wsName, progName, moduleName);
	}

	/**
	 * Get aggregated status for a workspace
	 * 
	 * @param creds
	 *            Credentials to use for access
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param wsName
	 *            the workspace name
	 * 
	 * @return A {@link StatusInfo} object representing all the status information of this Workspace
	 */
	public static
	           StatusInfo getWorkspaceStatus(Credentials creds, URL mgrUrl, String wsName, boolean verbose)
	                                                                                                              throws Exception {
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		return new StatusInfoImpl(mgr.getWorkspaceStatus(wsName, verbose));
	}

	/**
	 * Get aggregated status for a workspace
	 * 
	 * @param creds
	 *            Credentials to use for access
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param wsName
	 *            the workspace name
	 * 
	 * @return A {@link StatusInfo} object representing all the status information of this Workspace
	 */
	public static
	           StatusInfo getWorkspaceStatus(Credentials creds, URL mgrUrl, String wsName) throws Exception {
		return getWorkspaceStatus(creds, mgrUrl, wsName, false);
	}

	/**
	 * Get aggregated status for a workspace
	 * 
	 * @param creds
	 *            Credentials to use for access
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param wsName
	 *            the workspace name
	 * 
	 * @return A {@link StatusInfo} object representing all the status information of this Workspace
	 */
	public static
	           StatusInfo getWorkspaceStatus(Credentials creds, String mgrUrl, String wsName) throws Exception {
		return getWorkspaceStatus(creds, mgrUrl, wsName, false);
	}

	/**
	 * Get aggregated status for a workspace
	 * 
	 * @param creds
	 *            Credentials to use for access
	 * @param mgrUrl
	 *            the URL of the Manager
	 * @param wsName
	 *            the workspace name
	 * 
	 * @param verbose
	 *            If true, the Manager will return additional CCX module information for some modules in the programs.
	 *            Setting this parameter to true may considerably increase the size of the status document.
	 * 
	 * @return A {@link StatusInfo} object representing all the status information of this Workspace
	 */
	public static
	           StatusInfo getWorkspaceStatus(Credentials creds, String mgrUrl, String wsName, boolean verbose)
	                                                                                                              throws Exception {
		return getWorkspaceStatus(creds, new URL(mgrUrl), wsName, verbose);
	}

	public static
	           void createWorkspace(Credentials creds, URL mgrUrl, String wsName, String wsDescription) throws Exception {
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		Document doc = new DocumentImpl();
		Element root = doc.createElementNS(CCX_NS_URI, "WorkspaceDefinition");
		root.setAttribute("Name", wsName);
		doc.appendChild(root);

		// A null description is sent as an empty Description element.
		if (wsDescription == null) wsDescription = "";
		Element descr = doc.createElementNS(CCX_NS_URI, "Description");
		descr.appendChild(doc.createTextNode(wsDescription));
		root.appendChild(descr);

		String ws = XmlToString.xmlToString(doc);
		mgr.createWorkspace(ws);
	}

	public static
	           void createWorkspace(Credentials creds, String mgrUrl, String wsName, String wsDescription)
	                                                                                                       throws Exception {
		createWorkspace(creds, new URL(mgrUrl), wsName, wsDescription);
	}

	public static
	           void destroyWorkspace(Credentials creds, URL mgrUrl, String wsName, boolean force) throws Exception {
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		mgr.destroyWorkspace(force, wsName);
	}

	public static
	           void destroyWorkspace(Credentials creds, String mgrUrl, String wsName, boolean force) throws Exception {
		destroyWorkspace(creds, new URL(mgrUrl), wsName, force);
	}

	// ********************************************************************
	// Implementations
	// ********************************************************************

	private static
	               void waitForProgramStopWithoutUnload(URL mgrUrl, Credentials creds, String ws, String progName,
	                                                    long sleep, long retrys) throws Exception {
		// Sleeps below 50 ms are rejected so the loop cannot hammer the Manager. A zero sleep
		// combined with zero retries would otherwise spin forever.
		if (sleep < 50) throw new Exception("Sleep time too low");

		boolean commandCompleted = false;
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		// Polls until the Manager reports the target state. A retry count of 0 means wait with no
		// limit. The sleep comes before the first poll, so the callers' 1000 ms x 30 allows about
		// 30 seconds, and the first check happens after one second.
		for (long numRetrys = 0; !commandCompleted && (retrys == 0 || numRetrys < retrys); numRetrys++) {
			Thread.sleep(sleep);

			// An empty state means the program has reached the requested state
			String progState = mgr.getCurrentProgramState(ws, progName, "Stopped");
			// getCurrentProgramState returns an empty or null state once the program is in the
			// requested state ("Stopped" here). Any other value means it is still in progress,
			// except "StopFailed", which aborts at once.
			if (progState == null || progState.length() == 0) commandCompleted = true;
			else if (progState.equals("StopFailed")) throw new Exception("Failed to Stop program");
		}
		if (!commandCompleted) throw new Exception("Timed-out wile waiting for program to Stop");
	}

	private static
	               void waitForProgramStop(URL mgrUrl, String ws, String progName, long sleep, long retrys,
	                                       Credentials creds) throws Exception {
		if (sleep < 50) throw new Exception("Sleep time too low");

		boolean commandCompleted = false;
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		for (long numRetrys = 0; !commandCompleted && (retrys == 0 || numRetrys < retrys); numRetrys++) {
			Thread.sleep(sleep);

			String progState = mgr.getCurrentProgramState(ws, progName, "Unloaded");
			// Here the requested state is "Unloaded". Empty or null means the stop, unregister and
			// unload finished. "StopFailed" aborts without waiting for the remaining retries.
			if (progState == null || progState.length() == 0) commandCompleted = true;
			else if (progState.equals("StopFailed")) throw new Exception("Failed to Stop program");
		}
		if (!commandCompleted) throw new Exception("Timed-out wile waiting for program to Stop");
	}

	private static
	               void waitForProgramStart(URL mgrUrl, Credentials creds, String ws, String progName, long sleep,
	                                        long retrys) throws Exception {
		if (sleep < 50) throw new Exception("Sleep time too low");

		boolean commandCompleted = false;
		Manager mgr = ManagerCache.findManager(mgrUrl, creds);
		for (long numRetrys = 0; !commandCompleted && (retrys == 0 || numRetrys < retrys); numRetrys++) {
			Thread.sleep(sleep);

			String progState = mgr.getCurrentProgramState(ws, progName, "Started");
			// Unlike the stop waits, this loop compares against "Started" itself rather than
			// relying on an empty reply. Either failure state ends the wait with an exception
			// instead of running out the retries.
			if (progState.equals("StartFailed") || progState.equals("RegisterFailed")) throw new Exception(
					"Failed to Start program");
			else if (progState.equals("Started")) commandCompleted = true;
		}
		if (!commandCompleted) throw new Exception("Timed-out wile waiting for program to Start");
	}

	private static
	               Document makeRegisterAndStartCommand(Element prog, String name) {
		Document ret = new DocumentImpl();
		Element root = ret.createElementNS(CCX_NS_URI, "CpxCommand");
		Element regList = ret.createElementNS(CCX_NS_URI, "RegisterList");
		// The program element belongs to the document parsed in CcxProgram. A deep import is
		// required before it can be appended into this new command document.
		Node progClone = ret.importNode(prog, true);
		regList.appendChild(progClone);
		root.appendChild(regList);

		Element strtList = ret.createElementNS(CCX_NS_URI, "StartProgramsList");
		root.appendChild(strtList);
		// The same command both registers the program definition and starts it by name. The name
		// must equal the program's Name attribute for the start to find it.
		Element no = ret.createElementNS(CCX_NS_URI, "NamedObject");
		no.setAttribute("Name", name);
		strtList.appendChild(no);

		ret.appendChild(root);
		return ret;
	}

	private static
	               Document makeStopCommand(String name) {
		Document ret = new DocumentImpl();
		Element root = ret.createElementNS(CCX_NS_URI, "CpxCommand");
		// The full stop lists the program in both UnloadList and UnregisterList. The wait
		// afterwards therefore waits for "Unloaded".
		Element unloadList = ret.createElementNS(CCX_NS_URI, "UnloadList");
		root.appendChild(unloadList);
		Element no = ret.createElementNS(CCX_NS_URI, "NamedObject");
		no.setAttribute("Name", name);
		unloadList.appendChild(no);

		Element unregisterList = ret.createElementNS(CCX_NS_URI, "UnregisterList");
		root.appendChild(unregisterList);
		no = ret.createElementNS(CCX_NS_URI, "NamedObject");
		no.setAttribute("Name", name);
		unregisterList.appendChild(no);

		ret.appendChild(root);
		return ret;
	}

	private static
	               Document makeStopWithoutUnloadCommand(String name) {
		Document ret = new DocumentImpl();
		Element root = ret.createElementNS(CCX_NS_URI, "CpxCommand");
		// Unload and unregister lists are sent empty. Only StopProgramsList names the program, so
		// the program stays registered and loaded.
		Element unloadList = ret.createElementNS(CCX_NS_URI, "UnloadList");
		root.appendChild(unloadList);
		Element unregisterList = ret.createElementNS(CCX_NS_URI, "UnregisterList");
		root.appendChild(unregisterList);
		Element stopProgramsList = ret.createElementNS(CCX_NS_URI, "StopProgramsList");
		root.appendChild(stopProgramsList);
		Element no = ret.createElementNS(CCX_NS_URI, "NamedObject");
		no.setAttribute("Name", name);
		stopProgramsList.appendChild(no);

		ret.appendChild(root);
		return ret;
	}

	public static
	           TupleDescriptor getTD(Credentials creds, String cclUrl, URL mgrUrl) throws Exception {
		String s = cclUrl.trim();
		// Only CCL URLs are accepted here. HTTP(S) is rejected before and again after parsing,
		// because the Manager resolves the tuple descriptor from a CCL URL.
		if (s.matches("^https?:.*")) throw new Exception("Must specify a CCL URL");

		// A spec with no scheme is treated as a CCL path, so "ws/stream" becomes "ccl:ws/stream".
		// The pattern only accepts lower-case schemes, so an upper-case scheme also gets the
		// prefix.
		if (!s.matches("^[a-z]+:.*")) s = "ccl:" + s;

		// This stream handler lets java.net.URL accept the "ccl" scheme, which has no registered
		// protocol handler. It only parses; openConnection returns null, so this URL is never
		// opened directly.
		URL u = new URL(mgrUrl, s, new URLStreamHandler() {
			protected
			          URLConnection openConnection(URL u)
			                                             throws IOException {
				return null;
			}
		});

		if (SecuritySettings.isHttp(u.getProtocol())) throw new Exception("Must specify a CCL URL");

		URL mgrToUse;
		// A CCL URL without a host is served by the given Manager. A port in the URL is allowed
		// only when it matches that Manager's port, and a port of -1 (absent) is always accepted.
		if (u.getHost().equals("")) {
			if (null == mgrUrl) {
				throw new IllegalArgumentException("Can't deduce host name");
			} else if (u.getPort() > 0 && u.getPort() != mgrUrl.getPort()) {
				throw new IllegalArgumentException("Connection URL's port doesn't match Manager's");
			} else {
				mgrToUse = mgrUrl;
			}
		} else {
			// A CCL URL naming a host is sent to the Manager on that host and port, at path
			// "/Manager", using the configured HTTP or HTTPS prefix. The given mgrUrl is ignored
			// in this case.
			mgrToUse = new URL(SecuritySettings.getHttpPrefix(), u.getHost(), u.getPort(), "/Manager");
		}

		Manager manager = ManagerCache.findManager(mgrToUse, creds);
		String res = manager.getTD(u.toString());

		return Toolbox.readTupleDescriptorFromString(res);
	}

	public static
	           TupleDescriptor getTD(Credentials creds, String cclUrl) throws Exception {
		// Without a default Manager, only "ccl:" URLs can be resolved, because the Manager address
		// is taken from the host and port inside the URL itself.
		URL dfltMgr = ManagerCache.findDefaultManagerURL();
		if (dfltMgr != null) return getTD(creds, cclUrl, dfltMgr);
		else {
			if (cclUrl.startsWith("ccl:")) {
				URL url = Toolbox.makeCclUrl(cclUrl);
				URL mgrUrl = new URL(SecuritySettings.getHttpPrefix(), url.getHost(), url.getPort(), "/Manager");
				return getTD(creds, cclUrl, mgrUrl);
			}
		}

		throw new Exception("Can not determine manager for resolving the URL");
	}

	public static
	           URL resolveToHttp(Credentials creds, String toResolve, URL mgrUrl) throws Exception {
		String s = toResolve.trim();

		URL u = preprocessUriToResolve(s, mgrUrl);
		if (SecuritySettings.isHttp(u.getProtocol())) {
			if (u.getHost().equals("")) throw new IllegalArgumentException("Can't deduce host name");

			if (u.getPort() <= 0 && null != mgrUrl) {
				u = new URL(u.getProtocol(), u.getHost(), mgrUrl.getPort(), u.getFile());
			}

			return u;
		}

		URL mgrToUse;
		if (u.getHost().equals("")) {
			if (null == mgrUrl) {
				throw new IllegalArgumentException("Can't deduce host name");
			} else if (u.getPort() > 0 && u.getPort() != mgrUrl.getPort()) {
				throw new IllegalArgumentException("Connection URL's port doesn't match Manager's");
			} else {
				mgrToUse = mgrUrl;
			}
		} else {
			mgrToUse = new URL(SecuritySettings.getHttpPrefix(), u.getHost(), u.getPort(), "/Manager");
		}

		Manager manager = ManagerCache.findManager(mgrToUse, creds);
		String res = manager.resolveUri(u.toString(), "http");
		// A null or empty reply from the Manager means the URI could not be resolved.
		if (null == res || 0 == res.length()) throw new Exception("Could not resolve URL: `" + toResolve + "'");

		return new URL(res);
	}

	public static
	           URL preprocessUriToResolve(String s, URL mgrUrl) throws MalformedURLException {
		URL u1 = null;

		// HTTP(S) strings are parsed as ordinary URLs. Anything else goes through the same ccl
		// prefixing and parse-only handler as getTD. mgrUrl may be null here, and a null context
		// is accepted by the URL constructor.
		if (s.matches("^https?:.*")) u1 = new URL(s);
		else if (!s.matches("^[a-z]+:.*")) {
			s = "ccl:" + s;
		}
		if (u1 == null) {
			u1 = new URL(mgrUrl, s, new URLStreamHandler() {
				protected
				          URLConnection openConnection(URL u)
				                                             throws IOException {
					return null;
				}
			});
		}

		return u1;
	}

	public static
	           URL resolveToHttp(Credentials creds, String toResolve) throws Exception {
		URL dfltMgr = ManagerCache.findDefaultManagerURL();
		if (dfltMgr != null) return resolveToHttp(creds, toResolve, dfltMgr);
		else if (!toResolve.startsWith("http:") && !toResolve.startsWith("https:")) {
			if (toResolve.startsWith("ccl:")) {
				URL url = Toolbox.makeCclUrl(toResolve);
				URL mgrUrl = new URL(SecuritySettings.getHttpPrefix(), url.getHost(), url.getPort(), "/Manager");
				return resolveToHttp(creds, toResolve, mgrUrl);
			}
		} else return new URL(toResolve);
		throw new Exception("Can not determine manager for resolving the URL");
	}

	public static
	           List resolveUriXToCcl(Credentials creds, String toResolve) throws Exception {
		URL dfltMgr = ManagerCache.findDefaultManagerURL();
		if (dfltMgr != null) return resolveUriXToCcl(creds, toResolve, dfltMgr);
		else if (!toResolve.startsWith("http:") && !toResolve.startsWith("https:")) {
			if (toResolve.startsWith("ccl:")) {
				URL url = Toolbox.makeCclUrl(toResolve);
				URL mgrUrl = new URL(SecuritySettings.getHttpPrefix(), url.getHost(), url.getPort(), "/Manager");
				return resolveUriXToCcl(creds, toResolve, mgrUrl);
			}
		} else throw new IllegalArgumentException("Only ccl URIs can be resolved with this method");
		throw new Exception("Can not determine manager for resolving the URL");
	}

	public static
	           List resolveUriXToCcl(Credentials creds, String toResolve, URL mgrUrl) throws Exception {
		URL u = preprocessUriToResolve(toResolve, mgrUrl);

		URL mgrToUse;
		if (u.getHost().equals("")) {
			if (null == mgrUrl) {
				throw new IllegalArgumentException("Can't deduce host name");
			} else if (u.getPort() > 0 && u.getPort() != mgrUrl.getPort()) {
				throw new IllegalArgumentException("Connection URL's port doesn't match Manager's");
			} else {
				mgrToUse = mgrUrl;
			}
		} else {
			mgrToUse = new URL(SecuritySettings.getHttpPrefix(), u.getHost(), u.getPort(), "/Manager");
		}

		Manager manager = ManagerCache.findManager(mgrToUse, creds);
		String resXml = manager.resolveUriX(u.toString(), "ccx");

		// The Manager's reply is parsed with external entities and external DTD loading turned
		// off. getBytes uses the platform default charset.
		DOMParser parser = new DOMParser();
		// Do not resolve external entities or DTDs
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser.parse(new InputSource(new ByteArrayInputStream(resXml.getBytes())));

		Document doc = parser.getDocument();
		Element root = doc.getDocumentElement();
		XObject res = XPathAPI.eval(root, "//array/item/text()");
		NodeList ndlist = res.nodelist();
		List ret = new ArrayList();

		int instanceCnt = ndlist.getLength();

		// One item keeps the name unchanged. Several items get 1-based suffixes, so three give
		// "x~1", "x~2" and "x~3". Zero items leaves the list empty, and the exception below is
		// thrown.
		if (instanceCnt == 1) {
			ret.add(toResolve);
		} else if (instanceCnt > 1) {
			for (int i = 0; i < instanceCnt; i++) {
				ret.add(toResolve + "~" + Integer.toString(i + 1));
			}
		}

		if (ret.size() == 0) throw new Exception("Could not resolve URL: `" + toResolve + "'");

		return ret;
	}

	public static
	           void main(String[] args) {
		String error = null;
		Executable toExec = null;
		final String[] finalArgs = args;
		try {
			// With no arguments the usage text is printed.
			String cmd = (0 == args.length) ? "help" : args[0];
			if (MANAGER_REGISTER_AND_START_PROGRAM.equals(cmd) || START.equals(cmd)) {
				toExec = new Executable() {
					// Missing arguments throw ArrayIndexOutOfBoundsException while the anonymous
					// class is built. That happens inside the try, so the usage text is printed.
					String mgrUrl = finalArgs[1];
					String ws = finalArgs[2];
					String prog = finalArgs[3];

					public
					        void execute()
					                      throws Exception {
						// The command line always passes null credentials.
						startProgram(null, mgrUrl, ws, prog);
					}
				};
			} else if (MANAGER_UNREGISTER_PROGRAM.equals(cmd) || STOP.equals(cmd)) {
				toExec = new Executable() {
					String mgrUrl = finalArgs[1];
					String ws = finalArgs[2];
					String prog = finalArgs[3];

					public
					        void execute()
					                      throws Exception {
						stopProgram(null, mgrUrl, ws, prog);
					}
				};
			} else {
				if (!cmd.equalsIgnoreCase("help") && !cmd.equals("-h") && !cmd.equalsIgnoreCase("--help") &&
								!cmd.equalsIgnoreCase("-?")) error = "Unsupported command: `" + cmd + "'";
				printUsageAndExit(error);
			}
		} catch (Throwable e) {
			// Any failure while choosing the command prints usage without an error line and exits.
			printUsageAndExit(null);
		}

		if (null != toExec) {
			try {
				toExec.execute();
			} catch (Throwable e) {
				// Failures are logged and the process exits with status 1.
				LoggerKeeper.getLogger().log("Could not execute command: " + e);
				System.exit(1);
			}
		}
	}

	private static
	               void printUsageAndExit(String error) {
		if (null != error) System.err.println(error);

		System.err.println("Usage: com.zalvazo.Client command arguments");
		System.err.println("Commands are:");
		System.err.println("   " + MANAGER_REGISTER_AND_START_PROGRAM +
		                   " <manager-url> <workspace-name> <program-file>");
		System.err.println("   " + MANAGER_UNREGISTER_PROGRAM + " <manager-url> <workspace-name> <program-name>");
		// Exits with status 1 even when help was requested explicitly.
		System.exit(1);
	}

	/**
	 * A parsed CCX program. Construction fails unless the document root is a CPX Program element
	 * with a non-blank Name. The root stays owned by the parsed document.
	 */
	static class CcxProgram {
		private String name = null;
		private Element root = null;

		CcxProgram(InputStream prog) throws Exception {
			DOMParser parser = new DOMParser();
			// Do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(prog));
			Document doc = parser.getDocument();
			root = doc.getDocumentElement();

			// The root element must be in the CPX namespace, and its local name "Program", with or
			// without a prefix.
			if (!CCX_NS_URI.equals(root.getNamespaceURI())) {
				throw new IllegalArgumentException("Unrecognized namespace: " + root.getNamespaceURI());
			}

			if (!PROGRAM_ELEMENT_NAME.equals(root.getLocalName())) {
				throw new IllegalArgumentException("Invalid root element: " + root.getNodeName());
			}

			// The Name attribute must exist and be non-blank. It is stored trimmed, and that
			// trimmed name is what start and status calls use.
			if (!root.hasAttribute("Name") || (name = root.getAttribute("Name")) == null || name.trim().equals("")) {
				throw new IllegalArgumentException("Missing program name");
			}
			name = name.trim();
		}

		public
		          String getName() {
			return name;
		}

		public
		          Element getRoot() {
			return root;
		}
	}

	/**
	 * A deferred command built by main and run after argument parsing succeeds.
	 */
	interface Executable {
		void execute() throws Exception;
	}
	
	 public static List getAdapterDefinitions(Credentials creds, URL mgrUrl)
     throws Exception
    {
        Manager mgr = ManagerCache.findManager(mgrUrl, creds);
        String s = mgr.getAdapterInfo();
        return DefinitionParser.parseAdapterDefinitions(s);
    }
	 
  public static List getAdapterDefinitions(URL server) throws Exception {
    // Uses empty user name and password credentials.
    return getAdapterDefinitions(new Credentials("", ""), server);
  }
}
