/*
 * Stand-in for the cluster maker's client library (which cannot be had): the WsDfu client,
 * listing a scope's logical files and sub-scopes and giving the columns of a logical file.
 * Wire format: see org.lanvira.ws.client.utils.Connection.
 */
package org.lanvira.ws.client;

import java.util.ArrayList;

import org.lanvira.ws.client.gen.wsdfu.v1_29.DFUDataColumn;
import org.lanvira.ws.client.gen.wsdfu.v1_29.DFULogicalFile;
import org.lanvira.ws.client.utils.Connection;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class HPCCWsDFUClient
{
	private final Connection connection;

	public HPCCWsDFUClient(Connection connection)
	{
		this.connection = connection;
	}

	/** The cluster name and the field separator are not needed by the stand-in cluster and are not sent. */
	public ArrayList<DFUDataColumn> getDatasetFields(String logicalName, String clusterName, String fieldSeparator) throws Exception
	{
		JSONObject request = new JSONObject();
		request.put("LogicalName", logicalName);
		JSONArray columns = (JSONArray) connection.call("WsDfu", "DFUGetDataColumns", request).get("Columns");
		ArrayList<DFUDataColumn> result = new ArrayList<DFUDataColumn>();
		for (Object o : columns) {
			JSONObject c = (JSONObject) o;
			result.add(new DFUDataColumn((String) c.get("ColumnLabel"), (String) c.get("ColumnType")));
		}
		return result;
	}

	public DFULogicalFile[] getFiles(String scope) throws Exception
	{
		JSONObject request = new JSONObject();
		request.put("Scope", scope);
		JSONArray files = (JSONArray) connection.call("WsDfu", "DFUFileView", request).get("Files");
		DFULogicalFile[] result = new DFULogicalFile[files.size()];
		for (int i = 0; i < result.length; i++) {
			JSONObject f = (JSONObject) files.get(i);
			Number count = (Number) f.get("IntRecordCount");
			result[i] = new DFULogicalFile((String) f.get("Name"), (String) f.get("Directory"), (String) f.get("ClusterName"),
					(String) f.get("Owner"), (String) f.get("Modified"), (Boolean) f.get("IsSuperfile"),
					(Boolean) f.get("IsCompressed"), count == null ? null : count.longValue());
		}
		return result;
	}
}
