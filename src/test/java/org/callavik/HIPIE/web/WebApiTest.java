/*
 * Builds a temporary tree holding a file repository "default", with a plugin that has a logo
 * resource at its top and a second plugin under plugins/, plus a config under webroot/WEB-INF. It
 * then starts Jetty with the contract and repository servlets and the CommonContext listener.
 * Every test shares that one server and folder, and several add .dud files or repositories. For
 * that reason, assertions check that given names are present or absent and never compare whole
 * listings. call returns status, content type and body, and get additionally requires status 200.
 * The tests cover the json, xml, html and text outputs, refreshing, confining file paths to the
 * base directory, adding, reloading and deleting repositories, and how errors are reported.
 */
package org.callavik.HIPIE.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web API through its two servlets in an embedded Jetty, set up as WEB-INF/web.xml sets up the web app. */
public class WebApiTest {
	static File dir, base, cfg;
	static Server server;
	static String url;

	static final String HELLO = "NAME Hello;\nLABEL \"Hello\";\nDESCRIPTION \"A small example plugin\";\nVERSION \"1.0\";\n"
			+ "AUTHOR \"alice\";\nCATEGORY \"EXAMPLE\";\nINPUTS\n  STRING Greeting : DEFAULT(\"Hello\");\n  DATASET dsInput\n"
			+ "    FIELD name;\n  END\nEND\nOUTPUTS\n  DATASET dsOutput(dsInput);\nEND\n";
	static final String LOGO = "RESOURCES\n  logo : FILE(\"logo.png\");\nEND\n";

	@BeforeClass
	public static void start() throws Exception {
		// The canonical form resolves symbolic links and relative parts, so every path built from
		// dir, and later sent in requests or written to the config, is in resolved form.
		dir = Files.createTempDirectory("webapi").toFile().getCanonicalFile();
		base = new File(dir, "repos");
		// HELLO plus LOGO gives Hello a resource whose file is written next to it.
		write(new File(base, "default/Hello.dud"), HELLO + LOGO);
		write(new File(base, "default/logo.png"), "png");
		// Other is the same contract text with the name replaced, placed under plugins/ so that
		// name patterns can tell the two apart.
		write(new File(base, "default/plugins/Other.dud"), HELLO.replace("Hello", "Other"));
		cfg = new File(dir, "webroot/WEB-INF/repositories.cfg");
		// TEMP_DIR points inside dir, so stop removes it with everything else.
		write(cfg, "BASEDIR=" + esc(base) + "\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"" + esc(new File(base, "default"))
				+ "\"}}\nHPCC_CONNECTIONS={}\nTEMP_DIR=" + esc(new File(dir, "temp")) + "\n");
		server = new Server();
		ServerConnector conn = new ServerConnector(server);
		conn.setHost("127.0.0.1");
		conn.setPort(0);
		server.addConnector(conn);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/");
		ctx.setResourceBase(new File(dir, "webroot").getPath());
		ctx.setInitParameter("RepositoryConfigFile", "WEB-INF/repositories.cfg");
		ctx.addEventListener(new CommonContext());
		ctx.addServlet(ContractServlet.class, "/contract");
		ctx.addServlet(RepositoryServlet.class, "/repository");
		server.setHandler(ctx);
		server.start();
		url = "http://127.0.0.1:" + conn.getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		FileUtils.deleteQuietly(dir);
	}

	static String esc(File f) {
		// Forward slashes keep paths valid inside the JSON strings of the config.
		return f.getAbsolutePath().replace('\\', '/');
	}

	static void write(File f, String text) throws Exception {
		FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
	}

	/** status, content type and body of a GET (post == null) or a form POST */
	static String[] call(String path, String post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		if (post != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(post.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
		// getErrorStream can return null when there is no body; that case becomes an empty string.
		String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		// Concatenating with "" turns a missing content type into the text "null" instead of
		// failing.
		return new String[] { "" + code, "" + c.getContentType(), body };
	}

	static String get(String path) throws Exception {
		String[] r = call(path, null);
		assertEquals(r[2], "200", r[0]);
		return r[2];
	}

	@Test
	public void contractList() throws Exception {
		String json = get("contract?action=list");
		assertTrue(json, json.startsWith("[") && json.contains("\"name\":\"Hello\"") && json.contains("\"name\":\"Other\""));
		String xml = get("contract?action=list&format=xml");
		assertTrue(xml, xml.contains("<contractListWrapper>") && xml.contains("<name>Hello</name>") && xml.contains("<name>Other</name>"));
		// Repository names match regardless of case, and the pattern "plugins" selects only the
		// plugin stored under plugins/.
		String some = get("contract?action=list&repository=DEFAULT&namepattern=plugins");
		assertTrue(some, some.contains("\"name\":\"Other\"") && !some.contains("\"name\":\"Hello\""));
		// An unknown repository yields an empty list, not an error.
		assertEquals("[]", get("contract?action=list&repository=nosuchrepo"));
		write(new File(base, "default/Listed.dud"), HELLO.replace("Hello", "Listed"));
		// Listed is written after the service loaded, so it only appears when refresh=true
		// rescans.
		assertTrue(get("contract?action=list&refresh=true").contains("\"name\":\"Listed\""));
	}

	@Test
	public void contractRefresh() throws Exception {
		write(new File(base, "default/Fresh.dud"), HELLO.replace("Hello", "Fresh"));
		String json = get("contract?action=refresh&format=json");
		assertTrue(json, json.contains("\"name\":\"Fresh\""));
		write(new File(base, "default/Fresher.dud"), HELLO.replace("Hello", "Fresher"));
		// The mixed-case name again matches "default".
		String xml = get("contract?action=refresh&repository=Default&format=xml");
		assertTrue(xml, xml.contains("<contractListWrapper>") && xml.contains("<name>Fresher</name>"));
	}

	@Test
	public void contractValidate() throws Exception {
		String form = "action=validate&contracttext=";
		String[] ok = call("contract", form + URLEncoder.encode(HELLO, "UTF-8"));
		assertEquals("200", ok[0]);
		// The plain-text reply is a fixed line followed by the contract text as submitted.
		assertEquals("Contract is Valid.\n" + HELLO, ok[2]);
		assertTrue(ok[1], ok[1].startsWith("text/plain"));
		String json = call("contract", form + URLEncoder.encode(HELLO, "UTF-8") + "&format=json")[2];
		assertTrue(json, json.startsWith("{\"name\":\"Hello\"") && json.contains("\"inputElements\""));
		String file = new File(base, "default/Hello.dud").getPath();
		assertTrue(get("contract?action=validate&filename=" + URLEncoder.encode(file, "UTF-8")).startsWith("Contract is Valid."));
		File outside = new File(dir, "Outside.dud");
		write(outside, HELLO.replace("Hello", "Outside"));
		// A file outside the base directory is refused, but the reply is still 200, with a JSON
		// errors object.
		String refused = get("contract?action=validate&filename=" + URLEncoder.encode(outside.getPath(), "UTF-8"));
		assertTrue(refused, refused.startsWith("{\"errors\":{") && refused.contains("is not inside the repository directory"));
		// Removing the AUTHOR line is expected to make the contract invalid, and the errors
		// mention AUTHOR.
		String bad = HELLO.replace("AUTHOR \"alice\";\n", "");
		String errs = call("contract", form + URLEncoder.encode(bad, "UTF-8"))[2];
		assertTrue(errs, errs.contains("AUTHOR") && !errs.contains("Valid"));
		String jerrs = call("contract", form + URLEncoder.encode(bad, "UTF-8") + "&format=json")[2];
		// The JSON error reply carries the submitted text back alongside the errors.
		assertTrue(jerrs, jerrs.startsWith("{") && jerrs.contains("\"errors\":[{") && jerrs.contains("\"contractText\":\"NAME Hello;"));
	}

	@Test
	public void contractGet() throws Exception {
		// A lowercase name still finds Hello, and the raw reply is the file's full text, resources
		// block included.
		assertEquals(HELLO + LOGO, get("contract?action=get&name=hello&repository=default&version=1.0"));
		String json = get("contract?action=get&name=Hello&format=json");
		assertTrue(json, json.startsWith("{\"contract\":{\"name\":\"Hello\"") && json.contains("\"resources\":{")
				&& json.contains("\"fileContentEncoded\":\"cG5n\""));
		String nores = get("contract?action=get&name=Hello&format=json&includeResources=false");
		// With includeResources=false, resources is serialised as null and comes last in the
		// object.
		assertTrue(nores, nores.endsWith(",\"resources\":null}"));
		String xml = get("contract?action=get&name=Hello&format=xml");
		assertTrue(xml, xml.contains("<contract>") && xml.contains("<name>Hello</name>"));
		String html = get("contract?action=get&name=Hello&format=html");
		assertTrue(html, html.contains("propertyform") && html.contains("Greeting"));
	}

	@Test
	public void repositoryList() throws Exception {
		String[] r = call("repository?action=list", null);
		assertEquals("application/json", r[1]);
		assertTrue(r[2], r[2].startsWith("{\"result\":{") && r[2].contains("\"default\":{\"type\":\"file\""));
	}

	@Test
	public void repositoryAddFile() throws Exception {
		write(new File(base, "extradir/Extra.dud"), HELLO.replace("Hello", "Extra"));
		// localdir is relative and resolves against BASEDIR, so it names base/extradir.
		String r = get("repository?action=addfile&name=extra&localdir=extradir");
		assertTrue(r, r.contains("\"extra\":{") && r.contains("extradir"));
		assertTrue(get("contract?action=list&repository=extra").contains("\"name\":\"Extra\""));
		// Adding a repository also writes it to the config file on disk.
		assertTrue(FileUtils.readFileToString(cfg, StandardCharsets.UTF_8).contains("extradir"));
	}

	@Test
	public void repositoryRefresh() throws Exception {
		assertTrue(get("repository?action=refresh").contains("\"default\""));
		assertTrue(get("repository?action=refresh&repository=DEFAULT").contains("\"default\""));
		String text = FileUtils.readFileToString(cfg, StandardCharsets.UTF_8);
		File hand = new File(base, "handdir");
		hand.mkdirs();
		// The config is edited behind the server's back, putting a "hand" repository first in the
		// map.
		write(cfg, text.replace("REPOSITORIES={", "REPOSITORIES={\"hand\":{\"type\":\"file\",\"localdir\":\"" + esc(hand) + "\"},"));
		// reloadProperties=true makes the refresh read the edited file, so "hand" appears.
		String r = get("repository?action=refresh&reloadProperties=true");
		assertTrue(r, r.contains("\"hand\":{"));
		File moved = new File(dir, "moved.cfg");
		// With the config moved away, the reload reports an error but still lists the repositories
		// already loaded. The finally block puts the file back because later tests read it.
		FileUtils.moveFile(cfg, moved);
		try {
			r = get("repository?action=refresh&reloadProperties=true");
			assertTrue(r, r.contains("\"hand\":{") && r.contains("\"errors\":[{") && r.contains("Unable to find the config file"));
		} finally {
			FileUtils.moveFile(moved, cfg);
		}
	}

	@Test
	public void repositoryDelete() throws Exception {
		File gone = new File(base, "gonedir");
		write(new File(gone, "Gone.dud"), HELLO.replace("Hello", "Gone"));
		get("repository?action=addfile&name=gone&localdir=gonedir");
		// deleteLocalCopy=true removes the folder as well as the entry in the config.
		String r = get("repository?action=delete&name=gone&deleteLocalCopy=true");
		assertTrue(r, r.contains("\"default\"") && !r.contains("\"gone\""));
		assertFalse(gone.exists());
		assertFalse(FileUtils.readFileToString(cfg, StandardCharsets.UTF_8).contains("gonedir"));
		assertFalse(get("contract?action=list").contains("\"name\":\"Gone\""));
		// Looking up a contract of the deleted repository gives an error text inside a 200 reply.
		assertTrue(get("contract?action=get&name=Gone").contains("Contract Gone does not exist"));
	}

	@Test
	public void errors() throws Exception {
		String[] r = call("contract?action=get&name=Nope", null);
		// With no format given, a contract error is a JSON errors object with status 200; html
		// turns it into a 400 plain-text reply.
		assertEquals("200", r[0]);
		assertTrue(r[2], r[2].startsWith("{\"errors\":{") && r[2].contains("\"errorString\":\"Contract Nope does not exist\""));
		r = call("contract?action=get&name=Nope&format=html", null);
		assertEquals("400", r[0]);
		assertEquals("Contract Nope does not exist", r[2]);
		assertTrue(r[1], r[1].startsWith("text/plain"));
		// With no name given, the name is empty, which the message shows as two spaces, and more
		// than one contract matches it.
		assertTrue(get("contract?action=get").contains("More than one contract found with name  in the registered repositories"));
		r = call("repository?action=list&format=xml", null);
		assertEquals("400", r[0]);
		// The repository servlet accepts only json and answers any other format with 400.
		assertEquals("Unsupported output format xml. Supported formats are: 'json'", r[2]);
		// ".." points above the base directory, so adding it is refused.
		r = call("repository?action=addfile&name=out&localdir=..&format=json", null);
		assertEquals("400", r[0]);
		assertTrue(r[2], r[2].startsWith("{\"errors\":{") && r[2].contains("is not inside the repository directory"));
		r = call("repository?action=refresh&repository=nosuch", null);
		assertEquals("400", r[0]);
		// An unknown repository in a refresh gets a 400 plain-text reply, unlike the empty list
		// returned by contract listing.
		assertEquals("Repository nosuch doesn't exist", r[2]);
		assertTrue(r[1], r[1].startsWith("text/plain"));
	}
}
