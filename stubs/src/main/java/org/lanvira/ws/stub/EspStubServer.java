/*
 * Stand-in for the cluster's ESP server (a server that commands other machines and cannot be had),
 * for HPCCConnection and the client stand-ins in org.lanvira.ws.client to talk to. It runs no ECL:
 * it keeps workunits, the attribute store and the DFU listing in memory and answers with them.
 *
 * Start:   java -cp <classes>:<json-smart and its dependencies> org.lanvira.ws.stub.EspStubServer ESPPORT ATTRPORT [DATADIR]
 *          or in a JVM: new EspStubServer(dataDir).start(espPort, attrPort) ... stop().
 *          Both ports are bound on 127.0.0.1 (0 = any free port; the ports taken are printed)
 *          and answer the same: HEAD on any path with 200, and the JSON calls written down in
 *          org.lanvira.ws.client.utils.Connection as POST (or GET with query parameters) to
 *          /<Service>/<Method>.json. GET /WsWorkunits/WUInfo.json?Wuid=NOWORKUNIT gives the
 *          "workunit not found" answer holding 20052.
 *
 * DATADIR: optional folder holding cluster.json (absent: clusters thor, hthor, roxie and no files):
 *          {"clusters": ["thor", "hthor", "roxie"],
 *           "files": {"scope::sub::name": {"layout": "RECORD STRING20 name; UNSIGNED4 qty; END;",
 *                     "cluster": "thor", "owner": "u", "recordCount": 12, "superfile": false,
 *                     "compressed": true, "modified": "2024-05-01 10:00:00"}}}
 *          Logical names are case-insensitive; a leading ~ is dropped. The columns of a file are
 *          read from its ECL record layout: each "TYPE name;" between RECORD and END.
 *
 * Workunits: WUSubmit makes a workunit at once in its final state, owned by the Basic-auth user:
 *          "completed" (run) or "compiled" (compile), or "failed" with its errors when the ECL
 *          holds a marker line (the marker's line and column become the error's):
 *            //STUB:SYNTAX-ERROR message   an error of the ECL: syntax check, compile and run fail
 *            //STUB:FAIL message           a run-time error: only running fails
 *          A run whose ECL holds a line with "//STUB:RUNNING millis" shows as "running" (without
 *          errors) for that many milliseconds (1000 without a number), then in its final state.
 *          An empty cluster name means the first cluster; an unknown one is an error.
 */
package org.lanvira.ws.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class EspStubServer
{
	private static final Pattern MARKER = Pattern.compile("//\\s*STUB:(SYNTAX-ERROR|FAIL|RUNNING)\\b[ \\t]*(.*)");
	private static final Pattern FIELD = Pattern.compile("^\\s*(.*\\S)\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*$");

	private final List<String> clusters = new ArrayList<String>();
	/** logical name, lower case, to its entry in cluster.json (with "name" added) */
	private final Map<String, JSONObject> files = new TreeMap<String, JSONObject>();
	/** wuid to workunit, in the order made */
	private final Map<String, JSONObject> workunits = new LinkedHashMap<String, JSONObject>();
	/** wuid of a run still running to the time it ends */
	private final Map<String, Long> runningUntil = new HashMap<String, Long>();
	/** module.name.type, lower case, to attribute */
	private final Map<String, JSONObject> attributes = new TreeMap<String, JSONObject>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private String lastWuidTime = "";
	private int wuidCount = 0;

	public EspStubServer(File dataDir) throws IOException
	{
		File settings = dataDir == null ? null : new File(dataDir, "cluster.json");
		JSONObject json = new JSONObject();
		if (settings != null && settings.exists())
			json = (JSONObject) JSONValue.parse(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
		JSONArray names = (JSONArray) json.get("clusters");
		if (names == null)
			clusters.addAll(List.of("thor", "hthor", "roxie"));
		else
			for (Object name : names)
				clusters.add(String.valueOf(name));
		JSONObject fileList = (JSONObject) json.get("files");
		if (fileList != null)
			for (Map.Entry<String, Object> e : fileList.entrySet()) {
				JSONObject file = (JSONObject) e.getValue();
				String name = e.getKey().startsWith("~") ? e.getKey().substring(1) : e.getKey();
				file.put("name", name);
				files.put(name.toLowerCase(), file);
			}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2) {
			System.err.println("usage: EspStubServer ESPPORT ATTRPORT [DATADIR]");
			System.exit(2);
		}
		EspStubServer server = new EspStubServer(args.length > 2 ? new File(args[2]) : null);
		server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
	}

	public void start(int espPort, int attributesPort) throws IOException
	{
		// answer without the ~40 ms Nagle delay (read once, when the JDK's server first starts)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		for (int port : new int[] { espPort, attributesPort }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", this::handle);
			server.start();
			servers.add(server);
		}
		System.out.println("ESP stand-in listening on " + servers.get(0).getAddress() + ", attributes on "
				+ servers.get(1).getAddress());
	}

	public void stop()
	{
		for (HttpServer server : servers)
			server.stop(0);
		servers.clear();
	}

	/** an error answered as {"Exceptions":[{"Code","Message"}]} */
	private static class EspError extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int code;

		EspError(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		int status = 200;
		JSONObject answer;
		try {
			JSONObject request = new JSONObject();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
				for (String pair : query.split("&")) {
					String[] kv = pair.split("=", 2);
					request.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			if (body.size() > 0)
				request.putAll((JSONObject) JSONValue.parse(body.toString(StandardCharsets.UTF_8)));
			String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "").replaceFirst("\\.json$", "");
			answer = answer(path, request, user(exchange));
		} catch (EspError e) {
			answer = exceptions(e.code, e.getMessage());
			if (e.code == 404)
				status = 404;
		} catch (Exception e) {
			answer = exceptions(500, e.toString());
			status = 500;
		}
		byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject exceptions(int code, String message)
	{
		JSONObject ex = new JSONObject();
		ex.put("Code", code);
		ex.put("Message", message);
		JSONArray list = new JSONArray();
		list.add(ex);
		JSONObject answer = new JSONObject();
		answer.put("Exceptions", list);
		return answer;
	}

	/** the user of the Basic Authorization header, "" without one */
	private static String user(HttpExchange exchange)
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			return "";
		String creds = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = creds.indexOf(':');
		return colon < 0 ? creds : creds.substring(0, colon);
	}

	private synchronized JSONObject answer(String path, JSONObject req, String user) throws EspError
	{
		JSONObject answer = new JSONObject();
		switch (path) {
		case "WsTopology/TpGroupQuery":
			JSONArray groups = new JSONArray();
			groups.addAll(clusters);
			answer.put("Groups", groups);
			break;
		case "WsWorkunits/WUSubmit":
			answer.put("Workunit", shown(submit(req, user)));
			break;
		case "WsWorkunits/WUInfo":
			JSONObject wu = workunits.get(text(req, "Wuid"));
			if (wu == null)
				throw new EspError(20052, "Workunit " + text(req, "Wuid") + " not found");
			answer.put("Workunit", shown(wu));
			break;
		case "WsWorkunits/WUQuery":
			answer.put("Workunits", query(req));
			break;
		case "WsWorkunits/WUSyntaxCheckECL":
			cluster(text(req, "Cluster"));
			answer.put("Errors", errors(text(req, "Ecl"), "SYNTAX-ERROR"));
			break;
		case "WsDfu/DFUFileView":
			answer.put("Files", fileView(text(req, "Scope")));
			break;
		case "WsDfu/DFUGetDataColumns":
			answer.put("Columns", columns(text(req, "LogicalName")));
			break;
		case "WsAttributes/FindAttributes":
			answer.put("Attributes", findAttributes(req));
			break;
		case "WsAttributes/GetAttribute":
			JSONObject attr = attributes.get(attributeKey(req));
			if (attr == null)
				throw new EspError(20102, "Attribute " + attributeKey(req) + " not found");
			answer.put("Attribute", attr);
			break;
		case "WsAttributes/CreateAttribute":
		case "WsAttributes/SaveAttribute":
			answer.put("Attribute", saveAttribute(req, path.endsWith("CreateAttribute")));
			break;
		case "WsAttributes/DeleteAttribute":
			if (attributes.remove(attributeKey(req)) == null)
				throw new EspError(20102, "Attribute " + attributeKey(req) + " not found");
			break;
		default:
			throw new EspError(404, "No such service method: " + path);
		}
		return answer;
	}

	/** a request field as text, "" when absent */
	private static String text(JSONObject req, String key)
	{
		Object value = req.get(key);
		return value == null ? "" : String.valueOf(value);
	}

	/** the cluster of that name, or the first one for an empty name */
	private String cluster(String name) throws EspError
	{
		if (name.isEmpty())
			return clusters.isEmpty() ? "" : clusters.get(0);
		for (String c : clusters)
			if (c.equalsIgnoreCase(name))
				return c;
		throw new EspError(20104, "Cluster " + name + " not found");
	}

	// workunits

	private JSONObject submit(JSONObject req, String user) throws EspError
	{
		boolean compile = text(req, "Action").equalsIgnoreCase("compile");
		String cluster = cluster(text(req, "Cluster"));
		String ecl = text(req, "Ecl");
		JSONArray errors = errors(ecl, "SYNTAX-ERROR");
		if (!compile)
			errors.addAll(errors(ecl, "FAIL"));

		JSONObject wu = new JSONObject();
		wu.put("Wuid", newWuid());
		wu.put("State", !errors.isEmpty() ? "failed" : compile ? "compiled" : "completed");
		wu.put("Action", compile ? "compile" : "run");
		wu.put("Jobname", text(req, "Jobname"));
		wu.put("Owner", user);
		wu.put("Cluster", cluster);
		wu.put("Ecl", ecl);
		wu.put("NamedValues", req.get("NamedValues"));
		wu.put("DebugValues", req.get("DebugValues"));
		wu.put("Exceptions", errors);
		workunits.put((String) wu.get("Wuid"), wu);
		Matcher running = MARKER.matcher(ecl);
		while (!compile && running.find())
			if (running.group(1).equals("RUNNING")) {
				String millis = running.group(2).replaceFirst("^(\\d*).*", "$1");
				runningUntil.put((String) wu.get("Wuid"), System.currentTimeMillis() + (millis.isEmpty() ? 1000 : Long.parseLong(millis)));
			}
		return wu;
	}

	/** the workunit as it is now: while it runs, "running" and without errors */
	private JSONObject shown(JSONObject wu)
	{
		Long until = runningUntil.get(text(wu, "Wuid"));
		if (until == null || System.currentTimeMillis() >= until)
			return wu;
		JSONObject running = new JSONObject(wu);
		running.put("State", "running");
		running.put("Exceptions", new JSONArray());
		return running;
	}

	/** W + yyyyMMdd-HHmmss, with -001, -002, ... for further workunits in the same second */
	private String newWuid()
	{
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		if (time.equals(lastWuidTime))
			return "W" + time + String.format("-%03d", ++wuidCount);
		lastWuidTime = time;
		wuidCount = 0;
		return "W" + time;
	}

	/** the errors that the marker lines of this kind in the ECL stand for */
	private static JSONArray errors(String ecl, String kind)
	{
		JSONArray errors = new JSONArray();
		String[] lines = ecl.split("\r?\n", -1);
		for (int i = 0; i < lines.length; i++) {
			Matcher m = MARKER.matcher(lines[i]);
			if (m.find() && m.group(1).equals(kind)) {
				JSONObject e = new JSONObject();
				e.put("Severity", "Error");
				e.put("Message", m.group(2).isEmpty() ? kind.toLowerCase() : m.group(2).trim());
				e.put("LineNo", i + 1);
				e.put("Column", m.start() + 1);
				errors.add(e);
			}
		}
		return errors;
	}

	/** newest first; Jobname may hold * wildcards; all matches ignore case */
	private JSONArray query(JSONObject req)
	{
		String wuid = text(req, "Wuid");
		String cluster = text(req, "Cluster");
		String owner = text(req, "Owner");
		Pattern jobname = glob(text(req, "Jobname"));
		List<JSONObject> all = new ArrayList<JSONObject>(workunits.values());
		JSONArray result = new JSONArray();
		for (int i = all.size() - 1; i >= 0; i--) {
			JSONObject wu = all.get(i);
			if ((wuid.isEmpty() || wuid.equalsIgnoreCase(text(wu, "Wuid")))
					&& (cluster.isEmpty() || cluster.equalsIgnoreCase(text(wu, "Cluster")))
					&& (owner.isEmpty() || owner.equalsIgnoreCase(text(wu, "Owner")))
					&& jobname.matcher(text(wu, "Jobname")).matches())
				result.add(shown(wu));
		}
		return result;
	}

	/** * matches any text; an empty pattern matches everything */
	private static Pattern glob(String pattern)
	{
		if (pattern.isEmpty())
			return Pattern.compile(".*", Pattern.DOTALL);
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("\\*", -1)) {
			if (regex.length() > 0)
				regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	// DFU

	private static String logicalName(String name)
	{
		name = name.trim().toLowerCase();
		return name.startsWith("~") ? name.substring(1) : name;
	}

	/** the sub-scopes (Name "", Directory the sub-scope) and then the files of a scope */
	private JSONArray fileView(String scope)
	{
		String prefix = logicalName(scope).replaceFirst("(::)+$", "");
		if (!prefix.isEmpty())
			prefix += "::";
		Map<String, String> scopes = new TreeMap<String, String>();
		JSONArray result = new JSONArray();
		for (JSONObject file : files.values()) {
			String name = (String) file.get("name");
			if (!name.toLowerCase().startsWith(prefix))
				continue;
			String rest = name.substring(prefix.length());
			int sep = rest.indexOf("::");
			if (sep >= 0) {
				scopes.putIfAbsent(rest.substring(0, sep).toLowerCase(), rest.substring(0, sep));
				continue;
			}
			JSONObject entry = new JSONObject();
			entry.put("Name", name);
			entry.put("Directory", "");
			entry.put("ClusterName", file.get("cluster"));
			entry.put("Owner", file.get("owner"));
			entry.put("Modified", file.get("modified"));
			entry.put("IsSuperfile", file.get("superfile"));
			entry.put("IsCompressed", file.get("compressed"));
			entry.put("IntRecordCount", file.get("recordCount"));
			result.add(entry);
		}
		JSONArray dirs = new JSONArray();
		for (String dir : scopes.values()) {
			JSONObject entry = new JSONObject();
			entry.put("Name", "");
			entry.put("Directory", dir);
			dirs.add(entry);
		}
		dirs.addAll(result);
		return dirs;
	}

	/** the fields "TYPE name;" of the file's layout, between RECORD and END */
	private JSONArray columns(String logicalName) throws EspError
	{
		JSONObject file = files.get(logicalName(logicalName));
		if (file == null)
			throw new EspError(20101, "Logical file " + logicalName + " not found");
		String layout = text(file, "layout").replaceAll("//[^\n]*", "");
		Matcher record = Pattern.compile("(?is)\\bRECORD\\b(.*)\\bEND\\b").matcher(layout);
		if (record.find())
			layout = record.group(1);
		JSONArray columns = new JSONArray();
		for (String field : layout.split(";")) {
			field = field.replaceAll("\\{[^}]*\\}", "").replaceFirst(":=.*", "");
			Matcher m = FIELD.matcher(field);
			if (m.matches()) {
				JSONObject column = new JSONObject();
				column.put("ColumnLabel", m.group(2));
				column.put("ColumnType", m.group(1).replaceAll("\\s+", " "));
				columns.add(column);
			}
		}
		return columns;
	}

	// attribute store

	/** module.name.type in lower case; a missing type is ecl */
	private static String attributeKey(JSONObject req)
	{
		String type = text(req, "Type").isEmpty() ? "ecl" : text(req, "Type");
		return (text(req, "ModuleName") + "." + text(req, "AttributeName") + "." + type).toLowerCase();
	}

	/** the attributes (without text) whose module, name and type match those given, ignoring case */
	private JSONArray findAttributes(JSONObject req)
	{
		String module = text(req, "ModuleName");
		String name = text(req, "AttributeName");
		String type = text(req, "Type");
		JSONArray result = new JSONArray();
		for (JSONObject attr : attributes.values()) {
			if ((module.isEmpty() || module.equalsIgnoreCase(text(attr, "ModuleName")))
					&& (name.isEmpty() || name.equalsIgnoreCase(text(attr, "Name")))
					&& (type.isEmpty() || type.equalsIgnoreCase(text(attr, "Type")))) {
				JSONObject found = new JSONObject(attr);
				found.remove("Text");
				result.add(found);
			}
		}
		return result;
	}

	private JSONObject saveAttribute(JSONObject req, boolean create) throws EspError
	{
		String key = attributeKey(req);
		if (text(req, "ModuleName").isEmpty() || text(req, "AttributeName").isEmpty())
			throw new EspError(20105, "ModuleName and AttributeName are required");
		JSONObject attr = attributes.get(key);
		if (create && attr != null)
			throw new EspError(20103, "Attribute " + key + " exists already");
		if (!create && attr == null)
			throw new EspError(20102, "Attribute " + key + " not found");
		if (create) {
			attr = new JSONObject();
			attr.put("ModuleName", text(req, "ModuleName"));
			attr.put("Name", text(req, "AttributeName"));
			attr.put("Type", text(req, "Type").isEmpty() ? "ecl" : text(req, "Type"));
			attributes.put(key, attr);
		}
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		attr.put("ModifiedDate", utc.format(new Date()));
		attr.put("Description", text(req, "Description"));
		attr.put("Text", text(req, "Text"));
		return attr;
	}
}
