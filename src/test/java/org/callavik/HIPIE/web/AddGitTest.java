/*
 * Starts Jetty on a free loopback port with the CommonContext listener and only the repository
 * servlet, configured from a repositories.cfg in a temporary web root that lists only a file
 * repository. A bare remote is seeded with one plugin. The test adds a git repository through the
 * addgit action and checks the JSON reply, the clone on disk, the rewritten config and its backup,
 * and that the shared service can browse the new plugin. It then checks the 400 replies for a
 * duplicate name and for a URL that cannot be cloned. forgetContext runs before start and after
 * stop so the static context does not carry over to other servers in the same JVM.
 */
package org.callavik.HIPIE.web;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.callavik.HIPIE.ContractElement;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jgit.api.Git;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * /repository?action=addgit in an embedded Jetty, set up as WEB-INF/web.xml does; the remote is a bare repository
 * reached by a file:// URL.
 */
public class AddGitTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static Server server;
	static File webapp, repos;
	static String base, url;

	/** CommonContext keeps the first servlet context of the JVM; each embedded server needs its own. */
	static void forgetContext() throws Exception {
		// The field is static, so it is read and cleared with a null target; setAccessible is
		// needed because it is not public.
		Field f = CommonContext.class.getDeclaredField("context");
		f.setAccessible(true);
		f.set(null, null);
	}

	@BeforeClass
	public static void start() throws Exception {
		File remote = tmp.newFolder("remote.git");
		Git.init().setBare(true).setDirectory(remote).call().close();
		url = remote.toURI().toString().replaceFirst("^file:/+", "file:///");
		File seed = tmp.newFolder("seed");
		try (Git g = Git.cloneRepository().setURI(url).setDirectory(seed).call()) {
			File f = new File(seed, "plugins/WebPlugin.dud");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), ("NAME WebPlugin;\nLABEL \"w\";\nDESCRIPTION \"d\";\nVERSION \"1.0\";\nAUTHOR \"alice\";\nCATEGORY \"EXAMPLE\";\n"
					+ "PERMISSIONS\n  VIEW : PUBLIC;\nEND\nINPUTS\n  STRING greeting;\nEND\n").getBytes(StandardCharsets.UTF_8));
			// Adding the "plugins" pattern stages the whole folder, including the plugin file.
			g.add().addFilepattern("plugins").call();
			g.commit().setMessage("seed").setAuthor("t", "t@example.org").setCommitter("t", "t@example.org").call();
			g.push().call();
		}
		repos = tmp.newFolder("repos");
		new File(repos, "default").mkdir();
		webapp = tmp.newFolder("webapp");
		// Forward slashes keep the path a valid JSON string inside the config.
		String r = repos.getAbsolutePath().replace("\\", "/");
		Files.write(new File(webapp, "repositories.cfg").toPath(), ("BASEDIR=" + r + "\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\""
				+ r + "/default\"}}\nHPCC_CONNECTIONS={}\n").getBytes(StandardCharsets.UTF_8));

		forgetContext();
		server = new Server();
		ServerConnector conn = new ServerConnector(server);
		conn.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back with getLocalPort once the
		// server has started.
		conn.setPort(0);
		server.addConnector(conn);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/");
		ctx.setResourceBase(webapp.getAbsolutePath());
		// The config path is resolved against the resource base, which is the temporary web root.
		ctx.setInitParameter("RepositoryConfigFile", "repositories.cfg");
		ctx.addEventListener(new CommonContext());
		ctx.addServlet(RepositoryServlet.class, "/repository");
		server.setHandler(ctx);
		server.start();
		base = "http://127.0.0.1:" + conn.getLocalPort() + "/repository";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		forgetContext();
	}

	static String[] get(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "?" + query).openConnection();
		// HttpURLConnection throws from getInputStream on error statuses, so for 400 and above the
		// error stream is read instead.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String[] { String.valueOf(c.getResponseCode()), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
	}

	static String addgit(String name, String u) throws Exception {
		// The URL is encoded because it contains ':' and '/'; the name is passed as is, so callers
		// use plain words. The user is empty and the password is fixed.
		return "action=addgit&name=" + name + "&url=" + URLEncoder.encode(u, "UTF-8") + "&user=&password=secret";
	}

	@Test
	public void addgitClonesSavesAndBrowses() throws Exception {
		String[] r = get(addgit("shared", url));
		// The body is the failure message, so a failed request shows the server's reply.
		assertEquals(r[1], "200", r[0]);
		JSONObject shared = (JSONObject) ((JSONObject) ((JSONObject) JSONValue.parse(r[1])).get("result")).get("shared");
		assertEquals("git", shared.get("type"));
		assertEquals(url, shared.get("url"));
		// The listing returned to the client leaves the password out, while the saved config below
		// keeps it.
		assertFalse("the password is not listed", shared.containsKey("password"));

		File local = new File(repos, "shared");
		assertTrue(new File(local, ".git").isDirectory());
		assertTrue(new File(local, "plugins/WebPlugin.dud").isFile());
		Properties p = new Properties();
		p.load(Files.newBufferedReader(new File(webapp, "repositories.cfg").toPath()));
		JSONObject saved = (JSONObject) ((JSONObject) JSONValue.parse(p.getProperty("REPOSITORIES"))).get("shared");
		assertEquals(url, saved.get("url"));
		assertEquals("secret", saved.get("password"));
		// The config is expected to be backed up before it is rewritten.
		assertTrue(new File(webapp, "repositories.cfg.bak").isFile());

		boolean found = false;
		for (ContractElement ce : CommonContext.GetHipie().getContracts("bob"))
			found |= ce.getName().equals("WebPlugin") && ce.getRepositoryName().equals("shared");
		assertTrue("the added repository's plugins can be browsed", found);

		r = get(addgit("shared", url));
		assertEquals("400", r[0]);
		assertEquals("A repository named shared already exists", r[1]);
		// format=json makes the failure come back as a JSON errors object instead of plain text.
		r = get(addgit("nowhere", url.replace("remote.git", "missing.git")) + "&format=json");
		assertEquals("400", r[0]);
		assertTrue(r[1], r[1].startsWith("{\"errors\":") && r[1].contains("Error cloning git repo"));
		// A failed clone must leave no folder behind under the base directory.
		assertFalse(new File(repos, "nowhere").exists());
	}
}
