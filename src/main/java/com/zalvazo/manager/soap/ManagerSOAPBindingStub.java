package com.zalvazo.manager.soap;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.encoding.XMLType;

/**
 * Axis client stub of the Manager service: each operation is one rpc/encoded SOAP call, in the
 * namespace of the service that created the stub.
 */
public class ManagerSOAPBindingStub extends org.apache.axis.client.Stub implements Manager {

    public ManagerSOAPBindingStub(URL endpoint, javax.xml.rpc.Service service) throws AxisFault {
        super.service = (service == null) ? new org.apache.axis.client.Service() : service;
        super.cachedEndpoint = endpoint;
    }

    /**
     * Calls one operation. Every argument is a string except those given as Boolean; the
     * stub's properties, such as the HTTP-Request-Headers holding the credentials, go on the call.
     */
    private Object call(String op, String[] names, Object[] args, QName ret) throws RemoteException {
        Call c;
        try {
            c = super._createCall();
        } catch (javax.xml.rpc.ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        c.setTargetEndpointAddress(super.cachedEndpoint);
        if (super.cachedPortName != null) c.setPortName(super.cachedPortName);
        for (Enumeration k = super.cachedProperties.keys(); k.hasMoreElements();) {
            String key = (String) k.nextElement();
            c.setProperty(key, super.cachedProperties.get(key));
        }
        c.setOperationName(new QName(super.service.getServiceName().getNamespaceURI(), op));
        c.setOperationStyle("rpc");
        c.setOperationUse("encoded");
        c.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
        c.setUseSOAPAction(true);
        c.setSOAPActionURI("");
        for (int i = 0; i < names.length; i++) {
            c.addParameter(names[i], args[i] instanceof Boolean ? XMLType.XSD_BOOLEAN : XMLType.XSD_STRING, ParameterMode.IN);
        }
        c.setReturnType(ret);
        return c.invoke(args);
    }

    private String callString(String op, String[] names, Object[] args) throws RemoteException {
        return (String) call(op, names, args, XMLType.XSD_STRING);
    }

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
        callVoid("destroyWorkspace", new String[] { "flagClientPrivWorkspace", "workspace" },
            new Object[] { Boolean.valueOf(flagClientPrivWorkspace), workspace });
    }
}
