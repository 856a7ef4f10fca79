package com.zalvazo.manager.soap;

import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.EngineConfiguration;

/**
 * Axis service locator for the Compiler port; holds a mutable endpoint address and port name, so
 * an instance should not be shared across threads that change them.
 */
public class CompilerServiceLocator extends org.apache.axis.client.Service implements com.zalvazo.manager.soap.CompilerService {

    public CompilerServiceLocator() {
    }


    /**
     * Builds the engine from the given configuration, as CompilerCache does with
     * clientconfig.wsdd.
     */
    public CompilerServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public CompilerServiceLocator(String wsdlLoc, QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for Compiler
    private String Compiler_address = "http://localhost:6789/Compiler";

    /**
     * Gets the Compiler endpoint address.
     */
    public String getCompilerAddress() {
        return Compiler_address;
    }

    // WSDD service name, used as the port name of created stubs
    private String CompilerWSDDServiceName = "Compiler";
    
	/**
	 * Gets the WSDD Service Name.
	 */
	public String getCompilerWSDDServiceName() {
		return CompilerWSDDServiceName;
	}

	/**
	 * Sets the WSDD Service Name.
	 */
	public void setCompilerWSDDServiceName(String name) {
		CompilerWSDDServiceName = name;
	}
	 /**
	  * Uses the stored address, which defaults to localhost:6789; a malformed stored address
	  * surfaces as ServiceException.
	  */
	 public com.zalvazo.manager.soap.Compiler getCompiler() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(Compiler_address);
        } catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getCompiler(endpoint);
    }

    /**
     * Returns null instead of throwing when the stub cannot be created, so callers must check the
     * result.
     */
    public com.zalvazo.manager.soap.Compiler getCompiler(URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            CompilerSOAPBindingStub _stub = new CompilerSOAPBindingStub(portAddress, this);
            // The port name follows the WSDD service name, so setCompilerWSDDServiceName must be
            // called before this to take effect.
            _stub.setPortName(getCompilerWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Set the endpoint address for Compiler
     */
    public void setCompilerEndpointAddress(String address) {
        Compiler_address = address;
    }


    /**
     * For the given interface, gets the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Only Compiler and its subtypes are served; any other interface falls through to the
            // exception below.
            if (com.zalvazo.manager.soap.Compiler.class.isAssignableFrom(serviceEndpointInterface)) {
                CompilerSOAPBindingStub _stub = new CompilerSOAPBindingStub(new java.net.URL(Compiler_address), this);
                _stub.setPortName(getCompilerWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, gets the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // With no port name, lookup goes by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so the namespace of the QName is ignored.
        if ("Compiler".equals(inputPortName)) {
            return getCompiler();
        }
        else  {
            // Other port names still get a Compiler stub, relabelled with the requested port name;
            // an unsupported interface throws first.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("urn:coral8.com:Compiler", "CompilerService");
    }

    /**
     * Created lazily on the first call to getPorts and reused afterwards.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("urn:coral8.com:Compiler", "Compiler"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws javax.xml.rpc.ServiceException {
        // Only "Compiler" is accepted; the name is matched case-sensitively.
        if ("Compiler".equals(portName)) {
            setCompilerEndpointAddress(address);
        }
        else
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws javax.xml.rpc.ServiceException {
        // Throws NullPointerException when portName is null.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
