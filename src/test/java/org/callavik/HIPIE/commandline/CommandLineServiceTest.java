/*
 * Runs the command-line service as a separate java process for each case, with the test classpath
 * and the temp root as working directory, and captures exit code, stdout and stderr through files.
 * Setup copies the repository data and writes a config with no connections and a temp directory.
 * Some tests write extra plugins into that repository copy. Errors print as
 * path(line,column):error Hcode:message, which several assertions match.
 */
package org.callavik.HIPIE.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The command-line jobs, each run in a child JVM as a user runs it (the service calls System.exit). */
public class CommandLineServiceTest
{
	private static File root;
	private static File repo;
	private static File cfg;

	@BeforeClass
	public static void layout() throws Exception
	{
		// The canonical path keeps expected paths equal to the paths the child prints.
		root = Files.createTempDirectory("clitest").toFile().getCanonicalFile();
		repo = new File(root, "repos/default");
		FileUtils.copyDirectory(new File("src/test/data/default"), repo);
		new File(root, "out").mkdirs();
		cfg = write("repositories.cfg", "BASEDIR=" + new File(root, "repos").getPath() + "\n"
				+ "REPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"" + repo.getPath() + "\"}}\n"
				+ "HPCC_CONNECTIONS={}\nTEMP_DIR=" + new File(root, "temp").getPath() + "\n");
	}

	@AfterClass
	public static void clean()
	{
		FileUtils.deleteQuietly(root);
	}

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

	/** Runs the command line; returns the exit code, stdout and stderr. */
	private static String[] run(String... args) throws Exception
	{
		// The java on the PATH is used, not the one under java.home.
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
				CommandLineService.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Each call overwrites these two files, which also keeps the child from blocking on a full
		// pipe.
		File out = new File(root, "stdout"), err = new File(root, "stderr");
		Process p = new ProcessBuilder(cmd).directory(root).redirectOutput(out).redirectError(err).start();
		int code = p.waitFor();
		// The exit code is returned as a string, so tests compare it with "0" or "1".
		return new String[] { String.valueOf(code), read(out), read(err) };
	}

	private static String plugin(String name)
	{
		return new File(repo, "plugins/" + name).getPath();
	}

	@Test
	public void validatesContract() throws Exception
	{
		// -verbose makes the success line print.
		String[] r = run("-v", plugin("Full.dud"), "-verbose");
		assertEquals("0", r[0]);
		assertTrue(r[1], r[1].contains(plugin("Full.dud") + " is a valid DUD file."));
		assertFalse(r[2], r[2].contains("error H"));

		// Bad.dud has no AUTHOR and declares Count twice; both errors are reported, yet the exit
		// code stays 0.
		File bad = write("Bad.dud", "NAME Bad;\nLABEL \"bad\";\nVERSION \"1\";\nCATEGORY X;\nDESCRIPTION \"d\";\n"
				+ "INPUTS\n  INT Count : RANGE(1,10), DEFAULT(5);\n  STRING Count;\nEND\n");
		r = run("-v", bad.getPath());
		assertEquals("0", r[0]);
		assertTrue(r[2], r[2].matches("(?s).*" + bad.getPath() + "\\(\\d+,\\d+\\):error H\\d+:AUTHOR property is required.*"));
		// The duplicate is named in the lowercase form inputs.count.
		assertTrue(r[2], r[2].contains(":error H3013:There are more than one Inputs named inputs.count"));

		r = run("-v", write("Broken.dud", "NAME Broken;\nINPUTS\n  STRING : ;\nEND\n").getPath());
		assertTrue(r[2], r[2].matches("(?s).*Broken.dud\\(3,\\d+\\):error H\\d+:.*"));
	}

	@Test
	public void generatesContractEcl() throws Exception
	{
		File out = new File(root, "out/counter.ecl");
		// -ce generates a contract module; -modname sets the module name used inside the generated
		// action file.
		String[] r = run("-ce", plugin("AddCounter.dud"), "-o", out.getPath(), "-modname", "counter_mod", "-config", cfg.getPath());
		assertEquals(r[2], "0", r[0]);
		String ecl = read(out);
		assertTrue(ecl, ecl.contains("EXPORT AddCounter_Comp := MODULE"));
		assertTrue(ecl, ecl.contains("In := TABLE(Base,{});"));
		// The actions and functions files are written beside the output, named after its base name
		// (counter).
		assertTrue(read(new File(root, "out/actions_counter.ecl")).contains("OUTPUT(counter_mod.AddCounter_Comp.Ins001.dsOutput,NAMED('Ins001_dsOutput'))"));
		assertTrue(read(new File(root, "out/functions_counter.ecl")).contains("// shared ECL functions"));

		r = run("-ce", plugin("AddCounter.dud"), "-o", out.getPath(), "-modname", "counter_mod", "-append", "-config", cfg.getPath());
		assertEquals("0", r[0]);
		// Split with limit -1 keeps trailing empty pieces, so two headers give three pieces.
		assertEquals(2, read(out).split("EXPORT AddCounter_Comp := MODULE", -1).length - 1);

		// A contract with only a name fails generation, with exit code 1.
		r = run("-ce", write("NoAuthor.dud", "NAME NoAuthor;\n").getPath(), "-o", out.getPath(), "-config", cfg.getPath());
		assertEquals("1", r[0]);
		assertTrue(r[2], r[2].contains("Uncaught Exception generating ECL for DUD file"));
	}

	@Test
	public void validatesComposition() throws Exception
	{
		String[] r = run("-vcomp", new File(repo, "compositions/Sample.cmp").getPath(), "-config", cfg.getPath(), "-verbose");
		assertEquals("0", r[0]);
		assertTrue(r[1], r[1].contains("Sample.cmp is a valid Composition file."));
		assertFalse(r[2], r[2].contains("error H"));

		File missing = write("Missing.cmp", "NAME Missing;\nINSTANCE plugins.NoSuchPlugin(Ins001)\n  x = 1;\nEND\n");
		r = run("-vcomp", missing.getPath(), "-config", cfg.getPath());
		// Unlike contract validation, an unresolved plugin here gives exit code 1.
		assertEquals("1", r[0]);
		assertTrue(r[2], r[2].contains("Contract plugin plugins.NoSuchPlugin not found"));

		File noInstance = write("NoInstance.cmp", "NAME NoInstance;\nINSTANCE plugins.AddCounter(Ins002)\n"
				+ "  dsInput = ^Ins009|dsOutput\n  name = \"name\";\n  revenue = revenue;\nEND\n");
		r = run("-vcomp", noInstance.getPath(), "-config", cfg.getPath());
		// The missing instance is reported at (2,0), the INSTANCE line.
		assertTrue(r[2], r[2].contains(noInstance.getPath() + "(2,0):error H1006:Contract Instance with ID 'Ins009' not found in composition NoInstance"));

		// each unset required input is reported once
		File unset = write("Unset.cmp", "NAME Unset;\nINSTANCE plugins.AddCounter(Ins002)\n  name = \"name\";\n  revenue = revenue;\nEND\n");
		r = run("-vcomp", unset.getPath(), "-config", cfg.getPath());
		assertTrue(r[2], r[2].contains(":error H3000:Dataset dsInput is required.") && r[2].contains(":error H3000:Input property Limit is required."));
		// Each unset input must appear only in its prefixed form, once.
		assertFalse(r[2], r[2].contains(":dsInput is required.") || r[2].contains(":Limit is required."));

		// an OPTIONAL dataset may be left unset
		String header = "LABEL \"t\";\nDESCRIPTION \"d\";\nVERSION \"1.0\";\nAUTHOR \"alice\";\n";
		// Written into the repository copy so the composition can resolve plugins.TwoIn; dsExtra
		// is OPTIONAL and is left unset.
		write("repos/default/plugins/TwoIn.dud", "NAME TwoIn;\n" + header
				+ "CATEGORY \"TRANSFORM\";\nINPUTS\n  DATASET dsInput\n    FIELD name;\n  END\n  DATASET dsExtra : OPTIONAL;\nEND\n"
				+ "OUTPUTS\n  DATASET dsOutput(dsInput);\nEND\n");
		File optional = write("Optional.cmp", "NAME Optional;\n" + header + "INSTANCE plugins.RawDataset(Ins001)\n  LogicalFilename = \"~t\";\n"
				+ "  Structure = \"STRING|name\";\n  Method = THOR;\nEND\nINSTANCE plugins.TwoIn(Ins002)\n  dsInput = ^Ins001|dsOutput\n  name = name;\nEND\n");
		r = run("-vcomp", optional.getPath(), "-config", cfg.getPath(), "-verbose");
		assertEquals(r[2], "0", r[0]);
		assertFalse(r[2], r[2].contains("error H"));
	}

	@Test
	public void generatesCompositionEcl() throws Exception
	{
		File out = new File(root, "out/sample.ecl");
		// -user prefixes the names: module bob_Sample, attribute bob_Sample_Comp.
		String[] r = run("-c", new File(repo, "compositions/Sample.cmp").getPath(), "-o", out.getPath(), "-user", "bob", "-config", cfg.getPath());
		assertEquals(r[2], "0", r[0]);
		String ecl = read(out);
		assertTrue(ecl, ecl.contains("EXPORT bob_Sample_Comp := MODULE"));
		assertTrue(ecl, ecl.contains("EXPORT dsInput := Ins001.dsOutput;"));
		assertTrue(ecl, ecl.contains("In := TABLE(Base,{name,revenue});"));
		assertTrue(ecl, ecl.contains("OUTPUT(bob_Sample.bob_Sample_Comp.Ins002.dsOutput,NAMED('Ins002_dsOutput'));"));
		assertTrue(ecl, ecl.contains("// shared ECL functions"));

		String header = "LABEL \"t\";\nDESCRIPTION \"d\";\nVERSION \"1.0\";\nAUTHOR \"alice\";\n";
		// The PIE view sums amount grouped by who; the composition maps who to the field person
		// and amount to total, so the generated table groups by person and sums total.
		write("repos/default/plugins/View.dud", "NAME View;\n" + header + "CATEGORY \"TRANSFORM\";\n"
				+ "INPUTS\n  DATASET dsIn\n    FIELD who;\n    FIELD amount;\n  END\nEND\nOUTPUTS\n  DATASET dsView(dsIn);\nEND\n"
				+ "VISUALIZE Dash : TITLE(\"Totals\")\n  PIE Share(dsView{who, SUM(amount)}) : LABEL(who), VALUE(amount);\nEND\n");
		File totals = write("Totals.cmp", "NAME Totals;\n" + header + "INSTANCE plugins.RawDataset(Ins001)\n  LogicalFilename = \"~t\";\n"
				+ "  Structure = \"STRING|person\", \"INTEGER|total\";\n  Method = THOR;\nEND\n"
				+ "INSTANCE plugins.View(Ins002)\n  dsIn = ^Ins001|dsOutput\n  who = \"person\";\n  amount = total;\nEND\n");
		r = run("-c", totals.getPath(), "-o", out.getPath(), "-user", "zoe", "-config", cfg.getPath());
		assertEquals(r[2], "0", r[0]);
		ecl = read(out);
		assertTrue(ecl, ecl.contains("In := TABLE(Base,{person,total := SUM(GROUP,total)},person);"));
	}

	@Test
	public void helpAndArgumentErrors() throws Exception
	{
		String[] r = run("-help");
		assertEquals("0", r[0]);
		assertTrue(r[1], r[1].contains("-vcomp"));

		// A missing input file fails argument parsing with exit code 1.
		r = run("-v", new File(root, "nothere.dud").getPath());
		assertEquals("1", r[0]);
		assertTrue(r[2], r[2].contains(":Error parsing args") && r[2].contains("does not exist"));

		r = run("-verbose");
		assertEquals("1", r[0]);
		assertTrue(r[2], r[2].contains("A validation file, contract ecl file or composition file must be specified"));

		// -c without -o is refused with exit code 1.
		r = run("-c", new File(repo, "compositions/Sample.cmp").getPath());
		assertEquals("1", r[0]);
		assertTrue(r[2], r[2].contains("An output file must be specified"));
	}
}
