/*
 * Stand-in for the cluster maker's client library (which cannot be had): the WsTopology client.
 * The project only keeps it (the cluster groups come from HPCCWsClient), so it has no calls.
 */
package org.lanvira.ws.client;

public class HPCCWsTopologyClient
{
}
