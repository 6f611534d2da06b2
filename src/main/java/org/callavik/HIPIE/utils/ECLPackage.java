/*
 * Holds the state of one ECL job: its job name, packaged ECL text, the command, a log, named
 * variables, a block of compile errors and the HPCC workunit it ran as. Callers fill it through
 * the setters. setWorkunit also rebuilds the HPCC error block from that workunit's exceptions, so
 * those errors follow the workunit that was set last.
 */
package org.callavik.HIPIE.utils;

import java.util.HashMap;
import java.util.Map;

import org.lanvira.ws.client.platform.WorkunitInfo;

public class ECLPackage {

	private String jobname;
	private String packagedEcl;
	private String eclCommand;
	private String log;
	/**
	 * getVariables and getNamedValues both return this same map, so a change made through either
	 * one is seen by the other.
	 */
	private Map<String, String> variables = new HashMap<String, String>();
	private ErrorBlock compileErrors = new ErrorBlock();
	private ErrorBlock hpccErrors = new ErrorBlock();
	private WorkunitInfo workunit;

	public String getJobname() {
		return jobname;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public String getPackagedEcl() {
		return packagedEcl;
	}

	public void setPackagedEcl(String packagedEcl) {
		this.packagedEcl = packagedEcl;
	}

	public String getEclCommand() {
		return eclCommand;
	}

	public void setEclCommand(String eclCommand) {
		this.eclCommand = eclCommand;
	}

	public void setLog(String log) {
		this.log = log;
	}

	//stored variables passed to the workunit
	public Map<String, String> getVariables() {
		return variables;
	}

	public Map<String, String> getNamedValues() {
		return variables;
	}

	public ErrorBlock getCompileErrors() {
		return compileErrors;
	}

	//errors of the workunit this package ran as
	public ErrorBlock getHpccErrors() {
		return hpccErrors;
	}

	public WorkunitInfo getWorkunit() {
		return workunit;
	}

	public void setWorkunit(WorkunitInfo workunit) {
		this.workunit = workunit;
		// This replaces the earlier HPCC error block instead of merging into it. A null workunit
		// throws NullPointerException here before the block is replaced.
		this.hpccErrors = new ErrorBlock(workunit.getExceptions());
	}
}
