/*
 * Stand-in for the cluster maker's generated client type (the library cannot be had):
 * one error reported by an ESP web service, an element of ArrayOfEspException.
 */
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class EspException
{
	private final String message;

	public EspException(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
