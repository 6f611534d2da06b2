/*
 * JAX-RPC service contract that hands out WsDfuServiceSoap stubs, either without arguments or
 * bound to a caller-supplied endpoint URL.
 */
package org.lanvira.ws.client.gen.wsdfu.v1_24;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface WsDfu extends Service {

    public String getWsDfuServiceSoapAddress();

    public WsDfuServiceSoap getWsDfuServiceSoap() throws ServiceException;

    /**
     * Takes the endpoint explicitly; stub creation failures surface as ServiceException.
     */
    public WsDfuServiceSoap getWsDfuServiceSoap(URL portAddress) throws ServiceException;
}
