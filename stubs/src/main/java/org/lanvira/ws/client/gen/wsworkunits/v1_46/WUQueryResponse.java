/*
 * Stand-in for the cluster maker's generated client type (the library cannot be had):
 * the answer of a workunit query.
 */
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class WUQueryResponse
{
	private final ECLWorkunit[] workunits;

	public WUQueryResponse(ECLWorkunit[] workunits)
	{
		this.workunits = workunits;
	}

	public ECLWorkunit[] getWorkunits()
	{
		return workunits;
	}
}
