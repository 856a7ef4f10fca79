package com.zalvazo.manager.soap;

import java.rmi.RemoteException;

/**
 * Coral8 Compiler service
 *
 */
public interface Compiler extends java.rmi.Remote {

    /**
     * Compile a CCL source file
     */
    public String compile(String inFileName, String output, String options, String moduleName, String workspace) throws RemoteException;
}
