/*
 * Client side of the Manager service. Each public method maps one operation name and its argument
 * names onto a single SOAP call of the shared base, and returns either the string reply or
 * nothing. Two helpers fix the return type, so each method only names its operation and parts.
 * Boolean arguments are boxed because the base types a part as xsd:boolean only when its value is
 * a Boolean, and as xsd:string otherwise.
 */
package com.zalvazo.manager.soap;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.XMLType;

/**
 * Axis client stub of the Manager service.
 */
public class ManagerSOAPBindingStub extends SOAPBindingStub implements Manager {

    public ManagerSOAPBindingStub(URL endpoint, javax.xml.rpc.Service service) throws AxisFault {
        super(endpoint, service);
    }

    /**
     * Asks the base for an xsd:string reply and casts it; the base puts the operation name in the
     * service's namespace.
     */
    private String callString(String op, String[] names, Object[] args) throws RemoteException {
        return (String) call(op, names, args, XMLType.XSD_STRING);
    }

    /**
     * Uses the Axis void type, so any reply is dropped and the caller gets no value back.
     */
    private void callVoid(String op, String[] names, Object[] args) throws RemoteException {
        call(op, names, args, XMLType.AXIS_VOID);
    }

    public String resolveUri(String aaa, String uri) throws RemoteException {
        return callString("resolveUri", new String[] { "aaa", "uri" }, new Object[] { aaa, uri });
    }

    public String resolveUriX(String aaa, String uri) throws RemoteException {
        return callString("resolveUriX", new String[] { "aaa", "uri" }, new Object[] { aaa, uri });
    }

    public void executeCommand(String aaa, String line) throws RemoteException {
        callVoid("executeCommand", new String[] { "aaa", "line" }, new Object[] { aaa, line });
    }

    public String getTD(String aaa) throws RemoteException {
        return callString("getTD", new String[] { "aaa" }, new Object[] { aaa });
    }

    public String getCurrentProgramState(String workspace, String application, String aaa) throws RemoteException {
        return callString("getCurrentProgramState", new String[] { "workspace", "application", "aaa" },
            new Object[] { workspace, application, aaa });
    }

    public String getManagerStatus() throws RemoteException {
        // Empty arrays rather than null: the base loops over names.length, so a null array would
        // fail before any call is made.
        return callString("getManagerStatus", new String[0], new Object[0]);
    }

    public String getAdapterInfo() throws RemoteException {
        return callString("getAdapterInfo", new String[0], new Object[0]);
    }

    public String getUserDefinedFunctionInfo() throws RemoteException {
        return callString("getUserDefinedFunctionInfo", new String[0], new Object[0]);
    }

    public String getContainerStatus(String container) throws RemoteException {
        return callString("getContainerStatus", new String[] { "container" }, new Object[] { container });
    }

    public String getModuleStatus(String workspace, String application, String ccx) throws RemoteException {
        return callString("getModuleStatus", new String[] { "workspace", "application", "ccx" },
            new Object[] { workspace, application, ccx });
    }

    public String getWorkspaceStatus(String workspace, boolean verbose) throws RemoteException {
        // Boxing the flag makes the base declare this part as xsd:boolean instead of xsd:string.
        return callString("getWorkspaceStatus", new String[] { "workspace", "verbose" },
            new Object[] { workspace, Boolean.valueOf(verbose) });
    }

    public String getApplicationStatus(String workspace, String app, boolean verbose) throws RemoteException {
        return callString("getApplicationStatus", new String[] { "workspace", "app", "verbose" },
            new Object[] { workspace, app, Boolean.valueOf(verbose) });
    }

    public void createWorkspace(String aaa) throws RemoteException {
        callVoid("createWorkspace", new String[] { "aaa" }, new Object[] { aaa });
    }

    public void destroyWorkspace(boolean flagClientPrivWorkspace, String workspace) throws RemoteException {
        // Here the flag goes first, ahead of the workspace name, and is also sent as xsd:boolean.
        callVoid("destroyWorkspace", new String[] { "flagClientPrivWorkspace", "workspace" },
            new Object[] { Boolean.valueOf(flagClientPrivWorkspace), workspace });
    }
}
