/*
 * Builds SOAP clients for the compiler service. findCompiler fills in a /Compiler path when the
 * URL has none, then creates a stub through a locator configured from the clientconfig.wsdd
 * resource found next to this class. When the credentials carry a valid username, it attaches the
 * username and password as HTTP request headers.
 */
package com.zalvazo.compiler;

import com.zalvazo.manager.soap.Compiler;
import com.zalvazo.manager.soap.CompilerSOAPBindingStub;
import com.zalvazo.manager.soap.CompilerServiceLocator;
import com.zalvazo.toolbox.Credentials;
import com.zalvazo.util.IOConstants;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.rpc.ServiceException;

import org.apache.axis.configuration.FileProvider;

public class CompilerCache implements IOConstants {
  private static final Object mtx = new Object();

  private static URL defaultCompilerUrl = null;

  public static URL findDefaultManagerURL() {
    synchronized (mtx) {
      return defaultCompilerUrl;
    }
  }

  public static Compiler findCompiler(URL compilerUrl, Credentials creds)
      throws ServiceException {
    if (compilerUrl.getPath().equals("") || compilerUrl.getPath().equals("/")) {
      try {
        compilerUrl = new URL(compilerUrl.getProtocol() + "://"
            + compilerUrl.getHost() + ":" + compilerUrl.getPort() + "/Compiler");
      } catch (MalformedURLException e) {
        throw new ServiceException("Could not rewrite Compiler URL from `"
            + compilerUrl + "'");
      }
    }
    Compiler ret = new CompilerServiceLocator(new FileProvider(CompilerCache.class.getResourceAsStream("clientconfig.wsdd"))).getCompiler(compilerUrl);
    if (creds != null && creds.isUsernameValid()) {
      // The cast assumes the locator returned its SOAP binding stub, whose _setProperty sets
      // transport options.
      CompilerSOAPBindingStub stub = (CompilerSOAPBindingStub)ret;
      Hashtable myHeaders = new Hashtable();
      myHeaders.put(X_C8_USERNAME, creds.getUsername());
      myHeaders.put(X_C8_PASSWORD, creds.getPassword());
      stub._setProperty("HTTP-Request-Headers", myHeaders);
    }
    return ret;
  }

}
