/*
 * Creates the HIPIEService at web-application startup and keeps it as a servlet-context attribute
 * under the HIPIE key, where the servlets fetch and replace it. contextInitialized records the
 * application's real path and the RepositoryConfigFile init parameter in static fields, then calls
 * LoadHIPIE, which joins them into the configuration path. GetHipie and SetHipie work through the
 * static context, so they rely on contextInitialized having run first.
 */
package org.callavik.HIPIE.web;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;

/**
 * 
 * This class is responsible for instantiating and storing the
 * HIPIE service singleton in the servlet context
 **/

public class CommonContext implements ServletContextListener {
	
	public static String HIPIE = "HIPIE";
	private static String absolutePath = "";
	private static String repositoryConfigFile = "";
	
	private static Logger logger = Logger.getLogger(CommonContext.class);
	/**
	 * Set only on the first contextInitialized call; until then GetHipie hits a
	 * NullPointerException, which its catch logs before returning null.
	 */
	private static ServletContext context = null;
	
	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}

	public static String getRepositoryConfigFilename () {
		return repositoryConfigFile;
	}
	
	/**
	 * Failures are reported through the returned ErrorBlock rather than thrown; when the service
	 * constructor fails, the context attribute keeps whatever value it had before.
	 */
	public static ErrorBlock LoadHIPIE(ServletContext ctx) {
		ErrorBlock er = new ErrorBlock();
		try {
			HIPIEService hs = new HIPIEService(absolutePath + File.separator + repositoryConfigFile);
			if (er.size() > 0) logger.error(er.toString());
			ctx.setAttribute(HIPIE, hs);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error Initializing RepositoryManager:" + e.getMessage());
			er.add(new HError(HError.ErrorType.SYSTEM, HError.ErrorCode.UNCAUGHT_EXCEPTION, "Error Initializing RepositoryManager:" + e.getMessage()));
		}
		return er;
	}
	
	public static void SetHipie(HIPIEService hs) {
		context.setAttribute(HIPIE, hs);
	}
	
	public static HIPIEService GetHipie() {
		HIPIEService hs = null;
		try {
			// Loads the service lazily if no attribute exists yet; the ErrorBlock is discarded
			// here, so a failed load shows up only as a null return and a log entry.
			if (context.getAttribute(HIPIE) == null) LoadHIPIE(context);
			hs = (HIPIEService) context.getAttribute(HIPIE);
		} catch (Exception e) {
			logger.error("Error getting Contract Browser:" + e.getMessage());
			e.printStackTrace();
		}
		return hs;
	}
	
	@Override
	public void contextInitialized(ServletContextEvent event) {

		try {
			if (context == null) context = event.getServletContext();
			String realPath = context.getRealPath("");
			event.getServletContext().setAttribute("absolutePath", realPath);
			absolutePath = realPath;
			if (event.getServletContext().getInitParameter("RepositoryConfigFile") != null) {
				repositoryConfigFile = event.getServletContext().getInitParameter("RepositoryConfigFile");
			}
		} catch (Exception e) {
			System.out.println("Problems getting real path:" + e.getMessage());
			e.printStackTrace();
		}
		CommonContext.LoadHIPIE(event.getServletContext());
	}
	
}
