/*
 * Single shared factory that caches HIPIEService objects keyed by config file path, creating each
 * one on first request.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.util.HashMap;

/** 
 * 
 * This class implements a singleton HIPIE Factory class that creates and manages HIPPIE service objects
 *
 */
public class HIPIEFactory 
{
	private static HIPIEFactory rfactor = new HIPIEFactory();
	private HashMap<String, HIPIEService> services;
	
	public static HIPIEFactory getInstance()
	{
		return rfactor;
	}
	
	public HIPIEService getService(File cfgfile) throws Exception
	{
		if (cfgfile == null)
		{
			String fname=null;
			return this.getService(fname);
		}
		else
			return(this.getService(cfgfile.getAbsolutePath()));
		
	}
	
	public HIPIEService getService() throws Exception 
	{
		String fname=null;
		return this.getService(fname);		
	}
	
	public HIPIEService getService(String cfgfile) throws Exception 
	{
		if (services == null)
			services = new HashMap<String, HIPIEService>();
		
		// The existence check runs before the cache lookup, so a path that has since vanished
		// throws even if its service is cached.
		if (cfgfile != null)
			if (!new File(cfgfile).exists())
				throw new Exception("Unable to find the config file " + new File(cfgfile).getAbsolutePath());
			
		// A null path is never served from the cache: each call builds a new service and stores it
		// under the null key, replacing the previous one.
		if (cfgfile == null || !services.containsKey(cfgfile))
		{
			try 
			{
				HIPIEService svc = new HIPIEService(cfgfile);
				services.put(cfgfile, svc);
			} 
			catch (Exception e) 
			{
				// Constructor failures are rethrown with the original exception kept as the cause.
				throw new Exception(e.getMessage() + ". Unable to create HIPIE Service.", e);
			}
		}
		
		return services.get(cfgfile);
	}

}
