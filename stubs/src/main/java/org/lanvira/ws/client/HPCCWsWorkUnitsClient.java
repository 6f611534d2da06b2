/*
 * Stand-in for the cluster maker's client library (which cannot be had): the WsWorkunits client,
 * submitting ECL as workunits (run or compile), querying them by id or job name, checking ECL
 * syntax. Wire format: see org.lanvira.ws.client.utils.Connection.
 */
package org.lanvira.ws.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLException;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLWorkunit;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUQueryResponse;
import org.lanvira.ws.client.platform.WorkunitInfo;
import org.lanvira.ws.client.utils.Connection;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class HPCCWsWorkUnitsClient
{
	/** states after which a workunit does not change any more */
	private static final List<String> FINAL_STATES = Arrays.asList("completed", "failed", "aborted", "compiled");

	private final Connection connection;

	public HPCCWsWorkUnitsClient(Connection connection)
	{
		this.connection = connection;
	}

	/** Workunits whose job name matches the pattern (* is a wildcard), newest first; null filters are left out. */
	public ArrayList<WorkunitInfo> getWorkunits(String jobnamePattern, String owner, String cluster) throws Exception
	{
		ArrayList<WorkunitInfo> result = new ArrayList<WorkunitInfo>();
		for (ECLWorkunit wu : query(null, jobnamePattern, cluster, owner))
			result.add(new WorkunitInfo(wu));
		return result;
	}

	/** Only the wuid, job name and cluster filters are used; the project leaves the others null. */
	public WUQueryResponse workUnitUQuery(String wuid, String jobname, String cluster, Object unused4, Object unused5,
			Object unused6, Object unused7, Object unused8, Object unused9, Object unused10, Object unused11,
			Object unused12, Object unused13, Object unused14, Object unused15) throws Exception
	{
		return new WUQueryResponse(query(wuid, jobname, cluster, null));
	}

	/** Submits the ECL to run, waits (sleepMillis apart, maxMonitorMillis at most) until it ends, returns its wuid. */
	public String createAndRunWUFromECLAndGetWUID(WorkunitInfo wu) throws Exception
	{
		return submit(wu, "run").getWuid();
	}

	/** Submits the ECL to compile only and waits as above. */
	public WorkunitInfo compileWUFromECL(WorkunitInfo wu) throws Exception
	{
		return submit(wu, "compile");
	}

	/** Throws (an ArrayOfEspException) for an unknown wuid, never returns null. */
	public WorkunitInfo getWUInfo(String wuid) throws Exception
	{
		JSONObject request = new JSONObject();
		request.put("Wuid", wuid);
		return new WorkunitInfo(toWorkunit((JSONObject) connection.call("WsWorkunits", "WUInfo", request).get("Workunit")));
	}

	/** null when the ECL is clean, otherwise its errors */
	public ECLException[] syntaxCheckECL(String ecl, String cluster) throws Exception
	{
		JSONObject request = new JSONObject();
		request.put("Ecl", ecl);
		request.put("Cluster", cluster);
		ECLException[] errors = toExceptions((JSONArray) connection.call("WsWorkunits", "WUSyntaxCheckECL", request).get("Errors"));
		return errors == null || errors.length == 0 ? null : errors;
	}

	/** completed, failed, aborted or compiled */
	public boolean isWorkunitComplete(String wuid) throws Exception
	{
		return FINAL_STATES.contains(getWUInfo(wuid).getState().toLowerCase());
	}

	public boolean isWorkunitFailed(String wuid) throws Exception
	{
		return "failed".equalsIgnoreCase(getWUInfo(wuid).getState());
	}

	private WorkunitInfo submit(WorkunitInfo wu, String action) throws Exception
	{
		JSONObject request = new JSONObject();
		request.put("Action", action);
		request.put("Ecl", wu.getECL());
		request.put("Cluster", wu.getCluster());
		request.put("Jobname", wu.getJobname());
		request.put("NamedValues", wu.getNamedValues());
		request.put("DebugValues", wu.getDebugValues());
		String wuid = (String) ((JSONObject) connection.call("WsWorkunits", "WUSubmit", request).get("Workunit")).get("Wuid");

		long end = System.currentTimeMillis() + wu.getMaxMonitorMillis();
		WorkunitInfo info = getWUInfo(wuid);
		while (!FINAL_STATES.contains(info.getState().toLowerCase()) && System.currentTimeMillis() < end) {
			Thread.sleep(Math.max(wu.getSleepMillis(), 1));
			info = getWUInfo(wuid);
		}
		return info;
	}

	private ECLWorkunit[] query(String wuid, String jobname, String cluster, String owner) throws Exception
	{
		JSONObject request = new JSONObject();
		request.put("Wuid", wuid);
		request.put("Jobname", jobname);
		request.put("Cluster", cluster);
		request.put("Owner", owner);
		JSONArray list = (JSONArray) connection.call("WsWorkunits", "WUQuery", request).get("Workunits");
		ECLWorkunit[] result = new ECLWorkunit[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = toWorkunit((JSONObject) list.get(i));
		return result;
	}

	private static ECLWorkunit toWorkunit(JSONObject wu)
	{
		return new ECLWorkunit((String) wu.get("Wuid"), (String) wu.get("State"), (String) wu.get("Jobname"),
				(String) wu.get("Owner"), (String) wu.get("Cluster"), toExceptions((JSONArray) wu.get("Exceptions")));
	}

	/** null for no list */
	private static ECLException[] toExceptions(JSONArray list)
	{
		if (list == null)
			return null;
		ECLException[] result = new ECLException[list.size()];
		for (int i = 0; i < result.length; i++) {
			JSONObject e = (JSONObject) list.get(i);
			result[i] = new ECLException((String) e.get("Severity"), (String) e.get("Message"), (String) e.get("FileName"),
					toInteger(e.get("LineNo")), toInteger(e.get("Column")));
		}
		return result;
	}

	private static Integer toInteger(Object n)
	{
		return n == null ? null : ((Number) n).intValue();
	}
}
