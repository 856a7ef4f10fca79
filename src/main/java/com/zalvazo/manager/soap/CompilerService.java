/*
 * Declares a service that returns compiler clients, either at its stated default address or at a
 * caller-given URL.
 */
package com.zalvazo.manager.soap;

import java.net.URL;

public interface CompilerService extends javax.xml.rpc.Service {
    public String getCompilerAddress();

    public com.zalvazo.manager.soap.Compiler getCompiler() throws javax.xml.rpc.ServiceException;

    public com.zalvazo.manager.soap.Compiler getCompiler(URL portAddress) throws javax.xml.rpc.ServiceException;
}
