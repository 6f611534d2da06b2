/*
 * JAX-RPC service contract exposing the WsSMC SOAP endpoint address and factory methods for
 * WsSMCServiceSoap stubs.
 */
package org.lanvira.ws.client.gen.wssmc.v1_19;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface WsSMC extends Service {

    public String getWsSMCServiceSoapAddress();

    public WsSMCServiceSoap getWsSMCServiceSoap() throws ServiceException;

    /**
     * Overload binding the stub to the given endpoint URL.
     */
    public WsSMCServiceSoap getWsSMCServiceSoap(URL portAddress) throws ServiceException;
}
