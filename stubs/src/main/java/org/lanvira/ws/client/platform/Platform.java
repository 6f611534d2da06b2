/*
 * Stand-in for the cluster maker's client library (which cannot be had): a cluster reached at
 * protocol://host:port (its ESP), handing out the web-service clients. All calls go over HTTP
 * as JSON; the wire format is written down in org.lanvira.ws.client.utils.Connection.
 */
package org.lanvira.ws.client.platform;

import org.lanvira.ws.client.HPCCWsClient;
import org.lanvira.ws.client.HPCCWsDFUClient;
import org.lanvira.ws.client.HPCCWsTopologyClient;
import org.lanvira.ws.client.HPCCWsWorkUnitsClient;
import org.lanvira.ws.client.utils.Connection;

public class Platform
{
	private final Connection connection;

	private Platform(Connection connection)
	{
		this.connection = connection;
	}

	public static Platform get(String protocol, String host, Integer port, String user, String pwd)
	{
		Connection connection = new Connection(protocol, host, String.valueOf(port));
		connection.setEncodedCredentials(Connection.encode(user, pwd));
		return new Platform(connection);
	}

	public HPCCWsClient getHPCCWSClient()
	{
		return new HPCCWsClient(connection);
	}

	public HPCCWsDFUClient getWsDfuClient()
	{
		return new HPCCWsDFUClient(connection);
	}

	public HPCCWsWorkUnitsClient getWsWorkunitsClient()
	{
		return new HPCCWsWorkUnitsClient(connection);
	}

	public HPCCWsTopologyClient getWsTopologyClient()
	{
		return new HPCCWsTopologyClient();
	}
}
