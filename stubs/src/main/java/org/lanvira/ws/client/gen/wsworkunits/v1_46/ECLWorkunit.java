/*
 * Stand-in for the cluster maker's generated client type (the library cannot be had):
 * a workunit as the WsWorkunits service describes it (element of WUQueryResponse,
 * and what platform.WorkunitInfo is built from).
 */
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class ECLWorkunit
{
	private final String wuid;
	private final String state;
	private final String jobname;
	private final String owner;
	private final String cluster;
	private final ECLException[] exceptions;

	public ECLWorkunit(String wuid, String state, String jobname, String owner, String cluster, ECLException[] exceptions)
	{
		this.wuid = wuid;
		this.state = state;
		this.jobname = jobname;
		this.owner = owner;
		this.cluster = cluster;
		this.exceptions = exceptions;
	}

	public String getWuid()
	{
		return wuid;
	}

	public String getState()
	{
		return state;
	}

	public String getJobname()
	{
		return jobname;
	}

	public String getOwner()
	{
		return owner;
	}

	public String getCluster()
	{
		return cluster;
	}

	public ECLException[] getExceptions()
	{
		return exceptions;
	}
}
