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
 * Axis client stub of the Compiler service: one rpc/encoded SOAP call, in the namespace of the
 * service that created the stub.
 */
public class CompilerSOAPBindingStub extends org.apache.axis.client.Stub implements Compiler {

    public CompilerSOAPBindingStub(URL endpoint, javax.xml.rpc.Service service) throws AxisFault {
        super.service = (service == null) ? new org.apache.axis.client.Service() : service;
        super.cachedEndpoint = endpoint;
    }

    public String compile(String inFileName, String output, String options, String moduleName, String workspace)
        throws RemoteException {
        Call c;
        try {
            c = super._createCall();
        } catch (javax.xml.rpc.ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        c.setTargetEndpointAddress(super.cachedEndpoint);
        if (super.cachedPortName != null) c.setPortName(super.cachedPortName);
        // The stub's properties carry the HTTP-Request-Headers with the credentials.
        for (Enumeration k = super.cachedProperties.keys(); k.hasMoreElements();) {
            String key = (String) k.nextElement();
            c.setProperty(key, super.cachedProperties.get(key));
        }
        c.setOperationName(new QName(super.service.getServiceName().getNamespaceURI(), "compile"));
        c.setOperationStyle("rpc");
        c.setOperationUse("encoded");
        c.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
        c.setUseSOAPAction(true);
        c.setSOAPActionURI("");
        String[] names = { "inFileName", "output", "options", "moduleName", "workspace" };
        for (int i = 0; i < names.length; i++) c.addParameter(names[i], XMLType.XSD_STRING, ParameterMode.IN);
        c.setReturnType(XMLType.XSD_STRING);
        return (String) c.invoke(new Object[] { inFileName, output, options, moduleName, workspace });
    }
}
