/*
 * Stand-in for the cluster maker's client library (which cannot be had): the HTTP transport
 * that every client stand-in uses to reach the cluster's ESP web services. The stand-in
 * server in org.lanvira.ws.stub answers the other end.
 *
 * Wire format (both ends are stand-ins, so it is ours):
 *
 * Request:  POST <protocol>://<host>:<port>/<Service>/<Method>.json, body a JSON object, header
 *           Authorization: Basic <base64 user:pwd> when credentials are set (any are accepted).
 *           GET works too: the query parameters are read as string fields of the request.
 * Answer:   HTTP 200 and a JSON object. A failed call answers
 *               {"Exceptions":[{"Code":20052,"Message":"Workunit W1 not found"}, ...]}
 *           which the client throws as an ArrayOfEspException. Any other status is an IOException.
 *
 * Service/Method                     request                          answer
 * WsTopology/TpGroupQuery            {}                               {"Groups":["thor","hthor","roxie"]}
 * WsWorkunits/WUSubmit               {"Action":"run"|"compile",       {"Workunit":WU}
 *                                     "Ecl","Cluster","Jobname",
 *                                     "NamedValues":{..},"DebugValues":{..}}
 * WsWorkunits/WUInfo                 {"Wuid"}                         {"Workunit":WU}, or exception 20052
 * WsWorkunits/WUQuery                {"Wuid","Jobname","Cluster",     {"Workunits":[WU,..]} newest first;
 *                                     "Owner"} all optional            Jobname may hold * wildcards
 * WsWorkunits/WUSyntaxCheckECL       {"Ecl","Cluster"}                {"Errors":[ECLException,..]} ([] = clean)
 * WsDfu/DFUFileView                  {"Scope"} (no ~; "" = root)      {"Files":[FILE,..]}
 * WsDfu/DFUGetDataColumns            {"LogicalName"} (~ allowed)      {"Columns":[{"ColumnLabel","ColumnType"},..]}
 * WsAttributes/FindAttributes        {"ModuleName","AttributeName",   {"Attributes":[ATTR,..]}
 *                                     "Type"} all optional
 * WsAttributes/GetAttribute          {"ModuleName","AttributeName",   {"Attribute":ATTR with "Text"}
 *                                     "Type"}
 * WsAttributes/CreateAttribute       {"ModuleName","AttributeName",   {"Attribute":ATTR}; fails if it
 *   and WsAttributes/SaveAttribute    "Type","Text","Description"}     exists / does not exist
 * WsAttributes/DeleteAttribute       {"ModuleName","AttributeName",   {}; fails if it does not exist
 *                                     "Type"}
 *
 * WU   = {"Wuid":"W20240101-120000[-001]","State":"completed"|"failed"|"compiled","Jobname","Owner",
 *         "Cluster","Action","Ecl","NamedValues","DebugValues","Exceptions":[ECLException,..]}
 * ECLException = {"Severity":"Error","Message","FileName","LineNo","Column"}
 * FILE = {"Name":"a::b::f","Directory":"","ClusterName","Owner","Modified","IsSuperfile",
 *         "IsCompressed","IntRecordCount"}, or a sub-scope {"Name":"","Directory":"c"}
 * ATTR = {"ModuleName","Name","Type":"ecl"|"dud"|"cmp"|..,"ModifiedDate":"yyyy-MM-ddTHH:mm:ssZ",
 *         "Description"}; a null Type means "ecl" except in FindAttributes, where it means any.
 */
package org.lanvira.ws.client.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.lanvira.ws.client.gen.wsworkunits.v1_46.ArrayOfEspException;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.EspException;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class Connection
{
	private final String baseUrl;
	private String encodedCredentials;

	public Connection(String protocol, String host, String port)
	{
		baseUrl = protocol + "://" + host + ":" + port + "/";
	}

	/** base64 of "user:password", or null for no Authorization header */
	public void setEncodedCredentials(String encodedCredentials)
	{
		this.encodedCredentials = encodedCredentials;
	}

	public static String encode(String user, String pwd)
	{
		if (user == null || user.isEmpty())
			return null;
		String creds = user + ":" + (pwd == null ? "" : pwd);
		return Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8));
	}

	/** POSTs the request to Service/Method.json and returns the answer; ESP exceptions are thrown. */
	public JSONObject call(String service, String method, JSONObject request) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection) new URL(baseUrl + service + "/" + method + ".json").openConnection();
		http.setConnectTimeout(15000);
		http.setReadTimeout(60000);
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		if (encodedCredentials != null)
			http.setRequestProperty("Authorization", "Basic " + encodedCredentials);
		try (OutputStream out = http.getOutputStream()) {
			out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
		int status = http.getResponseCode();
		InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
		String body = "";
		if (in != null) {
			try (in) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				in.transferTo(buf);
				body = buf.toString(StandardCharsets.UTF_8);
			}
		}
		Object parsed = body.isEmpty() ? null : JSONValue.parse(body);
		if (parsed instanceof JSONObject) {
			JSONObject answer = (JSONObject) parsed;
			JSONArray exceptions = (JSONArray) answer.get("Exceptions");
			if (exceptions != null && !exceptions.isEmpty()) {
				EspException[] list = new EspException[exceptions.size()];
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < list.length; i++) {
					JSONObject ex = (JSONObject) exceptions.get(i);
					list[i] = new EspException(String.valueOf(ex.get("Message")));
					if (i > 0)
						text.append(", ");
					text.append(ex.get("Code")).append(": ").append(ex.get("Message"));
				}
				throw new ArrayOfEspException(service + "/" + method + ": " + text, list);
			}
			if (status == 200)
				return answer;
		}
		throw new IOException(service + "/" + method + " answered HTTP " + status + ": " + body);
	}
}
