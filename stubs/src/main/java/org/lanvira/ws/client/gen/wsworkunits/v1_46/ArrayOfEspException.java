/*
 * Stand-in for the cluster maker's generated client type (the library cannot be had):
 * thrown by the client stand-ins when an ESP web service answers with exceptions.
 */
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class ArrayOfEspException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final EspException[] exception;

	public ArrayOfEspException(String message, EspException[] exception)
	{
		super(message);
		this.exception = exception;
	}

	public EspException[] getException()
	{
		return exception;
	}
}
