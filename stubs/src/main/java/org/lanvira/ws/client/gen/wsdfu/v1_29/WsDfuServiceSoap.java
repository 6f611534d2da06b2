/*
 * Stand-in for the cluster maker's generated client type (the library cannot be had):
 * the SOAP port type named by WsDfu.java; nothing calls it, so it has no members.
 */
package org.lanvira.ws.client.gen.wsdfu.v1_29;

public interface WsDfuServiceSoap extends java.rmi.Remote
{
}
