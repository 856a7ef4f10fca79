package com.zalvazo.toolbox;

import com.zalvazo.ccl.CclName;
import com.zalvazo.ccl.Constants;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleDescriptorUtilities;
import com.zalvazo.util.TmpFileUtils;
import com.zalvazo.util.XmlConstants;
import com.zalvazo.util.XmlToString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The core functionality for registering a query.
 */
class QueryRegisterTool {
    
    /**
     * Creates a flat CCL module given a list of queries in CCLS language
     * @param queryText The list of queries in CCLS format
     * @param queryName The name of the query
     * @return A flat CCL module
     */
    public static String makeFlatCclModule(String queryText, String queryName) {
        // See if the passed in query text already is an XML DefineCPLModule
        // element.  If so, just return the query text.
        if (queryText.indexOf("xmlns=\"http://www.zalvazo.com/cpl/2004/04/\"") == -1) {
            StringBuffer buf = new StringBuffer();
            
            buf.append("<DefineCPLModule xmlns=\"http://www.zalvazo.com/cpl/2004/04/\" " +
                       "CplVersion=\"2\" Name=\"");
            buf.append(queryName.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
            buf.append("\" xmlns:NS1=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                       "NS1:type=\"DefineCPLModule\">" +
                       "<Interface><Inputs/><Outputs/><Params/></Interface>" +
                       "<Body><Streams/><Queries>" +
                       "<Query Name=\"query\"><QueryText>");
            buf.append(queryText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            buf.append("</QueryText></Query></Queries></Body></DefineCPLModule>");
            
            return buf.toString();
        } else {
            return queryText;
        }
    }
    
    
    /**
     * Generates a simple CCL project XML given a module name (for the main module
     * in that project) and a set of bindings
     * @param queryName  The main module name
     * @param referencedModule The module
     * @param bindings The bindings
     * @return The simple project
     * @throws IOException
     */
    public static String makeFlatCclProject(String queryName,
                                            String referencedModule,
                                            StreamBinding[] bindings,
                                            ParameterInfo[] parameters) 
    throws IOException 
    {
        // Build the simple project
        Document project = new DocumentImpl();
        
        Element cplProject = 
            project.createElementNS(Constants.CCLNS, 
                                    "CplProject");
        cplProject.setAttribute("Name", "project");        
        Element loadModule = 
            project.createElementNS(Constants.CCLNS, 
                                    "LoadModule");
        loadModule.setAttribute("Name", queryName);
        loadModule.setAttribute("ExternalName",
                                "/" + referencedModule);
        
        Element inputValues = 
            project.createElementNS(Constants.CCLNS, 
                                    "InputValues");
        
        if (bindings != null) {
            for (int i = 0; i < bindings.length; i++) {
                if (bindings[i].getType() == 0) {
                    Element inputValue =
                        project.createElementNS(Constants.CCLNS, 
                                                "InputValue");
                    inputValue.setAttribute("Name", 
                                            bindings[i].getName());
                    inputValue.setAttribute("Value", 
                                            bindings[i].getValue());
                    inputValues.appendChild(inputValue);
                }
            }
        }
        
        loadModule.appendChild(inputValues);
        
        Element outputValues =
            project.createElementNS(Constants.CCLNS, 
                                    "OutputValues");
        if (bindings != null) {
            for (int i = 0; i < bindings.length; i++) {
                if (bindings[i].getType() == 1) {
                    Element outputValue =
                        project.createElementNS(Constants.CCLNS,
                                                "OutputValue");
                    outputValue.setAttribute("Name",
                                             bindings[i].getName());
                    outputValue.setAttribute("Value",
                                             (bindings[i].getValue() == null ?
                                              "" : bindings[i].getValue()));
                    outputValues.appendChild(outputValue);
                }
            }
        }
        loadModule.appendChild(outputValues);
        
        Element paramValues =
            project.createElementNS(Constants.CCLNS, 
                                    "ParamValues");
        for (int i = 0; (parameters != null && i < parameters.length); i++) {
            Element paramValue =
                project.createElementNS(Constants.CCLNS, 
                                        "ParamValue");
            paramValue.setAttribute("Name",
                                    parameters[i].getName());
            paramValue.setAttribute("Value",
                                    parameters[i].getValue());
            paramValues.appendChild(paramValue);
        }
        
        loadModule.appendChild(paramValues);
        cplProject.appendChild(loadModule);
        project.appendChild(cplProject);
        
        return XmlToString.xmlToString(project, 2);
    }
    
    static void 
    registerQuery(URL          serverUri,
                  Credentials  creds, 
                  String       workspaceName,
                  String       queryName, 
                  String       queryText, 
                  StreamInfo   streams[],
                  ParameterInfo parameters[],
                  Map          argMap,
                  OutputStream  out,
                  OutputStream  err,
                  List         filesCreated,
                  boolean      flowOnly,
                  String       flowFile) 
    throws Exception {
        if (!flowOnly && serverUri == null) {
            throw new IllegalArgumentException("Server URI is null");
            
        }
        if (!flowOnly && serverUri.toString().length() == 0) {
            throw new IllegalArgumentException("Server URI is empty");
        }
        if (workspaceName == null) {
            throw new IllegalArgumentException("Workspace name is null");
        }
        workspaceName = workspaceName.trim();
        if (workspaceName.length() == 0) {
            throw new IllegalArgumentException("Workspace name is empty");
        }
        if (!CclName.isValid(workspaceName)) {
            throw new IllegalArgumentException("Workspace name '" +
                                               workspaceName +
                                               "' is not valid");
        }
        
        if (queryName == null) {
            throw new IllegalArgumentException("Query name is null");
        }
        queryName = queryName.trim();
        if (queryName.length() == 0) {
            throw new IllegalArgumentException("Query name is empty");
        }
        if (!CclName.isValid(queryName)) {
            throw new IllegalArgumentException("Query name '" +
                                               queryName +
                                               "' is not valid");
        }
        if (queryText == null) {
            queryText = "";
        }
        
        // Need the flow file
        if (flowOnly && (flowFile == null || flowFile.length() == 0)) {
            throw new IllegalArgumentException("Must specify the flow file");
        }
        
        // filesCreated can be null
        if (filesCreated == null) {
            filesCreated = new ArrayList();
        }
        filesCreated.clear();
        
        // Ensure that the streams have valid schemas, and obtain them
        Map streamDescriptors = new HashMap();
        if (streams != null) {
            for (int i = 0; i < streams.length; i++) {
                verifyAndDetermineSchema(creds, streams[i]);
                
                if (streams[i].getType() != StreamInfo.LOCAL) {
                    TupleDescriptor td = streams[i].getTd();
                    streamDescriptors.put(new Integer(i), td);
                }
            }
        }
        
        // Convert the stream descriptors to schema files
        Map schemaFiles = new HashMap();
        
        {
            Iterator entries = streamDescriptors.entrySet().iterator();
            
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                String schema = 
                    TupleDescriptorUtilities.tupleDescriptorToSchema("Schema" +
                                                                     entry.getKey(),
                                                                     (TupleDescriptor)
                                                                     entry.getValue());
                File f = TmpFileUtils.makeTmpFile(".ccs",
                                                  filesCreated, err);
                PrintStream ps = new PrintStream(new FileOutputStream(f));
                
                ps.println(schema);
                ps.close();
                
                schemaFiles.put(entry.getKey(), f);
            }
        }
        
        // Make a module
        String moduleCcl = makeModule(queryName, 
                                      streams, 
                                      schemaFiles,
                                      parameters,
                                      queryText);

        // Make the module file
        File   moduleCclFile = TmpFileUtils.makeTmpFile(".ccl",
                                                        filesCreated, err);
        File   tmpDir        = moduleCclFile.getParentFile().getCanonicalFile();
        tmpDir.getParentFile();

        {
            PrintStream ps = new PrintStream(new FileOutputStream(moduleCclFile));

            ps.println(moduleCcl);
            ps.close();
        }
        
        if (flowFile != null) {
            Map compileArgs = new HashMap();

            if (argMap != null) {
                compileArgs.putAll(argMap);
            }
            compileArgs.put("f", null);
            compileArgs.put("name", queryName);
            Toolbox.compile(moduleCclFile.toString(), 
                            flowFile,
                            workspaceName,
                            compileArgs, 
                            out, 
                            err);
            if (flowOnly) {
                return;
            }
        }
        
        // Make and write a project
        String project = makeProject(queryName, 
                                     moduleCclFile,
                                     streams,
                                     parameters
                );

        File   projectFile    = TmpFileUtils.makeTmpFile(".ccp",
                                                         filesCreated, err);
        
        {
            PrintStream ps = new PrintStream(new FileOutputStream(projectFile));
            
            ps.println(project);
            ps.close();
        }
        
        // Make a temporary ccx
        File   ccxFile        = TmpFileUtils.makeTmpFile(".ccx",
                                                         filesCreated, err);
        
        Map compileArgs = new HashMap();
        
        if (argMap != null) {
            compileArgs.putAll(argMap);
        }
        
        compileArgs.put("name", queryName);
        
        // Compile the project and create ccx
        Toolbox.compile(projectFile.toString(), 
                        ccxFile.toString(), 
                        workspaceName, 
                        compileArgs, 
                        out, 
                        err);

        // Ok, run it
        Toolbox.startProgram(creds, 
                             serverUri.toString(),
                             workspaceName,
                             ccxFile.toString()
        );
    }
    
    /**
     * Makes a module 
     * @param queryName The name of the module
     * @param streams The streams used in the module
     * @param schemaFiles The list of schema files based on streams[]
     * @param parameters The parameters in the query
     * @return The module XML
     * @throws Exception 
     */
    private static String makeModule(String                  queryName, 
                                     StreamInfo[]            streams,
                                     Map                     schemaFiles,
                                     ParameterInfo[]         parameters,
                                     String                  queryText) 
    throws Exception {
        Document module = new DocumentImpl();
        Element defineCPLModule =
            module.createElementNS(Constants.CCLNS, 
                                   "DefineCPLModule");
        defineCPLModule.setAttribute("Name", queryName);
        defineCPLModule.setAttributeNS(XmlConstants.XSINS,
                                       "type", 
                                       "DefineCPLModule");
        defineCPLModule.setAttribute("CplVersion", "2");
        
        Element iface = 
            module.createElementNS(Constants.CCLNS,
                                   "Interface");
        Element inputs = 
            module.createElementNS(Constants.CCLNS, 
                                   "Inputs");
        if (streams != null) {
            for (int i = 0; i < streams.length; i++) {
                if (streams[i].getType() == StreamInfo.INPUT) {
                    Element input =
                        module.createElementNS(Constants.CCLNS, 
                                               "Input");
                    input.setAttribute("Name", streams[i].getName());
                    input.setAttribute("StreamSchema", 
                                       schemaFiles.get(new Integer(i)).toString());
                    input.setAttribute("OutOfOrder", 
                                       (streams[i].isOutOfOrder() ? "true" : "false"));
                    input.setAttribute("MaxDelay",
                                       Long.toString(streams[i].getMaxDelay()));
                    input.setAttribute("OutOfOrderDelay",
                                       Long.toString(streams[i].getOutOfOrderDelay()));
                    input.setAttribute("SetServerTimestamp",
                                       streams[i].isSetServerTimestamp() ? "true" : "false");               
                    
                    inputs.appendChild(input);
                }
            }
        }
        
        iface.appendChild(inputs);
        Element outputs = 
            module.createElementNS(Constants.CCLNS, 
                                   "Outputs");
        if (streams != null) {
            for (int i = 0; i < streams.length; i++) {
                if (streams[i].getType() == StreamInfo.OUTPUT) {
                    Element output = 
                        module.createElementNS(Constants.CCLNS, 
                                               "Output");
                    output.setAttribute("Name", streams[i].getName());
                    output.setAttribute("StreamSchema", 
                                        schemaFiles.get(new Integer(i)).toString());
                    
                    outputs.appendChild(output);
                }
            }
        }
        
        iface.appendChild(outputs);
        
        Element params =
            module.createElementNS(Constants.CCLNS, 
                                   "Params");
        for (int i = 0; (parameters != null && i < parameters.length); i++) {
            Element param =
                module.createElementNS(Constants.CCLNS, 
                                       "Param");
            param.setAttribute("Name",
                               parameters[i].getName());
            param.setAttributeNS(XmlConstants.XSINS, 
                                 "type", 
                                 parameters[i].getTypeAsString());
            params.appendChild(param);                                   
        }
        
        iface.appendChild(params);
        defineCPLModule.appendChild(iface);
        
        Element body = 
            module.createElementNS(Constants.CCLNS, 
                                   "Body");
        Element elstreams =
            module.createElementNS(Constants.CCLNS, 
                                   "Streams");
        
        if (streams != null) {
            for (int i = 0; i < streams.length; i++) {
                if (streams[i].getType() == StreamInfo.LOCAL) {
                    Element stream =
                        module.createElementNS(Constants.CCLNS, 
                                               "Stream");
                    stream.setAttribute("Name", streams[i].getName());
                    stream.setAttribute("StreamSchema", "");
                    
                    elstreams.appendChild(stream);
                }
            }
        }
        
        body.appendChild(elstreams);
        Element qrs =
            module.createElementNS(Constants.CCLNS, 
                                   "Queries");
        Element qry =
            module.createElementNS(Constants.CCLNS, 
                                   "Query");
        qry.setAttribute("Name", "Query");
        
        Element qryText = 
            module.createElementNS(Constants.CCLNS, 
                                   "QueryText");
        StringBuffer qtBuf = new StringBuffer();
        
        qtBuf.append("--\n");
        qtBuf.append("-- Auto-generated on ");
        qtBuf.append(new SimpleDateFormat().format(new Date()));
        qtBuf.append(" DO NOT EDIT!\n");
        qtBuf.append("--\n\n");
        qtBuf.append(queryText);
        qryText.appendChild(module.createTextNode(qtBuf.toString()));
        
        qry.appendChild(qryText);
        qrs.appendChild(qry);
        
        body.appendChild(qrs);
        defineCPLModule.appendChild(body);
        module.appendChild(defineCPLModule);
        
        return XmlToString.xmlToString(module);        
    }
    
    /**
     * Generates the project file for the modules
     * @param queryName The name of the main module
     * @param queryFileName Main module query file name
     * @param streams Streams used in main module
     * @return The main module project XML
     * @throws IOException 
     */
    private static String makeProject(String                  queryName, 
                                      File                    queryFileName, 
                                      StreamInfo[]            streams,
                                      ParameterInfo[]         parameters) 
    throws IOException 
    {
        Document project = new DocumentImpl();
        Element cplProject =
            project.createElementNS(Constants.CCLNS, 
                                    "CplProject");
        cplProject.setAttribute("Name", "project");
        Element loadModule =
            project.createElementNS(Constants.CCLNS, 
                                    "LoadModule");
        
        loadModule.setAttribute("Name", queryName);
        loadModule.setAttribute("ExternalName",
                                queryFileName.getName());
        Element inputValues = 
            project.createElementNS(Constants.CCLNS, 
                                    "InputValues");
        
        if (streams != null) {
            for (int i = 0; i < streams.length; i++) {
                if (streams[i].getType() == StreamInfo.INPUT) {
                    Element inputValue = 
                        project.createElementNS(Constants.CCLNS, 
                                                "InputValue");
                    inputValue.setAttribute("Name",
                                            streams[i].getName());
                    inputValue.setAttribute("Value",
                                            streams[i].getBindingUri());
                    inputValues.appendChild(inputValue);
                }
            }
        }
        
        loadModule.appendChild(inputValues);
        
        Element outputValues =
            project.createElementNS(Constants.CCLNS,
                                    "OutputValues");
        
        if (streams != null) {
            for (int i = 0; i < streams.length; i++) {
                if (streams[i].getType() == StreamInfo.OUTPUT) {
                    Element outputValue =
                        project.createElementNS(Constants.CCLNS,
                                                "OutputValue");
                    outputValue.setAttribute("Name",
                                             streams[i].getName());
                    outputValue.setAttribute("Value",
                                             (streams[i].getBindingUri() == null ?
                                              "" : streams[i].getBindingUri()));
                    outputValues.appendChild(outputValue);
                }
            }
        }
        
        loadModule.appendChild(outputValues);
        
        Element paramValues =
            project.createElementNS(Constants.CCLNS, 
                                    "ParamValues");
        for (int i = 0; (parameters != null && i < parameters.length); i++) {
            Element paramValue =
                project.createElementNS(Constants.CCLNS, 
                                        "ParamValue");
            paramValue.setAttribute("Name", 
                                    parameters[i].getName());
            paramValue.setAttribute("Value",
                                    parameters[i].getValue());
            paramValues.appendChild(paramValue);
        }
        
        loadModule.appendChild(paramValues);
        cplProject.appendChild(loadModule);
        project.appendChild(cplProject);
        
        return XmlToString.xmlToString(project, 2);
    }
    
    /**
     * Verifies that a StreamInfo is suitable and fills in information regarding
     * its schema
     */
    static void verifyAndDetermineSchema(Credentials creds, 
                                         StreamInfo  si) 
    throws Exception {
        // Ensure that there is a name
        if (si.getName() == null || si.getName().length() == 0) {
            throw new Exception("Stream name is " +
                                (si.getName() == null ?
                                 "null" : "empty"));
        }
        
        // Ensure that the name is acceptable
        if (!CclName.isValid(si.getName())) {
            throw new Exception("Stream name '" +
                                si.getName() +
                                "' is not valid");
        }
        
        if (si.getType() == StreamInfo.LOCAL) {
            return;             // Local streams have no schemas/bindings
        }
        
        // Make sure that we can find its schema
        // We can't have both schema and binding missing
        if (si.getTd() == null && 
            (si.getBindingUri() == null || si.getBindingUri().length() == 0)) {
            throw new Exception("Can not deduce stream schema for stream `" +
                                si.getName() +
                                "':" +
                                "neither schema nor binding provided");
        }
        
        // Prefer the bindingUri and deduce the schema from it, replacing any
        // schema already set
        if (si.getBindingUri() != null && si.getBindingUri().length() != 0) {
            try {
                si.setTd(Toolbox.fetchStreamTupleDescriptor(creds, si.getBindingUri()));
            } catch (Exception ex) {
                throw new Exception("Could not determine schema for bound stream "+
                                    "at URI `" +
                                    si.getBindingUri() + 
                                    "'.  " + 
                                    "Binding URI may be invalid or " +
                                    "the module containing the stream may not be running. " +
                                    " Server returned: " +
                                    ex, 
                                    ex);

            }
        }        
    }
}
