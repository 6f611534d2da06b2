/*
 * Runs compositions end to end against a local web-service server started on free ports. It checks
 * workunit status, run and compile errors, and the service's lists of running and failed
 * compositions. Setup writes plugins whose OUTPUT text selects the outcome each test expects
 * (success, a failure message, a delayed finish, a syntax error), plus one composition per
 * scenario. Both connections in the config point at the same server: "dev" gets an attributes port
 * nothing listens on, and "legacy" gets the server's attributes port. All tests share one service,
 * and each runs as a different user, so per-user lists and counts see only that test's runs.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.lanvira.ws.client.utils.Connection;
import org.lanvira.ws.stub.EspStubServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Running a composition on the ESP stand-in (with the eclcc stand-in, or on a cluster with an
 * attributes service without it), following its workunits, and SALT through the salt stand-in.
 * Each test runs as its own user, the AUTHOR of the compositions it runs.
 */
public class RunCompositionTest
{
	static File root, repo, cfg;
	static EspStubServer server;
	static int espPort;
	static HIPIEService hs;

	@BeforeClass
	public static void setUp() throws Exception
	{
		root = Files.createTempDirectory("runcomp").toFile();
		repo = new File(root, "repos/default");
		new File(root, "temp").mkdirs();
		espPort = freePort();
		int attrPort = freePort();
		server = new EspStubServer(null);
		// The server answers the web services on espPort and the attributes service on attrPort.
		server.start(espPort, attrPort);

		// plugin() adds the common header, so only the body differs between plugins.
		plugin("Hello", "GENERATE\n  OUTPUT('hello')\nEND\n");
		plugin("Fails", "GENERATE\n  OUTPUT('//STUB:FAIL disk full')\nEND\n");
		plugin("Slow", "GENERATE\n  OUTPUT('//STUB:RUNNING 6000')\nEND\n");
		plugin("Broken", "GENERATE\n  OUTPUT('//STUB:SYNTAX-ERROR missing semicolon')\nEND\n");
		// Salty declares a record input, Layout, with a default field list and generates from it.
		plugin("Salty", "INPUTS\n  RECORD Layout : DEFAULT(\"STRING20|name\", \"UNSIGNED4|age\");\nEND\nGENERATE SALT Layout OPTIONS(\"-sa\")\nEND\n");
		// Saltless names a layout, Other, with no field list; the generation test expects building
		// from it to throw.
		plugin("Saltless", "GENERATE SALT Other OPTIONS(\"\")\nEND\n");
		// Each author is the user the matching test runs as.
		composition("RunOk", "ann", "", "Hello");
		composition("RunFails", "bob", "", "Fails");
		composition("RunSlow", "cy", "", "Slow");
		composition("RunBroken", "dee", "", "Broken");
		composition("LegacyOk", "eve", "", "Hello");
		composition("LegacyBroken", "eve", "", "Broken");
		composition("LegacyFails", "eve", "", "Fails");
		// RunSalt adds a global input, region, defaulting to "north", which later shows up on the
		// compiled service. The extra argument sets the instance's Layout property.
		composition("RunSalt", "fay", "INPUTS\n  STRING region : DEFAULT(\"north\");\nEND\n",
				"Salty", "  Layout = \"STRING20|name\", \"UNSIGNED4|age\";\n");

		// Backslashes become forward slashes so Windows paths stay valid inside the JSON strings
		// of the config, where a backslash would start an escape.
		String r = root.getAbsolutePath().replace("\\", "/"), bin = new File("stubs/bin").getAbsolutePath().replace("\\", "/");
		// %s takes the label and %d the attributes port; the web-service port is always the
		// server's.
		String conn = "{\"label\":\"%s\",\"serverHost\":\"127.0.0.1\",\"serverPort\":" + espPort + ",\"attributesPort\":%d,\"userName\":\"u\",\"password\":\"p\"}";
		// "dev" has no attributes service (its port is closed), "legacy" has the stand-in's
		cfg = new File(root, "repositories.cfg");
		// "dev" gets a freshly probed port that nothing binds, and "legacy" gets attrPort. The
		// compiler and generator directories both point at stubs/bin under the working directory.
		write(cfg, "BASEDIR=" + r + "/repos\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"" + r + "/repos/default\"}}\n"
				+ "HPCC_CONNECTIONS={\"dev\":" + String.format(conn, "dev", freePort()) + ",\"legacy\":" + String.format(conn, "legacy", attrPort) + "}\n"
				+ "TEMP_DIR=" + r + "/temp\nECL_INSTALL_DIR=" + bin + "\nSALT_DIR=" + bin + "\n");
		hs = HIPIEFactory.getInstance().getService(cfg.getAbsolutePath());
	}

	@AfterClass
	public static void tearDown()
	{
		server.stop();
	}

	@Test
	public void runsACompositionAndFollowsItsWorkunit() throws Exception
	{
		Composition c = hs.getComposition("ann", "RunOk");
		// runComposition returns only once the run has ended, which is why the slow-run test calls
		// it on another thread.
		CompositionInstance ci = hs.runComposition(c, connection("dev"), "ann");

		assertEquals(0, ci.getCompileErrors().size());
		assertEquals("completed", ci.getWorkunitStatus(true));
		assertTrue(ci.isComplete());
		assertFalse(ci.isFailed());
		assertFalse(ci.isRunning());
		assertEquals(0, ci.getRunErrors().size());
		// The composition module is written into the repository under a folder named
		// user_composition, as user_composition_Comp.ecl.
		assertTrue(new File(repo, "ann_RunOk/ann_RunOk_Comp.ecl").exists());

		String wuid = ci.getWorkunitId();
		// After a single run, the latest instance, the only instance and the manager's first
		// workunit for the user are all this workunit.
		assertEquals(wuid, c.getMostRecentInstance("ann").getWorkunitId());
		assertEquals(1, c.getCompositionInstances("ann").size());
		assertEquals(wuid, hs.getHpccManager().getWorkunits(true).get("ann").get(0).getWuid());
		assertEquals("completed", hs.getHpccManager().getMostRecentStatus(c.getCanonicalName(), "ann", true));
		assertEquals(0, hs.getFailedCompositions("ann").size());
	}

	@Test
	public void aFailingWorkunitShowsItsErrors() throws Exception
	{
		Composition c = hs.getComposition("bob", "RunFails");
		CompositionInstance ci = hs.runComposition(c, connection("dev"), "bob");

		assertTrue(ci.isFailed());
		assertEquals("failed", ci.getWorkunitStatus());
		assertTrue(ci.getRunErrors().toString().contains("disk full"));
		// The failed list rebuilds the instance from its workunit, with the same workunit id and
		// the single error.
		assertEquals(1, hs.getFailedCompositions("bob").size());
		CompositionInstance found = hs.getFailedCompositions("bob").get(0);
		assertEquals(ci.getWorkunitId(), found.getWorkunitId());
		assertEquals(1, found.getRunErrors().size());
		assertTrue(found.getRunErrors().toString().contains("disk full"));
		assertEquals(0, hs.getRunningCompositions("bob").size());
		assertEquals("failed", hs.getHpccManager().getMostRecentStatus(c.getCanonicalName(), "bob", true));
	}

	@Test
	public void aRunningWorkunitIsSeenWhileItRuns() throws Exception
	{
		Composition c = hs.getComposition("cy", "RunSlow");
		HPCCConnection dev = connection("dev");
		ExecutorService pool = Executors.newSingleThreadExecutor();
		// The cast picks submit(Callable) so the Future carries the returned instance; the
		// expression lambda would also fit Runnable.
		Future<CompositionInstance> run = pool.submit((Callable<CompositionInstance>) () -> hs.runComposition(c, dev, "cy"));
		try {
			CompositionInstance seen = null;
			// until the run's workunit is on the cluster (before, the run's own instance may show, without one)
			for (long end = System.currentTimeMillis() + 5000; (seen == null || seen.getWorkunitId().isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(100))
				seen = c.getMostRecentInstance("cy");
			assertTrue(seen.isRunning());
			assertEquals(1, hs.getRunningCompositions("cy").size());
			assertEquals("running", hs.getHpccManager().getMostRecentStatus(c.getCanonicalName(), "cy", true));

			CompositionInstance ci = run.get();
			assertEquals(seen.getWorkunitId(), ci.getWorkunitId());
			assertTrue(ci.isComplete());
			assertFalse(ci.isRunning());
			assertEquals(0, hs.getRunningCompositions("cy").size());
			// without a refresh too, the status held while it ran gives way to the latest
			assertEquals("completed", hs.getHpccManager().getMostRecentStatus(c.getCanonicalName(), "cy", false));
		} finally {
			// Interrupts the run thread if an assertion failed before run.get returned.
			pool.shutdownNow();
		}
	}

	@Test
	public void compileErrorsStopTheRun() throws Exception
	{
		CompositionInstance ci = hs.runComposition(hs.getComposition("dee", "RunBroken"), connection("dev"), "dee");

		ErrorBlock errors = ci.getCompileErrors();
		assertEquals(1, errors.size());
		assertTrue(errors.toString().contains("missing semicolon"));
		assertNull(ci.getWorkunit());
		// With no workunit, the manager holds no entry at all for the user (null, not an empty
		// list).
		assertNull(hs.getHpccManager().getWorkunits(true).get("dee"));
		// the instance without a workunit is in neither list
		assertEquals(0, hs.getRunningCompositions("dee").size());
		assertEquals(0, hs.getFailedCompositions("dee").size());
	}

	/** A cluster with an attributes service: the module is uploaded, the ECL syntax checked there, not compiled here. */
	@Test
	public void onAClusterWithAttributesTheModuleIsUploadedAndSyntaxChecked() throws Exception
	{
		HPCCConnection legacy = connection("legacy");
		CompositionInstance ci = hs.runComposition(hs.getComposition("eve", "LegacyOk"), legacy, "eve");
		assertTrue(ci.isComplete());
		assertFalse(ci.isFailed());
		// The module is uploaded as attribute user_composition_Comp in module user_composition.
		assertTrue(legacy.getHpccAttributeService().attributeExists("eve_LegacyOk", "eve_LegacyOk_Comp", null));

		ci = hs.runComposition(hs.getComposition("eve", "LegacyBroken"), legacy, "eve");
		// On this connection the syntax error comes back among run errors, not compile errors.
		assertTrue(ci.getRunErrors().toString().contains("missing semicolon"));
		// the ECL that failed its check is not run
		assertEquals(1, hs.getHpccManager().getWorkunits(true).get("eve").size());

		ci = hs.runComposition(hs.getComposition("eve", "LegacyFails"), legacy, "eve");
		assertTrue(ci.isFailed());
		assertTrue(ci.getRunErrors().toString().contains("disk full"));
	}

	@Test
	public void saltModulesAreGeneratedForContractsAndCompositions() throws Exception
	{
		File out = new File(root, "out/salty.ecl");
		out.getParentFile().mkdirs();
		// A child JVM with the same java executable and classpath generates a module named salty
		// from Salty.dud into out.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"org.callavik.HIPIE.commandline.CommandLineService", "-ce", new File(repo, "plugins/Salty.dud").getPath(),
				"-modname", "salty", "-o", out.getPath(), "-config", cfg.getPath()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe; stderr is
		// merged in and becomes the failure message.
		String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(log, 0, p.waitFor());
		String ecl = Files.readString(out.toPath());
		assertTrue(ecl, ecl.contains("//Import:salty.Config") && ecl.contains("UNSIGNED4 age;"));
		assertTrue(ecl, ecl.contains("#WORKUNIT('name','salty.Layout_Service')"));

		try {
			hs.getContractECL("nosalt", new File(repo, "plugins/Saltless.dud"), "").getSaltECL();
			// assertTrue(false) throws AssertionError, an Error and not an Exception, so the catch
			// below does not swallow it.
			assertTrue("a spec without fields must fail", false);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SALT_ERROR"));
		}

		CompositionInstance ci = hs.runComposition(hs.getComposition("fay", "RunSalt"), connection("dev"), "fay");
		assertTrue(ci.isComplete());
		assertTrue(new File(repo, "fay_RunSalt/Config.ecl").exists());
		// the SALT service was compiled on roxie with the composition's global values
		JSONObject query = new JSONObject();
		query.put("Jobname", "fay_RunSalt.Layout_Service");
		// Queries the server directly for workunits named user_composition.Layout_Service; the
		// first match is taken as the service.
		JSONArray wus = (JSONArray) new Connection("http", "127.0.0.1", String.valueOf(espPort)).call("WsWorkunits", "WUQuery", query).get("Workunits");
		JSONObject service = (JSONObject) wus.get(0);
		assertEquals("compiled", service.get("State"));
		// The global input region appears as the named value GLOBAL_REGION with its default.
		assertEquals("north", ((JSONObject) service.get("NamedValues")).get("GLOBAL_REGION"));
	}

	static HPCCConnection connection(String label)
	{
		return hs.getHpccManager().getConnection(label);
	}

	static void plugin(String name, String body) throws Exception
	{
		write(new File(repo, "plugins/" + name + ".dud"), "NAME " + name + ";\nLABEL \"" + name + "\";\nDESCRIPTION \"d\";\nVERSION \"1.0\";\n"
				+ "AUTHOR \"ann\";\nCATEGORY \"TEST\";\n" + body);
	}

	/**
	 * One instance, Ins001, of the named plugin. The inputs and properties strings are inserted
	 * raw with no separator, so each must end with its own newline.
	 */
	static void composition(String name, String author, String inputs, String plugin, String... properties) throws Exception
	{
		write(new File(repo, "compositions/" + name + ".cmp"), "NAME " + name + ";\nLABEL \"" + name + "\";\nDESCRIPTION \"d\";\nVERSION \"1.0\";\n"
				+ "AUTHOR \"" + author + "\";\n" + inputs + "INSTANCE " + plugin + "(Ins001)\n" + String.join("", properties) + "END\n");
	}

	static void write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static int freePort() throws Exception
	{
		// Port 0 asks the system for any free port; the socket closes on return, so the port is
		// only free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
