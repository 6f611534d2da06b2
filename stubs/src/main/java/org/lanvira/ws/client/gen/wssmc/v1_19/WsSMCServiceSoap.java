/*
 * Stand-in for the cluster maker's generated client type (the library cannot be had):
 * the SOAP port type named by WsSMC.java; nothing calls it, so it has no members.
 */
package org.lanvira.ws.client.gen.wssmc.v1_19;

public interface WsSMCServiceSoap extends java.rmi.Remote
{
}
