/*
 * Exposes the engine client operations as static calls, grouped into workspace listing, program
 * start and stop, row publishing, stream subscription, status queries, compilation and query
 * registration. Overloads without credentials build a Credentials from two empty strings and
 * forward to the overload that takes credentials first. Those overloads turn String addresses into
 * URLs where needed and hand the work to Client, SendTool, QueryRegisterTool, CompilerTool,
 * PublisherImpl, SubscriptionImpl or TupleDescriptorIO. registerCclQuery validates its names,
 * builds project and module text, compiles remotely and then starts the compiled program. The only
 * shared state is the logger held by LoggerKeeper, which setLogDestination replaces and which
 * registerCclQuery and registerQuery write to.
 */
package com.zalvazo.toolbox;

import com.zalvazo.ccl.CclName;
import com.zalvazo.ccl.Handler;
import com.zalvazo.ccl.structure.ModuleStructure;
import com.zalvazo.client.Client;
import com.zalvazo.status.StatusInfo;
import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.descriptor.TupleDescriptorIO;
import com.zalvazo.tuple.io.PublisherImpl;
import com.zalvazo.tuple.io.SubscriptionImpl;
import com.zalvazo.tuple.stream.Publisher;
import com.zalvazo.tuple.stream.Subscription;
import com.zalvazo.util.Logger;
import com.zalvazo.util.LoggerKeeper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Toolbox is a suite of static API methods for common Coral8 Engine
 * operations such as registering queries, compiling, publishing data on
 * streams, subscribing to streams, starting, stopping, and probing
 * applications.
 */
public class Toolbox {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private Toolbox() {
    }

    /**
     * From here through the String form of createWorkspace, each overload builds its own
     * Credentials from two empty strings and calls the same-named overload that takes credentials
     * first, with the other arguments unchanged.
     */
    public static List listWorkspaces(String uri) throws Exception {
        return listWorkspaces(new Credentials("", ""), uri);
    }

    public static List listWorkspaces(URL uri) throws Exception {
        return listWorkspaces(new Credentials("", ""), uri);
    }

    public static List listPrograms(Workspace ws) throws Exception {
        return listPrograms(new Credentials("", ""), ws);
    }

    /**
     * Runs the same validation, remote compilation and program start as the credentialed form
     * below.
     */
    public static void registerCclQuery(URL mgrUrl, URL compilerUrl, String workspaceName, String queryName,
            String queryText, StreamBinding[] bindings, ParameterInfo[] params, String compilerFlags) throws Exception {
        registerCclQuery(new Credentials("", ""), mgrUrl, compilerUrl, workspaceName, queryName, queryText,
                bindings, params, compilerFlags);
    }

    /**
     * fn is a file system path; the credentialed overload opens it with a FileInputStream.
     */
    public static void startProgram(String mgrUrl, String ws, String fn) throws Exception {
        startProgram(new Credentials("", ""), mgrUrl, ws, fn);
    }

    public static void startProgram(String mgrUrl, String ws, File fd) throws Exception {
        startProgram(new Credentials("", ""), mgrUrl, ws, fd);
    }

    public static void startProgram(URL mgrUrl, String ws, InputStream prog) throws Exception {
        startProgram(new Credentials("", ""), mgrUrl, ws, prog);
    }

    public static void startProgram(String mgrUrl, String ws, InputStream prog) throws Exception {
        startProgram(new Credentials("", ""), mgrUrl, ws, prog);
    }

    /**
     * The boolean is whatever Client.startProgramIfNotAlreadyStarted returns; this layer does not
     * change it.
     */
    public static boolean startProgramIfNotStarted(String mgrUrl, String ws, String fn) throws Exception {
        return startProgramIfNotStarted(new Credentials("", ""), mgrUrl, ws, fn);
    }

    public static boolean startProgramIfNotStarted(String mgrUrl, String ws, File fd) throws Exception {
        return startProgramIfNotStarted(new Credentials("", ""), mgrUrl, ws, fd);
    }

    public static boolean startProgramIfNotStarted(URL mgrUrl, String ws, InputStream is) throws Exception {
        return startProgramIfNotStarted(new Credentials("", ""), mgrUrl, ws, is);
    }

    public static boolean startProgramIfNotStarted(String mgrUrl, String ws, InputStream is) throws Exception {
        return startProgramIfNotStarted(new Credentials("", ""), mgrUrl, ws, is);
    }

    public static void stopProgram(URL mgrUrl, String ws, String name) throws Exception {
        stopProgram(new Credentials("", ""), mgrUrl, ws, name);
    }

    public static void stopProgram(String mgrUrl, String ws, String name) throws Exception {
        stopProgram(new Credentials("", ""), mgrUrl, ws, name);
    }

    /**
     * The publishRow overloads declare no checked exceptions, unlike most operations here.
     */
    public static void publishRow(URL dest, Map row) {
        publishRow(new Credentials("", ""), dest, row);
    }

    public static void publishRow(String dest, Map row) {
        publishRow(new Credentials("", ""), dest, row);
    }

    public static void publishRow(URL dest, Map row, Date ts) {
        publishRow(new Credentials("", ""), dest, row, ts);
    }

    public static void publishRow(String dest, Map row, Date ts) {
        publishRow(new Credentials("", ""), dest, row, ts);
    }

    public static void publishRow(URL dest, Message msg) {
        publishRow(new Credentials("", ""), dest, msg);
    }

    public static void publishRow(String dest, Message msg) {
        publishRow(new Credentials("", ""), dest, msg);
    }

    public static URL resolveStreamUri(String uri) throws Exception {
        return resolveStreamUri(new Credentials("", ""), uri);
    }

    public static List resolveClusteredStreamUri(String uri) throws Exception {
        return resolveClusteredStreamUri(new Credentials("", ""), uri);
    }

    public static TupleDescriptor fetchStreamTupleDescriptor(String uri) throws Exception {
        return fetchStreamTupleDescriptor(new Credentials("", ""), uri);
    }

    /**
     * includeTracerMessages is passed unchanged to SubscriptionImpl after the address has been
     * resolved to HTTP.
     */
    public static Subscription subscribeToStream(String uri, boolean includeTracerMessages) throws Exception {
        return subscribeToStream(new Credentials("", ""), uri, includeTracerMessages);
    }

    public static Subscription subscribeToStream(String uri) throws Exception {
        return subscribeToStream(new Credentials("", ""), uri);
    }

    /**
     * The native and XML publisher factories differ only in the boolean given to PublisherImpl:
     * false for native, true for XML.
     */
    public static Publisher newPublisherNativeFormat(URL url) {
        return newPublisherNativeFormat(new Credentials("", ""), url);
    }

    public static Publisher newPublisherNativeFormat(String url) {
        return newPublisherNativeFormat(new Credentials("", ""), url);
    }

    public static Publisher newPublisherXMLFormat(URL url) {
        return newPublisherXMLFormat(new Credentials("", ""), url);
    }

    public static Publisher newPublisherXMLFormat(String url) {
        return newPublisherXMLFormat(new Credentials("", ""), url);
    }

    /**
     * Passing cleanup as true deletes the files collected during registration, even when
     * registration throws.
     */
    public static void registerQuery(URL serverUri, String workspaceName, String queryName, String queryText,
            StreamInfo[] streams, ParameterInfo[] params, Map argMap, OutputStream out, OutputStream err, boolean cleanup)
            throws Exception {
        registerQuery(new Credentials("", ""), serverUri, workspaceName, queryName, queryText, streams,
                params, argMap, out, err, cleanup);
    }

    /**
     * The short form ends with null argMap and output streams, and with cleanup switched on.
     */
    public static void registerQuery(URL serverUri, String workspaceName, String queryName, String queryText,
            StreamInfo[] streams, ParameterInfo[] params) throws Exception {
        registerQuery(new Credentials("", ""), serverUri, workspaceName, queryName, queryText, streams,
                params);
    }

    /**
     * The String and URL forms of the status calls reach different Client overloads; only
     * getWorkspaceStatus without needCcxInfo builds a URL locally.
     */
    public static StatusInfo getManagerStatus(final URL serverUrl) throws Exception {
        return getManagerStatus(new Credentials("", ""), serverUrl);
    }

    public static StatusInfo getManagerStatus(final String serverUrl) throws Exception {
        return getManagerStatus(new Credentials("", ""), serverUrl);
    }

    public static StatusInfo getWorkspaceStatus(final URL serverUrl, final String wsName) throws Exception {
        return getWorkspaceStatus(new Credentials("", ""), serverUrl, wsName);
    }

    public static StatusInfo getWorkspaceStatus(final URL serverUrl, final String wsName, final boolean needCcxInfo)
            throws Exception {
        return getWorkspaceStatus(new Credentials("", ""), serverUrl, wsName, needCcxInfo);
    }

    public static StatusInfo getWorkspaceStatus(final String serverUrl, final String wsName, final boolean needCcxInfo)
            throws Exception {
        return getWorkspaceStatus(new Credentials("", ""), serverUrl, wsName, needCcxInfo);
    }

    public static StatusInfo getWorkspaceStatus(final String serverUrl, final String wsName) throws Exception {
        return getWorkspaceStatus(new Credentials("", ""), serverUrl, wsName);
    }

    public static StatusInfo getApplicationStatus(final URL serverUrl, final String wsName, final String appName)
            throws Exception {
        return getApplicationStatus(new Credentials("", ""), serverUrl, wsName, appName);
    }

    public static StatusInfo getApplicationStatus(final String serverUrl, final String wsName, final String appName)
            throws Exception {
        return getApplicationStatus(new Credentials("", ""), serverUrl, wsName, appName);
    }

    public static StatusInfo getApplicationStatus(final URL serverUrl, final String wsName, final String appName,
            final boolean needCcxInfo) throws Exception {
        return getApplicationStatus(new Credentials("", ""), serverUrl, wsName, appName, needCcxInfo);
    }

    public static StatusInfo getApplicationStatus(final String serverUrl, final String wsName, final String appName,
            final boolean needCcxInfo) throws Exception {
        return getApplicationStatus(new Credentials("", ""), serverUrl, wsName, appName, needCcxInfo);
    }

    /**
     * unloadPrograms is forwarded unchanged to Client.destroyWorkspace.
     */
    public static void destroyWorkspace(URL mgrUrl, String workspaceName, boolean unloadPrograms) throws Exception {
        destroyWorkspace(new Credentials("", ""), mgrUrl, workspaceName, unloadPrograms);
    }

    public static void destroyWorkspace(String mgrUrl, String workspaceName, boolean unloadPrograms) throws Exception {
        destroyWorkspace(new Credentials("", ""), mgrUrl, workspaceName, unloadPrograms);
    }

    public static void createWorkspace(URL mgrUrl, String workspaceName, String workspaceDescription) throws Exception {
        createWorkspace(new Credentials("", ""), mgrUrl, workspaceName, workspaceDescription);
    }

    public static void createWorkspace(String mgrUrl, String workspaceName, String workspaceDescription) throws Exception {
        createWorkspace(new Credentials("", ""), mgrUrl, workspaceName, workspaceDescription);
    }

    /**
     * Fetches manager status once, then walks its "CclWorkspaceInfo" objects by index, building
     * one Workspace per object in index order. If there are no such objects, the result is an
     * empty list.
     */
    public static List listWorkspaces(Credentials creds, String uri) throws Exception {
        List workspaces = new ArrayList();
        StatusInfo status = getManagerStatus(creds, uri);
        for (int i = 0; i < status.getObjectCount("CclWorkspaceInfo"); i++) {
            String wsName = status.getObjectName("CclWorkspaceInfo", i);

            // get the description of the workspace
            String wsDescription = null;
            // hasMessage is checked before getMessage, so a workspace without a Description
            // message keeps a null description instead of failing.
            if (status.hasMessage("CclWorkspaceInfo", i, "Description")) {
                Tuple t = status.getMessage("CclWorkspaceInfo", i, "Description");
                TupleFieldValue fv = t.getValue("Value");
                // A Description message without a "Value" field also leaves the description null.
                if (fv != null) {
                    wsDescription = fv.toString();
                }
            }
            // Each Workspace stores the uri string exactly as given, and listPrograms later reads
            // it back through getServerUri.
            Workspace ws = new Workspace(uri, wsName, wsDescription);
            workspaces.add(ws);
        }
        return workspaces;
    }

    public static List listWorkspaces(Credentials creds, URL uri) throws Exception {
        // The URL is turned into its string form, so the Workspaces built here also hold a String
        // address.
        return listWorkspaces(creds, uri.toString());
    }

    /**
     * Asks for the workspace status using the server and name stored in ws, then makes one Program
     * per "CclCompilerInfo" object. The program name is the string form of the "Value" field of
     * that object's "CclName" message.
     */
    public static List listPrograms(Credentials creds, Workspace ws) throws Exception {
        List programs = new ArrayList();
        StatusInfo statusInfo = getWorkspaceStatus(creds, ws.getServerUri(), ws.getName());
        for (int i = 0; i < statusInfo.getObjectCount("CclCompilerInfo"); i++) {
            Program prog = new Program(statusInfo.getMessage("CclCompilerInfo", i, "CclName").getValue("Value").toString(), ws);
            programs.add(prog);
        }
        return programs;
    }

    /**
     * Checks arguments in a fixed order: manager URL, compiler URL, workspace name, then query
     * name. Null, empty or invalid input fails with IllegalArgumentException before any remote
     * call. After compilation, errors throw, warnings are only logged, and a compiled program is
     * started on the manager.
     */
    public static void registerCclQuery(Credentials creds, URL mgrUrl, URL compilerUrl, String workspaceName, String queryName,
            String queryText, StreamBinding[] bindings, ParameterInfo[] params, String compilerFlags) throws Exception {
        if (mgrUrl == null) {
            throw new IllegalArgumentException("Manager URI is null");
        }

        if (mgrUrl.toString().length() == 0) {
            throw new IllegalArgumentException("Manager URI is empty");
        }

        if (compilerUrl == null) {
            throw new IllegalArgumentException("Compiler URI is null");
        }

        if (compilerUrl.toString().length() == 0) {
            throw new IllegalArgumentException("Compiler URI is empty");
        }

        if (workspaceName == null) {
            throw new IllegalArgumentException("Workspace name is null");
        }
        // Trimming comes after the null check but before the empty and validity checks. A name of
        // "  " is therefore rejected as empty, and " ws1 " is validated and sent as "ws1".
        workspaceName = workspaceName.trim();

        if (workspaceName.length() == 0) {
            throw new IllegalArgumentException("Workspace name is empty");
        }

        if (!CclName.isValid(workspaceName)) {
            throw new IllegalArgumentException("Workspace name '" + workspaceName + "' is not valid");
        }

        if (queryName == null) {
            throw new IllegalArgumentException("Query name is null");
        }
        // Query names get the same treatment, so the trimmed name is used in the project, the
        // module and the compile request.
        queryName = queryName.trim();

        if (queryName.length() == 0) {
            throw new IllegalArgumentException("Query name is empty");
        }

        if (!CclName.isValid(queryName)) {
            throw new IllegalArgumentException("Query name '" + queryName + "' is not valid");
        }

        // Null query text is replaced by an empty string rather than rejected.
        if (queryText == null) {
            queryText = "";
        }

        // The project refers to a module named after the trimmed query name; for query name "q1"
        // that module is "q1referencedCclModule".
        String projectFile = QueryRegisterTool.makeFlatCclProject(queryName, queryName + "referencedCclModule", bindings,
                params);

        String flatCclModule = QueryRegisterTool.makeFlatCclModule(queryText, queryName);

        // The flat module, flags, trimmed names and project text go to the compiler URL in one
        // call, and the manager URL is not contacted until compilation succeeds.
        String compilationRes = Client.compileCclQuery(creds, compilerUrl, flatCclModule, compilerFlags, workspaceName, queryName,
                projectFile);

        // The raw compiler reply is parsed into separate error, warning and program parts.
        RemoteCompilationResult result = new RemoteCompilationResult();
        result.parseResult(compilationRes);

        // Any non-null error text aborts, and the program is then never started, even if the
        // result also holds one.
        if (result.getErrors() != null) {
            throw new Exception("CCL Compilation failed. Reason: " + result.getErrors());
        }

        // Warnings go to the LoggerKeeper logger and do not stop the start step.
        if (result.getWarnings() != null) {
            LoggerKeeper.getLogger().log("Warnings detected during compilation: " + result.getWarnings());
        }

        // When the result holds no program and no errors, the method returns without starting
        // anything. getBytes() with no charset encodes with the platform default.
        if (result.getCpxProgram() != null) {
            startProgram(creds, mgrUrl, workspaceName, new ByteArrayInputStream(result.getCpxProgram().getBytes()));
        }
    }

    /**
     * Java evaluates arguments left to right, so a malformed mgrUrl throws MalformedURLException
     * before the file fn is opened.
     */
    public static void startProgram(Credentials creds, String mgrUrl, String ws, String fn) throws Exception {
        startProgram(creds, new URL(mgrUrl), ws, new FileInputStream(new File(fn)));
    }

    /**
     * Ends in the URL and InputStream overload below.
     */
    public static void startProgram(Credentials creds, String mgrUrl, String ws, File fd) throws Exception {
        startProgram(creds, new URL(mgrUrl), ws, new FileInputStream(fd));
    }

    /**
     * The String-path and File overloads end here, while the String and InputStream form calls
     * Client directly.
     */
    public static void startProgram(Credentials creds, URL mgrUrl, String ws, InputStream prog) throws Exception {
        Client.startProgram(creds, mgrUrl, ws, prog);
    }

    public static void startProgram(Credentials creds, String mgrUrl, String ws, InputStream prog) throws Exception {
        Client.startProgram(creds, new URL(mgrUrl), ws, prog);
    }

    /**
     * Each startProgramIfNotStarted overload calls Client.startProgramIfNotAlreadyStarted
     * directly, turning a String manager address into a URL and a path or File into a
     * FileInputStream.
     */
    public static boolean startProgramIfNotStarted(Credentials creds, String mgrUrl, String ws, String fn) throws Exception {
        return Client.startProgramIfNotAlreadyStarted(creds, new URL(mgrUrl), ws, new FileInputStream(new File(fn)));
    }

    public static boolean startProgramIfNotStarted(Credentials creds, String mgrUrl, String ws, File fd) throws Exception {
        return Client.startProgramIfNotAlreadyStarted(creds, new URL(mgrUrl), ws, new FileInputStream(fd));
    }

    public static boolean startProgramIfNotStarted(Credentials creds, URL mgrUrl, String ws, InputStream is)
            throws Exception {
        return Client.startProgramIfNotAlreadyStarted(creds, mgrUrl, ws, is);
    }

    public static boolean startProgramIfNotStarted(Credentials creds, String mgrUrl, String ws, InputStream is)
            throws Exception {
        return Client.startProgramIfNotAlreadyStarted(creds, new URL(mgrUrl), ws, is);
    }

    public static void stopProgram(Credentials creds, URL mgrUrl, String ws, String name) throws Exception {
        Client.stopProgram(creds, mgrUrl, ws, name);
    }

    /**
     * A malformed mgrUrl fails here with MalformedURLException before Client is reached.
     */
    public static void stopProgram(Credentials creds, String mgrUrl, String ws, String name) throws Exception {
        stopProgram(creds, new URL(mgrUrl), ws, name);
    }

    /**
     * Each publishRow overload hands its arguments to the SendTool.sendRow overload of the same
     * shape; String destinations are not converted here.
     */
    public static void publishRow(Credentials creds, URL dest, Map row) {
        SendTool.sendRow(creds, dest, row);
    }

    public static void publishRow(Credentials creds, String dest, Map row) {
        SendTool.sendRow(creds, dest, row);
    }

    /**
     * The Date is passed through with the row, unchanged.
     */
    public static void publishRow(Credentials creds, URL dest, Map row, Date ts) {
        SendTool.sendRow(creds, dest, row, ts);
    }

    public static void publishRow(Credentials creds, String dest, Map row, Date ts) {
        SendTool.sendRow(creds, dest, row, ts);
    }

    public static void publishRow(Credentials creds, URL dest, Message msg) {
        SendTool.sendRow(creds, dest, msg);
    }

    public static void publishRow(Credentials creds, String dest, Message msg) {
        SendTool.sendRow(creds, dest, msg);
    }

    /**
     * Resolution to an HTTP URL is done entirely by Client.resolveToHttp.
     */
    public static URL resolveStreamUri(Credentials creds, String uri) throws Exception {
        return Client.resolveToHttp(creds, uri);
    }

    /**
     * Returns the list built by Client.resolveUriXToCcl unchanged.
     */
    public static List resolveClusteredStreamUri(Credentials creds, String uri) throws Exception {
        return Client.resolveUriXToCcl(creds, uri);
    }

    public static TupleDescriptor fetchStreamTupleDescriptor(Credentials creds, String uri) throws Exception {
        return Client.getTD(creds, uri);
    }

    /**
     * The address is resolved to HTTP first, so the subscription always connects to the resolved
     * URL rather than the uri given.
     */
    public static Subscription subscribeToStream(Credentials creds, String uri, boolean includeTracerMessages)
            throws Exception {
        URL httpUrl = Client.resolveToHttp(creds, uri);
        return new SubscriptionImpl(httpUrl, creds, includeTracerMessages);
    }

    /**
     * Defaults to leaving tracer messages out.
     */
    public static Subscription subscribeToStream(Credentials creds, String uri) throws Exception {
        return subscribeToStream(creds, uri, false);
    }

    public static Publisher newPublisherNativeFormat(Credentials creds, URL url) {
        return new PublisherImpl(url, creds, false);
    }

    public static Publisher newPublisherNativeFormat(Credentials creds, String url) {
        try {
            return new PublisherImpl(makeCclOrHttpUrl(url), creds, false);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL Passed: " + e);
        }
    }

    public static Publisher newPublisherXMLFormat(Credentials creds, URL url) {
        return new PublisherImpl(url, creds, true);
    }

    /**
     * Same conversion and wrapping as the native form, with the XML flag set to true.
     */
    public static Publisher newPublisherXMLFormat(Credentials creds, String url) {
        try {
            return new PublisherImpl(makeCclOrHttpUrl(url), creds, true);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL passed: " + e);
        }
    }

    /**
     * Reads with the flag false and leaves the stream open; closing it is up to whoever opened it.
     */
    public static TupleDescriptor readTupleDescriptor(InputStream is) throws IOException {
        return TupleDescriptorIO.readFromStream(is, false);
    }

    /**
     * The string is encoded with the platform default charset before being parsed.
     */
    public static TupleDescriptor readTupleDescriptorFromString(String s) throws IOException {
        return readTupleDescriptor(new ByteArrayInputStream(s.getBytes()));
    }

    /**
     * The finally block closes the file stream whether parsing returns or throws.
     */
    public static TupleDescriptor readTupleDescriptorFromFile(File f) throws IOException {
        InputStream is = new FileInputStream(f);
        try {
            return readTupleDescriptor(is);
        } finally {
            is.close();
        }

    }

    public static URL makeCclUrl(String s) throws MalformedURLException {
        if (!s.startsWith("ccl://")) {
            throw new IllegalArgumentException("CCL URL must start with 'ccl:' ");
        }
        return new URL(null, s, new Handler());
    }

    public static URL makeCclOrHttpUrl(String s) throws MalformedURLException {
        if (s.toLowerCase().startsWith("http://") || s.toLowerCase().startsWith("https://")) {
            return new URL(s);
        } else {
            return makeCclUrl(s);
        }
    }

    /**
     * The compile overloads chain with nulls filled in: the four-stream form sets workspace to
     * null, this form sets argMap to null, and the full form reorders the arguments for
     * CompilerTool with the workspace first.
     */
    public static void compile(String inputFile, String outputFile, String workspace, OutputStream out, OutputStream err)
            throws Exception {
        compile(inputFile, outputFile, workspace, null, out, err);
    }

    public static void compile(String inputFile, String outputFile, OutputStream out, OutputStream err) throws Exception {
        compile(inputFile, outputFile, null, out, err);
    }

    public static void compile(String inputFile, String outputFile, String workspace, Map argMap, OutputStream out,
            OutputStream err) throws Exception {
        CompilerTool.compile(workspace, inputFile, outputFile, argMap, out, err);
    }

    /**
     * The map holds the key "schema" with a null value; HashMap allows the null, and this is the
     * only argument that sets it apart from a plain compile.
     */
    public static void compileSchema(String inputFile, String outputFile, OutputStream out, OutputStream err)
            throws Exception {
        Map params = new HashMap();
        params.put("schema", null);
        compile(inputFile, outputFile, null, params, out, err);
    }

    /**
     * Compiles to a temporary .csx file, in the directory named by the c8.tmpDirectory system
     * property if it is set and otherwise in the default temp directory, and reads the tuple
     * descriptor back. The finally block deletes the file on success and on failure; f stays null
     * only if createTempFile threw.
     */
    public static TupleDescriptor compileSchema(String inputFile) throws Exception {
        File f = null;
        try {

            String tmpDirectory = System.getProperty("c8.tmpDirectory");
            if (tmpDirectory != null) {
                f = File.createTempFile("tmp", ".csx", new File(tmpDirectory));
            } else {
                f = File.createTempFile("tmp", ".csx");
            }

            // Both output streams are null, so the compiler's console output is not collected
            // here.
            compileSchema(inputFile, f.toString(), null, null);
            return readTupleDescriptorFromFile(f);
        } finally {
            if (f != null) {
                f.delete();
            }
        }

    }

    /**
     * Returns CompilerTool's reserved-word string unchanged.
     */
    public static String getReservedWords() throws Exception {
        return CompilerTool.getReservedWords();
    }

    /**
     * toCleanup is handed to QueryRegisterTool, and its entries are later cast to File, so it is
     * expected to hold only File objects.
     */
    public static void registerQuery(Credentials creds, URL serverUri, String workspaceName, String queryName,
            String queryText, StreamInfo[] streams, ParameterInfo[] params, Map argMap, OutputStream out, OutputStream err,
            boolean cleanup) throws Exception {
        List toCleanup = new ArrayList();
        try {
            QueryRegisterTool.registerQuery(serverUri, creds, workspaceName, queryName, queryText, streams, params, argMap, out,
                    err, toCleanup, false, null);
        } finally {
            // Cleanup runs in finally, so it happens even when registration throws, and that
            // original exception still propagates afterwards.
            if (cleanup) {
                Iterator ii = toCleanup.iterator();
                while (ii.hasNext()) {
                    File f = (File) ii.next();
                    // A Throwable from one deletion is logged and swallowed, so the remaining
                    // files are still tried and no cleanup error hides a registration failure.
                    try {
                        f.delete();
                    } catch (Throwable e) {
                        LoggerKeeper.getLogger().log("Could not delete file: " + f.getAbsolutePath() + ": " + e, e);
                    }
                }
            }
        }
    }

    /**
     * Uses null argMap, out and err, with cleanup on.
     */
    public static void registerQuery(Credentials creds, URL serverUri, String workspaceName, String queryName,
            String queryText, StreamInfo[] streams, ParameterInfo[] params) throws Exception {
        registerQuery(creds, serverUri, workspaceName, queryName, queryText, streams, params, null, null, null, true);
    }

    /**
     * Replaces the logger that LoggerKeeper.getLogger() returns, which receives the compile
     * warnings and the file-deletion failures logged in this class.
     */
    public static void setLogDestination(Logger logger) {
        LoggerKeeper.setLogger(logger);
    }

    /**
     * Each status overload with credentials forwards to the same-shaped Client call.
     */
    public static StatusInfo getManagerStatus(final Credentials creds, final URL serverUrl) throws Exception {
        return Client.getManagerStatus(creds, serverUrl);
    }

    public static StatusInfo getManagerStatus(final Credentials creds, final String serverUrl) throws Exception {
        return Client.getManagerStatus(creds, serverUrl);
    }

    public static StatusInfo getWorkspaceStatus(final Credentials creds, final URL serverUrl, final String wsName)
            throws Exception {
        return Client.getWorkspaceStatus(creds, serverUrl, wsName);
    }

    public static StatusInfo getWorkspaceStatus(final Credentials creds, final URL serverUrl, final String wsName,
            final boolean needCcxInfo) throws Exception {
        return Client.getWorkspaceStatus(creds, serverUrl, wsName, needCcxInfo);
    }

    public static StatusInfo getWorkspaceStatus(final Credentials creds, final String serverUrl, final String wsName,
            final boolean needCcxInfo) throws Exception {
        return Client.getWorkspaceStatus(creds, serverUrl, wsName, needCcxInfo);
    }

    /**
     * Unlike the other String overloads, this one builds the URL itself, so a malformed address
     * fails here with MalformedURLException.
     */
    public static StatusInfo getWorkspaceStatus(final Credentials creds, final String serverUrl, final String wsName)
            throws Exception {
        return getWorkspaceStatus(creds, new URL(serverUrl), wsName);
    }

    public static StatusInfo getApplicationStatus(final Credentials creds, final URL serverUrl, final String wsName,
            final String appName) throws Exception {
        return Client.getApplicationStatus(creds, serverUrl, wsName, appName);
    }

    public static StatusInfo getApplicationStatus(final Credentials creds, final String serverUrl, final String wsName,
            final String appName) throws Exception {
        return Client.getApplicationStatus(creds, serverUrl, wsName, appName);
    }

    public static StatusInfo getApplicationStatus(final Credentials creds, final URL serverUrl, final String wsName,
            final String appName, final boolean needCcxInfo) throws Exception {
        return Client.getApplicationStatus(creds, serverUrl, wsName, appName, needCcxInfo);
    }

    public static StatusInfo getApplicationStatus(final Credentials creds, final String serverUrl, final String wsName,
            final String appName, final boolean needCcxInfo) throws Exception {
        return Client.getApplicationStatus(creds, serverUrl, wsName, appName, needCcxInfo);
    }

    /**
     * The destroy and create overloads pass the String or URL manager address straight to Client.
     */
    public static void destroyWorkspace(Credentials creds, URL mgrUrl, String workspaceName, boolean unloadPrograms)
            throws Exception {
        Client.destroyWorkspace(creds, mgrUrl, workspaceName, unloadPrograms);
    }

    public static void destroyWorkspace(Credentials creds, String mgrUrl, String workspaceName, boolean unloadPrograms)
            throws Exception {
        Client.destroyWorkspace(creds, mgrUrl, workspaceName, unloadPrograms);
    }

    public static void createWorkspace(Credentials creds, URL mgrUrl, String workspaceName, String workspaceDescription)
            throws Exception {
        Client.createWorkspace(creds, mgrUrl, workspaceName, workspaceDescription);
    }

    public static void createWorkspace(Credentials creds, String mgrUrl, String workspaceName, String workspaceDescription)
            throws Exception {
        Client.createWorkspace(creds, mgrUrl, workspaceName, workspaceDescription);
    }

    /**
     * A String path is wrapped in a File; with no streams given, output goes to System.out and
     * System.err, cleanup is on and filesCreated is null.
     */
    public static ModuleStructure getModuleStructureInfo(String cclProjectFile) throws Exception {
        return getModuleStructureInfo(new File(cclProjectFile));
    }

    public static ModuleStructure getModuleStructureInfo(File cclProjectFile) throws Exception {
        return getModuleStructureInfo(cclProjectFile, System.out, System.err, true, null);
    }

    /**
     * All getModuleStructureInfo overloads end in CompilerTool.compileToStructureInfo with these
     * five arguments.
     */
    public static ModuleStructure getModuleStructureInfo(File cclProjectFile, OutputStream out, OutputStream err,
            boolean cleanup, List filesCreated) throws Exception {
        return CompilerTool.compileToStructureInfo(cclProjectFile, out, err, cleanup, filesCreated);
    }

    public static ModuleStructure getModuleStructureInfo(String cclProjectFile, OutputStream out, OutputStream err,
            boolean cleanup, List filesCreated) throws Exception {
        return getModuleStructureInfo(new File(cclProjectFile), out, err, cleanup, filesCreated);
    }

}
