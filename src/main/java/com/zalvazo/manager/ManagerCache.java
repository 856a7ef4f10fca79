package com.zalvazo.manager;

import com.zalvazo.manager.soap.Manager;
import com.zalvazo.manager.soap.ManagerSOAPBindingStub;
import com.zalvazo.manager.soap.ManagerServiceLocator;
import com.zalvazo.toolbox.Credentials;
import com.zalvazo.util.IOConstants;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.rpc.ServiceException;

import org.apache.axis.configuration.FileProvider;

/**
 * Utility methods to create and find connections to the Coral8 Manager service
 */
public class ManagerCache implements IOConstants {
  /**
   * Guards defaultMgrUrl so readers and setDefaultManagerURL see a consistent value.
   */
  private static final Object mtx = new Object();

  private static URL defaultMgrUrl = null;

  public static URL findDefaultManagerURL() {
    synchronized (mtx) {
      return defaultMgrUrl;
    }
  }

  /**
   * Swaps in the new default and returns the previous one, which may be null; null is accepted and
   * clears the default.
   */
  public static URL setDefaultManagerURL(URL url) {
    synchronized (mtx) {
      URL ret = defaultMgrUrl;
      defaultMgrUrl = url;
      return ret;
    }
  }

  /**
   * Create a Manager SOAP client for a URL and Credentials.
   * 
   * @param mgrUrl the manager URL; an empty path is rewritten to /Manager
   * @param creds credentials sent as HTTP headers when the username is valid
   * @return a Manager client for the given url
   * @throws ServiceException if the URL cannot be rewritten
   */
  public static Manager findManager(URL mgrUrl, Credentials creds)
      throws ServiceException {
    if (mgrUrl.getPath().equals("") || mgrUrl.getPath().equals("/")) {
      try {
        // A URL with no explicit port yields getPort() of -1, which ends up in the rewritten
        // string as ":-1".
        mgrUrl = new URL(mgrUrl.getProtocol() + "://" + mgrUrl.getHost() + ":"
            + mgrUrl.getPort() + "/Manager");
      } catch (MalformedURLException e) {
        throw new ServiceException("Could not rewrite Manager URL from `"
            + mgrUrl + "'");
      }
    }
    // Each call builds a fresh locator from clientconfig.wsdd loaded next to this class; a missing
    // resource gives a null stream to FileProvider.
    Manager ret = new ManagerServiceLocator(new FileProvider(ManagerCache.class.getResourceAsStream("clientconfig.wsdd"))).getManager(mgrUrl);
    if (creds != null && creds.isUsernameValid()) {
      // Safe only while getManager(URL) returns its stub; it returns null when stub creation
      // fails.
      ManagerSOAPBindingStub stub = (ManagerSOAPBindingStub)ret;
      Hashtable myHeaders = new Hashtable();
      myHeaders.put(X_C8_USERNAME, creds.getUsername());
      myHeaders.put(X_C8_PASSWORD, creds.getPassword());
      stub._setProperty("HTTP-Request-Headers", myHeaders);
    }
    return ret;
  }

}
