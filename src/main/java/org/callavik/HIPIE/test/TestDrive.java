/*
 * Exercises the HIPIE service end to end as JUnit 4 tests. Most tests get a service from
 * HIPIEFactory for a repository config file, then load, validate, save, generate code for or run
 * contracts and compositions, and log what they find through Trace. Many tests use HPCC
 * connections named in the config, such as "healthcare" or "dev-dashboard", and repositories on
 * disk or on a remote, so they depend on that environment rather than on fixtures built here. The
 * tests share only the static config paths and the static Trace level, which several tests change
 * and never restore, so how much gets logged depends on run order. testRepository and
 * testCreateComposition carry no @Test, so JUnit never runs them, and testContractSerialize is a
 * helper reached only from testSerialization.
 */
package org.callavik.HIPIE.test;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.CompositionBrowser;
import org.callavik.HIPIE.CompositionElement;
import org.callavik.HIPIE.CompositionInstance;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractBrowser;
import org.callavik.HIPIE.ContractElement;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.HIPIEFactory;
import org.callavik.HIPIE.HIPIEInputFile;
import org.callavik.HIPIE.HIPIEInputString;
import org.callavik.HIPIE.HIPIEOutputFile;
import org.callavik.HIPIE.HIPIEOutputString;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.HPCCManager;
import org.callavik.HIPIE.Instance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.commandline.CommandLineService;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.ElementOption;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.repo.FileRepository;
import org.callavik.HIPIE.repo.GitRepository;
import org.callavik.HIPIE.repo.HPCCRepository;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.HPCCLogicalFile;
import org.callavik.HIPIE.utils.PermissionsManager;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.ws.client.platform.WorkunitInfo;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestDrive
{

  /**
   * Account name put into the remote URL that testRepository builds for its hand-made git
   * repository. The paired password field is passed unchanged as that repository's credential.
   */
  static String GithubUsername = "sampleuser";
  static String GithubPassword = "";
		  
  /**
   * These paths are relative, so the tests must run with the project root as the working
   * directory. testconfig is the config that almost every test hands to HIPIEFactory, and several
   * HPCC tests call saveProperties after loading it.
   */
  static String testconfig = "config/test/repositories.cfg";
  static String testrampsconfig = "config/test/rampsrepositories.cfg";
  static String testjoconfig = "config/test/jorepositories.cfg";
  
  /**
   * Builds a RepositoryManager from testconfig, with true as the second load argument, the same
   * value testRepository passes. A failed load is traced and its stack printed, then the same
   * exception is rethrown so the caller sees the real cause.
   */
  public static RepositoryManager LoadRepositoryManager() throws Exception
  {
    RepositoryManager rm = null;
    try
    {
      rm = new RepositoryManager();
      rm.load(testconfig,true);
    }
    catch(Exception e)
    {
      Trace.T1("Error loading reop manager:" + e.getMessage());
      e.printStackTrace();
      // Rethrown rather than swallowed, so a failed load can never reach the return with rm still
      // null.
      throw e;
    }
    return rm;
  }
  
  /**
   * All four JUnit lifecycle hooks are empty, so nothing is shared or reset between tests. Each
   * test builds or fetches its own service and cleans up any files it writes.
   */
  @BeforeClass
  public static void setUpBeforeClass() throws Exception
  {

  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception
  {
  }

  @Before
  public void setUp() throws Exception
  {
  }

  @After
  public void tearDown() throws Exception
  {
  }

  /**
   * Reads the record layout of a logical file over each connection in the map. Each connection is
   * tested first, so a bad connection fails with a clear message instead of an error deep inside
   * getDatasetFields.
   */
  @Test
  public void testGetFileFields() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    // Maps a connection label to the logical file read over it. Add entries to cover more
    // clusters, because the loop below treats every entry the same way.
    HashMap<String,String> systemds = new HashMap<String,String>();
    systemds.put("dev-dashboard", "~birt::_new::customers");
    for (Map.Entry<String,String> item : systemds.entrySet())
    {
      HPCCConnection conn = hs.getHpccManager().getConnection(item.getKey());
      try
      {
        conn.testConnection();
      }
      catch (Exception e)
      {
        Assert.fail("Invalid HPCC Connection:" + e.getMessage());
      }
      // The second argument is the field separator, and null is passed here just as in the
      // explicit call at the end of the method. The layout is only traced, and nothing is asserted
      // about its content.
      RecordInstance ri = conn.getDatasetFields(item.getValue(),null);
      Trace.Info(ri.toString());
    }

    // Connection "d" is then read with its user name and password overwritten just before the
    // call. No result is checked, so only an exception thrown by getDatasetFields would fail this
    // part.
    HPCCConnection conn = hs.getHpccManager().getConnection("d");
    conn.setUserName("");
    conn.setPassword("");
    String fieldseparator = null;
    conn.getDatasetFields("~birt::orders", fieldseparator);
    
  }
  
  /**
   * Round-trips a file through an HPCCRepository. The file is saved with true, then the attribute
   * text is read back through the connection's attribute service by module and attribute name. The
   * assertion expects the stored text to be only the body, without the //Import header line, and
   * stored as helloworld in module test_hpcc_repo.
   */
  @Test
  public void testHpccRepository() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    // The repository is looked up by its key in the manager's map and then cast. A missing key
    // yields null, and the following call then fails with a NullPointerException.
    HPCCRepository repo = (HPCCRepository) hs.getRepositoryManager().getRepos().get("10.239.190.106");
    
    repo.getHPCCConnection().testConnection();
    repo.getLatest();
    // The header line and the body are separated by \r\n. The expected value below is the body
    // alone, so the header must not come back from the attribute service.
    String test = "//Import:test_hpcc_repo.helloworld\r\noutput('hello world');";
    repo.saveFile("helloworld.mod", test, true);
    
    String newtest = repo.getHPCCConnection().getHpccAttributeService().getAttributeText("test_hpcc_repo","helloworld",null);
    
    Assert.assertEquals(newtest,"output('hello world');");
    
    
  }

  /**
   * Exercises RepositoryManager with git clones under repositories/. It deletes earlier clones,
   * loads the config, checks the repository types and that loading cloned ecl-samples, saves a
   * file locally and remotely, reads it back through a second clone, and then adds, saves, reloads
   * and removes a repository in a copy of the config. It needs network access and credentials for
   * the remote account.
   */
  public void testRepository() throws Exception
  {
    // Delete local ecl-samples repo to clean up from prior run
    try
    {
      // The old clones are deleted first so that the existence check after load can only pass if
      // loading actually downloaded the repository. A failed delete is only printed, and the
      // assertion below catches a clone that is still present.
      FileUtils.deleteDirectory(new File("repositories/ecl-samples"));
      FileUtils.deleteDirectory(new File("repositories/test"));
      FileUtils.deleteDirectory(new File("repositories/test2"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println(e.getMessage());
    }

    // Precondition: the bundles folder must be absent before load. Without this check, the later
    // existence check could pass on a leftover clone.
    Assert.assertTrue("Git repo ecl-samples exists locally", !new File("repositories/ecl-samples/bundles").exists());

    // Load new repo manager
    RepositoryManager rm = null;
    try
    {
      rm = new RepositoryManager();
      rm.load(testconfig, true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Assert.fail("Failed to load repository config file " + testconfig);
    }

    // Default repository - already exists
    IRepository defaultrepo = rm.getRepos().get("default");
    Assert.assertNotNull("Default Repo not loaded from " + testconfig, defaultrepo);
    // Git repository - was created along with default repo
    IRepository gitrepo = rm.getRepos().get("ecl-samples");
    Assert.assertNotNull("Git Repo not loaded from " + testconfig, gitrepo);
    
    // Test the repos of the two repositories in the config file
    FileRepository fr = null;
    GitRepository gr = null;
    try
    {
      // The cast sits inside try so that a ClassCastException becomes an assertion failure with a
      // message instead of a test error.
      fr = (FileRepository) defaultrepo;
      Trace.Info(fr.toString());
    }
    catch (Exception e)
    {
      Assert.fail("default repo is not a file repo");
    }
    try
    {
      gr = (GitRepository) gitrepo;
    }
    catch (Exception e)
    {
      Assert.fail("default repo is not a file repo");
    }

    // See if local-git is loaded from remote (because it didn't exist before)
    Assert.assertTrue("Git repo ecl-samples was loaded from the config but not downloaded", new File("repositories/ecl-samples/bundles").exists());

    // Refresh the git repository
    try
    {
      gr.getLatest();
    }
    catch (Exception e)
    {
      Assert.fail("Failed to get latest for ecl-samples repo");
    }

    // Save a file locally
    String fc = String.valueOf(new Date().getTime());
    try
    {
      // Saved with false and then read straight from the clone's local directory. The later save
      // with true is checked through a separate clone instead.
      gr.saveFile("temp/testremoteupdate", fc, false);
    }
    catch (Exception e)
    {
      Assert.fail("Failed to save file to repo:" + e.getMessage());
    }
    String savestr = new String(Files.readAllBytes(new File(gr.getLocaldir(), "temp/testremoteupdate").toPath()));
    Assert.assertEquals("File content not saved to file test/testremoteupdate", fc, savestr);

    // create a manual copy of the git repository
    fc = String.valueOf(new Date().getTime());
    try
    {
      // The GitRepository constructor takes its settings as a key-value map. The test expects
      // construction alone to clone into localdir, since it checks for repositories/test/HIPIE
      // immediately after.
      HashMap<String,Object> newRepo = new HashMap<String, Object>();
      newRepo.put("url", "https://github.com/"+GithubUsername+"/HIPIE.git");
      newRepo.put("user",GithubUsername);
      newRepo.put("password",GithubPassword);
      newRepo.put("type", "git");
      gr.setUrl(gr.getUrl().replace("hpcc-systems", GithubUsername));
      newRepo.put("localdir", rm.getBaseRepoDir() + File.separator + "test");
      gr = new GitRepository(newRepo);

      Assert.assertTrue("Git repo get latest failed", new File("repositories/test/HIPIE").exists());
    }
    catch (Exception e)
    {
      Assert.fail("Failed to get latest for manually created repo test:" + e.getMessage());
    }
    // Save a file remotely to the manually created repo
    try
    {
      // Saved with true into the clone at repositories/test. The next block reads it back from
      // another directory, so only a value that reached the remote can match.
      gr.saveFile("temp/testremoteupdate", fc, true);
    }
    catch (Exception e)
    {
      Assert.fail("Failed to save remote file for manually created repo test:" + e.getMessage());
    }    
    
    // Do the read test using a different local repo
    String test = null;
    try
    {
        // Appending "2" turns repositories/test into repositories/test2, which was deleted at the
        // start. refreshAll must therefore clone afresh, and the file read below can only have
        // come from the remote.
        gr.setLocaldir(gr.getLocaldir() + "2");
        rm.addRepository("test2", gr);

        rm.refreshAll();
          
        File testfile = new File(gr.getLocaldir(),"temp/testremoteupdate");      
        test = new String(Files.readAllBytes(testfile.toPath()));
    }
    catch (Exception e)
    {
      Assert.fail("Failed to read updated test file from gitrepo:" + e.getMessage());
    }
    // fc is the timestamp written by the remote save. A mismatch means the save never reached the
    // remote, or the refresh did not pull it.
    Assert.assertEquals("test/testremoteupdate was not saved to remote repository", fc, test);
    
    // Dynamically add a repository but save in different repository
    try
    {
      // Points the repository back at a local directory, registers it under "test", writes the
      // manager to a copy of the config and reloads from that copy. Equal toString output shows
      // that the entry survived the round trip.
      gr.setLocaldir("repositories\\test");
      rm.addRepository("test", gr);
      rm.saveRepositoryProperties(testconfig+"2");
      rm.load(testconfig+"2", true);
      IRepository testr = rm.getRepos().get("test");
      Assert.assertNotNull("New repo wasn't saved to properties",testr);
      Assert.assertEquals("saved test repo is not the same as manually created test repo",gr.toString(),testr.toString());
      
      // Dynamically delete a repository
      rm.removeRepository("test",false);
      rm.saveRepositoryProperties();
      rm.load(testconfig+"2",true);
      testr = rm.getRepos().get("test");
      Assert.assertNull("Test repo wasn't removed from properties",testr);
    }
    catch (Exception e)
    {
      Assert.fail("Error saving & reloading properties to file " + testconfig + "2:" + e.getMessage());
    }
    finally
    {
      // The config copy is deleted even when an assertion above fails. Files.delete throws if the
      // copy was never written, which would replace the original failure.
      Files.delete(new File(testconfig + "2").toPath());
    }
  }

  /**
   * Copies the BasicTemplate composition template to a new composition and logs its job name from
   * the template, from the saved copy and from a reload by name. Nothing is asserted, so the test
   * only shows whether job names change across saveCompositionAs and reload.
   */
  @Test
  public void testTemplateCopy() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    String username = "testdev";
    Assert.assertNotNull("HipieService not initialized", hs);
    Composition cmp1 = hs.getCompositionTemplate(username,"BasicTemplate");
    String before = cmp1.getJobname(username);
    Composition cmp2 = hs.saveCompositionAs(username, cmp1, "fromtemplate1");
    String after  = cmp2.getJobname(username);
    Composition cmp3 = hs.getComposition("sampleuser", "fromtemplate1");
    String after2 = cmp3.getJobname(username);
    Trace.Info(before);
    Trace.Info(after);
    Trace.Info(after2);
  }

  /**
   * Changes a property of instance Ins001, saves, refreshes and reloads, then compares. It then
   * saves the composition as another user and as two templates, and deletes everything it created
   * in finally.
   */
  @Test
  public void testSaveComposition() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);

    Composition cm = hs.getComposition("testuser", "TestComposition");
    Assert.assertNotNull("Composition TestComposition not found", cm);
    cm.getContractInstance("Ins001").setProperty("Name", "~birt::orderdetails");
    hs.saveComposition("testuser", cm);
    cm.save();
    
    // Re-read and make sure that is there
    hs.refreshData();
    Composition cm2 = hs.getComposition("testuser", "TestComposition",null,null, null);
    Assert.assertEquals("Contract instance property change not saved", cm.getContractInstance("Ins001").getProperty("LogicalFilename").toString(), cm2.getContractInstance("Ins001").getProperty("LogicalFilename").toString());

    // Reset to original file
    cm.getContractInstance("Ins001").setProperty("Name", "myfile");
    cm.save();
    
    // Save composition as testuser2
    String deletefile1 = null;
    String deletefile2 = null;
    String deletedir = null;
    try
    {
      cm.getContractInstance("Ins001").setProperty("Name", "~saveas::file");
      cm2 = hs.saveCompositionAs("testuser2", cm, "newname.cmp");
      deletefile1 = cm2.getFileName();
      hs.refreshData();
      Composition cm3 = hs.getComposition("testuser2", "newname");
      Assert.assertNotNull("did not find saved-as composition testuser2/newname in default repo", cm3);
      // Comparing toString output checks that a composition saved under a new name and user
      // reloads to exactly the same text.
      Assert.assertEquals("saved as composition different after reloading", cm2.toString(), cm3.toString());

      // Save testuser2/newname as template
      Composition temp = hs.saveCompositionAsTemplate("testuser", cm3, "newname template");
      deletefile2 = temp.getFileName();
      // The whole template directory is deleted in finally, together with any file saved into it,
      // whether or not its path was recorded.
      deletedir = temp.getRepository().getTemplateDir();
      
      // Read template into composition
      HashMap<String, CompositionElement> templates = hs.getCompositionTemplates("testuser");
      templates.get("TestComposition");
      Assert.assertNotNull("Template not loaded after being saved", templates.get("newname template"));
      
      // Test saving same template again
      hs.saveCompositionAsTemplate("testuser", cm3, "newname template2");
      templates = hs.getCompositionTemplates("testuser");
      Assert.assertNotNull("Template not loaded after being saved", templates.get("newname template2"));
    }
    finally
    {
      if(deletefile1 != null)
      {
        new File(deletefile1).delete();
      }
      if(deletefile2 != null)
      {
        new File(deletefile2).delete();
      }
      if(deletedir != null)
      {
        FileUtils.deleteDirectory(new File(deletedir));
      }
    }
  }

  /**
   * Checks that parsing and printing a composition round-trips. The file text and toString output
   * are both lower-cased and stripped of whitespace before comparing, so only the sequence of
   * tokens has to match.
   */
  @Test
  public void testReadCompositionFromRepository() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    
    Composition cm = hs.getCompositionBrowser().getComposition("TestComposition", null, null);
    if (cm == null || cm.countContractInstances() == 0)
    {
      Assert.fail("TestComposition.cmp not loaded");
    }
    String orig = cm.getFileText();

    // Example: "NAME : Test;" becomes "name : test;" after lower-casing, and then "name:test;"
    // once every whitespace run is removed.
    orig = orig.toLowerCase().replaceAll("(\\s|\\t)+","");
    String output = cm.toString();
    output = output.toLowerCase().replaceAll("(\\s|\\t)+","");
    // Guards against both sides being empty, a case that would otherwise pass the equality
    // assertion below.
    Assert.assertTrue("Composition didn't load correctly", !output.equals(""));
    Assert.assertEquals("Composition loaded but toString() doesn't equal original text", orig, output);
  }

  /**
   * Generates code for a single contract file outside any composition, using the service from
   * getService() with no config path. The module name and the last argument go straight to
   * getContractECL, and getAllECL is passed null as its repository.
   */
  @Test
  public void testNakedContract() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService();
    
    // Basic init of module
    HIPIEOutputString hos = hs.getContractECL("salt_mod", new File("repositories/DefaultHIPIERepo/test/plugins/SaltHygiene.DUD"), "HIPIE");
    

    Trace.Info(hos.getAllECL(null));
    
  }
  
  /**
   * Validates a stored composition, runs it on the "healthcare" connection, and fails on compile
   * errors before run errors. Run errors are reported only when compilation produced none, because
   * of the else-if.
   */
  @Test
  public void testFilteredViz() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    
    String testcomp = "test.plugins.TestFilteredVizWuid";
    Composition cmp = hs.getComposition("sampleuser", "test.compositions.TestFilteredViz");

    ErrorBlock err = cmp.validate();
    if (err.size() > 0)
    {
      Trace.Error(err.toString());
      Assert.fail("Composition " + testcomp + " is invalid. Errors:" + err.toString());
    }
    
    CompositionInstance ci = hs.runComposition(cmp, hs.getHpccManager().getConnection("healthcare"), "sampleuser");
    // Each error block is null-checked before its size is read, since the returned instance may
    // carry none.
    if (ci.getCompileErrors() != null && ci.getCompileErrors().size() > 0)
    {
      Trace.Error(ci.getCompileErrors().toECLErrorString());
      Assert.fail("Errors compiling composition ecl:" + ci.getCompileErrors().toECLErrorString());
    }
    else if (ci.getRunErrors() != null && ci.getRunErrors().size() > 0)
    {
      Trace.Error(ci.getRunErrors().toECLErrorString());
      Assert.fail("Errors running composition ecl:" + ci.getRunErrors().toECLErrorString());
    }

    
  }
  
  /**
   * Loads one contract from repository "default" and checks its parse errors before running
   * validate(). A syntax problem is then reported as a parse failure rather than showing up later
   * as a validation error.
   */
  @Test
  public void testValidateContract() throws Exception
  {

    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    
    String testcomp = "test.plugins.TestAddressClean";
    Contract cm = hs.getContract("testuser", testcomp, "default", null, false);
    // Assert.fail throws, so the lines below never run with a null contract.
    if (cm == null)
    {
      Assert.fail(testcomp + " not loaded");
    }
    Trace.Info(cm.toString());
    if (cm.getParseErrors().size() > 0)
    {
      Assert.fail("Contract " + testcomp + " is invalid. Parse Errors:" + cm.getParseErrors().toString());
    }
    ErrorBlock err = cm.validate();
    if (err.size() > 0)
    {
      Trace.Error(err.toString());
      Assert.fail("contract " + testcomp + " is invalid. Errors:" + err.toString());
    }
  }

  /**
   * A list of composition names, so more can be added. Each name goes through load, parse-error
   * check, validate and a trace of its printed text.
   */
  @Test
  public void testValidateComposition() throws Exception
  {
    ArrayList<String> testcomps = new ArrayList<String>();
    testcomps.add("TestAppendFinanceShell");
    for (String val : testcomps)
    {
      // getService is called on every pass. testHIPIEService expects the factory to return the
      // same stored service for one config, so this does not rebuild it.
      HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
      Assert.assertNotNull("HIPIEService was not instantiated", hs);
      String testcomp = "test.compositions." + val;
      Composition cm = hs.getComposition("testuser", testcomp, "default", null, false);
      if (cm == null || cm.countContractInstances() == 0 )
      {
        Assert.fail(testcomp + " not loaded");
      }
      // Parse errors are logged in both ECL form and plain form before failing, so the log shows
      // every error rather than just the assertion message.
      if (cm.getParseErrors().size() > 0)
      {
        Trace.Error(cm.getParseErrors().toECLErrorString());
        Trace.Error(cm.getParseErrors().toString());
        Assert.fail("Composition " + testcomp + " is invalid. Errors:" + cm.getParseErrors().toString());
      }
      ErrorBlock err = cm.validate();
      if (err.size() > 0)
      {
        Trace.Error(err.toECLErrorString());
        Trace.Error(err.toString());
        Assert.fail("Composition " + testcomp + " is invalid. Errors:" + err.toString());
      }
      Trace.Info(cm.toString());
    }
  }
  
  /**
   * Runs the same load and validation checks as testValidateComposition for each name. It then
   * builds a CompositionInstance on the "healthcare" connection, sets two run properties,
   * validates the instance and runs it.
   */
  @Test
  public void testGlobalVariables() throws Exception
  {
    ArrayList<String> testcomps = new ArrayList<String>();
    testcomps.add("TestGlobalVariables");
    testcomps.add("TestGlobalVariablesBad");
    for (String val : testcomps)
    {
      HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
      Assert.assertNotNull("HIPIEService was not instantiated", hs);
      String testcomp = "test.compositions." + val;
      Composition cm = hs.getComposition("testuser", testcomp, "default", null, false);
      if (cm == null || cm.countContractInstances() == 0 )
      {
        Assert.fail(testcomp + " not loaded");
      }
      if (cm.getParseErrors().size() > 0)
      {
        Trace.Error(cm.getParseErrors().toECLErrorString());
        Trace.Error(cm.getParseErrors().toString());
        Assert.fail("Composition " + testcomp + " is invalid. Errors:" + cm.getParseErrors().toString());
      }
      ErrorBlock err = cm.validate();
      if (err.size() > 0)
      {
        Trace.Error(err.toECLErrorString());
        Trace.Error(err.toString());
        Assert.fail("Composition " + testcomp + " is invalid. Errors:" + err.toString());
      }
      Trace.Info(cm.toString());
      CompositionInstance ci = new CompositionInstance(cm, hs.getHpccManager().getConnection("healthcare"), "sampleuser");
      
      // Instance-level properties are set before ci.validate(). The composition was already
      // validated above, so this step catches errors that appear only with these run values.
      ci.setProperty("isbatch", "false");
      ci.setProperty("outputfilename", "~sample::customer::testaddressdata_20110102");
      err = ci.validate();
      if (err.size() > 0)
      {
        Trace.Error(err.toECLErrorString());
        Trace.Error(err.toString());
        Assert.fail("Composition " + testcomp + " is invalid. Errors:" + err.toString());
      }
      hs.runCompositionInstance(ci, "sampleuser");
    }  
  }
  
  /**
   * Calls getService twice with the same config and expects equal results. This pins down that the
   * factory hands back a stored service instead of building a new one on each call.
   */
  @Test
  public void testHIPIEService() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    
    HIPIEService hs2 = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertEquals("HIPIEservice regenerated rather than fetched from stash", hs, hs2);

    Assert.assertNotNull(hs.getCompositionBrowser());
    Assert.assertNotNull(hs.getHpccManager());
    Assert.assertNotNull(hs.getContractBrowser());
  }

  
  /**
   * Checks how ENABLE options reach elements of contract RawDataset. csvoptions is expected to
   * have its own, separator to get one only through its parent, and encryptkey to have both.
   */
  @Test
  public void testInheritedElementOptions() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Contract c = hs.getContract("testuser","RawDataset",  "default", null, false);
    Element hasit = c.getElement("csvoptions");
    Element parenthasit = c.getElement("separator");
    Element bothhaveit = c.getElement("encryptkey");
    ElementOption test1 = hasit.getOption("ENABLE");
    Assert.assertNotNull("csvoptions has an enable option specified but it's not loading",test1);
    test1 = parenthasit.getOption("ENABLE");
    Assert.assertNotNull("separator's parent element has an enable option specified but it's not propagating",test1);
    test1 = bothhaveit.getOption("ENABLE");
    Assert.assertNotNull("encryptkey has an enable option and so does its parent element, but neither are propagating",test1);
    // getOption returns one option, and a param count of "2" (compared as text) means the
    // element's own condition and its parent's were merged into a single ENABLE option with two
    // params.
    Assert.assertEquals("There should be two enable options here", String.valueOf(test1.getParamCount()), "2");
  }
  
  /**
   * Prints the summary fields of every composition the user can list, keyed by name. The test has
   * no assertions and only fails if a getter throws.
   */
  @Test
  public void testListCompositions() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);

    // Test initialization
    HashMap<String, CompositionElement> comps = hs.getCompositions("testuser");

    for (Map.Entry<String, CompositionElement> entry : comps.entrySet())
    {
      System.out.println(entry.getValue().getCanonicalName());
      System.out.println(entry.getValue().getLabel());
      System.out.println(entry.getValue().getHpccStatus());
      System.out.println(entry.getValue().getDescription());
      System.out.println(entry.getValue().getLastModified());
      System.out.println(entry.getValue().getCanonicalName());
      Trace.Info("Key:" + entry.getKey());
      Trace.Info("Value:" + entry.getValue().toString());
      
    }

  }

  /**
   * Lists past runs of a composition for one user. Iterating the TreeMap visits them in key order,
   * and the most recent run is also fetched separately and traced at the end.
   */
  @Test
  public void testGetCompositionProcesses() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    
    Composition co = hs.getComposition("sampleuser", "TestAddressClean");
    Assert.assertNotNull("Composition not retrieved", co);
    TreeMap<String,CompositionInstance> cis = co.getCompositionInstances("sampleuser");
    CompositionInstance rci = co.getMostRecentInstance("sampleuser");
    for (CompositionInstance ci : cis.values())
    {
      Trace.Info(ci.getWorkunitId());
      Trace.Info(ci.getWorkunitStatus());
      Trace.Info(ci.getRunErrors().toString());
    }
    Trace.Info(rci.toString());
    
  }
  
  /**
   * Generates module code for a composition into an in-memory HIPIEOutputString without running
   * it. Validation comes first, so generation only runs on a composition that passed.
   */
  @Test
  public void testGenerateSaltMod() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    
    Composition cmp = hs.getComposition("sampleuser", "testscoredsearch");
    Assert.assertNotNull("Composition not loaded",cmp);
    HPCCConnection conn = hs.getHpccManager().getConnection("healthcare");
    CompositionInstance ci = new CompositionInstance(cmp,conn,"sampleuser");
    ErrorBlock eb = cmp.validate();
    if(eb.size() > 0)
    {
      Assert.fail("invalid composition:" + eb.toString());
    }
    HIPIEOutputString hfo = new HIPIEOutputString();
    // The user name is set on the output before generateECL, as in the other generation tests.
    hfo.setUsername("sampleuser");
    ci.generateECL(hfo);
    Trace.Trace("Module ECL:\n---------------------------------------\n" + hfo.getAllECL(hs.getRepositoryManager().getDefaultRepository()));
    
  }
  
  
  /**
   * Checks every pairing of two users with fourteen contracts whose names encode their
   * permissions. The segment between underscores is the owner, and the readX, editX and runX words
   * say who holds each right, where X is public, private or a user id. An owner must get the
   * contract and all three rights, and a non-owner must get exactly the rights the name grants.
   */
  @Test
  public void testContractPermissions() throws Exception
  {
    // Set up the users who are being tested
    HashSet<String> users = new HashSet<String>();
    users.add("testuser1");
    users.add("testuser2");
    
    // Set up all of the different permissions contract combinations
    HashSet<String> contracts = new HashSet<String>();
    contracts.add("TestAddCounter_testuser1_nopermissions");
    contracts.add("TestAddCounter_testuser1_readprivateeditprivaterunprivate");
    contracts.add("TestAddCounter_testuser1_readpubliceditprivaterunprivate");
    contracts.add("TestAddCounter_testuser1_readpubliceditpublicrunprivate");
    contracts.add("TestAddCounter_testuser1_readpubliceditpublicrunpublic");
    contracts.add("TestAddCounter_testuser1_readtestuser2edittestuser2runtestuser2");
    contracts.add("TestAddCounter_testuser1_readpublicedittestuser3runtestuser3");
    contracts.add("TestAddCounter_testuser2_nopermissions");
    contracts.add("TestAddCounter_testuser2_readprivateeditprivaterunprivate");
    contracts.add("TestAddCounter_testuser2_readpubliceditprivaterunprivate");
    contracts.add("TestAddCounter_testuser2_readpubliceditpublicrunprivate");
    contracts.add("TestAddCounter_testuser2_readpubliceditpublicrunpublic");
    contracts.add("TestAddCounter_testuser2_readpublicedittestuser3runtestuser3");
    contracts.add("TestAddCounter_testuser2_readtestuser1edittestuser1runtestuser1");
    
    // Create HIPIEService
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    
    // Loop around the users in the test
    Trace.setLevel(Trace.TraceLevel.INFO);
    // HashSet iteration order is unspecified, so the pairs come in no fixed order. Each pair is
    // judged on its own, so the order never changes the outcome.
    for(String user: users)
    {
      // Loop around the contracts in the test
      for(String contract: contracts)
      {
        // Read in the contract
        Contract c = hs.getContract(user, contract);

        // The owner check looks for "_user_" with its underscores, so that testuser1 does not
        // match inside a permission word. Example: ..._testuser2_readtestuser1... contains
        // testuser1 but not _testuser1_.
        if(c == null && contract.contains("_" + user + "_"))
        {
          Assert.fail("User " + user + " owns contract " + contract + ", should not return null from getContract");
        }
        else if(c == null && !contract.contains("_" + user + "_") && (contract.contains("read" + user) || contract.contains("readpublic")))
        {
          Assert.fail("User " + user + " should have view permissions on contract " + contract);
        }
        else if(c != null && contract.contains("_" + user + "_") && (!PermissionsManager.userCanView(user, c) || !PermissionsManager.userCanRun(user, c) || !PermissionsManager.userCanEdit(user, c)))
        {
          Assert.fail("User " + user + " owns contract " + contract + ", should have all permissions");
        }
        else if (!contract.contains("_" + user + "_"))
        {
          if((contract.contains("readpublic") || contract.contains("read" + user)) && !PermissionsManager.userCanView(user, c))
          {
            Assert.fail("User " + user + " should have view permissions on contract " + contract);
          }
          if((contract.contains("editpublic") || contract.contains("edit" + user)) && !PermissionsManager.userCanEdit(user, c))
          {
            Assert.fail("User " + user + " should have edit permissions on contract " + contract);
          }
          if((contract.contains("runpublic") || contract.contains("run" + user)) && !PermissionsManager.userCanRun(user, c))
          {
            Assert.fail("User " + user + " should have run permissions on contract " + contract);
          }

          // Names containing nopermissions are excluded from the must-not checks. For them a
          // non-owner's rights are only logged, because none of the positive words appear either.
          if(!contract.contains("nopermissions") && !contract.contains("readpublic") && !contract.contains("read" + user) && PermissionsManager.userCanView(user, c))
          {
            Assert.fail("User " + user + " should NOT have view permissions on contract " + contract);
          }
          if(!contract.contains("nopermissions") && !contract.contains("editpublic") && !contract.contains("edit" + user) && PermissionsManager.userCanEdit(user, c))
          {
            Assert.fail("User " + user + " should NOT have run permissions on contract " + contract);
          }
          if(!contract.contains("nopermissions") && !contract.contains("runpublic") && !contract.contains("run" + user) && PermissionsManager.userCanRun(user, c))
          {
            Assert.fail("User " + user + " should NOT have run permissions on contract " + contract);
          }
          
          Trace.Info(user + " can read " + contract + ":" + PermissionsManager.userCanView(user, c));
          Trace.Info(user + " can edit " + contract + ":" + PermissionsManager.userCanEdit(user, c));
          Trace.Info(user + " can run " + contract + ":" + PermissionsManager.userCanRun(user, c));          
        }
      }
    }    
  }
  
  /**
   * Applies the same name-encoded matrix as testContractPermissions to compositions. Here
   * getComposition may refuse by throwing AccessControlException, so denial can show up either as
   * null or as that exception.
   */
  @Test
  public void testCompositionPermissions() throws Exception
  {
    // Set up the users who are being tested
    HashSet<String> users = new HashSet<String>();
    users.add("testuser1");
    users.add("testuser2");
    
    // Set up all of the different permissions contract combinations
    HashSet<String> contracts = new HashSet<String>();
    contracts.add("TestAddCounter_testuser1_nopermissions");
    contracts.add("TestAddCounter_testuser1_readprivateeditprivaterunprivate");
    contracts.add("TestAddCounter_testuser1_readpubliceditprivaterunprivate");
    contracts.add("TestAddCounter_testuser1_readpubliceditpublicrunprivate");
    contracts.add("TestAddCounter_testuser1_readpubliceditpublicrunpublic");
    contracts.add("TestAddCounter_testuser1_readtestuser2edittestuser2runtestuser2");
    contracts.add("TestAddCounter_testuser1_readpublicedittestuser3runtestuser3");
    contracts.add("TestAddCounter_testuser2_nopermissions");
    contracts.add("TestAddCounter_testuser2_readprivateeditprivaterunprivate");
    contracts.add("TestAddCounter_testuser2_readpubliceditprivaterunprivate");
    contracts.add("TestAddCounter_testuser2_readpubliceditpublicrunprivate");
    contracts.add("TestAddCounter_testuser2_readpubliceditpublicrunpublic");
    contracts.add("TestAddCounter_testuser2_readpublicedittestuser3runtestuser3");
    contracts.add("TestAddCounter_testuser2_readtestuser1edittestuser1runtestuser1");
    
    // Create HIPIEService
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    
    // Loop around the users in the test
    Trace.setLevel(Trace.TraceLevel.INFO);
    for(String user: users)
    {
      // Loop around the contracts in the test
      for(String contract: contracts)
      {
        // Read in the composition
        Composition c = null;
        try
        {
          c = hs.getComposition(user, contract);
        }
        catch(AccessControlException e)
        {
          // Do nothing as this is expected to be thrown
        }

        if(c == null && contract.contains("_" + user + "_"))
        {
          Assert.fail("User " + user + " owns contract " + contract + ", should not return null from getContract");
        }
        else if(c == null && !contract.contains("_" + user + "_") && (contract.contains("read" + user) || contract.contains("readpublic")))
        {
          Assert.fail("User " + user + " should have view permissions on contract " + contract);
        }
        else if(c != null && contract.contains("_" + user + "_") && (!PermissionsManager.userCanView(user, c) || !PermissionsManager.userCanRun(user, c) || !PermissionsManager.userCanEdit(user, c)))
        {
          Assert.fail("User " + user + " owns contract " + contract + ", should have all permissions");
        }
        else if (c != null && !contract.contains("_" + user + "_"))
        {
          if((contract.contains("readpublic") || contract.contains("read" + user)) && !PermissionsManager.userCanView(user, c))
          {
            Assert.fail("User " + user + " should have view permissions on contract " + contract);
          }
          if((contract.contains("editpublic") || contract.contains("edit" + user)) && !PermissionsManager.userCanEdit(user, c))
          {
            Assert.fail("User " + user + " should have edit permissions on contract " + contract);
          }
          if((contract.contains("runpublic") || contract.contains("run" + user)) && !PermissionsManager.userCanRun(user, c))
          {
            Assert.fail("User " + user + " should have run permissions on contract " + contract);
          }

          if(!contract.contains("nopermissions") && !contract.contains("readpublic") && !contract.contains("read" + user) && PermissionsManager.userCanView(user, c))
          {
            Assert.fail("User " + user + " should NOT have view permissions on contract " + contract);
          }
          if(!contract.contains("nopermissions") && !contract.contains("editpublic") && !contract.contains("edit" + user) && PermissionsManager.userCanEdit(user, c))
          {
            Assert.fail("User " + user + " should NOT have run permissions on contract " + contract);
          }
          if(!contract.contains("nopermissions") && !contract.contains("runpublic") && !contract.contains("run" + user) && PermissionsManager.userCanRun(user, c))
          {
            Assert.fail("User " + user + " should NOT have run permissions on contract " + contract);
          }
          
          Trace.Info(user + " can read " + contract + ":" + PermissionsManager.userCanView(user, c));
          Trace.Info(user + " can edit " + contract + ":" + PermissionsManager.userCanEdit(user, c));
          Trace.Info(user + " can run " + contract + ":" + PermissionsManager.userCanRun(user, c));          
        }
      }
    }
    
    // Try to read in a contract to which testuser1 does not have permissions
    Composition testval = null;
    try
    {
      testval = hs.getComposition("testuser1", "TestAddCounter_testuser1_noreadperms");
    }
    catch(AccessControlException e)
    {
      // Do nothing as this is expected to be thrown
    }
    Assert.assertTrue("testuser1 should not be able to view TestAddCounter_testuser1_noreadperms: contains contract ID that testuser1 doesn't have permissions to view", testval == null);
    
    // testval is not reset between the two calls. The first call left it null, so if this call
    // throws, userCanView below receives null.
    try
    {
      testval = hs.getComposition("testuser2", "TestAddCounter_testuser1_noreadperms");
    }
    catch(AccessControlException e)
    {
      // Do nothing as this is expected to be thrown
    }
    Assert.assertTrue("testuser2 should be able to view TestAddCounter_testuser1_noreadperms", PermissionsManager.userCanView("testuser2", testval));
  }
  

  /**
   * Builds a four-stage composition in code: a raw dataset, AddCounter, RAMPS_AddressClean and an
   * output dataset. Each stage's dsInput is wired to the previous stage's dsOutput, and the result
   * is compared, ignoring whitespace, with TestComposition as read from the repository.
   */
  public void testCreateComposition() throws Exception
  {

    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);

    ContractBrowser cb = hs.getContractBrowser();
    Composition co = null;
    try
    {
      co = hs.createComposition("TestComposition","default");
      Instance.reset();
      Trace.T1("Creating a Composition");
      HPCCManager hm = hs.getHpccManager();
      co = new Composition("TestComposition", cb, hm);
      Contract c = cb.getContract("RawDataset", null, null);
      ContractInstance ci = c.createContractInstance();
      co.setProp("NAME", new String[] { "TestComposition" });
      co.addContractInstance(ci);
      ci.setProperty("LogicalFilename", "~test::myfile");
      // The record layout is given field by field as type then name. It becomes the Structure
      // property, whose printed form must match the stored file for the final comparison to pass.
      RecordInstance rec = new RecordInstance();
      rec.add(new FieldInstance("INTEGER", "Field1"));
      rec.add(new FieldInstance("STRING", "MyName"));
      rec.add(new FieldInstance("STRING", "Addr1"));
      rec.add(new FieldInstance("STRING", "Addr2"));
      rec.add(new FieldInstance("STRING", "City"));
      rec.add(new FieldInstance("STRING", "St"));
      rec.add(new FieldInstance("STRING", "Zip"));
      ci.setProperty("Structure", rec);
      ci.setProperty("Method", "THOR");
      
      c = cb.getContract("AddCounter", null, null);
      ContractInstance ci1 = c.createContractInstance();
      co.addContractInstance(ci1);
      // getReference links the stages: ci1 reads ci's dsOutput, and the same pattern chains ci2 to
      // ci1 and ci3 to ci2.
      ci1.setProperty("dsInput", ci.getReference("dsOutput"));
      
      
      c = cb.getContract("RAMPS_AddressClean", null, null);
      ContractInstance ci2 = c.createContractInstance();
      co.addContractInstance(ci2);
      ci2.setProperty("dsInput", ci1.getReference("dsOutput"));
      // Maps each input of the address cleaner onto a field name from the record above, for
      // example zip to Zip and state to St.
      ci2.setProperty("zip", "Zip");
      ci2.setProperty("state", "St");
      ci2.setProperty("address_1", "Addr1");
      ci2.setProperty("address_2", "Addr2");
      ci2.setProperty("personName", "MyName");
      ci2.setProperty("city", "City");
      
      c = cb.getContract("OutDataset", null, null);
      ContractInstance ci3 = c.createContractInstance();
      co.addContractInstance(ci3);
      ci3.setProperty("name", "temp::output");
      ci3.setProperty("Method", "THOR");
      ci3.setProperty("dsInput", ci2.getReference("dsOutput"));

      
      Trace.T1("End Creation");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Assert.fail("Error creating manual composition");
    }

    // The stored composition is read through a fresh HPCCManager and CompositionBrowser, not
    // through the service's own browser.
    HPCCManager hm = new HPCCManager();
    CompositionBrowser cmpb = new CompositionBrowser(cb, hm);
    Composition cm = cmpb.getComposition("TestComposition", null, null);
    String orig = cm.toString();
    // Whitespace is removed but case is kept, unlike the round-trip test, which also lower-cases.
    // So "NAME : x" matches "NAME:x" but not "name:x".
    orig = orig.replaceAll("(\\s|\\t)+", "");
    String output = co.toString();
    output = output.replaceAll("(\\s|\\t)+", "");
    Assert.assertEquals("Manually generated composition has different output than same composition generated from file", orig, output);    
  }
  
  /**
   * Saves a copy of TestComposition under another user and then deletes that copy through the
   * service, so the original file is never the one deleted. Errors from the delete are only
   * traced, and refreshData runs afterwards.
   */
  @Test
  public void testDeleteComposition() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    
    ContractBrowser cb = hs.getContractBrowser();

    // A fresh HPCCManager and CompositionBrowser load the source composition here rather than the
    // service's own browser.
    HPCCManager hm = new HPCCManager();
    try
    {
      CompositionBrowser cmpb = new CompositionBrowser(cb, hm);
      Composition cm = cmpb.getComposition("TestComposition", null, null);
      
      // save composition as another composition
      cm = hs.saveCompositionAs("testuser2", cm, "newname.cmp");
      
      ErrorBlock eb = hs.deleteComposition(cm);
      if(eb.size() > 0)
      {
        Trace.Error(eb.toECLErrorString());
      }
      hs.refreshData();
      
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Assert.fail("Error deleting a composition");
    }    
  }
  
  /**
   * Lists logical files matching a name on the "healthcare" connection and traces each one.
   * Nothing is asserted.
   */
  @Test
  public void testGetFilenames() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    HPCCConnection conn = hs.getHpccManager().getConnection("healthcare");
    ArrayList<HPCCLogicalFile> files = conn.getFilenames("~thordev_socialthor_50::healthcareproviderheader");
    
    for(HPCCLogicalFile file: files)
    {
      Trace.Info(file.toString());
    }
  }

  /**
   * Runs several stored compositions in turn on one connection. Each must exist and carry no load
   * errors before it runs, and the first failure stops the loop, so later names never run.
   */
  @Test
  public void testRunCompositions() throws Exception
  {
    String clustername = "healthcare";
    String username = "sampleuser";
    String config = testconfig;

    HIPIEService hs = HIPIEFactory.getInstance().getService(config);
    HPCCConnection conn = hs.getHpccManager().getConnection(clustername);

    ArrayList<String> comps = new ArrayList<String>();
    comps.add("TestGlobalVariables");
    comps.add("TestAddressClean");
    comps.add("TestGraph");
    comps.add("TestMortgageCollusion");
    comps.add("TestLAddressLexidScoredSearch.cmp");
    for (String compname : comps)
    {
      Composition co = hs.getComposition(username, "test.compositions." + compname, null, null, null);
      Assert.assertNotNull("Composition " + compname + " does not exist", co);
      // Errors are read from getErrors() rather than from a fresh validate() call, unlike most
      // tests above.
      ErrorBlock eb = co.getErrors();
      if(eb.size() > 0)
      {
        Assert.fail("Composition " + compname + " is invalid:" + eb.toString());
      }
      CompositionInstance ci = hs.runComposition(co, conn, username);

      if (ci.getCompileErrors() != null && ci.getCompileErrors().size() > 0)
      {
        Trace.Error(ci.getCompileErrors().toECLErrorString());
        Assert.fail("Errors compiling composition ecl for " + compname + ":" + ci.getCompileErrors().toECLErrorString());
      }
      else if (ci.getRunErrors() != null && ci.getRunErrors().size() > 0)
      {
        Trace.Error(ci.getRunErrors().toECLErrorString());
        Assert.fail("Errors running composition ecl for " + compname + ":" + ci.getRunErrors().toECLErrorString());
      }

      // The workunit may be absent, and so may its exception array, so both are checked before
      // being read.
      WorkunitInfo ew = ci.getWorkunit();
      if (ew != null)
      {
        Trace.Info("Wuid:" + ew.getWuid());
        if (ew.getExceptions() != null)
        {
          Trace.Info("Num exceptions:" + ew.getExceptions().length);
        }
        Trace.Info("State:" + ew.getState());
      }
    }

  }
  
  /**
   * Builds the record for output element 1 of contract instance TestAddressCleanPrefix and prints
   * it as ECL. It then generates module, action and service code for the whole composition and
   * finally runs it. Any exception is turned into an assertion failure carrying its message.
   */
  @Test
  public void testPrefix() throws Exception
  {
    try
    {
      String compname = "test.compositions.TestAddressCleanPrefix";
      String clustername = "healthcare";
      String username = "sampleuser";
      String config = testconfig;

      HIPIEService hs = HIPIEFactory.getInstance().getService(config);
      Composition co = hs.getComposition(username, compname, null, null, null);
      Assert.assertNotNull("Composition " + compname + " does not exist", co);
      ErrorBlock eb = co.getErrors();
      if(eb.size() > 0)
      {
        Assert.fail("Composition " + compname + " is invalid:" + eb.toString());
      }
      
      OutputElement oe = co.getContractInstanceByName("TestAddressCleanPrefix").getContract().getOutputElement(1);
      RecordInstance ri = oe.createRecordInstance(oe, co.getContractInstanceByName("TestAddressCleanPrefix"));
      Trace.Info(ri.toECL(true));
      
      HIPIEOutputString hfo = new HIPIEOutputString();
      
      HPCCConnection conn = hs.getHpccManager().getConnection(clustername);
      
      CompositionInstance ci = new CompositionInstance(co,conn,username);
      eb = co.validate();
      if(eb.size() > 0)
      {
        Assert.fail("invalid composition instance:" + eb.toString());
      }
      
      hfo = new HIPIEOutputString();
      hfo.setUsername(username);
      ci.generateECL(hfo);
      Trace.Trace("Module ECL:\n---------------------------------------\n" + hfo.getAllECL(hs.getRepositoryManager().getDefaultRepository()));
      // Level is set to DEV just before the action and service dumps and set back to INFO before
      // the run, so the run itself logs at INFO.
      Trace.setLevel(Trace.TraceLevel.DEV);
      // getActionECL is called with false and then true, giving the two forms the headings label
      // as without and with service.
      Trace.Trace("\n\nAction ECL, no service:\n---------------------------------------\n" + hfo.getActionECL(false));
      Trace.Trace("\n\nAction ECL, with service:\n---------------------------------------\n" + hfo.getActionECL(true));
      Trace.Trace("\n\nService ECL:\n---------------------------------------\n" + hfo.getServiceECL());
      
      Trace.setLevel(Trace.TraceLevel.INFO);
      hs.runComposition(co, conn, username);
      
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Assert.fail("Error running prefix composition:" + e.getMessage());
    }
  }

  /**
   * Runs one composition and traces the elapsed wall-clock milliseconds from just before
   * runComposition until it returns. Compile errors are reported ahead of run errors.
   */
  @Test
  public void testRunComposition() throws Exception
  {
    try
    {
      String compname = "test.compositions.TestCleanPersonNamePrefix";
      String clustername = "healthcare";
      String username = "sampleuser";
      String config = testconfig;

      HIPIEService hs = HIPIEFactory.getInstance().getService(config);
      Composition co = hs.getComposition(username, compname, null, null, null);
      Assert.assertNotNull("Composition " + compname + " does not exist", co);
      ErrorBlock eb = co.getErrors();
      if(eb.size() > 0)
      {
        Assert.fail("Composition " + compname + " is invalid:" + eb.toString());
      }

      HPCCConnection conn = hs.getHpccManager().getConnection(clustername);

      // Only the runComposition call is timed. Loading, validation and the connection lookup above
      // happen before begintime is taken.
      long begintime = System.currentTimeMillis();
      CompositionInstance ci = hs.runComposition(co, conn, username);
      Trace.Info("Runtime:" + String.valueOf((System.currentTimeMillis() - begintime)));
      
      if (ci.getCompileErrors() != null && ci.getCompileErrors().size() > 0)
      {
        Trace.Error(ci.getCompileErrors().toECLErrorString());
        Assert.fail("Errors compiling composition ecl:" + ci.getCompileErrors().toECLErrorString());
      }
      else if (ci.getRunErrors() != null && ci.getRunErrors().size() > 0)
      {
        Trace.Error(ci.getRunErrors().toECLErrorString());
        Assert.fail("Errors running composition ecl:" + ci.getRunErrors().toECLErrorString());
      }
      WorkunitInfo ew = ci.getWorkunit();
      if (ew != null)
      {
        Trace.Info("Wuid:" + ew.getWuid());
        if (ew.getExceptions() != null)
        {
          Trace.Info("Num exceptions:" + ew.getExceptions().length);
        }
        Trace.Info("State:" + ew.getState());
      }
    }

    catch (Exception e)
    {
      System.out.println(e.getMessage());
      e.printStackTrace();
      Assert.fail("Error running composition:" + e.getMessage());
    }
  }
  
  /**
   * For every contract the user can list that validates with no errors, checks that its VISUALIZE
   * section serializes back to the source text. Contracts with errors are skipped, not failed.
   */
  @Test
  public void testSerialization() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    
    List<ContractElement> ces = hs.getContracts("devuser");

    Trace.setLevel(Trace.TraceLevel.INFO);
    for (ContractElement ce : ces)
    {
      Contract con = ce.getContract();
      con.validate();
      if (con.getErrors().size() == 0)
      {
        testContractSerialize(hs, con);
      }
    }
  }
  

  /**
   * Takes the contract file text from the first VISUALIZE keyword up to any GENERATE, normalizes
   * case and whitespace, and compares it with the printed visual elements. It then reparses the
   * whole printed contract and checks that its visual elements print the same again.
   */
  public void testContractSerialize(HIPIEService hs, Contract con) throws Exception
  {
    String corig = new String(Files.readAllBytes(new File(con.getFileName()).toPath()));
    // discard category visualize
    corig = corig.replace("CATEGORY VISUALIZE;", "");
    // Contracts without a VISUALIZE section return here and count as passing.
    if (corig.indexOf("VISUALIZE") == -1)
    {
      return;
    }
    Trace.Info("Testing visualization serialization of " + con.getName());

    String orig = corig.substring(corig.indexOf("VISUALIZE"));
    // orig starts with VISUALIZE, so GENERATE can never be at index 0, and > 0 is enough. Example:
    // "VISUALIZE v; GENERATE g" is cut to "VISUALIZE v; ".
    if (orig.indexOf("GENERATE") > 0)
    {
      // discard generate part if it's there
      orig = orig.substring(0, orig.indexOf("GENERATE"));
    }
    String orig2 = orig.toLowerCase().replaceAll("(\\s|\\t)+", "");

    Contract.visual_list ve = con.getVisualElements();
    String result = ve.toString().toLowerCase().replaceAll("(\\s|\\t)+", "");
    Trace.Info(ve.toString());
    if(!orig2.equals(result))
    {
      Trace.Info("ORIGINAL:" + orig);
      Trace.Info("TOSTRING:" + ve.toString());
    }
    Assert.assertEquals(orig2, result);
    // Just to make sure it did parse correctly
    Contract c2 = new Contract(con.getName(), con.toString());
    ErrorBlock eb = c2.validate();
    if (eb.size() != 0)
    {
      Trace.Info(corig);
      Trace.Error(con.toString());
      Trace.Error("Failed " + con.getCanonicalName());
      Trace.Error(eb.toECLErrorString());
      Assert.fail("Contract " + con.getName() + " did not parse correctly after tostring/reload");
    }
    String result2 = c2.getVisualElements().toString().toLowerCase().replaceAll("(\\s|\\t)+", "");
    Trace.Error("Testing " + con.getCanonicalName());
    // result is printed from the original parse and result2 from the reparse. Equal text means
    // printing and parsing agree in both directions.
    Assert.assertEquals(result, result2);
  }
  
  /**
   * Runs the same composition twice on one connection and logs each runtime, so the second figure
   * shows how a repeat run compares with the first. Both runs get the same error and workunit
   * checks.
   */
  @Test
  public void testRunCompositionPerformance() throws Exception
  {
    try
    {
      String compname = "test.compositions.sample";
      String clustername = "dev-dashboard";
      String username = "sampleuser";
      String config = testconfig;

      HIPIEService hs = HIPIEFactory.getInstance().getService(config);
      Composition co = hs.getComposition(username, compname, null, null, null);
      Assert.assertNotNull("Composition " + compname + " does not exist", co);
      ErrorBlock eb = co.getErrors();
      if(eb.size() > 0)
      {
        Assert.fail("Composition " + compname + " is invalid:" + eb.toString());
      }

      HPCCConnection conn = hs.getHpccManager().getConnection(clustername);

      long begintime = System.currentTimeMillis();
      CompositionInstance ci = hs.runComposition(co, conn, username);
      Trace.Info("Runtime:" + String.valueOf((System.currentTimeMillis() - begintime)));
      
      if (ci.getCompileErrors() != null && ci.getCompileErrors().size() > 0)
      {
        Trace.Error(ci.getCompileErrors().toECLErrorString());
        Assert.fail("Errors compiling composition ecl:" + ci.getCompileErrors().toECLErrorString());
      }
      else if (ci.getRunErrors() != null && ci.getRunErrors().size() > 0)
      {
        Trace.Error(ci.getRunErrors().toECLErrorString());
        Assert.fail("Errors running composition ecl:" + ci.getRunErrors().toECLErrorString());
      }
      WorkunitInfo ew = ci.getWorkunit();
      if (ew != null)
      {
        Trace.Info("Wuid:" + ew.getWuid());
        if (ew.getExceptions() != null)
        {
          Trace.Info("Num exceptions:" + ew.getExceptions().length);
        }
        Trace.Info("State:" + ew.getState());
      }
      
      // Run it again
      begintime = System.currentTimeMillis();
      ci = hs.runComposition(co, conn, username);
      Trace.Info("Runtime:" + String.valueOf((System.currentTimeMillis() - begintime)));
      
      if (ci.getCompileErrors() != null && ci.getCompileErrors().size() > 0)
      {
        Trace.Error(ci.getCompileErrors().toECLErrorString());
        Assert.fail("Errors compiling composition ecl:" + ci.getCompileErrors().toECLErrorString());
      }
      else if (ci.getRunErrors() != null && ci.getRunErrors().size() > 0)
      {
        Trace.Error(ci.getRunErrors().toECLErrorString());
        Assert.fail("Errors running composition ecl:" + ci.getRunErrors().toECLErrorString());
      }
      ew = ci.getWorkunit();
      if (ew != null)
      {
        Trace.Info("Wuid:" + ew.getWuid());
        if (ew.getExceptions() != null)
        {
          Trace.Info("Num exceptions:" + ew.getExceptions().length);
        }
        Trace.Info("State:" + ew.getState());
      }
      
    }

    catch (Exception e)
    {
      System.out.println(e.getMessage());
      e.printStackTrace();
      Assert.fail("Error running composition:" + e.getMessage());
    }
  }
  
  /**
   * Loads a composition through a separate config file and traces its printed text. There is no
   * assertion, so it fails only if loading throws.
   */
  @Test
  public void testOrderedCIList() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/repositorynohpcc.cfg");

    Composition co = hs.getComposition("sampleuser", "testaddressclean", "default", null, null);
    Trace.Info(co.toString());
  }
  
  /**
   * For contract instance Ins002 in three compositions, checks each visual element that has an
   * EXPLORE option. Only TestAddressLexidScoredSearch may report a valid explore dashboard, and
   * the other two must not.
   */
  @Test
  public void testEnableExploreDash() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/repositories4way.cfg");
    ArrayList<String> tests = new ArrayList<String>();
    tests.add("TestAddressLexidChangeScoredSearch");
    tests.add("TestAddressLexidScoredSearch");
    tests.add("TestAddressLexid");
    for(String cname: tests)
    {
      Trace.Info("Loading " + cname);
      Composition co = hs.getComposition("sampleuser", "test.compositions." + cname, "default", null, null);
      ContractInstance ci = co.getContractInstance("Ins002");
      Contract.visual_list vizzes = ci.getContract().getVisualElements();
      for(VisualElement ve: vizzes)
      {
        if(ve.hasOption("EXPLORE"))
        {
          Trace.Info(ve.toString());
          boolean isvalid = ve.isValidExplore(ci);
          Trace.Info(ve.getName() + " in " + cname + " is a valid EXPLORE  dashboard:" + String.valueOf(isvalid));
          if(isvalid && !cname.equals("TestAddressLexidScoredSearch"))
          {
            Assert.fail("Composition " + cname + " should not have a valid explore dashboard");
          }
          if(!isvalid && cname.equals("TestAddressLexidScoredSearch"))
          {
            Assert.fail("Composition " + cname + " should have a valid explore dashboard");
          }
        }
            
      }
    }
    
  }
  
  /**
   * Checks ENABLE conditions against instance properties. For each dashboard of Ins002, names
   * starting EnableDashWhenTrue must be enabled when showdash is true, and EnableDashWhenFalse
   * when it is false. Child charts follow the same rule against showchart, and only the
   * must-be-enabled direction is asserted.
   */
  @Test
  public void testEnableParam() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/repositories4way.cfg");
    ArrayList<String> tests = new ArrayList<String>();
    tests.add("TestEnableNot");
    tests.add("TestEnable");
    for(String cname: tests)
    {
      Trace.Info("Loading " + cname);
      Composition co = hs.getComposition("sampleuser", "test.compositions." + cname, "default", null, null);
      ErrorBlock eb = co.validate();
      Trace.Error(eb.toECLErrorString());
      ContractInstance ci = co.getContractInstance("Ins002");
      // Boolean.valueOf of the property text gives true only for "true" in any case. Example:
      // "True" gives true, while "yes" or a missing property gives false.
      Boolean showdash = Boolean.valueOf(ci.getProperty("showdash"));
      Boolean showchart = Boolean.valueOf(ci.getProperty("showchart"));
      Contract.visual_list vizzes = ci.getContract().getVisualElements();
      // Level set to WARNING for the Trace.Warning lines below and left there once the test ends.
      Trace.setLevel(Trace.TraceLevel.WARNING);
      for(VisualElement ve: vizzes)
      {
        Trace.Warning(ve.toString());
        boolean isenabled = ve.isEnabled(ci);
        String log = " is enabled ";
        if(!isenabled) log = " is NOT enabled ";
        // An element that is enabled when the flag says it should not be is only logged, never
        // failed.
        if(isenabled && !showdash)
        {
          Trace.Warning(ve.toString());
        }
        Trace.Warning(ve.getName() + " in " + cname + log + " and showdash is " + ci.getProperty("showdash"));
        if(showdash && ve.getName().startsWith("EnableDashWhenTrue") && !isenabled)
        {
          Assert.fail("Dashboard " + ve.getName() + " for composition " + cname + " should be enabled but is not.");
        }
        else if(!showdash && ve.getName().startsWith("EnableDashWhenFalse") && !isenabled)
        {
          Assert.fail("Dashboard " + ve.getName() + " for composition " + cname + " should be enabled but is not.");
        }
        for(Element e2: ve.getChildElements())
        {
          // Children are cast to VisualElement. A child of any other Element subtype would throw
          // ClassCastException here.
          VisualElement ve2 = (VisualElement)e2;
          boolean ischartenabled = ve2.isEnabled(ci);
          log = " is enabled ";
          if(!ischartenabled) log = " is NOT enabled ";
          if(ischartenabled && !showchart)
          {
            Trace.Warning(ve2.toString());
          }
          Trace.Warning(ve2.getName() + " in " + cname + log + " and showchart is " + showchart);
          if(showchart && ve2.getName().startsWith("EnableChartWhenTrue") && !ischartenabled)
          {
            Assert.fail("Chart " + ve2.getName() + " for composition " + cname + " should be enabled but is not.");
          }
          else if(!showchart && ve2.getName().startsWith("EnableChartWhenFalse") && !ischartenabled)
          {
            Assert.fail("Chart " + ve2.getName() + " for composition " + cname + " should be enabled but is not.");
          }

        }
      }
    }
  }
  

  /**
   * Generates code for TestGlobalVariables into memory and prints its module, action and service
   * parts. When both a default repository and the connection exist, it writes the full module to
   * that repository under the composition's module filename for the user.
   */
  @Test
  public void testGenerateECL() throws Exception
  {
    try
    {
      // Trace.level is assigned a number directly here, whereas other tests go through setLevel
      // with a named level.
      Trace.level = 10;
      HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
      Composition co = hs.getComposition("sampleuser", "test.compositions.TestGlobalVariables", "default", null, null);
      String filename = co.getECLModuleFilename("sampleuser");
      HPCCConnection conn = hs.getHpccManager().getConnection("healthcare");
      CompositionInstance ci = new CompositionInstance(co,conn,"sampleuser");
      ErrorBlock eb = co.validate();
      if(eb.size() > 0)
      {
        Assert.fail("invalid composition:" + eb.toString());
      }
      
      HIPIEOutputString hfo = new HIPIEOutputString();

      hfo.setUsername("sampleuser");
      ci.generateECL(hfo);
      Trace.Trace("Module ECL:\n---------------------------------------\n" + hfo.getAllECL(hs.getRepositoryManager().getDefaultRepository()));
      Trace.setLevel(Trace.TraceLevel.DEV);
      Trace.Trace("\n\nAction ECL, no service:\n---------------------------------------\n" + hfo.getActionECL(false));
      Trace.Trace("\n\nAction ECL, with service:\n---------------------------------------\n" + hfo.getActionECL(true));
      Trace.Trace("\n\nService ECL:\n---------------------------------------\n" + hfo.getServiceECL());
      IRepository repo = hs.getRepositoryManager().getDefaultRepository();
      // The write to the repository is skipped when either the default repository or the
      // connection is missing.
      if(repo != null && conn != null)
      {
        hs.getRepositoryManager().writeECLToRepository(repo, conn, filename, hfo.getAllECL(hs.getRepositoryManager().getDefaultRepository()));
      }
      Trace.Trace("\n\nGenerating with no config file:\n---------------------------------------\n" + hfo.getServiceECL());
    }

    catch (Exception e)
    {
      System.out.println(e.getMessage());
      e.printStackTrace();
      Assert.fail("Error generating composition ecl:" + e.getMessage());
    }
  }

  
  /**
   * Walks the steps a page for a new composition would take: list the connections, set credentials
   * and clusters on each, load template NewComposition, set name, label and description, and run
   * it. It runs twice, once through runComposition and once through an explicit
   * CompositionInstance.
   */
  @Test
  public void testNewBlankCompositionPage() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);

    // Get Connections
    HashMap<String,HPCCConnection> connections = hs.getHpccManager().getConnections();
    // Ends up holding the last connection in the map's iteration order, which HashMap leaves
    // unspecified. It stays null when the map is empty.
    HPCCConnection thisconn = null;
    for (Map.Entry<String,HPCCConnection> conn : connections.entrySet())
    {
      System.out.println("Unique HPCC Connection Key:" + conn.getKey());
      thisconn = conn.getValue();
      System.out.println(thisconn.getServerHost());
      System.out.println(thisconn.getServerPort());
      System.out.println(thisconn.getIsHttps());
      System.out.println(thisconn.getAllowInvalidCerts());
      
      // Set username or password if provided by user
      thisconn.setUserName("Username");
      thisconn.setPassword("Password");
      
      // Optional - only if Thor or Roxie clusters are set by user
      thisconn.setThorCluster("thor1");
      thisconn.setRoxieCluster("roxie");
    }
  
    // Get Composition Template
    Composition cmp = hs.getCompositionTemplate("username","NewComposition");
    
    // Set name, label and description if provided by user
    cmp.setName("label_text_without_spaces");
    cmp.setLabel("User provided label text");
    cmp.setDescription("Description here");
    
    // Run composition using connection object reference and username
    CompositionInstance ci = hs.runComposition(cmp, thisconn, "testadmin");
    
    // Output results
    Trace.Info(ci.getWorkunitId());
    
  
    // Alternative method
  CompositionInstance ci2 = new CompositionInstance(cmp, thisconn, "testadmin");
  hs.runCompositionInstance(ci2, "testadmin");
  
  
  }
  
  /**
   * Builds a contract in code: a DATASET input mapped by name, a DATASET output based on that
   * input with WUID, and a VISUALIZE element holding a CHORO element that drives two 2DCHART
   * elements. It reparses the printed text, traces any validation errors, saves the contract for
   * the user and reads it back.
   */
  @Test
  public void testCreateContract() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);

    
    Contract c = new Contract();
    c.setRepository(hs.getRepositoryManager().getDefaultRepository());
    c.setName("MyVisualization");
    c.setLabel("My Visualization");
    c.setAuthor("devuser");
    c.setDescription("Description of visualization");
    
    InputElement ds = new InputElement();
    ds.setName("dsInput");
    ds.setType("DATASET");
    ds.addOption(ElementOption.CreateElementOption("MAPBYNAME"));
    c.getInputElements().add(ds);
    
    OutputElement dsout = new OutputElement();
    dsout.setName("dsOutput");
    dsout.setType("DATASET");
    dsout.setBase("dsInput");
    dsout.addOption(ElementOption.CreateElementOption("WUID"));
    c.getOutputElements().add(dsout);
    
    VisualElement top = new VisualElement();
    top.setName("MyVisualization");
    top.setType("VISUALIZE");
    
    VisualElement ve = new VisualElement();
    ve.setType("CHORO");
    ve.setName("RecordDensity");
    ve.setBasis(dsout);
    RecordInstance ri = new RecordInstance();
    ri.add(new FieldInstance(null,"State"));
    ri.add(new FieldInstance("SUM","Cnt"));
    ve.setBasisQualifier(ri);
    ve.addOption(ElementOption.CreateElementOption("STATE",new FieldInstance(null,"State")));
    ve.addOption(ElementOption.CreateElementOption("WEIGHT",new FieldInstance("SCALE","Cnt",1000)));
    ve.addOption(ElementOption.CreateElementOption("COLOR",new FieldInstance(null,"RED_YELLOW_BLUE")));
    ve.addOption(ElementOption.CreateElementOption("SELECTS",new FieldInstance(null,"State")));
    // DRIVES gets its params added one at a time. They name the charts defined below, so they must
    // match the exact names Chart1 and Chart2.
    ElementOption e = ElementOption.CreateElementOption("DRIVES");
    e.addParam(new FieldInstance(null,"Chart1"));
    e.addParam(new FieldInstance(null,"Chart2"));
    ve.addOption(e);
    top.addChildElement(ve);

    ve = new VisualElement();
    ve.setType("2DCHART");
    ve.setName("Chart1");
    ve.setBasis(dsout);
    ri = new RecordInstance();
    ri.add(new FieldInstance(null,"State"));
    ri.add(new FieldInstance(null,"Error"));
    ri.add(new FieldInstance(null,"Cnt"));
    ve.setBasisQualifier(ri);
    ve.addOption(ElementOption.CreateElementOption("FILTER",new FieldInstance(null,"State")));
    ve.addOption(ElementOption.CreateElementOption("LABEL",new FieldInstance(null,"Error")));
    ve.addOption(ElementOption.CreateElementOption("WEIGHT",new FieldInstance(null,"Cnt")));
    // The underscore-prefixed _chartType goes through addCustomOption rather than addOption. Its
    // value picks PIE here and BUBBLE for Chart2.
    ve.addCustomOption(ElementOption.CreateElementOption("_chartType",new FieldInstance(null,"PIE")));
    top.addChildElement(ve);
    
    ve = new VisualElement();
    ve.setType("2DCHART");
    ve.setName("Chart2");
    ve.setBasis(dsout);
    ri = new RecordInstance();
    ri.add(new FieldInstance(null,"State"));
    ri.add(new FieldInstance(null,"Error"));
    ri.add(new FieldInstance(null,"Cnt"));
    ve.setBasisQualifier(ri);
    ve.addOption(ElementOption.CreateElementOption("FILTER",new FieldInstance(null,"State")));
    ve.addOption(ElementOption.CreateElementOption("LABEL",new FieldInstance(null,"Error")));
    ve.addOption(ElementOption.CreateElementOption("WEIGHT",new FieldInstance(null,"Cnt")));
    ve.addCustomOption(ElementOption.CreateElementOption("_chartType",new FieldInstance(null,"BUBBLE")));
    top.addChildElement(ve);

    c.getVisualElements().add(top);
    
    // Reparse check of the printed contract. Errors are only traced, so an invalid printout does
    // not fail the test.
    Contract c2 = new Contract("duplicate", c.toString());
    ErrorBlock eb = c2.validate();
    if(eb.size() > 0)
    {
      Trace.Info(eb.toString());
    }
    hs.saveContractAs("devuser", c, c.getName());
    Contract c1 = hs.getContract("devuser", c.getName());
    Trace.Info(c1.toString());
  }
  
  /**
   * Reads and traces the field layout of one logical file on the "healthcare" connection, using
   * the same call as testGetFileFields. Nothing is asserted.
   */
  @Test
  public void testFileLayout() throws Exception
  {
    String file = "~thor40_241::fbo::tx_medicaid_out";
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    HPCCConnection conn = hs.getHpccManager().getConnection("healthcare");
    RecordInstance ri = conn.getDatasetFields(file, null);
    Trace.Info(ri.toString());

    
  }
  
  
  /**
   * Walks the steps a page adding a plugin would take. It lists contracts with their HTML, creates
   * an instance of RAMPS_AddressClean, splices it between RawDataset and OutDataset of a new
   * template with addPrecursor, then unhooks and removes it. At each stage it traces the text, the
   * partial order of instances and the validation errors.
   */
  @Test
  public void testAddPluginToCompositionPage() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    
    //get contracts
    List<ContractElement> cwrappers = hs.getContracts("username");
    for(ContractElement val : cwrappers)
    {
      System.out.println(val.getLabel());
      System.out.println(val.getCategory());
      System.out.println(val.getName());
      System.out.println(val.getDescription());
      System.out.println(val.getAuthor());
      System.out.println(hs.getHtml(val.getContract()));
    }
   
    //get composition
    Contract newplugin = hs.getContract("username", "RAMPS_AddressClean", "default", null, null );
    ContractInstance newInstance = newplugin.createContractInstance();

    
    Composition cmp = hs.getCompositionTemplate("username","NewComposition");    
    Trace.Info("Composition with no address:" + cmp.toString() );
    Trace.Info(StringUtils.join(cmp.getPartiallyOrderedCIs(), ",") );
    ErrorBlock eb = cmp.validate();
    Trace.Info("Errors:" + eb.toString());
    
    ContractInstance datasource = cmp.getContractInstanceByName("RawDataset");
    // These precursor links put RawDataset before the new instance and the new instance before
    // OutDataset, and the getPartiallyOrderedCIs trace below shows the resulting order.
    newInstance.addPrecursor(datasource);
    ContractInstance dataoutput = cmp.getContractInstanceByName("OutDataset");
    dataoutput.addPrecursor(newInstance);
    Trace.Info("Composition with address:" + cmp.toString() );
    Trace.Info(StringUtils.join(cmp.getPartiallyOrderedCIs(), ",") );
    eb = new ErrorBlock();
    eb = newInstance.validate();
    Trace.Info("Errors:" + eb.toString());
    
    // The links are removed before the instance itself, so the trace in between shows the instance
    // still present but unconnected.
    newInstance.removePrecursor(datasource);
    dataoutput.removePrecursor(newInstance);
    Trace.Info("Composition with address there but not hooked up:" + cmp.toString() );
    Trace.Info(StringUtils.join(cmp.getPartiallyOrderedCIs(), ",") );
    eb = new ErrorBlock();
    eb = newInstance.validate();
    Trace.Info("Errors:" + eb.toString());    
    
    cmp.removeContractInstance(newInstance);
    Trace.Info("Composition with no address:" + cmp.toString() );
    Trace.Info(StringUtils.join(cmp.getPartiallyOrderedCIs(), ",") );
  }

  
  /**
   * Generates HTML for a contract, then gets the HTML for each contract instance of
   * TestComposition. Any exception becomes an assertion failure with its message.
   */
  @Test
  public void testGenerateHTML() throws Exception
  {

    try
    {
      HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
      Assert.assertNotNull("HIPIEService was not instantiated", hs);
      Contract c = hs.getContract("testuser", "RAMPS_AddressClean", null, null, null);
      c.validate();
      HIPIEOutputString hos = new HIPIEOutputString();
      c.generateHTML(hos);
      Trace.T1(hos.toString());

    	Composition co = hs.getComposition("testuser", "TestComposition", null, null, null);
    	for(ContractInstance ci: co.getContractInstances().values())
    	{
        hs.getHtml(ci);
    	  Trace.Info(ci.getName());
    	  Trace.T1(hs.getHtml(ci));
    	}
    }

    catch (Exception e)
    {
      System.out.println(e.getMessage());
      e.printStackTrace();
      Assert.fail("Error generating contract html:" + e.getMessage());
    }
  }
  
  
  /**
   * Loads and traces one contract from repository "default", failing only if loading throws.
   */
  @Test
  public void testSingleContract() throws Exception {
      HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
      Contract c = hs.getContract("sampleuser", "StockTest", "default", null, false);
      Trace.Info(c.toString());
  }
  
  /**
   * Validates every contract the user can list and logs each failure without failing the test, so
   * a single run reports problems across the whole repository.
   */
  @Test
  public void testValidateAllContracts() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    List<ContractElement> ces = hs.getContracts("devuser");

    for (ContractElement ce : ces)
    {
      Trace.level = 5;
      Trace.Info("\n--------------------------------Validating " + ce.getCanonicalName());
      ErrorBlock er = ce.getContract().validate();
      if (er.size() > 0)
      {
        Trace.Error("--------------------------------------\nInvalid plugin " + ce.getCanonicalName());
        Trace.Error(er.toECLErrorString());
      }
    }
  }
  
  /**
   * Loads a config under invalidrepos, validates every contract and composition, and collects all
   * errors into one ErrorBlock. It then prints subsets of those errors filtered by source type,
   * error type, error code and source id. The test logs results and asserts nothing.
   */
  @Test
  public void testValidateErrorHandling() throws Exception
  {
    ErrorBlock all = new ErrorBlock();
    Trace.setLevel(Trace.TraceLevel.ERROR);
    HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/invalidrepos/repositories.cfg");
    
    Trace.Error("----------------------------------------------------------------------");
    Trace.Error("----------------------------------------------------------------------");
    for (ContractElement ce : hs.getContracts("sampleuser"))
    {
      Trace.level = 5;
      Trace.Info("\n--------------------------------Validating " + ce.getCanonicalName());
      // Level 5 is used for the headings and 1 around each validate call. It goes back to 5 before
      // the summaries at the end.
      Trace.level = 1;
      ErrorBlock er = ce.getContract().validate();
      if (er.size() > 0)
      {
        Trace.Error("--------------------------------------\nInvalid plugin " + ce.getCanonicalName());
        Trace.Error(er.toECLErrorString());
        all.addAll(er);
      }
    }
    
    for (CompositionElement ce : hs.getCompositions("sampleuser").values())
    {
      Trace.level = 5;
      Trace.Info("\n--------------------------------Validating " + ce.getCanonicalName());
      Trace.level = 1;
      ErrorBlock er = ce.getComposition().validate();
      if (er.size() > 0)
      {
        Trace.Error("--------------------------------------\nInvalid Composition " + ce.getCanonicalName());
        Trace.Error(er.toECLErrorString());
        all.addAll(er);
      }
    }
    
    Trace.level = 5;
    Trace.Info("\nAll Errors\n__________________________________________________________\n");
    Trace.Info(all.toString());

    Trace.Info("\nContract Instance source type Errors\n__________________________________________________________\n");
    // getErrors is overloaded on the kind of filter passed. A source type, an error type or an
    // error code each select their own subset of all.
    Trace.Info(all.getErrors(HError.SourceType.COMPOSITION).toString());

    Trace.Info("\nValidate ErrorType Errors\n__________________________________________________________\n");
    Trace.Info(all.getErrors(HError.ErrorType.PARSE).toString());

    Trace.Info("\nProperty not found Errors\n__________________________________________________________\n");
    Trace.Info(all.getErrors(HError.ErrorCode.REQUIRED_PROPERTY).toString());

    Trace.Info("\nSource ID ins001 errors\n__________________________________________________________\n");
    Trace.Info(all.getErrorsBySourceID("Ins001").toString());
  }

  
  /**
   * Validates every composition the user can list and logs each failure with its ECL-style errors,
   * without failing the test.
   */
  @Test
  public void testValidateAllCompositions() throws Exception
  {

    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);

    HashMap<String,CompositionElement> ces = hs.getCompositions("sampleuser");

    for (CompositionElement ce : ces.values())
    {
      Trace.level = 5;
      Trace.Info("\n--------------------------------Validating " + ce.getCanonicalName());
      ErrorBlock er = ce.getComposition().validate();
      if (er.size() > 0)
      {
        Trace.Error("--------------------------------------\nInvalid composition " + ce.getCanonicalName());
        Trace.Error(er.toECLErrorString());
      }
    }
  }
  
  /**
   * c2 refers to the same object as c, so the first equality compares a contract with itself. The
   * second equality checks that createContractInstance carries a contract whose text matches the
   * original.
   */
  @Test
  public void testContractInstanceCopy()
  {
    try
    {
      Trace.level = 5;
      HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
      Assert.assertNotNull("HIPIEService was not instantiated", hs);
      Contract c = hs.getContract("testuser", "AddCounter", "default", null, null);
      Assert.assertNotNull("Contract Addcounter not loaded",c);
      Contract c2 = c;
      Assert.assertEquals(c.toString(), c2.toString());
      ContractInstance ci = c.createContractInstance();
      Assert.assertEquals(c.toString(),ci.getContract().toString());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Assert.fail("Error copying contract & creating instance");
    }
  }

  /**
   * Round-trips a default Instance through write and read, once from a file and once from a string
   * holding the same file content. All three toString results must match.
   */
  @Test
  public void testInstances() throws Exception
  {
    Trace.T1("Conducting testing of instance serialize/deserialize");
    Instance i = new Instance();
    
    //  Testing write to and read from a file
    HIPIEInputFile ifi = null;
    try
    {
      HIPIEOutput of = new HIPIEOutputFile("testinstance.ins");
      i.write(of, 1);
      // Closed before reading so that all written text is in the file when readAllBytes and the
      // file input open it.
      of.close();
      File ins = new File("testinstance.ins");
      String inscontent = new String(Files.readAllBytes(ins.toPath()));
      ifi = new HIPIEInputFile(ins);
      Instance j = new Instance();
      j.read(ifi, 1);
      
      HIPIEInputString ifs = new HIPIEInputString(inscontent);
      Instance j2 = new Instance();
      j2.read(ifs, 1);
      
      String istr = i.toString();
      String jstr = j.toString();
      String jstr2 = j2.toString();
      
      Assert.assertEquals("Instances not the same",istr,jstr);
      Assert.assertEquals("Instances not the same",jstr2,jstr);
    }
    catch(Exception e)
    {
      Assert.fail("Error writing/reading instance info:" + e.getMessage());
    }
    finally
    {
      // finally closes the reader and deletes the file. Files.delete throws if the file was never
      // created, which would hide the earlier failure.
      if(ifi != null) ifi.close();
      Files.delete(new File("testinstance.ins").toPath());
    }
    
  }
  
  /**
   * Prints the visualization definitions of TestGraph and TestEnable, keyed by name, once with
   * true and once with false as the second argument, which the trace headings call side-effect and
   * non-side-effect.
   */
  @Test
  public void testVisualizationDDLs() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    Assert.assertNotNull("HIPIEService was not instantiated", hs);
    Composition c = hs.getComposition("sampleuser", "test.compositions.TestGraph", "default", null, null);
    Assert.assertNotNull("composition not loaded", c);
    HashMap<String, HashMap<String, String>> ddls = c.getVisualizationDDLs("sampleuser",true);
    for (Map.Entry<String, HashMap<String, String>> entry : ddls.entrySet())
    { 
      Trace.Info("Side-effect ddls for TestEnableNot:");
      Trace.Info(entry.getKey());
      for (String val : entry.getValue().values())
      {
        Trace.Info("\t" + val);
      }
    }
    ddls = c.getVisualizationDDLs("sampleuser",false);
    Trace.Info("Non-Side-effect ddls for TestEnableNot:");
    for (Map.Entry<String, HashMap<String, String>> entry : ddls.entrySet())
    {
      Trace.Info(entry.getKey());
      for (String val : entry.getValue().values())
      {
        Trace.Info("\t" + val);
      }
    }
    
    c = hs.getComposition("sampleuser", "test.compositions.TestEnable", "default", null, null);
    Assert.assertNotNull("composition not loaded", c);
    ddls = c.getVisualizationDDLs("sampleuser",true);
    for (Map.Entry<String, HashMap<String, String>> entry : ddls.entrySet())
    { 
      Trace.Info("Side-effect ddls for TestEnable:");
      Trace.Info(entry.getKey());
      for (String val : entry.getValue().values())
      {
        Trace.Info("\t" + val);
      }
    }
    ddls = c.getVisualizationDDLs("sampleuser",false);
    for (Map.Entry<String, HashMap<String, String>> entry : ddls.entrySet())
    {
      Trace.Info("Non-Side-effect ddls for TestEnable:");
      Trace.Info(entry.getKey());
      for (String val : entry.getValue().values())
      {
        Trace.Info("\t" + val);
      }
    }
  }

  
  /**
   * Checks that Utility.encrypt and decrypt round-trip back to the plain text over two cycles. It
   * then sets a password on the "four-way" connection and checks that the property text never
   * contains it, and that the auth string is unchanged after save and reload. Finally it clears
   * user name and password and saves again.
   */
  @Test
  public void testPasswordObfuscation() throws Exception
  {
    String testpwd = "P@ssword";
    String test2 = Utility.encrypt(testpwd);
    String test3 = Utility.decrypt(test2);
    // Encrypting the decrypted value a second time checks that the round trip still holds from its
    // own output, not just from the original text.
    String test4 = Utility.encrypt(test3);
    String test5 = Utility.decrypt(test4);
    
    Assert.assertEquals("encryption/decription failed", testpwd, test5);
    
    HPCCManager hm = new HPCCManager();
    hm.load(testconfig);
    String before = hm.toPropertyString();
    Trace.Info(before);
    HPCCConnection cnn = hm.getConnections().get("four-way");
    cnn.setPassword(testpwd);
    // The auth string is captured before saving and compared after reload, showing that the stored
    // form decrypts back to the same credentials.
    String compare = cnn.getAuthString();
    Assert.assertTrue("Password not obfuscated",!hm.toPropertyString().contains(testpwd));
    hm.saveProperties();
    hm.load(testconfig);
    Assert.assertTrue("Password not unencrypted correctly",compare.equals(hm.getConnections().get("four-way").getAuthString()));
    cnn.setPassword(null);
    cnn.setUserName(null);
    hm.saveProperties();
    Trace.Info("password loaded from store:" + hm.toPropertyString());
    
  }
  
  /**
   * Sets a password on "dev-dashboard", saves, reloads and tests the connection. It builds a new
   * connection in code, tests it, adds it and saves. It then repeats set, save, reload and test on
   * "healthcare" and logs that connection's cluster names.
   */
  @Test
  public void testPassword() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService(testconfig);
    HPCCManager hm = hs.getHpccManager();
    hm.getConnection("dev-dashboard").setPassword("<password>");
    hm.saveProperties();
    // Reloaded from the service's own config file before testing, so the connection tested next is
    // the reloaded object.
    hm.load(hs.getConfigFile());
    hm.getConnection("dev-dashboard").testConnection();

    HPCCConnection conn = new HPCCConnection();
    conn.setLabel("dashboard-dev2");
    conn.setServerHost("203.0.113.10");
    conn.setServerPort(18010);
    conn.setIsHttps("true");
    conn.setAllowInvalidCerts("true");
    conn.setCreatedBy("HIPIEUSER");
    conn.setUseDefaultCluster(true);
    conn.setUserName("generic_dashboard");
    conn.setPassword("<password>");
    conn.testConnection();

    hm.addConnection(conn.getLabel(), conn);
    hm.saveProperties();
    
    Trace.setLevel(Trace.TraceLevel.INFO);
    hm.load(testconfig);

    hm.getConnections().get("healthcare").setPassword("Password");
    HPCCConnection cnn = hm.getConnection("healthcare");
    cnn.testConnection();
    hm.saveProperties();
    hm.load(testconfig);
    cnn = hm.getConnection("healthcare");
    cnn.testConnection();
    String thorcluster = cnn.getThorCluster();
    String roxiecluster = cnn.getRoxieCluster();
    // String.valueOf prints "null" for a cluster that is not set, rather than throwing.
    Trace.Info("Thor cluster:" + String.valueOf(thorcluster) + ", Roxie cluster:" + String.valueOf(roxiecluster));
    
  }
  
  /**
   * Adds a connection, saves and reloads twice to show it persists, then removes it and requires
   * every remaining configured connection to answer testConnection. A second part builds a
   * legacy-style connection, checks it connects, saves it to a separate output config, reloads and
   * compares, removes it, and checks the removal persisted before deleting the output file and the
   * .bak files.
   */
  @Test
  public void testHPCCConnections() throws Exception
  {
    HPCCManager hm = new HPCCManager();
    hm.load(testconfig);
    
    HPCCConnection newconn = new HPCCConnection();
    newconn.setThorCluster("thor40_241");
    newconn.setServerHost("esp-server.example");
    newconn.setServerPort(8010);
    newconn.setAttributesPort(8145);
    newconn.setUserName("testadmin");
    newconn.setPassword("Password");
    
    hm.addConnection("dataland_esp", newconn);
    
    // A failed connection for the added entry is only traced, so an unreachable server does not
    // stop the persistence checks that follow.
    try
    {
      hm.getConnection("dataland_esp").testConnection();
    }
    catch (Exception e)
    {
      Trace.Error("Failed to connect to " + hm.getConnection("dataland_esp").getUrl() + ":" + e.getMessage());
    }
      
    hm.saveProperties();
    hm.load(testconfig);
    
    try
    {
      hm.getConnection("dataland_esp").testConnection();
    }
    catch (Exception e)
    {
      Trace.Error("Failed to connect to " + hm.getConnection("dataland_esp").getUrl() + ":" + e.getMessage());
    }
    
    hm.removeConnection("dataland_esp");
    hm.saveProperties();
    hm.load(testconfig);
    
    
    // Unlike the added entry, each configured connection must connect here, or the test fails with
    // its URL.
    for (HPCCConnection conn : hm.getConnections().values())
    {
      try
      {
        Trace.Info("Testing connection to " + conn.getUrl());
        conn.testConnection();
        Trace.Info(conn.toString());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        Assert.fail("HPCC Connection to " + conn.getUrl() + "failed:" + e.getMessage());
      }
    }
    
    // testing a legacy HPCC cluster
    hm.load("config/test/repositorynohpcc.cfg");
    HPCCConnection conn = new HPCCConnection();
    conn.setServerHost("10.173.250.3");
    conn.setServerPort(8010);
    conn.setAttributesPort(8145);
    conn.setUserName("testuser");
    conn.setPassword("testpassword");
    conn.setThorCluster("thor");
    try
    {
      conn.testConnection();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Assert.fail("HPCC Connection to " + conn.getUrl() + "failed:" + e.getMessage());
    }
    Trace.Info(String.valueOf(conn.isLegacyFlag()));

    hm.addConnection("six-way",conn);
    
    hm.saveProperties("config/test/hpcctestoutput.cfg");
    hm.load("config/test/hpcctestoutput.cfg");
    
    HPCCConnection conn2 = hm.getConnections().get("six-way");
    if (conn2 == null)
    {
      Assert.fail("HPCC Connection six-way not saved to config file");
    }
    // Equal toString output after a save to the output file and a reload checks that every printed
    // field survived the round trip.
    Assert.assertEquals(conn.toString(), conn2.toString());
    try
    {
      conn2.testConnection();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Assert.fail("HPCC Connection saved to hpcctestoutput.cfg and reloaded failed to connect to" + conn2.getUrl() + ":" + e.getMessage());
    }
    
    hm.removeConnection("six-way");
    hm.saveProperties("config/test/hpcctestoutput.cfg");
    hm.load("config/test/hpcctestoutput.cfg");
    
    conn = hm.getConnections().get("six-way");
    if (conn != null)
    {
      Assert.fail("Connection six-way not removed from properties file");
    }

    // Each file is deleted only when present, so a run that produced no output or backup file does
    // not make Files.delete throw.
    if(new File("config/test/hpcctestoutput.cfg").exists())
    {
      Files.delete(new File("config/test/hpcctestoutput.cfg").toPath());
    }
    if(new File("config/test/repositories.cfg.bak").exists())
      Files.delete(new File("config/test/repositories.cfg.bak").toPath());
    if(new File("config/test/repositorynohpcc.cfg.bak").exists())
      Files.delete(new File("config/test/repositorynohpcc.cfg.bak").toPath());
    if(new File("config/test/hpcctestoutput.cfg.bak").exists())
      Files.delete(new File("config/test/hpcctestoutput.cfg.bak").toPath());
  }
  
  /**
   * Runs two tests directly, outside JUnit: deletion first, then the service check.
   */
  public static void main(String[] args) throws Exception
  {
    TestDrive tester = new TestDrive();
    tester.testDeleteComposition();
    tester.testHIPIEService();
  }
  
  /**
   * Drives CommandLineService.run with argument arrays for contract validation (-v), composition
   * validation (-vcomp) and code generation (-c), each with and without -config. It prints any
   * generated output file and then deletes it. Nothing is asserted, so only an exception fails the
   * test.
   */
  @Test
  public void testCommandLineService() throws Exception
  {
    String dudfile = "repositories/DefaultHipieRepo/test/plugins/TestAppendFinanceShell.DUD";
    String compfile = "repositories/DefaultHipieRepo/examples/compositions/LexidAppend4.cmp";
    String repofile = "config/test/repositories.cfg";
    File out = new File("outputgenecl.tst");
    
    Trace.Info("Validating dud file " + dudfile + " with verbose ");
    String[] validateinvaliddud = new String[] {"-v", dudfile, "-source", "eclide", "-config", repofile, "-verbose"};
    CommandLineService.run(validateinvaliddud);
    
    Trace.Info("Validating dud file " + dudfile + " with no repo and verbose");
    String[] validateinvaliddud2 = new String[] {"-v", dudfile, "-source", "eclide", "-verbose"};
    CommandLineService.run(validateinvaliddud2);
    
    Trace.Info("Validating dud file " + dudfile + " with no repo and not verbose");
    String[] validateinvaliddud3 = new String[] {"-v", dudfile, "-source", "eclide"};
    CommandLineService.run(validateinvaliddud3);

    Trace.Info("Validating compositiong file with config file " + compfile);
    String[] validatevalidcomp = new String[] {"-vcomp", compfile, "-source", "eclide", "-config", repofile, "-verbose", "-append"};
    CommandLineService.run(validatevalidcomp);
    
    Trace.Info("Validating composition file with no config file ");
    String[] validatevalidcomp3 = new String[] {"-vcomp", compfile, "-source", "eclide", "-verbose"};
    CommandLineService.run(validatevalidcomp3);
    
    out = new File("output.tst");
    Trace.Info("Generating ecl for composition file " + compfile);
    String[] writecompositionecl = new String[] {"-c", compfile, "-source", "eclide", "-o", out.getAbsolutePath(), "-verbose", "-config", repofile};
    CommandLineService.run(writecompositionecl);
    // The output file is read and deleted only if the run created it, so the second generation
    // below starts with no leftover file.
    if(out.exists())
    {
      String result = new String(Files.readAllBytes(out.toPath()));
      Trace.Info(result);
      out.delete();
    }

    Trace.Info("Generating ecl for composition file " + compfile + " and no repo");
    String[] writecompositionecl2 = new String[] {"-c", compfile, "-source", "eclide", "-o", out.getAbsolutePath(), "-verbose"};
    CommandLineService.run(writecompositionecl2);
    if(out.exists())
    {
      String result = new String(Files.readAllBytes(out.toPath()));
      Trace.Info(result);
      out.delete();
    }
  }

  
  
  /**
   * Generates code for two contract files with -ce and a module name. For each it requires both
   * the module file and an actions_ file beside it, and deletes each file once read. The test
   * expects the actions file name to be the module file name with actions_ in front, for example
   * salthygiene.mod and actions_salthygiene.mod.
   */
  @Test
  public void testSalt() throws Exception
  {
    String contracteclfile = "repositories/DefaultHIPIERepo/test/plugins/SaltHygiene.DUD";
    String contracteclfile2 = "repositories/DefaultHIPIERepo/test/plugins/SaltIterate.DUD";
    
    File out1 = new File("salthygiene.mod");
    File out2 = new File("saltiterate.mod");
    File actionout1 = new File("actions_salthygiene.mod");
    File actionout2 = new File("actions_saltiterate.mod");
    
    Trace.Info("Test Generate Contract ECL " + contracteclfile);
    String[] generatecontractecl = new String[] {"-ce", contracteclfile, "-modname",  "sample_property_salt_em", "-o", out1.getAbsolutePath(), "-source", "eclide", "-verbose"};
    CommandLineService.run(generatecontractecl);
    String[] generatecontractecl2 = new String[] {"-ce", contracteclfile2, "-modname",  "sample_property_salt_em", "-o", out2.getAbsolutePath(), "-source", "eclide", "-verbose"};
    CommandLineService.run(generatecontractecl2);
    if(out1.exists())
    {
      String result = new String(Files.readAllBytes(out1.toPath()));
      Trace.Info("MOD:" + result);
      out1.delete();
    }
    else
      Assert.fail("Did not generate contract ecl");
    if(actionout1.exists())
    {
      String result = new String(Files.readAllBytes(actionout1.toPath()));
      Trace.Info("ACTION:" + result);
      actionout1.delete();
    }
    else
      Assert.fail("Did not generate contract ecl actions");
    if(out2.exists())
    {
      String result = new String(Files.readAllBytes(out2.toPath()));
      Trace.Info(result);
      out2.delete();
    }
    else
      Assert.fail("Did not generate contract ecl 2");
    if(actionout2.exists())
    {
      String result = new String(Files.readAllBytes(actionout2.toPath()));
      Trace.Info(result);
      actionout2.delete();
    }
    else
      Assert.fail("Did not generate contract ecl actions 2");
  }

  
  /**
   * Generates module code for contract TestWuidOutput under module name saltmodule and prints it
   * together with the contract text.
   */
  @Test
  public void testWuidOutput() throws Exception
  {
    HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/repositories.cfg");

    Contract c = hs.getContract("sampleuser", "TestWuidOutput");

    HIPIEOutputString hos = hs.getContractECL("saltmodule",c,"sampleuser");
    Trace.Info(hos.getAllECL(hs.getRepositoryManager().getDefaultRepository()));
    Trace.Info(c.toString());
  }

  
  /**
   * Generates code for a composition with a dashboard visualization and checks that both the TABLE
   * line and the JSON mappings name customername and revenue. It then renames those fields in the
   * RawDataset structure and in the visualization properties, and checks that the regenerated code
   * follows.
   */
  @Test
  public void testRunDashboardViz() throws Exception
  {
    HIPIEService hipieService = HIPIEFactory.getInstance().getService(testconfig);
    Composition cmp = hipieService.getComposition("sampleuser", "test.compositions.TestDashboardVisualization");
    Trace.Info(cmp.validate().toECLErrorString());
    CompositionInstance ci = new CompositionInstance(cmp, hipieService.getHpccManager().getConnection("healthcare"),"sampleuser");
    HIPIEOutputString hps = new HIPIEOutputString();
    ci.generateECL(hps);
    Trace.Info(hps.getModuleECL());
    // Both the TABLE projection and the mapping JSON must name the fields, with weight bound to
    // the measure field and label to the attribute field.
    if(!hps.getModuleECL().contains("In := TABLE(Base,{customername,revenue});") || !hps.getModuleECL().contains("\"mappings\":{\"weight\":\"revenue\",\"label\":\"customername\"}"))
    {
      Assert.fail("expected saved DUD to contain customername & revenue in generated ecl and ddl");
    }
    ci.getComposition().getContractInstanceByName("RawDataset").setProperty("LogicalFilename", "~birt::_new::top5customers");
    // The structure is given as text, comma-separated TYPE|name pairs: here a STRING field
    // customername2 and a DECIMAL21 field revenue2.
    ci.getComposition().getContractInstanceByName("RawDataset").setProperty("Structure", "STRING|customername2,DECIMAL21|revenue2");
    ci.getComposition().getContractInstanceByName("DashboardVisualization").setProperty("measure", "revenue2");
    ci.getComposition().getContractInstanceByName("DashboardVisualization").setProperty("attribute", "customername2");
    Trace.Info(ci.getComposition().validate().toECLErrorString());
    // A new output object is used so that the checks below read only the second generation's
    // module text.
    hps = new HIPIEOutputString();
    ci.generateECL(hps);
    Trace.Info(hps.getModuleECL());
    if(!hps.getModuleECL().contains("In := TABLE(Base,{customername2,revenue2});") || !hps.getModuleECL().contains("\"mappings\":{\"weight\":\"revenue2\",\"label\":\"customername2\"}"))
    {
      Assert.fail("expected saved DUD to contain customername2 & revenue2 in generated ecl and ddl");
    }
  }


  
  /**
   * Creates a pie-chart dashboard contract from a user-given name, the way a page would, and saves
   * it for the user. Nothing is read back or asserted.
   */
  @Test
  public void testCreateDashboardViz() throws Exception
  {
    // Set up the input arguments
    String compName = "TestViz";
    String userid = "sampleuser";

    // Create a new Contract
    Contract contract = new Contract();

    // Set up a HIPPIEService
    HIPIEService hipieService = HIPIEFactory.getInstance().getService(testconfig);
    contract.setRepository(hipieService.getRepositoryManager().getDefaultRepository());   
    
    // Set up the data for the contract
    contract.setLabel(compName);
    // The label keeps the name as given, while the contract name drops every run of characters
    // that are not letters or digits. Example: "Test Viz 1" keeps that label and becomes the name
    // "TestViz1".
    compName = compName.replaceAll("[^a-zA-Z0-9]+", "");
    contract.setName(compName);
    contract.setAuthor(userid);
    contract.setDescription("PIE");
    
    // Set up the input element
    InputElement input = new InputElement();
    input.setName("dsInput");
    input.setType("DATASET");
    input.addOption(ElementOption.CreateElementOption("MAPBYNAME"));
    contract.getInputElements().add(input);
    
    // Set up the output element
    OutputElement output = new OutputElement();
    output.setName("dsOutput");
    output.setType("DATASET");
    output.setBase("dsInput");
    output.addOption(ElementOption.CreateElementOption("WUID"));
    contract.getOutputElements().add(output);
    
    // Set up visualize element
    VisualElement visualization = new VisualElement();
    visualization.setName("DashboardName");
    visualization.setType("VISUALIZE");
    
    // Set up google chart
    VisualElement visualElement = new VisualElement();
    visualElement.setType("PIE");
    visualElement.setName("PIE");
    visualElement.setBasis(output);
    RecordInstance ri = new RecordInstance();
    // attribute and measure are the same names that testRunDashboardViz sets as properties on its
    // DashboardVisualization instance.
    ri.add(new FieldInstance(null, "attribute"));
    ri.add(new FieldInstance(null,"measure"));
    visualElement.setBasisQualifier(ri);
    visualElement.addOption(ElementOption.CreateElementOption("LABEL",new FieldInstance(null,"attribute")));
    visualElement.addOption(ElementOption.CreateElementOption("WEIGHT",new FieldInstance(null,"measure")));
    visualElement.addCustomOption(ElementOption.CreateElementOption("_chartType",new FieldInstance(null,"GOOGLE_PIE")));
    visualization.addChildElement(visualElement);
    contract.getVisualElements().add(visualization);
    
    // Save the contract
    
    Trace.Info(contract.toString());
    // saveContractAs returns a contract, and the local reference is replaced with it.
    contract = hipieService.saveContractAs("sampleuser", contract, contract.getName()); 
  }
  
}
