/*
 * Checks that contract and composition text read from a copy of the test repository parses and
 * validates with no errors, and that printing it gives text which parses back to the same printed
 * form. A one-time setup copies the test data into a temporary directory and writes a config that
 * points at it with no cluster connections. It builds the service from that config, and the
 * composition tests take the contract browser and manager from it. Other tests feed broken text
 * and check that syntax errors keep their code and line, and that a contract is still built from
 * short parse nodes.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A contract and a composition using every construct of the grammar read, validate and print text that reads back. */
public class ReadBackTest
{
	private static File root;
	private static File repo;
	private static HIPIEService hs;

	@BeforeClass
	public static void layout() throws Exception
	{
		// The canonical form keeps every path built from root in one spelling, both in the config
		// and in the File objects passed to constructors.
		root = Files.createTempDirectory("readback").toFile().getCanonicalFile();
		repo = new File(root, "repos/default");
		FileUtils.copyDirectory(new File("src/test/data/default"), repo);
		File cfg = new File(root, "repositories.cfg");
		// One file-type repository named default, whose local directory is the copied data, and an
		// empty connection map, so nothing here needs a cluster.
		Files.write(cfg.toPath(), ("BASEDIR=" + new File(root, "repos").getPath() + "\n"
				+ "REPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"" + repo.getPath() + "\"}}\n"
				+ "HPCC_CONNECTIONS={}\n").getBytes(StandardCharsets.UTF_8));
		// Built once for the class; the contract browser and manager used by the composition tests
		// come from this service.
		hs = HIPIEFactory.getInstance().getService(cfg.getPath());
	}

	@AfterClass
	public static void clean()
	{
		FileUtils.deleteQuietly(root);
	}

	@Test
	public void contractReadsBack() throws Exception
	{
		Contract c = new Contract("Full", new File(repo, "plugins/Full.dud"));
		// An empty ErrorBlock prints as the empty string, so comparing with "" both checks for no
		// errors and shows any errors in the failure message.
		assertEquals("", c.getParseErrors().toString());
		assertEquals("", c.validate().toString());
		String text = c.toString(false);
		// These fragments pin the exact printed spelling of a permission list, a dataset output
		// with options, a nested field list and a file reference.
		assertTrue(text, text.contains("EDIT : USER(alice,bob),GROUP(admins);"));
		assertTrue(text, text.contains("DATASET dsOutput(dsInput) : WUID,PREFIX(out_);"));
		assertTrue(text, text.contains("Y(STRING cnt)"));
		assertTrue(text, text.contains("FILE(logo.txt)"));

		// Parsing the printed text with the String constructor and printing again must give
		// identical text, so any change to printing must still read back unchanged.
		Contract again = new Contract("Full", text);
		assertEquals("", again.getParseErrors().toString());
		assertEquals(text, again.toString(false));
		assertEquals(c.getInputElements().size(), again.getInputElements().size());
	}

	@Test
	public void compositionReadsBack() throws Exception
	{
		// The composition resolves its instances' plugins through the contract browser, so the
		// service must already exist.
		Composition cmp = new Composition("Sample", new File(repo, "compositions/Sample.cmp"), hs.getContractBrowser(), hs.getHpccManager());
		assertEquals("", cmp.getParseErrors().toString());
		assertEquals("", cmp.validate().toString());
		// Ins002 names its plugin with its repository: default:plugins.AddCounter(Ins002)
		assertEquals("plugins.AddCounter", cmp.getContractInstances().get("Ins002").getContract().getCanonicalName());
		// The property holds the link to another instance's output in the form ^instance|output.
		assertEquals("^Ins001|dsOutput", cmp.getContractInstances().get("Ins002").getProperty("dsInput"));

		// The copy is compared with the source by printed text rather than field by field.
		Composition copy = new Composition(cmp);
		assertEquals("", copy.getParseErrors().toString());
		assertEquals(cmp.toString(), copy.toString());
	}

	@Test
	public void customVisualOptionsReadBack() throws Exception
	{
		// The source writes "Share(dsView) : _legend"; the printed form drops the space before the
		// colon.
		Contract c = new Contract("Viz", "NAME Viz;\nINPUTS\n  DATASET dsIn\n    FIELD who;\n  END\nEND\n"
				+ "OUTPUTS\n  DATASET dsView(dsIn);\nEND\nVISUALIZE Dash\n  PIE Share(dsView) : _legend;\nEND\n");
		assertEquals("", c.getParseErrors().toString());
		String text = c.toString(false);
		assertTrue(text, text.contains("PIE Share(dsView): _legend;"));
		assertEquals(text, new Contract("Viz", text).toString(false));
	}

	@Test
	public void syntaxErrorsAreRecorded() throws Exception
	{
		Contract c = new Contract("Broken", "NAME Broken;\nINPUTS\n  STRING : ;\nEND\n");
		ErrorBlock er = c.getParseErrors();
		assertTrue(er.size() > 0);
		assertEquals(HError.ErrorCode.ANTLR_SYNTAXERROR, er.get(0).getErrorCode());
		// getLineNum returns an Integer, hence the boxed expected value.
		assertEquals(Integer.valueOf(3), er.get(0).getLineNum());
	}

	@Test
	public void shortNodesAreRead() throws Exception
	{
		// A field named with a keyword and a permission without its level leave the parser's nodes short.
		String text = "NAME Short;\nINPUTS\n  DATASET dsInput\n    FIELD GROUP;\n  END\nEND\nPERMISSIONS\n  VIEW :\nEND\n";
		Contract c = new Contract("Short", text);
		// The syntax error is recorded, yet the contract is still built, and the VIEW permission
		// given no level ends up PUBLIC.
		assertEquals(HError.ErrorCode.ANTLR_SYNTAXERROR, c.getParseErrors().get(0).getErrorCode());
		assertEquals(Permission.PermissionLevel.PUBLIC, c.permissions.get(Permission.PermissionType.VIEW).getPermissionLevel());

		File f = new File(root, "short/Short.dud");
		FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
		// Read as a file through the browser, the same text is refused as an invalid contract
		// instead.
		ErrorBlock er = hs.getContractBrowser().take("Short", f, "short");
		assertTrue(er.toString(), er.toString().contains("Invalid contract"));

		// an assignment cut short at the end of a composition
		String cmpText = FileUtils.readFileToString(new File(repo, "compositions/Sample.cmp"), StandardCharsets.UTF_8);
		// Cuts the sample just before its "  revenue = revenue;" line and appends "EN", so the
		// last instance ends in a partial keyword; the sample must contain that line, or indexOf
		// gives -1 and substring throws.
		Composition cmp = new Composition("Cut", cmpText.substring(0, cmpText.indexOf("  revenue = revenue;")) + "EN", hs.getContractBrowser(), hs.getHpccManager());
		assertEquals(HError.ErrorCode.ANTLR_SYNTAXERROR, cmp.getParseErrors().get(0).getErrorCode());
	}

	@Test
	public void instancePropertiesReadBack() throws Exception
	{
		Instance i = new Instance(false);
		i.set("Filter", "where", "state='GA'");
		i.set("Filter", "note", "first\n  second");
		i.set("Filter", "limit", "5");
		HIPIEOutputString out = new HIPIEOutputString();
		// The same level argument, 1, is passed to write and to read.
		i.write(out, 1);
		Instance again = new Instance(false);
		again.read(new HIPIEInputString(out.toString()), 1);
		assertEquals("state='GA'", again.get("Filter", "where"));
		assertEquals("5", again.get("Filter", "limit"));
	}
}
