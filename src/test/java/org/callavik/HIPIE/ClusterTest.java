/*
 * Integration tests drive HPCCManager, HPCCConnection, the command line, RepositoryManager and
 * HIPIEService against an EspStubServer. The stub is started once per class on two free loopback
 * ports (ESP and attributes) and serves the clusters and logical files of a cluster.json under a
 * temp root. Each test lays out its own config directory under that root through config(), but the
 * stub and its attribute store are shared by all tests. startCluster must run before any test and
 * stopCluster after all of them.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ECLPackage;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.HPCCLogicalFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lanvira.ws.client.extended.HPCCWsAttributesClient;
import org.lanvira.ws.stub.EspStubServer;

import com.sun.net.httpserver.HttpServer;

/** The jobs that talk to the cluster, against the stand-in ESP server on free loopback ports. */
public class ClusterTest
{
	/**
	 * Plugin with one STRING input Greeting defaulting to "hello" and one SIDE dataset output.
	 * GENERATE substitutes %Greeting% and %dsOutput% into an inline DATASET.
	 */
	private static final String PLUGIN = "NAME HelloPlugin;\nLABEL \"Hello plugin\";\nAUTHOR \"tester\";\nDESCRIPTION \"says hello\";\n"
			+ "VERSION \"1.0\";\nCATEGORY OUTPUT;\nINPUTS\n  STRING Greeting : DEFAULT(\"hello\");\nEND\n"
			+ "OUTPUTS\n  DATASET dsOutput : SIDE\n    STRING msg;\n  END\nEND\n"
			+ "GENERATE\n  %dsOutput% := DATASET([{'%Greeting%'}], {STRING msg});\nEND\n";
	/**
	 * Instantiates plugins.HelloPlugin as Ins001 and sets Greeting to "hi there". The command line
	 * test later finds this in the imported attribute as "EXPORT Greeting := 'hi there';".
	 */
	private static final String COMPOSITION = "NAME HelloComp;\nLABEL \"Hello composition\";\nAUTHOR \"tester\";\nVERSION \"1.0\";\n"
			+ "DESCRIPTION \"one hello\";\nINSTANCE plugins.HelloPlugin(Ins001)\n  Greeting = \"hi there\";\nEND\n";

	/**
	 * Canonical temp root holding cluster.json, each test's config directory and the command line
	 * output file.
	 */
	private static File root;
	private static EspStubServer stub;
	/**
	 * Stub ports: esp answers ESP calls, attr answers the attributes service. Configs refer to
	 * both.
	 */
	private static int esp;
	private static int attr;

	@BeforeClass
	public static void startCluster() throws Exception
	{
		root = Files.createTempDirectory("clustertest").toFile().getCanonicalFile();
		// Three clusters, one per kind (thor, hthor, roxie). The first file's layout carries a
		// virtual __fileposition__ column that getDatasetFields must drop. The second has cluster
		// thor50 and 12 records, which the file listing reads back.
		write("cluster/cluster.json", "{\"clusters\":[\"thor50\",\"hthor_dev\",\"roxie1\"],\"files\":{"
				+ "\"sales::2024::orders\":{\"layout\":\"RECORD STRING20 name; UNSIGNED4 qty; UNSIGNED8 __fileposition__ {virtual(fileposition)}; END;\"},"
				+ "\"sales::summary\":{\"layout\":\"RECORD STRING x; END;\",\"cluster\":\"thor50\",\"recordCount\":12}}}");
		esp = freePort();
		attr = freePort();
		stub = new EspStubServer(new File(root, "cluster"));
		stub.start(esp, attr);
	}

	@AfterClass
	public static void stopCluster() throws Exception
	{
		stub.stop();
		FileUtils.deleteQuietly(root);
	}

	/**
	 * Binds port 0 on loopback to get a port assigned, then closes the socket. The port is then
	 * used by the stub, or as a port where nothing listens (dead ESP, missing attributes service).
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * Creates missing parent folders and overwrites any existing file; path is relative to root.
	 */
	private static File write(String path, String text) throws Exception
	{
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static String connection(String label, int espPort, int attrPort)
	{
		return "\"" + label + "\":{\"label\":\"" + label + "\",\"serverHost\":\"127.0.0.1\",\"serverPort\":" + espPort
				+ ",\"attributesPort\":" + attrPort + ",\"userName\":\"u\",\"password\":\"p\"}";
	}

	/** a config of a default file repository holding the plugin and composition, and these connections */
	private static File config(String dir, String repositories, String connections) throws Exception
	{
		write(dir + "/repos/default/plugins/HelloPlugin.dud", PLUGIN);
		write(dir + "/repos/default/comps/HelloComp.cmp", COMPOSITION);
		new File(root, dir + "/temp").mkdirs();
		String base = new File(root, dir).getPath();
		return write(dir + "/repositories.cfg", "BASEDIR=" + base + "/repos\nTEMP_DIR=" + base + "/temp\nECL_INSTALL_DIR=" + base
				+ "/temp\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"" + base + "/repos/default\"}" + repositories
				+ "}\nHPCC_CONNECTIONS={" + connections + "}\n");
	}

	/**
	 * Reaches the stub's attribute store through a connection given only host and ESP port. Tests
	 * use it to seed or read attribute text directly.
	 */
	private static HPCCWsAttributesClient store() throws Exception
	{
		HPCCConnection conn = new HPCCConnection();
		conn.setServerHost("127.0.0.1");
		conn.setServerPort(esp);
		return conn.getHpccAttributeService();
	}

	@Test
	public void managerTestsSavesAndReloadsConnections() throws Exception
	{
		File cfg = config("manager", "", connection("dev", esp, attr));
		// Loading the config makes "dev" live: the stub answers on both ports, so the connection
		// counts as legacy and lists one cluster of each kind.
		HPCCManager hm = new HPCCManager(cfg.getPath());
		HPCCConnection dev = hm.getConnection("dev");
		assertTrue(dev.testConnection());
		assertTrue(dev.isLegacyFlag());
		assertEquals("[thor50]", dev.getThorclusters().toString());
		assertEquals("[hthor_dev]", dev.getHthorclusters().toString());
		assertEquals("[roxie1]", dev.getRoxieclusters().toString());
		assertEquals("thor50", dev.getThorCluster());
		// saved while the cluster was down: an empty thor cluster is unset, as an empty roxie cluster is
		String down = connection("dev", esp, attr).replace("}", ",\"thorCluster\":\"\",\"roxieCluster\":\"\"}");
		HPCCManager reloaded = new HPCCManager();
		reloaded.loadConnections("{" + down + "}");
		assertEquals("thor50", reloaded.getConnection("dev").getThorCluster());
		// a workunit whose job name has no user part is listed as it is
		ECLPackage other = new ECLPackage();
		other.setPackagedEcl("OUTPUT(1);");
		// "COMPOSITION_" is Utility's job name prefix. The listing strips it, so the workunit
		// shows as "nightly" under the key "u".
		dev.runECLPackage(other, "", "COMPOSITION_nightly");
		assertEquals("nightly", hm.getWorkunits(true).get("u").get(0).getJobname());
		// the virtual __fileposition__ column is left out
		assertEquals("{STRING20 name,UNSIGNED4 qty}", dev.getDatasetFields("~sales::2024::orders", null).toString());
		List<String> files = new ArrayList<String>();
		// Listing scope "~sales" gives the sub-scope "2024" as a directory first, then the file
		// sales::summary with its cluster and record count from cluster.json.
		for (HPCCLogicalFile f : dev.getFilenames("~sales"))
			files.add(f.toString());
		assertEquals(2, files.size());
		assertTrue(files.get(0), files.get(0).contains("fileName=2024, isDirectory=true, scope=sales"));
		assertTrue(files.get(1), files.get(1).contains("fileName=sales::summary, isDirectory=false")
				&& files.get(1).contains("clusterName=thor50, recordCount=12"));

		HPCCConnection plain = new HPCCConnection();
		plain.setServerHost("127.0.0.1");
		plain.setServerPort(esp);
		// A fresh free port with nothing behind it, so after the reload this connection is not
		// legacy.
		plain.setAttributesPort(freePort());
		plain.setUserName("x");
		plain.setPassword("s3cret");
		plain.setUseDefaultCluster(false);
		plain.setLabel("Plain server"); // a label other than its name
		hm.addConnection("plain", plain);
		// Captured before saving so the reload can be compared against them. Equal auth strings
		// show the stored password decodes back to "s3cret".
		String devText = dev.toString();
		String auth = plain.getAuthString();
		hm.saveProperties();
		assertFalse(read(cfg).contains("s3cret"));

		// Loading the same file again replaces the manager's connections with what was saved.
		hm.load(cfg.getPath());
		assertEquals(devText, hm.getConnection("dev").toString());
		plain = hm.getConnection("plain");
		assertEquals(auth, plain.getAuthString());
		assertTrue(plain.testConnection());
		assertFalse(plain.isLegacyFlag());
		// no default cluster is taken for it, before or after the reload
		assertEquals("", plain.getRoxieCluster());

		try {
			// Adding under an existing key throws rather than replacing the connection.
			hm.addConnection("plain", new HPCCConnection());
			fail("a second connection of a name was added");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("already exists"));
		}
		// The removal only reaches disk through saveProperties. The reload then shows "dev" alone,
		// and a second removal throws.
		hm.removeConnection("plain");
		hm.saveProperties();
		hm.load(cfg.getPath());
		assertEquals("[dev]", hm.getConnections().keySet().toString());
		try {
			hm.removeConnection("plain");
			fail("a missing connection was removed");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("does not exist"));
		}
	}

	@Test
	public void connectionFailures() throws Exception
	{
		HPCCConnection conn = new HPCCConnection();
		conn.setServerHost("127.0.0.1");
		conn.setServerPort(freePort());
		// allowing invalid certificates on this connection leaves the JVM's https defaults as they are
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The connection turns on its per-connection certificate leniency before testing a port
		// where nothing listens. The default verifier and socket factory must be the same objects
		// afterwards.
		conn.setAllowInvalidCerts("true");
		try {
			conn.testConnection();
			fail("nothing listens, yet the connection passed");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not connect to http://127.0.0.1:"));
		}
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		conn.setAllowInvalidCerts("false");

		// a web server that is not an ESP: HEAD passes, the workunit probe has no 20052
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", ex -> {
			// HEAD is answered 200 with length -1, meaning no body. Other methods get the two
			// bytes "{}", which pass HEAD-style reachability but hold no workunit data.
			ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : 2);
			if (!ex.getRequestMethod().equals("HEAD"))
				ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		web.start();
		try {
			conn.setServerPort(web.getAddress().getPort());
			conn.testConnection();
			fail("a server that is no ESP passed");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not contact ESP on"));
		} finally {
			web.stop(0);
		}

		conn.setServerPort(esp);
		try {
			// Back on the stub, a file name missing from cluster.json makes getDatasetFields throw
			// with "not found".
			conn.getDatasetFields("~no::such::file", null);
			fail("columns of a missing file");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not found"));
		}
	}

	/** runs the command line in a child JVM (it calls System.exit); returns exit code and output */
	private static String[] cli(String... args) throws Exception
	{
		// The child JVM reuses this JVM's java binary and class path. stderr is merged into stdout
		// and written to cli.out, overwritten on every call. It returns the exit code as text and
		// the captured output.
		List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "org.callavik.HIPIE.commandline.CommandLineService"));
		cmd.addAll(List.of(args));
		File out = new File(root, "cli.out");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		int rc = p.waitFor();
		return new String[] { String.valueOf(rc), read(out) };
	}

	@Test
	public void commandLineImportsIntoAttributeStore() throws Exception
	{
		File cfg = config("cli", "", connection("dev", esp, attr));
		File comp = new File(root, "cli/repos/default/comps/HelloComp.cmp");
		File out = new File(root, "cli/out.ecl");
		// Generates ECL for the composition into out.ecl and imports it into connection "dev",
		// using the config just laid out.
		String[] r = cli("-c", comp.getPath(), "-o", out.getPath(), "-import", "dev", "-config", cfg.getPath());
		// The captured output is the failure message, so a non-zero exit shows what the command
		// line printed.
		assertEquals(r[1], "0", r[0]);
		String ecl = read(out);
		// The import writes a module folder HIPIE_HelloComp with a .mod file and a _Comp attribute
		// into the default repository. The same text must be in the stub's attribute store.
		assertTrue(ecl, ecl.contains("//Import:HIPIE_HelloComp.HIPIE_HelloComp_Comp"));
		assertTrue(new File(root, "cli/repos/default/HIPIE_HelloComp/HIPIE_HelloComp.mod").exists());
		String attribute = read(new File(root, "cli/repos/default/HIPIE_HelloComp/HIPIE_HelloComp_Comp.ecl"));
		assertEquals(attribute, store().getAttributeText("HIPIE_HelloComp", "HIPIE_HelloComp_Comp", null));
		assertTrue(attribute.contains("EXPORT Greeting := 'hi there';"));
	}

	@Test
	public void commandLineImportErrors() throws Exception
	{
		// "dead" has an ESP port where nothing listens. "noattr" has a live ESP but nothing on its
		// attributes port.
		File cfg = config("clierr", "", connection("dead", freePort(), attr) + "," + connection("noattr", esp, freePort()));
		String comp = new File(root, "clierr/repos/default/comps/HelloComp.cmp").getPath();
		// Each row pairs a connection label with the message the command line must print. An
		// unknown label, a dead ESP and a missing attributes service each exit with code 1.
		String[][] cases = { { "nope", "No HPCC Cluster with this label exists" }, { "dead", "Connection to dead failed:Could not connect to" },
				{ "noattr", "Connection noattr is not a legacy HPCC Repository; wsAttributes service not found" } };
		for (String[] c : cases) {
			String[] r = cli("-c", comp, "-import", c[0], "-config", cfg.getPath());
			assertEquals(r[1], "1", r[0]);
			assertTrue(r[1], r[1].contains("Error generating ECL: ") && r[1].contains(c[1]));
		}
		// No failed import leaves a module folder behind in the default repository.
		assertFalse(new File(root, "clierr/repos/default/HIPIE_HelloComp").exists());
	}

	@Test
	public void legacyRepositoryBrowsesAndSavesToAttributeStore() throws Exception
	{
		HPCCWsAttributesClient store = store();
		// Seeds the shared store with the plugin and the composition under the folders plugins and
		// comps.
		store.createAttribute("plugins", "HelloPlugin", "dud", PLUGIN, true, "");
		store.createAttribute("comps", "HelloComp", "cmp", COMPOSITION, true, "");
		String legacy = ",\"legacy\":{\"type\":\"legacy_hpcc\",\"serverhost\":\"127.0.0.1\",\"espport\":" + esp + ",\"attrport\":" + attr
				+ ",\"username\":\"u\",\"password\":\"p\"}";
		// A legacy repository whose attributes port has nothing behind it, and with no
		// credentials, so loading it must fail.
		String broken = ",\"broken\":{\"type\":\"legacy_hpcc\",\"serverhost\":\"127.0.0.1\",\"espport\":" + esp + ",\"attrport\":" + freePort() + "}";
		File cfg = config("legacy", legacy + broken, "");
		// Deleting the local copies leaves the legacy repository as the only source of HelloPlugin
		// and HelloComp.
		new File(root, "legacy/repos/default/plugins/HelloPlugin.dud").delete();
		new File(root, "legacy/repos/default/comps/HelloComp.cmp").delete();

		RepositoryManager rm = new RepositoryManager();
		// The broken repository yields exactly one error and is left out of the map. The good
		// legacy repository still loads.
		ErrorBlock er = rm.load(cfg.getPath(), true);
		assertEquals(er.toString(), 1, er.size());
		assertTrue(er.toString(), er.toString().contains("repository broken") && er.toString().contains("is not a legacy HPCC environment"));
		assertNull(rm.getRepos().get("broken"));

		HIPIEService hs = new HIPIEService(cfg.getPath());
		List<ContractElement> contracts = hs.getContracts("tester");
		assertEquals(1, contracts.size());
		assertEquals("legacy", contracts.get(0).getRepositoryName());
		assertEquals("plugins.HelloPlugin", contracts.get(0).getCanonicalName());
		Composition cmp = hs.getComposition("tester", "HelloComp");
		assertNotNull(cmp);
		assertEquals(0, cmp.getErrors().size());

		cmp.setLabel("Changed label");
		// Saving a composition from the legacy repository writes its new text into the attribute
		// store.
		hs.saveComposition("tester", cmp);
		assertTrue(store.getAttributeText("comps", "HelloComp", "cmp").contains("LABEL \"Changed label\";"));

		// someone changes the stored text: the next save is refused
		store.updateAttribute("comps", "HelloComp", "cmp", COMPOSITION.replace("one hello", "other"), true, "");
		try {
			hs.saveComposition("tester", cmp);
			fail("a save overwrote a newer stored text");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("has changed since a copy was retrieved"));
		}

		// An empty error list means success. The attribute is gone from the store and the local
		// file from disk, so the composition is no longer found.
		assertEquals(0, hs.deleteComposition(cmp).size());
		assertFalse(store.attributeExists("comps", "HelloComp", "cmp"));
		assertFalse(new File(cmp.getFileName()).exists());
		assertNull(hs.getComposition("tester", "HelloComp"));
	}

	@Test
	public void legacyRepositoryKeepsItsSavedPassword() throws Exception
	{
		String legacy = ",\"legacy\":{\"type\":\"legacy_hpcc\",\"serverhost\":\"127.0.0.1\",\"espport\":" + esp + ",\"attrport\":" + attr
				+ ",\"username\":\"u\",\"password\":\"p\"}";
		File cfg = config("saved", legacy, "");
		// Saving replaces the plain password with an encoded one under a key containing "coded".
		// Lines starting with # are dropped before comparing, so a comment header written by the
		// save does not count.
		new RepositoryManager(cfg.getPath(), false).saveRepositoryProperties();
		String saved = read(cfg).replaceAll("#.*\n", "");
		assertTrue(saved, saved.contains("coded") && !saved.contains("password"));
		// reloaded from the saved file, which holds only the encrypted password, and saved again
		new RepositoryManager(cfg.getPath(), false).saveRepositoryProperties();
		assertEquals(saved, read(cfg).replaceAll("#.*\n", ""));
	}
}
