/*
 * Declares a service that returns manager clients, either at its stated default address or at a
 * caller-given URL.
 */
package com.zalvazo.manager.soap;

import java.net.URL;

/**
 * Coral8 Manager service
 *
 */
public interface ManagerService extends javax.xml.rpc.Service {
    public String getManagerAddress();

    public com.zalvazo.manager.soap.Manager getManager() throws javax.xml.rpc.ServiceException;

    public com.zalvazo.manager.soap.Manager getManager(URL portAddress) throws javax.xml.rpc.ServiceException;
}
