/*
 * Manages repositories at /repository, with GET handled exactly like POST. doPost branches on the
 * action parameter to add a git or file repository, list repositories, refresh one or all, or
 * delete one; each changing branch updates the RepositoryManager and ContractBrowser of the shared
 * HIPIEService, stores it back through CommonContext.SetHipie, and answers with the current
 * repository list under result. Any exception becomes a 400 response, JSON or plain text depending
 * on the format parameter.
 */
package org.callavik.HIPIE.web;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.JSONObject;

import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HttpUtility;
import org.callavik.HIPIE.utils.Utility;

/**
 * Servlet implementation class RepositoryServlet
 */
@WebServlet("/repository")
public class RepositoryServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	   public RepositoryServlet() {
	        super();
	    }
	
		@Override
		public void init(ServletConfig config) throws ServletException {
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			doPost(request, response);
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

			try {
				HIPIEService hs = CommonContext.GetHipie();
				// Both the service and its manager must exist because every branch below goes
				// through getRepositoryManager.
				if (hs == null || hs.getRepositoryManager() == null) throw new Exception("Cannot use Repository: Repository Manager Not Initialized. Check Server Log for Details");
	
				String action = HttpUtility.getParameter(request, "action", "");
				if (action.equalsIgnoreCase("addgit")) {
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					String name = HttpUtility.getParameter(request, "name", "");
					String url = HttpUtility.getParameter(request, "url", "");
					String user = HttpUtility.getParameter(request, "user", "");
					String password = HttpUtility.getParameter(request, "password", "");
					HashMap<String, Object> props = new HashMap<String, Object>();
					props.put("type", "git");
					props.put("url", url);
					props.put("user", user);
					props.put("password", password);
					// Order matters: the repository must be registered with the manager before
					// getRepos().get(name) can find it and hand its local directory to the
					// ContractBrowser; the properties are then saved and the data refreshed.
					hs.getRepositoryManager().addRepository(name, props);
					hs.getContractBrowser().addRepository(name, hs.getRepositoryManager().getRepos().get(name).getLocaldir());
					hs.saveProperties();
					hs.refreshData();
					// SetHipie stores the same service object back under the HIPIE attribute, so
					// later GetHipie calls return it.
					CommonContext.SetHipie(hs);
					HashMap<String, Object> list = hs.getRepositoryManager().listRepositories();
					HashMap<String, Object> container = new HashMap<String, Object>();
					container.put("result", list);
					String result = JSONObject.toJSONString(container);
					response.getWriter().write(result);
					return;
				} else if (action.equalsIgnoreCase("addfile")) {
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					String localdir = HttpUtility.getParameter(request, "localdir", "");
					String name = HttpUtility.getParameter(request, "name", "");
					HashMap<String, Object> props = new HashMap<String, Object>();
					props.put("type", "file");
					String baseRepoDir = hs.getRepositoryManager().getBaseRepoDir();
					// A path that does not contain the base directory string is treated as
					// relative to it, e.g. base /data/repos and localdir proj give
					// /data/repos/proj, while ../etc gives /data/repos/../etc, which canonicalizes
					// to /data/etc and fails the check below.
					if (!localdir.contains(baseRepoDir)) {
						localdir = baseRepoDir + File.separator + localdir;
					}
					File baseDir = new File(baseRepoDir).getCanonicalFile();
					File fl = new File(localdir);
					if (!fl.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
						throw new Exception("Directory " + localdir + " is not inside the repository directory");
					}
					if (!fl.exists()) {
						throw new Exception("Directory " + localdir + " does not exist");
					}
					// The stored localdir is the joined path, not its canonical form.
					props.put("localdir", localdir);
					hs.getRepositoryManager().addRepository(name, props);
					IRepository repo = hs.getRepositoryManager().getRepos().get(name);
					String repodir = repo.getLocaldir();
					hs.getContractBrowser().addRepository(name, repodir);
					hs.saveProperties();
					hs.refreshData();
					CommonContext.SetHipie(hs);
					HashMap<String, Object> list = hs.getRepositoryManager().listRepositories();
					HashMap<String, Object> container = new HashMap<String, Object>();
					container.put("result", list);
					String result = JSONObject.toJSONString(container);
					response.getWriter().write(result);
					return;
				} else if (action.equalsIgnoreCase("list")) {
					String format = HttpUtility.getParameter(request, "format", "json");
	
					// Only json is accepted; any other value throws, and the outer catch turns it
					// into a 400.
					if (!format.equalsIgnoreCase("json"))	{
						throw new UnsupportedEncodingException("Unsupported output format " + format + ". Supported formats are: 'json'");
					}
					response.setContentType("application/json");
	
					HashMap<String, Object> list = hs.getRepositoryManager().listRepositories();
					HashMap<String, Object> container = new HashMap<String, Object>();
					container.put("result", list);
					String result = JSONObject.toJSONString(container);
					response.getWriter().write(result);
					return;
				} else if (action.equalsIgnoreCase("refresh")) {
					ErrorBlock er = new ErrorBlock();
					boolean reloadProps = Utility.parseBoolean(HttpUtility.getParameter(request, "reloadProperties", "false"));
					String repoName = HttpUtility.getParameter(request, "repository", "");
					// With reloadProperties true, the whole service is rebuilt from the
					// configuration file and re-fetched from the context, and the repository name
					// is ignored; any load errors are returned under errors alongside the list.
					if (reloadProps) {
						er = CommonContext.LoadHIPIE(request.getServletContext());
						hs = CommonContext.GetHipie();
					}
					else if (repoName.equals("")) hs.refreshData();
					else {
						// The name is lowercased before the lookup, so repository=Main looks up
						// main.
						IRepository repo = hs.getRepositoryManager().getRepos().get(repoName.toLowerCase());
						if (repo == null) {
							throw new Exception("Repository " + repoName + " doesn't exist");
						}
						repo.getLatest();
					}
					CommonContext.SetHipie(hs);
					HashMap<String, Object> list = hs.getRepositoryManager().listRepositories();
					HashMap<String, Object> container = new HashMap<String, Object>();
					container.put("result", list);
					// errors is added only when the reload produced any, so ordinary refreshes
					// return result alone.
					if (er.size() > 0) {
						container.put("errors", er);
					}
					String result = JSONObject.toJSONString(container);
					response.getWriter().write(result);
					return;
				} else if (action.equalsIgnoreCase("delete")) {
					String repoName = HttpUtility.getParameter(request, "name", "");
					Boolean deleteOnDisk = Utility.parseBoolean(HttpUtility.getParameter(request, "deleteLocalCopy", "true"));
					// An empty name matches no branch below, so the request gets no response body.
					if (!repoName.equals("")) {
						hs.getRepositoryManager().removeRepository(repoName, deleteOnDisk);
						// The repository is dropped from the manager and from the browser's
						// directory map, then both the contract and composition browsers are
						// reset.
						hs.getContractBrowser().getRepositoryDirs().remove(repoName);
						hs.getContractBrowser().reset();
						hs.getCompositionBrowser().reset();
						CommonContext.SetHipie(hs);
						HashMap<String, Object> list = hs.getRepositoryManager().listRepositories();
						HashMap<String, Object> container = new HashMap<String, Object>();
						container.put("result", list);
						String result = JSONObject.toJSONString(container);
						response.getWriter().write(result);
						return;
					}
				}
			} catch (Exception e) {
				// The status is set before format is read, so both JSON and plain-text errors
				// carry 400.
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				String format = "";
				try {
				 format = HttpUtility.getParameter(request, "format", "");
				} 
				catch (Exception e1) {
					
				};
				if (format.equalsIgnoreCase("json")) {
					HashMap<String, Object> mp = new HashMap<String, Object>(); 
					mp.put("errors", new HError(HError.ErrorType.SYSTEM,HError.ErrorCode.UNCAUGHT_EXCEPTION,e.getMessage()));
					String result = JSONObject.toJSONString(mp);
					response.getWriter().write(result);
					return;
				} else {
					response.setContentType("text/plain");
					response.getWriter().write(e.getMessage());
					
				}
			}
	}	

}
