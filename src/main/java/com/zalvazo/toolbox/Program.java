/*
 * Holds status readings for one named program in a workspace, all kept as text. The two-argument
 * constructor calls queryDetails at once. queryDetails asks Toolbox.getApplicationStatus for the
 * workspace's server URI, the workspace name and this program's name, then copies the "Value"
 * field of each named status message into the matching field. updateProgram copies those readings
 * from another instance, so a freshly queried object can refresh one already held elsewhere.
 * Readings stay null until queryDetails, a setter or updateProgram fills them.
 */
package com.zalvazo.toolbox;

import com.zalvazo.status.StatusInfo;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleFieldValue;

public class Program {
    /**
     * Leaves ws null and runs no query, so every reading starts null until set or copied.
     */
    public Program(String name) {
        super();
        
        this.name = name;
    }
    
    public Program(String name, Workspace ws) {
        super();
        
        this.name = name;
        this.ws   = ws;
        
        // Must come after ws is assigned, because queryDetails reads the server URI and workspace
        // name from ws.
        queryDetails();
    }
    
    public String getInputMessages() {
        return inputMessages;
    }
    
    public void setInputMessages(String inputMessages) {
        this.inputMessages = inputMessages;
    }
    
    public String getOutputMessages() {
        return outputMessages;
    }
    
    public void setOutputMessages(String outputMessages) {
        this.outputMessages = outputMessages;
    }
    
    public String getPendingMessages() {
        return pendingMessages;
    }
    
    public void setPendingMessages(String pendingMessages) {
        this.pendingMessages = pendingMessages;
    }
    
    public String getProjectLatency() {
        return projectLatency;
    }
    
    public void setProjectLatency(String projectLatency) {
        this.projectLatency = projectLatency;
    }
    
    public String getQueryLatency() {
        return queryLatency;
    }
    
    public void setQueryLatency(String queryLatency) {
        this.queryLatency = queryLatency;
    }
    
    public String getRunningTime() {
        return runningTime;
    }
    
    public void setRunningTime(String runningTime) {
        this.runningTime = runningTime;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Workspace getWorkspace() {
        return ws;
    }

    public void setWorkspace(Workspace ws) {
        this.ws = ws;
    }
    
    /**
     * Copies the eleven status readings but not name or ws, so this object keeps its own identity
     * and workspace.
     */
    public void updateProgram(Program prog) {
        this.inputMessages  = prog.inputMessages;
        this.outputMessages = prog.outputMessages;
        this.pendingMessages = prog.pendingMessages;
        this.projectLatency = prog.projectLatency;
        this.queryLatency   = prog.queryLatency;
        this.runningTime = prog.runningTime;
        this.lastError = prog.lastError;
        this.managerVersion = prog.managerVersion;
        this.pendingPersistentMessages = prog.pendingPersistentMessages;
        this.rpcCachedMessages = prog.rpcCachedMessages;
        this.rpcPendingMessages = prog.rpcPendingMessages;
    }
    
    /**
     * Fills the reading fields in place and returns nothing; callers read the results through the
     * getters afterwards.
     */
    public void queryDetails() {
        // Any exception from the status call or inside the loop is caught and dropped. Fields set
        // before the failure keep their new values, and later ones keep their old values.
        try {
            StatusInfo status = Toolbox.getApplicationStatus(ws.getServerUri(), 
                                                             ws.getName(), 
                                                             name);
            
            // Walks every CclApplicationInfo object, and each pass overwrites the fields, so with
            // several objects the last non-null value wins. For example, if object 0 has LastError
            // "x" and object 1 has a null Value, lastError stays "x". With zero objects, nothing
            // changes.
            for (int i = 0; i < status.getObjectCount(CclApplicationInfo); i++) {
                Tuple            t   = null;
                TupleFieldValue  tfv = null;
                
                t   = status.getMessage(CclApplicationInfo, i, "InputMessages");
                // A null Value skips the assignment, so the field keeps whatever it held before
                // rather than becoming null.
                tfv = t.getValue("Value");
                if (tfv != null) {
                    inputMessages = tfv.toString();
                }
                
                t   = status.getMessage(CclApplicationInfo, i, "OutputMessages");
                tfv = t.getValue("Value");
                if (tfv != null) {
                    outputMessages = tfv.toString();
                }
                
                t   = status.getMessage(CclApplicationInfo, i, "PendingMessages");
                tfv = t.getValue("Value");
                if (tfv != null) {
                    pendingMessages = tfv.toString();
                }
                
                t   = status.getMessage(CclApplicationInfo, i, "ProjectLatency");
                tfv = t.getValue("Value");
                if (tfv != null) {
                    projectLatency = tfv.toString();
                }
                
                t   = status.getMessage(CclApplicationInfo, i, "QueryLatency");
                tfv = t.getValue("Value");
                if (tfv != null) {
                    queryLatency = tfv.toString();
                }
                
                t   = status.getMessage(CclApplicationInfo, i, "RunningTime");
                tfv = t.getValue("Value");
                if (tfv != null) {
                    runningTime = tfv.toString();
                }
                
                t = status.getMessage(CclApplicationInfo, i, "LastError");
                tfv = t.getValue("Value");
                if (tfv != null) {
                    lastError = tfv.toString();
                }
                
                t = status.getMessage(CclApplicationInfo, i, "ManagerVersion");
                tfv = t.getValue("Value");
                if (tfv != null) {
                    managerVersion = tfv.toString();
                }
                
                t = status.getMessage(CclApplicationInfo, i, "PendingPersistentMessages");
                tfv = t.getValue("Value");
                if (tfv != null) {
                    pendingPersistentMessages = tfv.toString();
                }
                
                t = status.getMessage(CclApplicationInfo, i, "RpcCachedMessages");
                tfv = t.getValue("Value");
                if (tfv != null) {
                    rpcCachedMessages = tfv.toString();
                }
                
                t = status.getMessage(CclApplicationInfo, i, "RpcPendingMessages");
                tfv = t.getValue("Value");
                if (tfv != null) {
                    rpcPendingMessages = tfv.toString();
                }
            }
        } catch (Exception ex) {}
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public String getManagerVersion() {
        return managerVersion;
    }

    public void setManagerVersion(String managerVersion) {
        this.managerVersion = managerVersion;
    }

    public String getPendingPersistentMessages() {
        return pendingPersistentMessages;
    }

    public void setPendingPersistentMessages(String pendingPersistentMessages) {
        this.pendingPersistentMessages = pendingPersistentMessages;
    }

    public String getRpcCachedMessages() {
        return rpcCachedMessages;
    }

    public void setRpcCachedMessages(String rpcCachedMessages) {
        this.rpcCachedMessages = rpcCachedMessages;
    }

    public String getRpcPendingMessages() {
        return rpcPendingMessages;
    }

    public void setRpcPendingMessages(String rpcPendingMessages) {
        this.rpcPendingMessages = rpcPendingMessages;
    }

    /**
     * name and ws together identify which program's status queryDetails fetches.
     */
    private String name;
    private Workspace ws;
    
    /**
     * Each reading is the toString form of the returned field value, so numeric figures such as
     * latencies arrive as strings and are never parsed here.
     */
    private String inputMessages;
    private String outputMessages;
    private String pendingMessages;
    private String projectLatency;
    private String queryLatency;
    private String runningTime;
    private String lastError;
    private String managerVersion;
    private String pendingPersistentMessages;
    private String rpcCachedMessages;
    private String rpcPendingMessages;
    /**
     * The object type key passed to both getObjectCount and getMessage, so the count and the
     * lookups refer to the same set of status objects.
     */
    private final String CclApplicationInfo = "CclApplicationInfo";
}
