/*
 * Checks that a service-type output gives one deploy action per noted attribute that has code
 * written, numbered from 1, and that noting an empty name at the end adds no third action.
 */
package org.callavik.HIPIE.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.callavik.HIPIE.HIPIEOutputString;
import org.junit.Test;

public class HIPIEOutputTest
{
	/** Every compiled service (ServiceWUID1..n, as CompositionInstance.run numbers them) is published. */
	@Test
	public void everyServiceIsPublished() throws Exception
	{
		HIPIEOutputString o = new HIPIEOutputString();
		o.setECLModuleName("M");
		o.setOutputType(HIPIEOutput.OutputType.SERVICE);
		o.noteAttribute("S1");
		o.write("EXPORT S1 := 1;", 0);
		o.noteAttribute("S2");
		o.write("EXPORT S2 := 2;", 0);
		o.noteAttribute("");
		HashSet<String> actions = o.getServiceDeployActions();
		assertEquals(2, actions.size());
		assertTrue(actions.toString(), actions.toString().contains("HIPIEConfig.ServiceWUID2"));
	}
}
