package com.zalvazo.manager.soap;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Stub;

/**
 * Coral8 Manager service
 *
 */
public class ManagerServiceLocator extends org.apache.axis.client.Service implements com.zalvazo.manager.soap.ManagerService {

    public ManagerServiceLocator() {
    }


    /**
     * Lets callers supply the Axis engine configuration, as ManagerCache does with
     * clientconfig.wsdd.
     */
    public ManagerServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public ManagerServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for Manager
    private String Manager_address = "http://localhost:6789/Manager";

    /**
     * Gets the Manager endpoint address.
     */
    public String getManagerAddress() {
        return Manager_address;
    }

    // WSDD service name, used as the port name of created stubs
    private String ManagerWSDDServiceName = "Manager";

    /**
     * Gets the WSDD Service Name.
     */
    public String getManagerWSDDServiceName() {
        return ManagerWSDDServiceName;
    }

    /**
     * Sets the WSDD Service Name.
     */
    public void setManagerWSDDServiceName(String name) {
        ManagerWSDDServiceName = name;
    }

    /**
     * Uses the stored address, localhost:6789 by default; a malformed address is reported as
     * ServiceException.
     */
    public Manager getManager() throws ServiceException {
        URL endpoint;
        try {
            endpoint = new URL(Manager_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getManager(endpoint);
    }

    /**
     * Returns null rather than throwing on AxisFault; ManagerCache casts the result without
     * checking it.
     */
    public Manager getManager(URL portAddress) throws ServiceException {
        try {
            ManagerSOAPBindingStub _stub = new ManagerSOAPBindingStub(portAddress, this);
            // The WSDD service name becomes the stub's port name, so renaming it only affects
            // stubs created later.
            _stub.setPortName(getManagerWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Set the endpoint address for Manager
     */
    public void setManagerEndpointAddress(String address) {
        Manager_address = address;
    }


    /**
     * For the given interface, gets the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // Serves Manager and its subtypes only; other interfaces reach the exception after the
            // try.
            if (com.zalvazo.manager.soap.Manager.class.isAssignableFrom(serviceEndpointInterface)) {
                ManagerSOAPBindingStub _stub = new ManagerSOAPBindingStub(new URL(Manager_address), this);
                _stub.setPortName(getManagerWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, gets the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Matching uses the local part only, so any namespace is accepted.
        if ("Manager".equals(inputPortName)) {
            return getManager();
        }
        else  {
            // Unknown port names still yield a Manager stub renamed to that port, provided the
            // interface is supported.
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName("urn:coral8.com:Manager", "ManagerService");
    }

    /**
     * Built once on the first getPorts call; the set holds the single Manager port.
     */
    private HashSet ports = null;

    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("urn:coral8.com:Manager", "Manager"));
        }
        return ports.iterator();
    }

    /**
     * Set the endpoint address for the specified port name.
     */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        // Only the exact name "Manager" is accepted; anything else throws.
        if ("Manager".equals(portName)) {
            setManagerEndpointAddress(address);
        }
        else
{ // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
     * Set the endpoint address for the specified port name.
     */
    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // A null portName throws NullPointerException before the name check.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
