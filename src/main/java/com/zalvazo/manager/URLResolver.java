package com.zalvazo.manager;

import com.zalvazo.client.Client;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

/**
 * Static helpers that delegate URL resolution to Client
 * 
 */
public class URLResolver {

	/**
	 * Passes null as the first Client argument in every overload here.
	 */
	public static URL resolveToHttp(String ccxUrl, URL mgrUrl) throws Exception{
		return Client.resolveToHttp(null, ccxUrl, mgrUrl);
	}
	
	public static URL preprocessUriToResolve(String ccxUrl, URL mgrUrl) throws MalformedURLException{
		return Client.preprocessUriToResolve(ccxUrl, mgrUrl);
	}
	
	/**
	 * resolve the URI to an http URL
	 * 
	 * @param ccxUrl
	 * @return the resolved URL
	 * @throws Exception
	 */
	public static URL resolveToHttp(String ccxUrl) throws Exception {
		// Resolves without an explicit manager URL, leaving the choice of manager to Client.
		return Client.resolveToHttp(null, ccxUrl);
	}
	

	/**
	 * resolve the URI and return the list of resolved uri's all of the ccx.jar
	 * type
	 * 
	 * @param ccxUrl
	 * @return the list of resolved uri's (all .ccx.jar)
	 * @throws Exception
	 */
	public static List resolveUriXToCcl(String ccxUrl) throws Exception {
		// Same as the two-argument form but without choosing a manager.
		return Client.resolveUriXToCcl(null, ccxUrl);
	}

	/**
	 * resolve the URI and return the list of resolved uri's all of the ccx.jar
	 * type
	 * using mgrUrl to decide which manager to resolve with
	 * 
	 *  
	 * @param ccxUrl
	 * @param mgrUrl
	 * @return list of CCL (.ccx.jar uris)
	 * @throws Exception
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public static List resolveUriXToCcl(String ccxUrl, URL mgrUrl)
	throws Exception, ServiceException, RemoteException {
        return Client.resolveUriXToCcl(null,ccxUrl, mgrUrl);
	}

}
