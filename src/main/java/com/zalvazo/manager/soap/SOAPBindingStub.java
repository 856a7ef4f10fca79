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
 * Base of the Axis client stubs: each operation is one rpc/encoded SOAP call, in the namespace of
 * the service that created the stub.
 */
abstract class SOAPBindingStub extends org.apache.axis.client.Stub {

    SOAPBindingStub(URL endpoint, javax.xml.rpc.Service service) throws AxisFault {
        // Without a given service, a new Axis Service is made, so the stub always has one to
        // create calls from.
        super.service = (service == null) ? new org.apache.axis.client.Service() : service;
        super.cachedEndpoint = endpoint;
    }

    /**
     * Calls one operation. Every argument is a string except those given as Boolean; the
     * stub's properties, such as the HTTP-Request-Headers holding the credentials, go on the call.
     */
    Object call(String op, String[] names, Object[] args, QName ret) throws RemoteException {
        Call c;
        try {
            c = super._createCall();
        } catch (javax.xml.rpc.ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        c.setTargetEndpointAddress(super.cachedEndpoint);
        if (super.cachedPortName != null) c.setPortName(super.cachedPortName);
        // Each call is a new Call object, so the stub's properties are copied onto it every time.
        // A property set on the stub is therefore picked up by the next call.
        for (Enumeration k = super.cachedProperties.keys(); k.hasMoreElements();) {
            String key = (String) k.nextElement();
            c.setProperty(key, super.cachedProperties.get(key));
        }
        c.setOperationName(new QName(super.service.getServiceName().getNamespaceURI(), op));
        c.setOperationStyle("rpc");
        c.setOperationUse("encoded");
        c.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
        c.setUseSOAPAction(true);
        // Every operation sends an empty SOAPAction.
        c.setSOAPActionURI("");
        for (int i = 0; i < names.length; i++) {
            // Only Boolean values are typed xsd:boolean. Everything else, null included, is sent
            // as xsd:string. The names and args arrays must have the same length.
            c.addParameter(names[i], args[i] instanceof Boolean ? XMLType.XSD_BOOLEAN : XMLType.XSD_STRING, ParameterMode.IN);
        }
        c.setReturnType(ret);
        return c.invoke(args);
    }
}
