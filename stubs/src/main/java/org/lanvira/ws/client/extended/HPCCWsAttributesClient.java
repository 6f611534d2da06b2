/*
 * Stand-in for the cluster maker's client library (which cannot be had): the WsAttributes client
 * of the cluster's attribute store (find by type, text, exists, create, update, delete).
 * A null type means plain ECL ("ecl"), except in findItems where it means any type.
 * Wire format: see org.lanvira.ws.client.utils.Connection.
 */
package org.lanvira.ws.client.extended;

import org.lanvira.ws.client.gen.extended.wsattributes.v1_21.ECLAttribute;
import org.lanvira.ws.client.utils.Connection;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class HPCCWsAttributesClient
{
	private final Connection connection;

	public HPCCWsAttributesClient(Connection connection)
	{
		this.connection = connection;
	}

	/** Module, name and type filter the store when not null; the project leaves the last three null and they are not used. */
	public ECLAttribute[] findItems(String moduleName, String attributeName, String type, Object unused4, Object unused5,
			Object unused6) throws Exception
	{
		JSONArray list = (JSONArray) connection.call("WsAttributes", "FindAttributes", request(moduleName, attributeName, type))
				.get("Attributes");
		ECLAttribute[] result = new ECLAttribute[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = toAttribute((JSONObject) list.get(i));
		return result;
	}

	/** Throws (an ArrayOfEspException) when there is no such attribute. */
	public String getAttributeText(String moduleName, String attributeName, String type) throws Exception
	{
		JSONObject attribute = (JSONObject) connection.call("WsAttributes", "GetAttribute", request(moduleName, attributeName, ecl(type)))
				.get("Attribute");
		return (String) attribute.get("Text");
	}

	public boolean attributeExists(String moduleName, String attributeName, String type) throws Exception
	{
		return findItems(moduleName, attributeName, ecl(type), null, null, null).length > 0;
	}

	/** Fails when the attribute does not exist. The stand-in store keeps no check-out state, so checkin is not used. */
	public ECLAttribute updateAttribute(String moduleName, String attributeName, String type, String text, boolean checkin,
			String description) throws Exception
	{
		return save("SaveAttribute", moduleName, attributeName, type, text, description);
	}

	/** Fails when the attribute exists already. checkin as in updateAttribute. */
	public ECLAttribute createAttribute(String moduleName, String attributeName, String type, String text, boolean checkin,
			String description) throws Exception
	{
		return save("CreateAttribute", moduleName, attributeName, type, text, description);
	}

	/** Fails when the attribute does not exist. */
	public void deleteAttribute(String moduleName, String attributeName, String type) throws Exception
	{
		connection.call("WsAttributes", "DeleteAttribute", request(moduleName, attributeName, ecl(type)));
	}

	private ECLAttribute save(String method, String moduleName, String attributeName, String type, String text,
			String description) throws Exception
	{
		JSONObject request = request(moduleName, attributeName, ecl(type));
		request.put("Text", text);
		request.put("Description", description);
		return toAttribute((JSONObject) connection.call("WsAttributes", method, request).get("Attribute"));
	}

	private static String ecl(String type)
	{
		return type == null ? "ecl" : type;
	}

	private static JSONObject request(String moduleName, String attributeName, String type)
	{
		JSONObject request = new JSONObject();
		request.put("ModuleName", moduleName);
		request.put("AttributeName", attributeName);
		request.put("Type", type);
		return request;
	}

	private static ECLAttribute toAttribute(JSONObject a)
	{
		return new ECLAttribute((String) a.get("ModuleName"), (String) a.get("Name"), (String) a.get("Type"),
				(String) a.get("ModifiedDate"));
	}
}
