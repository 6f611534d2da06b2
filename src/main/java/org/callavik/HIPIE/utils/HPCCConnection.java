/*
 * Holds the settings for one HPCC server (host, ports, credentials, preferred clusters, protocol
 * and certificate flags) and derives from them the URLs and web-service clients used to talk to
 * it. The ws-client Platform, the service clients and the cluster lists are built lazily on first
 * request and cached in transient fields. resetTransients clears most of those caches when the
 * host or password changes, so the next getter rebuilds them from current settings. testConnection
 * probes the server with an HTTP HEAD and then a WsWorkunits query, and isLegacyFlag reuses it on
 * the attributes port. runECLPackage and compileECLPackage submit a package's ECL as a workunit
 * and store the resulting workunit info back on the package.
 */
package org.callavik.HIPIE.utils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.axis.AxisFault;
import org.apache.axis.AxisProperties;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.RecordInstance;
import org.lanvira.ws.client.HPCCWsClient;
import org.lanvira.ws.client.HPCCWsDFUClient;
import org.lanvira.ws.client.HPCCWsTopologyClient;
import org.lanvira.ws.client.HPCCWsWorkUnitsClient;
import org.lanvira.ws.client.extended.HPCCWsAttributesClient;
import org.lanvira.ws.client.gen.wsdfu.v1_29.DFUDataColumn;
import org.lanvira.ws.client.gen.wsdfu.v1_29.DFULogicalFile;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUQueryResponse;
import org.lanvira.ws.client.platform.Platform;
import org.lanvira.ws.client.platform.WorkunitInfo;
import org.lanvira.ws.client.utils.Connection;

public class HPCCConnection
{
	private String serverHost;
	private Integer serverPort;
	private Integer attributesPort;

	private String userName;
	private String thorCluster;
	private String roxieCluster;
	private String createdBy;

	/**
	 * When no explicit cluster name is set, true lets getThorCluster and getRoxieCluster fall back
	 * to the first discovered cluster; false makes them return "".
	 */
	private Boolean useDefaultCluster = true;

	/**
	 * Null means "not yet probed"; isLegacyFlag fills it once and resetTransients returns it to
	 * null.
	 */
	private transient Boolean legacyFlag = null;
	/**
	 * These lists stay null until their getter first runs; a failed lookup leaves them null, so
	 * the next call tries again.
	 */
	private transient List<String> thorclusters;
	private transient List<String> hthorclusters;
	private transient List<String> roxieclusters;
	/**
	 * Held in plain form for getAuthString and the Platform; getPwd and setPwd convert to and from
	 * the encrypted form through Utility.
	 */
	private String pwd;
	public String label;
	public Boolean isHttps = false;
	public Boolean allowInvalidCerts = false;
	/**
	 * Null roxie settings fall back in their getters: the host to serverHost, the ESP port to
	 * serverPort, and the service port to 8002 or 18002.
	 */
	private String roxieServerHost;
	private Integer roxieServicePort;
	private Integer roxieEspPort;

	@JsonIgnore
	private transient Platform platform = null;

	@JsonIgnore
	private transient HPCCWsClient hpccWsService = null;

	@JsonIgnore
	private transient HPCCWsAttributesClient hpccWsAttributesService = null;

	@JsonIgnore
	private transient HPCCWsDFUClient hpccWsDFUService = null;

	@JsonIgnore
	private transient HPCCWsWorkUnitsClient hpccWsWorkunitService = null;

	@JsonIgnore
	private transient HPCCWsTopologyClient hpccWsTopologyService = null;

	private transient Connection hpccWsConnection = null;
	private transient Connection hpccAttributeConnection = null;

	/**
	 * The cluster getters may contact the server and may throw; exceptions are swallowed so
	 * toString still returns, leaving that value blank. The password is not written out.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("Label:").append(label).append("\n");
		sb.append("URL:").append(getUrl()).append("\n");
		sb.append("attributePort:").append(String.valueOf(attributesPort)).append("\n");
		
		sb.append("thorCluster:");
		try{sb.append(getThorCluster());}catch(Exception e){}
		sb.append("\n");
		
		sb.append("roxieCluster:");
		try{sb.append(getRoxieCluster());}catch(Exception e){}
		sb.append("\n");
		
		sb.append("useDefaultClusters:").append(String.valueOf(useDefaultCluster)).append("\n");;
		
		sb.append("userName:").append(userName).append("\n");
		
		sb.append("allowInvalidCerts:").append(String.valueOf(allowInvalidCerts)).append("\n");
				
		return sb.toString();
	}
	
	
	/**
	 * Called from setServerHost and setPassword, because the cached Platform and clients were
	 * built with the old host or credentials.
	 */
	private void resetTransients()
	{
		thorclusters = null;
		hthorclusters = null;
		roxieclusters = null;
		hpccWsService = null;
		legacyFlag = null;
		hpccWsDFUService = null;
		hpccWsAttributesService = null;
		hpccWsWorkunitService = null;
		hpccWsTopologyService = null;
		hpccWsConnection = null;
		platform = null;
	}

	public String getUrl(Integer port) {
		String url ="://" + serverHost + ":" + port + "/";
		if (isHttps)
			url = "https" + url;
		else
			url = "http" + url;
		
		return url;
	}

	public String getESPUrl() {
		String url ="://" + serverHost + ":" + serverPort + "/";
		if (isHttps)
			url = "https" + url;
		else
			url = "http" + url;
		
		return url;
	}

	/**
	 * Goes through the getters, so unset roxie host and port fall back to the main host and ESP
	 * port.
	 */
	public String getRoxieESPUrl() {
		String url ="://" + getRoxieServerHost() + ":" + String.valueOf(getRoxieEspPort()) + "/";
		if (isHttps)
			url = "https" + url;
		else
			url = "http" + url;
		
		return url;
	}

	public String getRoxieServiceUrl() {
		String url ="://" + getRoxieServerHost() + ":" + String.valueOf(getRoxieServicePort()) + "/";
		if (isHttps)
			url = "https" + url;
		else
			url = "http" + url;
		
		return url;
	}

	public String getRoxieServerHost() {
		if (roxieServerHost == null)
			return serverHost;
		return roxieServerHost;
	}

	public void setRoxieServerHost(String roxieServerHost) {
		this.roxieServerHost = roxieServerHost;
	}

	public Integer getRoxieEspPort() {
		if (roxieEspPort == null)
			return serverPort;
		return roxieEspPort;
	}

	public void setRoxieServicePort(Integer roxieServicePort) {
		this.roxieServicePort = roxieServicePort;
	}

	/**
	 * The default is chosen from isHttps at call time, so changing the protocol later changes the
	 * default port too.
	 */
	public Integer getRoxieServicePort() {
		if (roxieServicePort == null) {
			if (isHttps)
				return 18002; // default https roxie port
			else
				return 8002; // default http roxie port
		}
		return roxieServicePort;
	}

	public void setRoxieEspPort(Integer roxieEspPort) {
		this.roxieEspPort = roxieEspPort;
	}

	/**
	 * Example: user "a" and password "b" give "a:b", encoded as "YTpi". Returns null unless both
	 * are set; setAuthString does the reverse.
	 */
	public String getAuthString() {
		if (userName != null && pwd != null){
			String str = userName + ":" + pwd;
			return Base64.encodeBase64String(str.getBytes(StandardCharsets.UTF_8)).trim();
		} else {
			return null;
		}
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * Like the other URLs ending in "=", the caller appends the workunit id or logical file name.
	 */
	public String getWorkunitStatusUrl() {
		return getUrl() + "WsWorkunits/WUInfo.json?Wuid=";
	}
	public String getThorFieldsUrl(){
		return getUrl() + "WsDfu/DFUSearchData?ver_=1.2&StartIndex=0&EndIndex=2&SchemaOnly=1&OpenLogicalName=";
	}
	public String getDeleteWorkunitUrl(){
		return getUrl() + "WsWorkunits/WUAbort.json?Wuid=";
	}
	
	/**
	 * Keeps names containing "thor" but not "hthor", ignoring case. Example: ["mythor", "hthor1",
	 * "roxie"] gives ["mythor"]. A null array from the server caches an empty list.
	 */
	public List<String> getThorclusters() {
		if(thorclusters==null){
			try {

                String[] thors = getHpccWsService().getAvailableClusterGroups();
                thorclusters = new ArrayList<String>();
                if(thors != null){
                    for(int i=0;i<thors.length; i++)
                        if (thors[i].toLowerCase().contains("thor") && !thors[i].toLowerCase().contains("hthor"))
                            thorclusters.add(thors[i]);
                }
			} catch (Exception e) {
			    e.printStackTrace();
			    Trace.Warning("No thor clusters exist for "+this.getUrl());
			}
		}
		return thorclusters;
	}

	/**
	 * hthor names also contain "thor", which is why getThorclusters excludes them explicitly.
	 */
	public List<String> getHthorclusters() {
		if(hthorclusters==null){
			try {

                String[] thors = getHpccWsService().getAvailableClusterGroups();
                hthorclusters = new ArrayList<String>();
                if(thors != null){
                    for(int i=0;i<thors.length; i++)
                        if (thors[i].toLowerCase().contains("hthor"))
                            hthorclusters.add(thors[i]);
                }
			} catch (Exception e) {
			    e.printStackTrace();
			    Trace.Warning("No thor clusters exist for "+this.getUrl());
			}
		}
		return hthorclusters;
	}



	/**
	 * Any cluster group whose name contains "roxie", in any case, is treated as a roxie cluster.
	 */
	public List<String> getRoxieclusters() {
		if(roxieclusters==null){
			try {


				String[] all = getHpccWsService().getAvailableClusterGroups();
				roxieclusters = new ArrayList<String>();
                if(all!= null){
                    for(int i=0;i<all.length; i++)
                        if (all[i].toLowerCase().contains("roxie"))
                            roxieclusters.add(all[i]);
                }
			} catch (Exception e) {
			    e.printStackTrace();
			    Trace.Warning("No roxie clusters exist for "+this.getUrl());
			}
		}
		return roxieclusters;
	}
	/**
	 * An explicit non-blank thorCluster wins; otherwise the first discovered thor cluster is used
	 * if defaults are allowed and discovery found any; otherwise "". The null check covers a
	 * failed discovery.
	 */
	public String getThorCluster() throws Exception {
		if (thorCluster == null || thorCluster.equals("")) {
			if(!useDefaultCluster || getThorclusters() == null || getThorclusters().size() <= 0){
				return "";
			}
			return getThorclusters().get(0);
		} else {
			return thorCluster;
		}
	}
	
	/**
	 * Same resolution order as getThorCluster, applied to the roxie setting and list.
	 */
	public String getRoxieCluster() throws Exception {
		if (roxieCluster == null || roxieCluster.equals("")) {
			if(!useDefaultCluster || getRoxieclusters() == null || getRoxieclusters().size() <= 0){
				return "";
			}
			return getRoxieclusters().get(0);
		} else {
			return roxieCluster;
		}
	}
	
	/**
	 * Reads the file's column schema through the DFU client and turns each column into a
	 * FieldInstance of type and label, dropping the "__fileposition__" column in any case.
	 */
	public RecordInstance getDatasetFields(String datasetname, String fieldSeparator) throws Exception
	{		
		ArrayList<DFUDataColumn> resp = getHpccDFUService().getDatasetFields(datasetname, null, fieldSeparator);
		RecordInstance ri = new RecordInstance();
		for(DFUDataColumn d:resp) {
			if (!d.getColumnLabel().equalsIgnoreCase("__fileposition__"))
				ri.add(new FieldInstance(d.getColumnType(), d.getColumnLabel()));
		}	
		
		return ri;
	}
		

	
	/**
	 * replace removes every "~", not only the leading one; "~a::b" becomes "a::b", and that
	 * stripped scope is stored on every returned entry. A null result from the service gives an
	 * empty list.
	 */
	public ArrayList<HPCCLogicalFile> getFilenames(String scope) throws Exception 
	{
		if (scope != null && scope.startsWith("~"))
			scope = scope.replace("~", "");
		
		ArrayList<HPCCLogicalFile> filenames = new ArrayList<HPCCLogicalFile>();
		DFULogicalFile[] result = getHpccDFUService().getFiles(scope);	
		if (result == null) return filenames;
		
		for(int i=0; i < result.length; i++){
			HPCCLogicalFile lf = new HPCCLogicalFile();
			
			String dirname = result[i].getDirectory();
			String filename = result[i].getName();

			// Entries without a file name are reported as directories and named by their directory
			// instead.
			Boolean isDir = (filename == null || filename.equals(""));
			String name = (isDir)?dirname:filename;
			lf.setFileName(name);
			lf.setIsDirectory(isDir);
			
			
			lf.setScope(scope);
			lf.setSuperfile(result[i].getIsSuperfile());			
			lf.setCompressed(result[i].getIsCompressed());
			lf.setClusterName(result[i].getClusterName());			
			lf.setRecordCount(result[i].getIntRecordCount());
			lf.setModified(result[i].getModified());			
			lf.setOwner(result[i].getOwner());
			filenames.add(lf);

		}
		
		return filenames;
	}
	
	public String getServiceListUrl(){
		return getUrl() + "WsTopology/TpServiceQuery.json?type=";
	}
	
	// Getters and Setters
	public String getServerHost() {
		return serverHost;
	}
	/**
	 * Setting the host clears the cached clients so they reconnect to the new host.
	 */
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;

		this.resetTransients();
	}
	public Integer getServerPort() {
		return serverPort;
	}
	public void setServerPort(Integer serverPort) {
		this.serverPort = serverPort;
	}

    public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
	    this.userName = userName;
	}

	/**
	 * Takes the plain password, unlike setPwd, and drops cached clients built with the old
	 * credentials.
	 */
	public void setPassword(String password) {
		this.resetTransients();
	    this.pwd = password;
	}

	public Boolean getIsHttps() {
		return isHttps;
	}
	
	/**
	 * Only "true" in any case or "1" turns https on; null or anything else sets it to false.
	 */
	public void setIsHttps(String isHttps) {
		this.isHttps = false;
		if (isHttps != null)
			if (isHttps.equalsIgnoreCase("true") || isHttps.equals("1"))
				this.isHttps = true;
	}
	
	public Boolean getAllowInvalidCerts() {
		return allowInvalidCerts;
	}

	public Boolean getUseDefaultCluster(){
		return this.useDefaultCluster;
	}

	public void setUseDefaultCluster(Boolean useDefaultCluster){
		this.useDefaultCluster = useDefaultCluster;
	}
	
	public void setAllowInvalidCerts(String allowInvalidCerts) {
		this.allowInvalidCerts = false;
		if (allowInvalidCerts != null)
			if (allowInvalidCerts.equalsIgnoreCase("true") || allowInvalidCerts.equals("1"))
				this.allowInvalidCerts = true;
	}
	
	/**
	 * The Platform is built once from the current protocol, host, port and credentials; later flag
	 * changes take effect only after resetTransients. With allowInvalidCerts the Axis socket
	 * factory property is set through the static AxisProperties, so it applies process-wide.
	 */
	public Platform getPlatform() {
		
		String protocol = (isHttps)?"https":"http";
		
		if (platform == null) {
			// TODO [ws-client] update wsclient to allow setting trust manager, rather than use hack
			if (allowInvalidCerts)
				AxisProperties.setProperty("axis.socketSecureFactory", "org.apache.axis.components.net.SunFakeTrustSocketFactory");
			platform = Platform.get(protocol, getServerHost(), getServerPort(), getUserName(), pwd);
		}
		
		return platform;
	}
	
	/**
	 * On failure the stack trace is printed and null is returned without caching, so the next call
	 * tries again.
	 */
	public HPCCWsDFUClient getHpccDFUService() {
		if (hpccWsDFUService == null) {
			try {
				hpccWsDFUService = getPlatform().getWsDfuClient();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return hpccWsDFUService;
	}
	
	/**
	 * Unlike the other client getters, failure returns null without printing anything.
	 */
	public HPCCWsAttributesClient getHpccAttributeService() {
		if (hpccWsAttributesService == null) {
			try {
				hpccWsAttributesService = getPlatform().getHPCCWSClient().getWsAttributesClient();
			} catch (Exception e) {
				return null;
			}
		}
		
		return hpccWsAttributesService;
	}
	
	public HPCCWsClient getHpccWsService() {
		if (hpccWsService == null) {
			try {
				hpccWsService = getPlatform().getHPCCWSClient();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return hpccWsService;
	}


		/**
		 * Built once on the attributes port (8145 unless set) with the current credentials; an
		 * error while setting credentials is ignored, leaving the connection without them.
		 */
		public Connection getHpccAttributeConnection(){
			if (hpccAttributeConnection == null){
				String protocol = (isHttps)?"https":"http";
				hpccAttributeConnection = new Connection(protocol, getServerHost(), String.valueOf(getAttributesPort()));
				try{
				hpccAttributeConnection.setEncodedCredentials(getAuthString());
				}catch(Exception e){}
			}
			return hpccAttributeConnection;
		}
		
	public HPCCWsWorkUnitsClient getHpccWorkunitService(){
		if (hpccWsWorkunitService == null) {
			try {
				hpccWsWorkunitService = getPlatform().getWsWorkunitsClient();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hpccWsWorkunitService;
		
		
	}
	
	public HPCCWsTopologyClient getHpccTopologyService(){
		if (hpccWsTopologyService == null) {
			try {
				hpccWsTopologyService = getPlatform().getWsTopologyClient();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hpccWsTopologyService;
	}
	
	/**
	 * Probes the main ESP port; isLegacyFlag calls the overload with the attributes port.
	 */
	public boolean testConnection() throws Exception{
		return testConnection(getServerPort());
	}
	/**
	 * 
	 * @return true if the connection was successful
	 * @throws Exception with a reason if it could not connect
	 */
	public boolean testConnection(Integer port) throws Exception {
		// Two stages: a HEAD request to the port must answer 2xx or 3xx, then a WsWorkunits query
		// must return the expected error code.
		int responseCode = 0;
		HttpURLConnection connection;    

		String url = getUrl(port);
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			
			// The trust-all certificate and hostname handlers are installed only for https when
			// allowInvalidCerts is set.
			if(url.contains("https://")){
				if (allowInvalidCerts){
					SSLUtilities.trustAllHttpsCertificates((HttpsURLConnection)connection);
					SSLUtilities.trustAllHostnames((HttpsURLConnection)connection);
				}
			}
			// Basic auth is sent only when a non-empty user name is set.
			if(userName != null && !userName.equals(""))
				connection.setRequestProperty("Authorization", "Basic " + this.getAuthString());
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("HEAD");
			responseCode = connection.getResponseCode();
		} catch(Exception e) {
			// Low-level exceptions are turned into user-facing messages: an "unreachable" message,
			// a handshake failure, or a generic connect failure.
			if (e.getMessage().contains("unreachable")) {
				throw new Exception("Could not connect to the internet");
			} else if (e.getMessage().toLowerCase().contains("SSLHandshakeException")) {
				if (allowInvalidCerts)
					throw new Exception("Error connecting to " + url + ": SSHHandshakeException");
				else {
					// With invalid certificates not allowed, the request is retried with trust-all
					// handlers to tell a bad certificate apart from other handshake errors: if the
					// retry succeeds the user is told to allow invalid certs, and if it fails a
					// handshake error is thrown.
					try {
				    	HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
				    	SSLUtilities.trustAllHttpsCertificates(con);
				    	SSLUtilities.trustAllHostnames(con);
				    	con.setConnectTimeout(15000);
				    	con.setReadTimeout(15000);
				    	con.setRequestMethod("HEAD");
				        responseCode = con.getResponseCode();
					} catch (Exception e2) {
						throw new Exception("Error connecting to " + url + ": SSHHandshakeException");
					}
					throw new Exception(url + "'s Certificate is invalid. Check \"Allow Invalid Certs\" in your HPCC Connection Properties to connect.");
				}
			} else {
				throw new Exception("Could not connect to " + url);
			}
		}

		// Example: a 401 response skips the ESP check and throws "... returned HTTP Response Code
		// 401".
		if (200 <= responseCode && responseCode <= 399) {
			
			// query WsWorkunits for a nonexistent workunit; a reachable ESP answers with error code 20052
			String status = HttpUtility.processRequest(getWorkunitStatusUrl() + "NOWORKUNIT", null, userName, pwd, allowInvalidCerts);

			if (status.contains("20052"))
				return true;
			else
				throw new Exception("Could not contact ESP on " + url);
		} else {
			throw new Exception(url + " returned HTTP Response Code " + responseCode);
		}
	}

	public String getUrl()
	{
		return getUrl(getServerPort());
	}
	
	@JsonIgnore
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	
	/**
	 * Never throws: a failed connection test or query returns the list as it stands, empty on a
	 * failed connection test. The "*" appended to match makes it a prefix search on job names.
	 */
	public ArrayList<WorkunitInfo> getWorkunits(String match)
	{

		String[] nameparts = new String[2];
		ArrayList<WorkunitInfo> wks = new ArrayList<WorkunitInfo>();
	
	    try {
	    	this.testConnection();
	    
		} catch (Exception e) {
			return wks;
		}
		
		String jobmatch = match + "*";

		try {
		    wks = this.getHpccWorkunitService().getWorkunits(jobmatch, null, null);
		
		} catch (Exception e) {
			return wks;
		}
				
		for (WorkunitInfo ew : wks) {
			// Strips the job-name prefix, then splits once at the first "_" into job name and
			// owner. Example: "report_alice" gives job "report" and owner "alice"; "a_b_c" gives
			// "a" and "b_c". Names without "_" are left whole.
			ew.setJobname(ew.getJobname().replace(Utility.getJobNamePrefix(), ""));
			nameparts = ew.getJobname().split("_", 2);
						
			if (nameparts.length >= 2) {
				ew.setJobname(nameparts[0]);
				ew.setOwner(nameparts[1]);					
			}			
		}
		
		return wks;
	}

	/**
	 * True when the attributes port passes testConnection, false on any failure; the answer is
	 * cached until resetTransients.
	 */
	public Boolean isLegacyFlag() {
		
		if(this.legacyFlag==null){
			if(this.getAttributesPort()==null){
				this.legacyFlag= false;
				
			}else{
				try {
					this.testConnection(this.getAttributesPort());
				} catch (Exception e) {
					this.legacyFlag = false;
					return false;
				}
				this.legacyFlag= true;
			}
		}
		return legacyFlag;
	}
	
	public void setThorCluster(String thorCluster) {
		this.thorCluster = thorCluster;
	}
	
	public void setRoxieCluster(String roxieCluster) {
		this.roxieCluster = roxieCluster;
	}
	
	/**
	 * Decodes the Base64 text and splits on ':'. StringUtils.split drops empty tokens, so "user:"
	 * or a password containing ':' does not give exactly two parts and throws. Example: "YTpi"
	 * gives user "a" and password "b". No caches are reset here.
	 */
	public void setAuthString(String encodedCreds) throws Exception {
		String credstring = new String(Base64.decodeBase64(encodedCreds));
		String[] creds = StringUtils.split(credstring, ':');
		if (creds.length != 2)
			throw new Exception("Invalid credentials "+encodedCreds+": Should be base64-encoded <username>:<password>");
		this.userName = creds[0];
		this.pwd = creds[1];
	}
	
	public void setAttributesPort(int attributesPort) {
		this.attributesPort = attributesPort;
	}
	
	/**
	 * Null or 0 means "not set" and yields 8145.
	 */
	public Integer getAttributesPort(){
		if(this.attributesPort==null || this.attributesPort==0){
			return 8145;
		}else{
			return this.attributesPort;
		}
	}
	/**
	 * Returns the encrypted form for storage; setPwd expects that form and decrypts it.
	 */
	public String getPwd () throws Exception{
		return Utility.encrypt(pwd);
	}

	public void setPwd (String pwd) throws Exception{
		this.pwd = Utility.decrypt(pwd);
	}
	
	/**
	 * Run the package on the grid specified by the connection
	 * 
	 * package must have imports and code
	 * 
	 * @param actionpkg
	 * @return
	 * @throws Exception
	 */
	
	public ECLPackage runECLPackage(ECLPackage actionpkg, String cluster, String jobname) throws Exception {
		// The workunit is monitored for up to 3600000 ms (one hour), polled every 1000 ms, and
		// returns up to 100 results; named values from the package are passed along.
		long begintime = System.currentTimeMillis();
		
		WorkunitInfo result = null;
		WorkunitInfo wu = new WorkunitInfo();
		
		wu.setMaxMonitorMillis(3600000);
		wu.setECL(actionpkg.getPackagedEcl());
		wu.setCluster(cluster);
		wu.setJobname(jobname);
		wu.setResultCount(100);
		wu.setDebugValues(null);
		wu.setSleepMillis(1000);
		wu.setNamedValues(actionpkg.getNamedValues());
	
		String wuid = "";
		
		try{
			wuid = this.getHpccWorkunitService().createAndRunWUFromECLAndGetWUID(wu);
		}catch(AxisFault e){
			// On an AxisFault the workunits are queried by job name and cluster, and the first
			// match's wuid is used; the fault is rethrown only when none is found.
			WUQueryResponse resp = this.getHpccWorkunitService().workUnitUQuery(null, wu.getJobname(), wu.getCluster(), null, null, null, null, null, null, null, null, null, null, null, null);
			if(resp!= null && resp.getWorkunits()!= null && resp.getWorkunits().length > 0){
				wuid = resp.getWorkunits()[0].getWuid();
			} else {
				throw e;
			}
		}

		// The full workunit info is fetched again by wuid and attached to the package, which is
		// returned.
		result = this.getHpccWorkunitService().getWUInfo(wuid);
		
		actionpkg.setWorkunit(result);
		Trace.Trace("HPCCConnection.runECLPackage() timing:" + String.valueOf(System.currentTimeMillis()-begintime));
		return actionpkg;
	}

	/**
	 * Compile the package on the grid specified by the connection
	 * 
	 * package must have imports and code
	 * 
	 * @param compilepkg
	 * @return
	 * @throws Exception
	 */
	
	public ECLPackage compileECLPackage(ECLPackage compilepkg, String cluster) throws Exception {
		// Same settings as runECLPackage, but the job name comes from the package and there is no
		// fallback lookup, so any failure propagates.
		long begintime = System.currentTimeMillis();
		
		WorkunitInfo result = null;
		WorkunitInfo wu = new WorkunitInfo();
		
		wu.setMaxMonitorMillis(3600000);
		wu.setECL(compilepkg.getPackagedEcl());
		wu.setCluster(cluster);
		wu.setJobname(compilepkg.getJobname());
		wu.setResultCount(100);
		wu.setDebugValues(null);
		wu.setSleepMillis(1000);
		wu.setNamedValues(compilepkg.getNamedValues());

		result = this.getHpccWorkunitService().compileWUFromECL(wu);

		// The compile call's result is used only for its wuid; the full info is fetched separately
		// and stored on the package.
		result = this.getHpccWorkunitService().getWUInfo(result.getWuid());
		
		compilepkg.setWorkunit(result);
		Trace.Trace("HPCCConnection.compileECLPackage() timing:" + String.valueOf(System.currentTimeMillis()-begintime));
		return compilepkg;
	}
}
