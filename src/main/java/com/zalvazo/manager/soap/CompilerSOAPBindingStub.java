/*
 * Client side of the remote compile operation: compile sends its five string arguments as one
 * rpc/encoded SOAP call through the shared base stub and returns the reply as a string.
 */
package com.zalvazo.manager.soap;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.XMLType;

/**
 * Axis client stub of the Compiler service.
 */
public class CompilerSOAPBindingStub extends SOAPBindingStub implements Compiler {

    public CompilerSOAPBindingStub(URL endpoint, javax.xml.rpc.Service service) throws AxisFault {
        super(endpoint, service);
    }

    public String compile(String inFileName, String output, String options, String moduleName, String workspace)
        throws RemoteException {
        // The part names must stay in the same order as the values, since the base pairs names[i]
        // with args[i].
        return (String) call("compile", new String[] { "inFileName", "output", "options", "moduleName", "workspace" },
            new Object[] { inFileName, output, options, moduleName, workspace }, XMLType.XSD_STRING);
    }
}
