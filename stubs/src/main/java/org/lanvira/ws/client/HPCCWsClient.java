/*
 * Stand-in for the cluster maker's client library (which cannot be had): the general client of
 * a cluster: its cluster groups (WsTopology/TpGroupQuery) and its attribute-store client.
 * Wire format: see org.lanvira.ws.client.utils.Connection.
 */
package org.lanvira.ws.client;

import org.lanvira.ws.client.extended.HPCCWsAttributesClient;
import org.lanvira.ws.client.utils.Connection;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class HPCCWsClient
{
	private final Connection connection;

	public HPCCWsClient(Connection connection)
	{
		this.connection = connection;
	}

	public String[] getAvailableClusterGroups() throws Exception
	{
		JSONArray groups = (JSONArray) connection.call("WsTopology", "TpGroupQuery", new JSONObject()).get("Groups");
		String[] names = new String[groups.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = String.valueOf(groups.get(i));
		return names;
	}

	public HPCCWsAttributesClient getWsAttributesClient()
	{
		return new HPCCWsAttributesClient(connection);
	}
}
