/*
 * Serves contract queries at /contract, with GET handled exactly like POST. doPost fetches the
 * shared HIPIEService and its ContractBrowser from CommonContext, then branches on the action
 * parameter: list filters and returns contract elements, refresh reloads repositories and resets
 * the browser, validate parses a contract from a repository file or posted text, and get returns
 * one contract as JSON, XML, HTML or raw text. Any exception thrown in a branch is turned into a
 * JSON error map or a plain-text 400 response by the outer catch. An action matching none of the
 * four branches writes nothing.
 */
package org.callavik.HIPIE.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.minidev.json.JSONObject;

import org.apache.log4j.Logger;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractBrowser;
import org.callavik.HIPIE.ContractElement;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.HIPIEOutputString;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HttpUtility;
import org.callavik.HIPIE.utils.Utility;

/**
 * Servlet implementation class ContractServlet
 */
@WebServlet(value =  "/contract")
public class ContractServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger("HIPIE");

    public ContractServlet() {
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
			// A null service or browser is turned into an exception so the outer catch reports it
			// to the client in the requested format.
			if (hs == null) throw new Exception("Cannot get Contracts: Repository Manager Not Initialized. Check Server Log for Details");
			ContractBrowser cb = hs.getContractBrowser();
			if (cb == null) {
				throw new Exception("Cannot get Contracts: Contract Browser Not Initialized. Check Server Log for Details");
			}
			
			String action = HttpUtility.getParameter(request, "action", "");
			ObjectMapper mapper = new ObjectMapper();
			if (action.equalsIgnoreCase("list")) {
				String repoIDs = HttpUtility.getParameter(request, "repository", "");
				Boolean refresh = Utility.parseBoolean(HttpUtility.getParameter(request, "refresh", "", "false"));
				String format = HttpUtility.getParameter(request, "format", "", "json");
				String namePattern = HttpUtility.getParameter(request, "namepattern", "");
				ArrayList<ContractElement> contracts = new ArrayList<ContractElement>();
				if (refresh) {
					try {
						hs.refreshData();
					} catch (Exception e) {
						e.printStackTrace();
						throw new Exception("Unable to refresh contract list" + e.getMessage());
					}
				}
				// With neither filter given, every contract is returned; otherwise each filter is
				// lowercased and split on commas, and a filter not given stays null, e.g.
				// repository=Main,Extra with no namepattern gives reponames [main, extra] and
				// namePatterns null.
				if (repoIDs.equals("") && namePattern.equals("")) contracts = cb.getContracts();
				else {
					ArrayList<String> reponames = null;
					ArrayList<String> namePatterns = null; 
					if (!repoIDs.equals("")) {
						String[] r = repoIDs.toLowerCase().split(",");
						reponames = new ArrayList<String> (Arrays.asList(r));
					}
					if (!namePattern.equals("")) {
						String[] n = namePattern.toLowerCase().split(",");
						namePatterns = new ArrayList<String> (Arrays.asList(n));
					}
						contracts = cb.getContracts(namePatterns, reponames);
				}
				String result = "";
				// A format other than json or xml leaves result empty and sets no content type, so
				// the response body is empty.
				if (format.equalsIgnoreCase("json")) {
					result = mapper.writeValueAsString(contracts);
					response.setContentType("application/json");
				} else if (format.equalsIgnoreCase("xml")) {
					response.setContentType("text/xml");
					ContractListWrapper clw = new ContractListWrapper();
					clw.setContracts(contracts);
					// JAXB needs a root-element class to marshal, so the list is wrapped in
					// ContractListWrapper instead of being marshaled directly.
					Marshaller jaxbMarshaller = JAXBContext.newInstance(ContractListWrapper.class).createMarshaller();
					StringWriter sw = new StringWriter();
					jaxbMarshaller.marshal(clw, sw);
					result = sw.toString();
				}
				
				response.setCharacterEncoding("UTF-8");
				response.getWriter().write(result);
				return;
			} else if (action.equalsIgnoreCase("refresh")) {
					String format = HttpUtility.getParameter(request, "format", "");
				String repoName = HttpUtility.getParameter(request, "repository", "");
				// With no repository named, all data is refreshed; otherwise the name is
				// lowercased before the lookup, so repository=Main looks up the key main.
				if (repoName.equals("")) hs.refreshData();
				else {
					IRepository repo = hs.getRepositoryManager().getRepos().get(repoName.toLowerCase());
					if (repo == null) {
						throw new Exception("Repository " + repoName + " doesn't exist");
					}
					repo.getLatest();
				}
					// The browser is reset after the reload so the list returned below is built
					// from the refreshed repositories.
					cb.reset();
					ArrayList<ContractElement> contracts = cb.getContracts();
					String result = "";
					
					CommonContext.SetHipie(hs);
					if (format.equalsIgnoreCase("json")) {
						result = mapper.writeValueAsString(contracts);
						response.setContentType("application/json");
						
					} else if (format.equalsIgnoreCase("xml")) {
						response.setContentType("text/xml");
						ContractListWrapper clw = new ContractListWrapper();
						clw.setContracts(contracts);
						Marshaller jaxbMarshaller = JAXBContext.newInstance(ContractListWrapper.class).createMarshaller();
						StringWriter sw = new StringWriter();
						jaxbMarshaller.marshal(clw, sw);
						result = sw.toString();
					}
					response.getWriter().write(result);
					return;
				} else if (action.equalsIgnoreCase("validate")) {
					String filename = HttpUtility.getParameter(request, "filename", "");
					String format = HttpUtility.getParameter(request, "format", "");
					String filetext = HttpUtility.getParameter(request, "contracttext", "");
					// The canonical form resolves .. segments before the component-wise
					// Path.startsWith check, so with base /data/repos a filename
					// /data/repos/../secret becomes /data/secret and is rejected, and
					// /data/repos2/x is rejected because repos2 is not the component repos.
					if (!filename.equals("")) {
						File baseDir = new File(hs.getRepositoryManager().getBaseRepoDir()).getCanonicalFile();
						if (!new File(filename).getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
							throw new Exception("File " + filename + " is not inside the repository directory");
						}
					}
					ErrorBlock err = new ErrorBlock();
					Contract con = new Contract();
					try {
						// A filename takes precedence over contracttext when both are supplied.
						if (!filename.equals("")) {
							con.setFileName(filename);
						} else {
							con.setFileText(filetext);
						}
						con.read();
					} catch (Exception e) {
						err.add(new HError(HError.ErrorType.SYSTEM,HError.ErrorCode.UNCAUGHT_EXCEPTION,"Error Reading Contract:" + e.getMessage()));
						logger.error("Error Reading Contract:" + e.getMessage());					}
					// Errors from both sources are merged, an exception thrown by read and the
					// problems the Contract recorded itself, so the contract counts as valid only
					// when the merged block is empty.
					err.addAll(con.getErrors());
					if (err.size() == 0) {
						if (format.equals("json")) {
							String contractJson = mapper.writeValueAsString(con);
							response.getWriter().write(contractJson);
							return;
						} else {
							response.setContentType("text/plain");
							response.getWriter().write("Contract is Valid.\n" + con.getFileText());
							return;
						}
					} else {
						// The JSON error reply returns the errors together with the contract text
						// that was read.
						if (format.equals("json")) {
							HashMap<String, Object> errmap = new HashMap<String,Object>();
							errmap.put("errors",err);
							errmap.put("contractText",con.getFileText());
							String errstr = mapper.writeValueAsString(errmap);
							response.getWriter().write(errstr);
							return;
						} else {
							response.setContentType("text/plain");
							response.getWriter().write(err.toString());
							return;
					
						}
					}
					
				} else if (action.equalsIgnoreCase("get")) {
					Boolean refresh = Utility.parseBoolean(HttpUtility.getParameter(request, "refresh", "", "false"));
					// A refresh here only resets the ContractBrowser, unlike list, which calls
					// refreshData on the whole service.
					if (refresh) {
						try {
							cb.reset();
						} catch (Exception e) {
							e.printStackTrace();
							throw new Exception("Unable to refresh contract list" + e.getMessage());
						}
					}
					String repoName = HttpUtility.getParameter(request, "repository", "");
					String version = HttpUtility.getParameter(request, "version", "");
					String format = HttpUtility.getParameter(request, "format", "", "");
					Boolean getres = Utility.parseBoolean(HttpUtility.getParameter(request, "includeResources", "", "true"));
					
					String name = HttpUtility.getParameter(request, "name", "");
					Contract c = cb.getContract(name, repoName, version);
					if (c == null) {
						throw new Exception("Contract " + name + " does not exist");
					}
					ContractInstance ci = c.createContractInstance();
					// The literal string null keeps the hand-built JSON below valid when
					// includeResources is false, giving {"contract":{...},"resources":null}.
					String jsonresource = "null";
					if (getres) jsonresource = mapper.writeValueAsString(ci.getContract().getResourceElements());
					String result = "";
					if (format.equals("json")) {
						response.setContentType("application/json");
						result = mapper.writeValueAsString(ci.getContract());
						result = "{\"contract\":" + result + ",\"resources\":" + jsonresource +"}";
					} else if (format.equalsIgnoreCase("xml")) {
						response.setContentType("text/xml");
						// XML marshals the Contract itself, while JSON and HTML work from the
						// ContractInstance created above.
						Marshaller jaxbMarshaller = JAXBContext.newInstance(Contract.class).createMarshaller();
						StringWriter sw = new StringWriter();
						jaxbMarshaller.marshal(c, sw);
						result = sw.toString();
					} else if (format.equalsIgnoreCase("html")) {
						HIPIEOutputString hos = new HIPIEOutputString();
						ci.generateHTML(hos, true, true);
						result = hos.toString();
					} else {
						// Any other format, including an empty one, returns the contract's source
						// text unchanged.
						result = c.getFileText();
					}
					response.setCharacterEncoding("UTF-8");
					response.getWriter().write(result);
					return;
				}
		} catch (Exception e) {
			e.printStackTrace();
			// format starts empty so that, if reading the parameter fails again, the plain-text
			// branch is used.
			String format = "";
			try {
				format = HttpUtility.getParameter(request, "format", "", "json");
			} catch (Exception e1) {};
			// The JSON branch writes the error map without changing the status code, while the
			// plain-text branch sets 400.
			if (format.equalsIgnoreCase("json"))  {
							HashMap<String, Object> mp = new HashMap<String, Object>(); 
							mp.put("errors", new HError(HError.ErrorType.SYSTEM,HError.ErrorCode.UNCAUGHT_EXCEPTION,e.getMessage()));
							String result = JSONObject.toJSONString(mp);
							response.getWriter().write(result);
							return;
				} else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					response.setContentType("text/plain");
				response.getWriter().write(e.getMessage());
			}
		} 
}	

	/**
	 * Holds the contract list for JAXB; with PUBLIC_MEMBER access the getter/setter pair is bound,
	 * so each element is marshaled as a repeated contracts child of the root element.
	 */
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
	public static class ContractListWrapper {
		private ArrayList<ContractElement> contracts;

		public ArrayList<ContractElement> getContracts() {
			return contracts;
		}

		public void setContracts(ArrayList<ContractElement> c) {
			contracts = c;
		}
	}
}
