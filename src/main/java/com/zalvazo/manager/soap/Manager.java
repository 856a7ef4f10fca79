package com.zalvazo.manager.soap;

import java.rmi.RemoteException;

/**
 * Coral8 Manager service
 *
 */
public interface Manager extends java.rmi.Remote {

    /**
     * Resolve a URI.
     */
    public String resolveUri(String aaa, String uri) throws RemoteException;

		/**
		 * Resolve a URI, returning the result in a contextual form.
		 */
    public String resolveUriX(String aaa, String uri) throws RemoteException;

    /**
     * Execute an admin command on the Manager
     */
    public void executeCommand(String aaa, String line) throws RemoteException;

    /**
     *	Get a Type Descriptor of an object.
     */
    public String getTD(String aaa) throws RemoteException;

    /**
     * Return the current program state of an application
     */
    public String getCurrentProgramState(String workspace, String application, String aaa) throws RemoteException;

    /**
     * Get a status overview of the manager.
     */
    public String getManagerStatus() throws RemoteException;

    /**
     * Get a report on the adapters
     */
    public String getAdapterInfo() throws RemoteException;

    /**
     * Get a report on the user-defined functions
     */
    public String getUserDefinedFunctionInfo() throws RemoteException;

    /**
     * Get the status of a container
     */
    public String getContainerStatus(String container) throws RemoteException;

    /**
     * Return the module state of a module
     */
    public String getModuleStatus(String workspace, String application, String ccx) throws RemoteException;

    /**
     * Return the status of a workspace.
     */
    public String getWorkspaceStatus(String workspace, boolean verbose) throws RemoteException;

    /**
     * Return the status of an application.
     */
    public String getApplicationStatus(String workspace, String app, boolean verbose) throws RemoteException;

    /**
     * Create a new workspace
     */
    public void createWorkspace(String aaa) throws RemoteException;

    /**
     * Destroy a workspace
     */

    public void destroyWorkspace(boolean flagClientPrivWorkspace, String workspace) throws RemoteException;

}
