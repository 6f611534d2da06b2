/*
 * Sets up a bare git repository in a temporary folder as the remote and seeds it with one plugin
 * and one composition. It then writes a repositories.cfg naming a file repository, a git
 * repository "shared" on that remote, and a git repository whose URL points at a folder that does
 * not exist, and builds one service from it for the whole class. Every test shares that service,
 * the remote and the local clone, so pushes and saves made by one test stay visible to the others.
 * The helpers clone the remote afresh, so their checks read the remote's head and not the
 * service's local copy.
 */
package org.callavik.HIPIE.repo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.HIPIEFactory;
import org.callavik.HIPIE.HIPIEService;
import org.eclipse.jgit.api.Git;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A "git" repository whose remote is a bare repository on this machine, reached by a file:// URL.
 */
public class GitRepositoryTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * local is repos/shared, the folder the service is expected to clone into; layOut does not
	 * create it.
	 */
	static File remote, local, cfg;
	static String url;
	static HIPIEService hs;

	static String plugin(String name, String label) {
		return "NAME " + name + ";\nLABEL \"" + label + "\";\nDESCRIPTION \"d\";\nVERSION \"1.0\";\nAUTHOR \"alice\";\nCATEGORY \"EXAMPLE\";\n"
				+ "PERMISSIONS\n  VIEW : PUBLIC;\nEND\nINPUTS\n  STRING greeting;\nEND\n";
	}

	/** Clones the remote afresh, writes the file, commits and pushes it; returns the clone. */
	static File pushToRemote(String path, String text) throws Exception {
		File work = tmp.newFolder();
		try (Git g = Git.cloneRepository().setURI(url).setDirectory(work).call()) {
			File f = new File(work, path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
			g.add().addFilepattern(path).call();
			g.commit().setMessage("add " + path).setAuthor("t", "t@example.org").setCommitter("t", "t@example.org").call();
			g.push().call();
		}
		return work;
	}

	/** The text of the file at the remote's head, or null. */
	static String inRemote(String path) throws Exception {
		File work = tmp.newFolder();
		Git.cloneRepository().setURI(url).setDirectory(work).call().close();
		File f = new File(work, path);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	@BeforeClass
	public static void layOut() throws Exception {
		remote = tmp.newFolder("remote.git");
		Git.init().setBare(true).setDirectory(remote).call().close();
		url = remote.toURI().toString().replaceFirst("^file:/+", "file:///");
		// Both seeds are pushed before the service exists, so it finds them on its first clone.
		pushToRemote("plugins/GitPlugin.dud", plugin("GitPlugin", "from remote"));
		pushToRemote("compositions/GitComp.cmp", "NAME GitComp;\nLABEL \"c\";\nDESCRIPTION \"d\";\nVERSION \"1.0\";\nAUTHOR \"alice\";\n"
				+ "INSTANCE plugins.GitPlugin(Ins001)\n  greeting = \"hi\";\nEND\n");
		File repos = tmp.newFolder("repos");
		// Only the file repository's folder is made; "shared" is left absent so that loading must
		// clone it.
		new File(repos, "default").mkdir();
		local = new File(repos, "shared");
		// Backslashes become forward slashes because this path is pasted into JSON strings, where
		// a backslash would start an escape.
		String r = repos.getAbsolutePath().replace("\\", "/");
		cfg = tmp.newFile("repositories.cfg");
		// "broken" reuses the remote URL with remote.git swapped for missing.git, so its clone
		// fails.
		Files.write(cfg.toPath(), ("BASEDIR=" + r + "\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"" + r + "/default\"},"
				+ "\"shared\":{\"type\":\"git\",\"url\":\"" + url + "\",\"user\":\"\",\"password\":\"\"},"
				+ "\"broken\":{\"type\":\"git\",\"url\":\"" + url.replace("remote.git", "missing.git") + "\",\"user\":\"\",\"password\":\"\"}}\n"
				+ "HPCC_CONNECTIONS={}\n").getBytes(StandardCharsets.UTF_8));
		hs = HIPIEFactory.getInstance().getService(cfg.getAbsolutePath());
	}

	@Test
	public void clonesMissingFolderOnLoad() throws Exception {
		assertTrue(new File(local, ".git").isDirectory());
		assertTrue(new File(local, "plugins/GitPlugin.dud").isFile());
		// The plugin is looked up by a user other than its author and must be reported as coming
		// from "shared".
		assertEquals("shared", hs.getContract("bob", "GitPlugin").getRepositoryName());
		// a repository that cannot be cloned is left out; the others load
		assertFalse(hs.getRepositoryManager().getRepos().containsKey("broken"));
		assertFalse(new File(local.getParentFile(), "broken").exists());
	}

	@Test
	public void saveCommitsAndPushes() throws Exception {
		Contract c = hs.getContract("alice", "GitPlugin");
		c.setProp("LABEL", "saved label");
		hs.saveContract("alice", c);
		// inRemote makes a fresh clone, so this shows the save was pushed and not only written
		// locally.
		assertTrue(inRemote("plugins/GitPlugin.dud").contains("LABEL \"saved label\";"));

		Composition cmp = hs.getComposition("alice", "GitComp");
		// The copy is expected under a folder named after the saving user, not under compositions.
		hs.saveCompositionAs("alice", cmp, "MyGitComp");
		assertTrue(inRemote("alice/MyGitComp.cmp").contains("NAME MyGitComp;"));
		try (Git g = Git.open(local)) {
			// A clean status means the save left no file modified or staged without a commit.
			assertTrue("nothing left uncommitted", g.status().call().isClean());
		}
	}

	@Test
	public void deleteCommitsAndPushes() throws Exception {
		// This push bypasses the service, which therefore only sees the file after refreshData.
		pushToRemote("compositions/Doomed.cmp", "NAME Doomed;\nLABEL \"c\";\nDESCRIPTION \"d\";\nVERSION \"1.0\";\nAUTHOR \"alice\";\n"
				+ "INSTANCE plugins.GitPlugin(Ins001)\n  greeting = \"hi\";\nEND\n");
		hs.refreshData();
		// The test expects deleteComposition to return an empty collection on success.
		assertEquals(0, hs.deleteComposition(hs.getComposition("alice", "Doomed")).size());
		assertNull(inRemote("compositions/Doomed.cmp"));
		assertFalse(new File(local, "compositions/Doomed.cmp").exists());
		assertNull(hs.getComposition("alice", "Doomed"));
		try (Git g = Git.open(local)) {
			assertTrue("nothing left uncommitted", g.status().call().isClean());
		}
	}

	@Test
	public void addRepositoryMovesAnOldFolderAside() throws Exception {
		RepositoryManager rm = hs.getRepositoryManager();
		File base = new File(rm.getBaseRepoDir());
		// added, removed with its local copy kept, and added again, three times
		for (int i = 0; i < 3; i++) {
			HashMap<String, Object> props = new HashMap<String, Object>();
			props.put("type", "git");
			props.put("url", url);
			props.put("user", "");
			props.put("password", "");
			rm.addRepository("again", props);
			assertTrue(new File(base, "again/plugins/GitPlugin.dud").isFile());
			rm.removeRepository("again", false);
		}
		assertEquals(2, FileUtils.listFiles(new File(base, "againbackup"), new String[] { "dud" }, true).size());

		// a file repository in the folder of its name is added from that folder
		new File(base, "extra").mkdir();
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("type", "file");
		props.put("localdir", new File(base, "extra").getPath());
		rm.addRepository("extra", props);
		// The folder already is this repository's localdir, so adding it must not move it aside.
		assertFalse(new File(base, "extrabackup").exists());
	}

	@Test
	public void pullsOnRefreshAndLoad() throws Exception {
		pushToRemote("plugins/Pushed.dud", plugin("Pushed", "pushed"));
		// The new plugin is not visible before a refresh.
		assertNull(hs.getContract("bob", "Pushed"));
		hs.refreshData();
		assertEquals("pushed", hs.getContract("bob", "Pushed").getLabel());
		assertTrue(new File(local, "plugins/Pushed.dud").isFile());

		pushToRemote("plugins/Later.dud", plugin("Later", "later"));
		// A second service built from the same config must pull on load, shown by the plugin
		// pushed after the refresh.
		HIPIEService loaded = new HIPIEService(cfg.getAbsolutePath());
		assertEquals("later", loaded.getContract("bob", "Later").getLabel());
	}
}
