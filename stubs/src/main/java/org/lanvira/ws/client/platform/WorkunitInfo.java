/*
 * Stand-in for the cluster maker's client library (which cannot be had): a workunit, both the
 * one the project fills in to submit ECL and the one the WsWorkunits client hands back.
 * Equal when the wuids are equal.
 */
package org.lanvira.ws.client.platform;

import java.util.Map;
import java.util.Objects;

import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLException;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLWorkunit;

public class WorkunitInfo
{
	private String wuid;
	private String state;
	private String jobname;
	private String owner;
	private String cluster;
	private ECLException[] exceptions;

	private String ecl;
	private int maxMonitorMillis;
	private int sleepMillis;
	private int resultCount; // kept only: the stand-in cluster returns no results
	private Map<String, String> debugValues;
	private Map<String, String> namedValues;

	public WorkunitInfo()
	{
	}

	public WorkunitInfo(ECLWorkunit wu)
	{
		if (wu == null)
			return;
		wuid = wu.getWuid();
		state = wu.getState();
		jobname = wu.getJobname();
		owner = wu.getOwner();
		cluster = wu.getCluster();
		exceptions = wu.getExceptions();
	}

	public String getWuid()
	{
		return wuid;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getJobname()
	{
		return jobname;
	}

	public void setJobname(String jobname)
	{
		this.jobname = jobname;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getCluster()
	{
		return cluster;
	}

	public void setCluster(String cluster)
	{
		this.cluster = cluster;
	}

	public ECLException[] getExceptions()
	{
		return exceptions;
	}

	public void setExceptions(ECLException[] exceptions)
	{
		this.exceptions = exceptions;
	}

	public String getECL()
	{
		return ecl;
	}

	public void setECL(String ecl)
	{
		this.ecl = ecl;
	}

	public int getMaxMonitorMillis()
	{
		return maxMonitorMillis;
	}

	public void setMaxMonitorMillis(int maxMonitorMillis)
	{
		this.maxMonitorMillis = maxMonitorMillis;
	}

	public int getSleepMillis()
	{
		return sleepMillis;
	}

	public void setSleepMillis(int sleepMillis)
	{
		this.sleepMillis = sleepMillis;
	}

	public void setResultCount(int resultCount)
	{
		this.resultCount = resultCount;
	}

	public Map<String, String> getDebugValues()
	{
		return debugValues;
	}

	public void setDebugValues(Map<String, String> debugValues)
	{
		this.debugValues = debugValues;
	}

	public Map<String, String> getNamedValues()
	{
		return namedValues;
	}

	public void setNamedValues(Map<String, String> namedValues)
	{
		this.namedValues = namedValues;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof WorkunitInfo && Objects.equals(wuid, ((WorkunitInfo) o).wuid);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(wuid);
	}
}
