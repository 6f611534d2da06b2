/*
 * Tests the library calls of one HIPIEService, built once by HIPIEFactory from repositories.cfg
 * under a class-wide temp folder. The folder holds two file repositories, "default" (plugins,
 * compositions and composition_templates) and "other". The plugins and compositions carry
 * VIEW/EDIT permissions and the author alice, and together they set up the access cases the tests
 * check. The service, the files and the global properties are shared across tests. Tests that add
 * files call refreshData before looking them up, and listing assertions check for membership
 * rather than exact contents.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.utils.PropertyManager;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library calls of HIPIEService on file repositories the test lays out: "default" and "other".
 */
public class HIPIEServiceTest {
	/**
	 * One folder for the whole class, created before layOut and removed after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File cfg, def;
	static HIPIEService hs;

	/**
	 * Creates parent folders and overwrites; files land in the live repositories, so the next
	 * refreshData sees them.
	 */
	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Plugin with author alice, the given VIEW permission, and one STRING input greeting.
	 */
	static String plugin(String name, String view) {
		return "NAME " + name + ";\nLABEL \"" + name + "\";\nDESCRIPTION \"d\";\nVERSION \"1.0\";\nAUTHOR \"alice\";\nCATEGORY \"EXAMPLE\";\n"
				+ "PERMISSIONS\n  VIEW : " + view + ";\nEND\nINPUTS\n  STRING greeting;\nEND\n";
	}

	/**
	 * The perms text goes between PERMISSIONS and END, so each line must end with a newline. The
	 * instance Ins001 sets greeting to "hi".
	 */
	static String comp(String name, String perms, String plugin) {
		return "NAME " + name + ";\nLABEL \"" + name + "\";\nDESCRIPTION \"d\";\nVERSION \"1.0\";\nAUTHOR \"alice\";\n"
				+ "PERMISSIONS\n" + perms + "END\nINSTANCE plugins." + plugin + "(Ins001)\n  greeting = \"hi\";\nEND\n";
	}

	/**
	 * Hello and Other are PUBLIC; Secret is PRIVATE to alice. Shared is viewable by USER(Bob).
	 * UsesSecret is PUBLIC but uses Secret. Closed is PRIVATE with EDIT for GROUP(bob). Editable
	 * has EDIT for USER(bob) only. Basic is a template.
	 */
	@BeforeClass
	public static void layOut() throws Exception {
		File repos = tmp.newFolder("repos");
		def = new File(repos, "default");
		write(new File(def, "plugins/Hello.dud"), plugin("Hello", "PUBLIC"));
		write(new File(def, "plugins/Secret.dud"), plugin("Secret", "PRIVATE"));
		write(new File(repos, "other/plugins/Other.dud"), plugin("Other", "PUBLIC"));
		write(new File(def, "compositions/Shared.cmp"), comp("Shared", "  VIEW : USER(Bob);\n", "Hello"));
		write(new File(def, "compositions/UsesSecret.cmp"), comp("UsesSecret", "  VIEW : PUBLIC;\n", "Secret"));
		write(new File(def, "compositions/Closed.cmp"), comp("Closed", "  VIEW : PRIVATE;\n  EDIT : GROUP(bob);\n", "Hello"));
		write(new File(def, "compositions/Editable.cmp"), comp("Editable", "  EDIT : USER(bob);\n", "Hello"));
		write(new File(def, "composition_templates/Basic.cmp"), comp("Basic", "  VIEW : PUBLIC;\n", "Hello"));
		cfg = tmp.newFile("repositories.cfg");
		// Backslashes become forward slashes because Properties loading and JSON strings both
		// treat a backslash as an escape.
		String r = repos.getAbsolutePath().replace("\\", "/");
		write(cfg, "BASEDIR=" + r + "\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"" + r + "/default\"},"
				+ "\"other\":{\"type\":\"file\",\"localdir\":\"" + r + "/other\"}}\nHPCC_CONNECTIONS={}\n"
				+ "TEMP_DIR=" + tmp.newFolder("temp").getAbsolutePath().replace("\\", "/") + "\n");
		hs = HIPIEFactory.getInstance().getService(cfg.getAbsolutePath());
	}

	/**
	 * Names only, in listing order, so assertions can compare against plain strings.
	 */
	static List<String> names(List<ContractElement> ces) {
		List<String> n = new ArrayList<String>();
		for (ContractElement ce : ces)
			n.add(ce.getName());
		return n;
	}

	@Test
	public void browseContracts() throws Exception {
		assertTrue(names(hs.getContracts("alice")).containsAll(List.of("Hello", "Secret", "Other")));
		List<String> bob = names(hs.getContracts("bob"));
		assertTrue(bob.contains("Hello"));
		assertFalse("VIEW PRIVATE hides a plugin from others", bob.contains("Secret"));
		// The name filter matches regardless of case, and "secret" selects exactly one plugin. A
		// repository filter likewise matches "Default" to "default".
		assertEquals(List.of("Secret"), names(hs.getContracts("alice", "secret", null)));
		assertEquals(List.of("Other"), names(hs.getContracts("bob", null, "other")));
		assertEquals(List.of("Secret"), names(hs.getContracts("alice", "Secret", "Default")));
		Contract c = hs.getContract("bob", "Hello");
		assertEquals("plugins.Hello", c.getCanonicalName());
		assertEquals("default", c.getRepositoryName());
		// An unknown name gives null, whereas a null user throws "No username given".
		assertNull(hs.getContract("bob", "NoSuchPlugin"));
		try {
			hs.getContracts(null);
			fail();
		} catch (Exception e) {
			assertEquals("No username given", e.getMessage());
		}
	}

	@Test
	public void browseCompositionsByViewPermission() throws Exception {
		// Templates under composition_templates are kept out of the composition listing.
		assertTrue(hs.getCompositions("alice").keySet().containsAll(List.of("Shared", "UsesSecret", "Closed")));
		assertFalse("templates are not listed as compositions", hs.getCompositions("alice").containsKey("Basic"));
		// USER(Bob) names bob whatever the case; PRIVATE hides Closed
		assertTrue(hs.getCompositions("bob").containsKey("Shared"));
		assertFalse(hs.getCompositions("bob").containsKey("Closed"));
		assertEquals("[Shared]", hs.getCompositions("bob", "shared", "default", false).keySet().toString());

		Composition cmp = hs.getComposition("bob", "Shared");
		assertEquals("compositions.Shared", cmp.getCanonicalName());
		assertEquals("plugins.Hello", cmp.getContractInstance("Ins001").getContract().getCanonicalName());
		assertNull(hs.getComposition("bob", "NoSuchComposition"));
		// carol is not named by USER(Bob). Closed is PRIVATE to its author. UsesSecret is PUBLIC,
		// but bob may not view its plugin Secret. Each refusal names the composition in the
		// message.
		for (String[] refused : new String[][] { { "carol", "Shared" }, { "bob", "Closed" }, { "bob", "UsesSecret" } }) {
			try {
				hs.getComposition(refused[0], refused[1]);
				fail(refused[0] + " may not view " + refused[1]);
			} catch (AccessControlException e) {
				assertTrue(e.getMessage().contains(refused[1]));
			}
		}
		// the author sees her own plugins
		assertNotNull(hs.getComposition("alice", "UsesSecret"));
	}

	@Test
	public void templates() throws Exception {
		assertTrue(hs.getCompositionTemplates("bob").containsKey("Basic"));
		// The new template sits in "Templates" and is found only once refreshed and once
		// TEMPLATE_DIR names that folder. The property is removed in finally so other tests see
		// the default folder again.
		write(new File(def, "Templates/Upper.cmp"), comp("Upper", "  VIEW : PUBLIC;\n", "Hello"));
		hs.refreshData();
		PropertyManager.GetProperties().setProperty("TEMPLATE_DIR", "Templates");
		try {
			assertTrue(hs.getCompositionTemplates("bob").containsKey("Upper"));
		} finally {
			PropertyManager.GetProperties().remove("TEMPLATE_DIR");
		}
		// "basic" finds Basic regardless of case. The copy has no file name and keeps the one
		// instance.
		Composition copy = hs.getCompositionTemplate("bob", "basic");
		assertEquals("Basic", copy.getName());
		assertNull("the copy is not bound to the template file", copy.getFileName());
		assertEquals(1, copy.countContractInstances());
		try {
			// An unknown template throws a message that lists the available names.
			hs.getCompositionTemplate("bob", "NoSuchTemplate");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Available templates:") && e.getMessage().contains("Basic"));
		}
	}

	@Test
	public void fileExists() throws Exception {
		IRepository repo = hs.getRepositoryManager().getDefaultRepository();
		// Found by bare name or by path relative to the repository. The plugin name Hello gives
		// false although plugins/Hello.dud exists.
		assertTrue(hs.fileExists(repo, "Shared"));
		assertTrue(hs.fileExists(repo, "compositions/Shared.cmp"));
		assertFalse(hs.fileExists(repo, "Hello"));
	}

	@Test
	public void saveWithEditPermission() throws Exception {
		File f = new File(def, "compositions/Editable.cmp");
		String before = read(f);
		Composition cmp = hs.getComposition("alice", "Editable");
		cmp.setProp("LABEL", "Changed");
		try {
			// carol has no EDIT grant. The refused save must leave the file unchanged byte for
			// byte.
			hs.saveComposition("carol", cmp);
			fail();
		} catch (AccessControlException e) {
			assertEquals(before, read(f));
		}
		hs.saveComposition("bob", cmp);
		// A label set through setProp is written unquoted, and parsing the file again yields
		// "Changed".
		assertTrue(read(f).contains("LABEL Changed;"));
		assertEquals("Changed", new Composition("x", f, null, hs.getContractBrowser(), hs.getHpccManager()).getLabel());
		try {
			hs.saveComposition("bob", hs.getComposition("alice", "Closed"));
			fail("GROUP(bob) does not grant edit");
		} catch (AccessControlException e) {
		}

		// Hello has no EDIT line, so bob is refused while its author alice may save. This change
		// to Hello.dud stays for the later tests.
		Contract c = hs.getContract("bob", "Hello");
		c.setProp("DESCRIPTION", "new description");
		try {
			hs.saveContract("bob", c);
			fail();
		} catch (AccessControlException e) {
		}
		hs.saveContract("alice", c);
		assertTrue(read(new File(def, "plugins/Hello.dud")).contains("DESCRIPTION \"new description\";"));
	}

	@Test
	public void createAndSaveAs() throws Exception {
		try {
			hs.createComposition("X", "nosuchrepo");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("repository nosuchrepo does not exist"));
		}
		// A null repository name means "default". The instance is added before its greeting is
		// set, and the value still reaches the saved file.
		Composition cmp = hs.createComposition("Fresh", null);
		cmp.setProp("AUTHOR", "dave");
		ContractInstance ci = hs.getContract("dave", "Hello").createContractInstance("Ins001", null);
		cmp.addContractInstance(ci);
		ci.setProperty("greeting", "yo");

		// A relative name is saved under a folder named after the user, as
		// default/dave/MyFresh.cmp, with AUTHOR written before NAME. It is looked up afterwards as
		// "dave.MyFresh".
		Composition saved = hs.saveCompositionAs("dave", cmp, "MyFresh");
		File f = new File(def, "dave/MyFresh.cmp");
		assertEquals(f.getAbsolutePath(), saved.getFileName());
		assertTrue(read(f).startsWith("AUTHOR dave;\nNAME MyFresh;"));
		assertTrue(hs.getCompositions("dave", null, "default", false).containsKey("MyFresh"));
		Composition back = hs.getComposition("dave", "dave.MyFresh");
		assertEquals("yo", back.getContractInstance("Ins001").getProperty("greeting"));

		// Saving as a template writes composition_templates/DaveTemplate.cmp and renames the
		// returned copy. The source composition stays bound to its own file.
		Composition tpl = hs.saveCompositionAsTemplate("dave", back, "DaveTemplate");
		assertTrue(new File(def, "composition_templates/DaveTemplate.cmp").isFile());
		assertEquals(f.getAbsolutePath(), back.getFileName());
		assertEquals("DaveTemplate", hs.getCompositionTemplate("dave", "DaveTemplate").getName());
		assertEquals("DaveTemplate", tpl.getName());

		// Other comes from the "other" repository, yet the copy is written into "default" under
		// the user's folder.
		Contract c = hs.saveContractAs("dave", hs.getContract("alice", "Other"), "MyOther.dud");
		// a contract without a repository object is saved into "default"
		File cf = new File(def, "dave/MyOther.dud");
		assertEquals(cf.getAbsolutePath(), c.getFileName());
		assertEquals("MyOther", hs.getContract("dave", "dave.MyOther").getName());
		assertTrue(read(cf).contains("NAME MyOther;"));
		try {
			// The name resolves from default/dave to outside the repository folder. The save is
			// refused with "is not under".
			hs.saveCompositionAs("dave", cmp, "../../outside");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("is not under"));
		}
	}

	@Test
	public void deleteComposition() throws Exception {
		File f = new File(def, "compositions/Doomed.cmp");
		// A fresh composition is written for this test so deleting it leaves the shared fixtures
		// alone.
		write(f, comp("Doomed", "  VIEW : PUBLIC;\n", "Hello"));
		hs.refreshData();
		Composition cmp = hs.getComposition("erin", "Doomed");
		assertEquals(0, hs.deleteComposition(cmp).size());
		assertFalse(f.exists());
		assertFalse(hs.getCompositions("erin").containsKey("Doomed"));
		// A second delete of the same composition returns an error naming the missing file. A
		// composition that was never saved deletes with no errors.
		assertTrue(hs.deleteComposition(cmp).toString().contains("Doomed.cmp does not exist"));
		assertEquals(0, hs.deleteComposition(hs.createComposition("Unsaved", null)).size());
	}

	@Test
	public void deleteFileSavedByRelativeName() throws Exception {
		// The relative name is resolved inside the repository folder, both for saving and for
		// deleting.
		hs.getRepositoryManager().saveFile("default", "compositions/Relative.cmp", comp("Relative", "  VIEW : PUBLIC;\n", "Hello"), false);
		File f = new File(def, "compositions/Relative.cmp");
		assertTrue(f.isFile());
		hs.getRepositoryManager().getDefaultRepository().deleteFile("compositions/Relative.cmp");
		assertFalse(f.exists());
	}

	@Test
	public void refreshDataFindsNewFiles() throws Exception {
		write(new File(def, "plugins/Late.dud"), plugin("Late", "PUBLIC"));
		// New files stay invisible until refreshData, because the service keeps the lists it
		// loaded.
		assertNull(hs.getContract("bob", "Late"));
		hs.refreshData();
		assertEquals("plugins.Late", hs.getContract("bob", "Late").getCanonicalName());
		assertTrue(names(hs.getContracts("bob")).contains("Late"));
	}

	@Test
	public void saveProperties() throws Exception {
		hs.saveProperties();
		// Saving keeps the previous file as repositories.cfg.bak.
		assertTrue(new File(cfg.getPath() + ".bak").isFile());
		Properties p = new Properties();
		p.load(Files.newBufferedReader(cfg.toPath()));
		// The JSON writer may escape "/" as "\/", so it is unescaped before the paths are
		// compared. BASEDIR is written as the absolute repos folder.
		String repos = p.getProperty("REPOSITORIES").replace("\\/", "/");
		assertTrue(repos, repos.contains("\"default\":{") && repos.contains("\"other\":{"));
		assertTrue(repos.contains(def.getAbsolutePath()));
		assertEquals("{}", p.getProperty("HPCC_CONNECTIONS"));
		assertEquals(new File(tmp.getRoot(), "repos").getAbsolutePath(), p.getProperty("BASEDIR"));
	}

	@Test
	public void html() throws Exception {
		String html = hs.getHtml(hs.getContract("bob", "Hello"));
		assertTrue(html, html.contains("id=\"greeting\" name=\"greeting\""));
		ContractInstance ci = hs.getComposition("bob", "Shared").getContractInstance("Ins001");
		// The instance form shows the value stored in Shared, not the plugin's empty default.
		assertTrue(hs.getHtml(ci, false, false).contains("value=\"hi\""));
	}

	@Test
	public void lookupMatchesWholeNames() throws Exception {
		write(new File(def, "plugins/Greet.dud"), plugin("Greet", "PUBLIC"));
		write(new File(def, "plugins/PreGreet.dud"), plugin("PreGreet", "PUBLIC"));
		write(new File(def, "compositions/Sum.cmp"), comp("Sum", "  VIEW : PUBLIC;\n", "Hello"));
		write(new File(def, "compositions/CheckSum.cmp"), comp("CheckSum", "  VIEW : PUBLIC;\n", "Hello"));
		write(new File(def, "composition_templates/Chart.cmp"), comp("Chart", "  VIEW : PUBLIC;\n", "Hello"));
		write(new File(def, "composition_templates/PieChart.cmp"), comp("PieChart", "  VIEW : PUBLIC;\n", "Hello"));
		hs.refreshData();
		// Each name is also the tail of a longer one (PreGreet, CheckSum, PieChart). The lookup
		// must return the exact name.
		assertEquals("Greet", hs.getContract("bob", "Greet").getName());
		assertEquals("Sum", hs.getComposition("bob", "Sum").getName());
		assertEquals("Chart", hs.getCompositionTemplate("bob", "Chart").getName());
	}

	@Test
	public void saveAsIntoRepositoryFolder() throws Exception {
		// An absolute path inside the repository folder is kept as given, so the file sits at the
		// repository top and is found by its bare name.
		Contract c = hs.saveContractAs("dave", hs.getContract("alice", "Other"), new File(def, "TopOther.dud").getAbsolutePath());
		assertTrue(read(new File(def, "TopOther.dud")).contains("NAME TopOther;"));
		assertEquals(c.getFileName(), hs.getContract("dave", "TopOther").getFileName());

		Composition cmp = hs.createComposition("Top", null);
		cmp.setProp("AUTHOR", "dave");
		// Without an extension, .cmp is appended before saving.
		hs.saveCompositionAs("dave", cmp, new File(def, "TopComp").getAbsolutePath());
		assertTrue(new File(def, "TopComp.cmp").isFile());
		assertEquals("TopComp", hs.getComposition("dave", "TopComp").getName());
	}

	@Test
	public void compositionBrowserAddsRepository() throws Exception {
		File extra = tmp.newFolder("extra");
		write(new File(extra, "flows/Flow.cmp"), comp("Flow", "  VIEW : PUBLIC;\n", "Hello"));
		try {
			// The added repository is listed without a refresh. finally removes it and refreshes
			// so later tests see only the fixtures.
			hs.getCompositionBrowser().addRepository("extra", extra.getAbsolutePath());
			assertTrue(hs.getCompositions("bob", null, "extra", false).containsKey("Flow"));
		} finally {
			hs.getCompositionBrowser().getRepositoryDirs().remove("extra");
			hs.refreshData();
		}
	}

	@Test
	public void refreshWithRepositoryFolderGone() throws Exception {
		File gone = tmp.newFolder("gone");
		write(new File(gone, "plugins/Gone.dud"), plugin("Gone", "PUBLIC"));
		hs.getContractBrowser().addRepository("gone", gone.getAbsolutePath());
		try {
			assertNotNull(hs.getContract("bob", "Gone"));
			// Files.delete-style removal only works on empty folders, so the file goes first, then
			// plugins, then the folder. The refresh must then drop Gone and keep the other
			// contracts.
			new File(gone, "plugins/Gone.dud").delete();
			new File(gone, "plugins").delete();
			gone.delete();
			hs.refreshData();
			assertNull(hs.getContract("bob", "Gone"));
			assertTrue(names(hs.getContracts("bob")).containsAll(List.of("Hello", "Other")));
		} finally {
			hs.getContractBrowser().getRepositoryDirs().remove("gone");
			hs.refreshData();
		}
	}

	@Test
	public void htmlGroupsAndEnabling() throws Exception {
		// Sep is enabled when Method is CSV and Own when Method is THOR. Bare depends on the BOOL
		// Flag. grp is a MANY group with a form field, and addr is a plain group.
		Contract c = new Contract("Form", "NAME Form;\nINPUTS\n  ENUM(THOR, CSV) Method : DEFAULT(CSV);\n"
				+ "  STRING Sep : ENABLE(\"Method=CSV\");\n  STRING Own : DEFAULT(THOR), ENABLE(\"Method=THOR\");\n"
				+ "  BOOL Flag;\n  STRING Bare : ENABLE(Flag);\n"
				+ "  GROUP grp : MANY, FORMFIELD(group)\n    STRING first;\n    STRING second;\n  END\n"
				+ "  GROUP addr\n    STRING street;\n    STRING zip;\n  END\nEND\n");
		assertEquals("", c.getParseErrors().toString());
		// without an instance, the controlling input's default decides
		HIPIEOutputString hos = new HIPIEOutputString();
		// With no instance, Method's default CSV shows Sep and hides Own.
		c.generateHTML(hos);
		assertTrue(hos.toString(), hos.toString().contains("id='formlineSep' class='propertyformfield'>")
				&& hos.toString().contains("id='formlineOwn' class='propertyformfield hiddenfield'>"));

		ContractInstance ci = c.createContractInstance("Ins001", null);
		LinkedHashMap<String, String[]> props = new LinkedHashMap<String, String[]>();
		// Three values for first make three value sets of grp, numbered 1 to 3, each with one
		// second field.
		props.put("Flag", new String[] { "true" });
		props.put("first", new String[] { "a", "b", "c" });
		ci.setAllProperties(props);
		String html = hs.getHtml(ci, false, false);
		assertTrue(html, html.contains("id='formlineBare' class='propertyformfield'>"));
		// one set of fields per stored value set, each child once in it
		assertEquals(html, 3, StringUtils.countMatches(html, "<div id='fieldgroupgrp"));
		assertTrue(html, html.contains("<div id='fieldgroupgrp3'"));
		assertEquals(html, 3, StringUtils.countMatches(html, "id=\"second\""));
		// a GROUP without FORMFIELD shows its inputs, not a text box of its own
		assertEquals(html, 1, StringUtils.countMatches(html, "id=\"street\""));
		assertFalse(html, html.contains("id=\"addr\""));
		// Equal counts of opening and closing div tags show the nested groups close properly.
		assertEquals(html, StringUtils.countMatches(html, "<div"), StringUtils.countMatches(html, "</div>"));
	}
}
