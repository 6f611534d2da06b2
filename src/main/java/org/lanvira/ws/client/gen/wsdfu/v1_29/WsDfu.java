/*
 * JAX-RPC service contract yielding WsDfuServiceSoap port stubs, with an overload that targets an
 * explicit endpoint URL.
 */
package org.lanvira.ws.client.gen.wsdfu.v1_29;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface WsDfu extends Service {

    /**
     * Reports the SOAP endpoint address as a plain string.
     */
    public String getWsDfuServiceSoapAddress();

    public WsDfuServiceSoap getWsDfuServiceSoap() throws ServiceException;

    public WsDfuServiceSoap getWsDfuServiceSoap(URL portAddress) throws ServiceException;
}
