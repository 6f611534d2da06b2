/*
 * Static test routines exercise the library end to end: HPCC connection settings, repository add
 * and remove, contract JSON serialization, building a composition and generating its ECL, instance
 * read and write, and property validation. Most routines read a configuration file and drive one
 * area through its public calls. Results are reported through Trace and printed dumps, and some
 * checks throw an Exception. The round-trip tests save, reload from the file and check again, so
 * what they check is what was written. main runs only GenerateComposition.
 */
package org.callavik.HIPIE;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;

import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.Trace;

public class TestDrive 
{
	/**
	 * Adds a connection, saves, then reloads to check it was kept. It then removes the connection,
	 * saves and reloads again to check it is gone. Each check reads the file afresh, so it
	 * reflects the saved properties, not the in-memory manager.
	 */
	public static void TestHPCCConnections(String args[]) throws Exception
	{
		HPCCManager hm = new HPCCManager();
		hm.load("config/localdev/repositories.cfg");
		
		HPCCConnection conn = new HPCCConnection();
		conn.setServerHost("10.173.250.3");
		conn.setServerPort(8010);
		// Any exception from testConnection is rethrown as is, so the connection is added and
		// saved only after the test returns normally.
		try{conn.testConnection();}catch(Exception e){throw e;}
		hm.addConnection("six-way2", conn);
		hm.saveProperties();
		
		//Make sure it saved
		hm.load("config/localdev/repositories.cfg");
		conn = hm.getConnections().get("six-way2");
		if (conn == null) throw new Exception("new connection not saved to properties");
		
		//Make sure it deletes
		hm.removeConnection("six-way2");
		hm.saveProperties();
		hm.load("config/localdev/repositories.cfg");
		conn = hm.getConnections().get("six-way2");
		if (conn != null) throw new Exception("new connection not removed from properties");
		
	}
	
	/**
	 * The same save, reload and check cycle as the connection test, here for a git repository. A
	 * failure in addRepository is only traced, so it shows up later as the "not saved" exception.
	 */
	public static void TestRepository(String args[]) throws Exception
	{
		RepositoryManager rm = LoadRepositoryManager(args);
		
		HashMap<String,Object> newRepo = new HashMap<String,Object>();
		newRepo.put("url", "https://repo.example/ecl-ml.git");
		newRepo.put("user", "testuser");
		newRepo.put("password", "<password>");
		newRepo.put("type", "git");
		try
		{
			rm.addRepository("ecl-ml2", newRepo);
		}
		catch (Exception e)
		{
			Trace.T1("Error adding new repo:" + e.getMessage());
			e.printStackTrace();
		}
		
		rm.saveRepositoryProperties();
		
		rm = LoadRepositoryManager(args);
		IRepository newrepo = rm.getRepos().get("ecl-ml2");
		
		//Make sure it saved
		if (newrepo == null)
			throw new Exception("Newly added repo not saved to properties");
		
		// The local directory is read before removal, because it cannot be looked up once the
		// repository is gone and the test needs it to check deletion.
		String dir = newrepo.getLocaldir();
		
		File f = new File(dir);
		//Make sure it does get deleted from directory
		rm.removeRepository("ecl-ml2", true);
		// removeRepository was called with true, and this test expects that to delete the local
		// directory.
		if (f.exists()) throw new Exception("Dir not deleted");
		
		rm.saveRepositoryProperties();
		rm = LoadRepositoryManager(args);
		newrepo = rm.getRepos().get("ecl-ml2");
	
		if (newrepo != null)
			throw new Exception("repo not removed in properties");
		
	}
	
	/**
	 * Prints each contract both through toString and as Jackson JSON. TestCon1 is fetched twice so
	 * the second pair of outputs can be compared with the first. It ends with the whole contract
	 * list.
	 */
	public static void Serialize(String args[])
	{
		try
		{
			Trace.level=3;
			HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/repositories.cfg");
			ContractBrowser cb = hs.getContractBrowser();
			Contract c;
			c = cb.getContract("TestCon1", "default", null);
			Trace.T1(c.toString());
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(c);
			Trace.T1(json);
			c = cb.getContract("TestCon1", "default", null);
			Trace.T1(c.toString());
			Trace.T1(mapper.writeValueAsString(c));
			c = cb.getContract("RAMPS_AddressClean", "ecl-samples", null);
			Trace.T1(c.toString());
			Trace.T1(mapper.writeValueAsString(c));
			Collection<ContractElement> cs = cb.getContracts();
			Trace.T1("TEST");
			Trace.T1(mapper.writeValueAsString(cs));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Prints the contract, then prints it again as reached through a new instance's getContract.
	 */
	public static void InstanceCopy(String args[])
	{
		try
		{
			Trace.level=5;
			HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/repositories.cfg");
			ContractBrowser cb = hs.getContractBrowser();
			Contract c;
			c = cb.getContract("TestCon1", "default", null);
			Contract c2 = c;
			Trace.T1("___________________\nORIGINAL CONTRACT\n____________________");
			Trace.T1(c.toString());
			Trace.T1("___________________\nCLONE CONTRACT\n____________________");
			Trace.T1(c2.toString());
			Trace.T1("___________________\nINSTANCE CONTRACT\n____________________");
			ContractInstance ci = c.createContractInstance();
			Trace.T1(ci.getContract().toString());
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Second argument true is passed to load. Errors are traced and then rethrown, so callers stop
	 * instead of working with a null manager.
	 */
	public static RepositoryManager LoadRepositoryManager(String args[]) throws Exception
	{
		RepositoryManager rm = null;
		try
		{
			rm = new RepositoryManager();
			rm.load("config/localdev/repositories.cfg",true);
		}
		catch (Exception e)
		{
			Trace.T1("Error loading reop manager:" + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		
		return rm;
		
	}
	
	/**
	 * Loads testcomp2 for user "username" and prints its validation errors, its text and its dump.
	 */
	public static void ReadCompositions(String args[]) throws Exception
	{
		Trace.level = 10;
		HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/repositories.cfg");
		Composition cm = hs.getComposition("username", "testcomp2", null, null, false);
		ErrorBlock eb = cm.validate();
		System.out.println(eb.toString());
		System.out.println(cm.toString());
		cm.dump();
	}
	
	/**
	 * Builds a chain of plugin instances. RawDataset feeds AddCounter, which feeds AddressClean,
	 * and AddressClean feeds both OutDataset and ScoredSearch. Each link is a ^id|dsOutput
	 * reference stored in the next instance's dsInput. Each instance is added to the composition
	 * before its properties are set, so its container is set when references are looked up.
	 */
	public static Composition CreateComposition(String args[]) throws Exception
	{
		ContractBrowser cb = new ContractBrowser(".");
		HPCCManager hm = new HPCCManager();
		Composition co = null;
		try
		{
			Trace.T1("Creating a Composition");
			 co = new Composition("test",cb,hm);
			 
			 Contract c = cb.getContract("examples.plugins.RawDataset", null, null);
			 ContractInstance ci = c.createContractInstance();
			 Trace.T5("RawDataset Create");
			 // Validated before any property is set, to show what an empty instance reports.
			 ErrorBlock eb = ci.validate();
			 Trace.T5(eb.toHtmlErrorString());
			 co.addContractInstance(ci);
			 ci.setProperty("LogicalFilename", "myfile");
			 RecordInstance rec= new RecordInstance();
			 rec.add(new FieldInstance("INTEGER","Field1"));
			 rec.add(new FieldInstance("STRING","MyName"));
			 rec.add(new FieldInstance("STRING","Addr1"));
			 rec.add(new FieldInstance("STRING","Addr2"));
			 rec.add(new FieldInstance("STRING","City"));
			 rec.add(new FieldInstance("STRING","St"));
			 rec.add(new FieldInstance("STRING","Zip"));
			 // The record is stored as its type|name entries by the RecordInstance overload of
			 // setProperty.
			 ci.setProperty("Structure", rec);
			 ci.setProperty("Method", "CSV");
			 
			 Trace.T5("RawDataset Filled In CSV");
			 eb = ci.validate();
			 Trace.T5(eb.toHtmlErrorString());
			 
			 // The same filled-in instance is checked with Method CSV and then THOR. The trace
			 // text expects THOR to be clean, so the two error lists show which errors depend on
			 // Method.
			 ci.setProperty("Method", "THOR");
			 
			 Trace.T5("RawDataset Filled In THOR (should be clean)");
			 eb = ci.validate();
			 Trace.T5(eb.toHtmlErrorString());
			 Trace.T5("Done");
			 
			 c = cb.getContract("examples.plugins.AddCounter", null, null);
			 ContractInstance ci1 = c.createContractInstance();
			 co.addContractInstance(ci1);
			 
			 // getReference builds ^<instance name>|dsOutput, which names the RawDataset
			 // instance's dsOutput as this instance's input.
			 ci1.setProperty("dsInput",ci.getReference("dsOutput"));
			 
			 c = cb.getContract("examples.plugins.AddressClean", null, null);
			 ContractInstance ci2 = c.createContractInstance();
			 co.addContractInstance(ci2);
			 
			 ci2.setProperty("dsInput",ci1.getReference("dsOutput"));
			 // These values are field names from the record set on the RawDataset instance:
			 // MyName, Addr1, Addr2, City, St and Zip.
			 ci2.setProperty("personName", "MyName");
			 ci2.setProperty("address_1", "Addr1");
			 ci2.setProperty("address_2","Addr2");
			 ci2.setProperty("city","City");
			 ci2.setProperty("state","St");
			 ci2.setProperty("zip","Zip");
			 
			 c = cb.getContract("examples.plugins.OutDataset", null, null);
			 ContractInstance ci3 = c.createContractInstance();
			 co.addContractInstance(ci3);
			 
			 ci3.setProperty("Name", "OutfileName");
			 ci3.setProperty("dsInput", ci2.getReference("dsOutput"));
			 ci3.setProperty("Method", "FLAT");
			 
			 c = cb.getContract("examples.plugins.ScoredSearch", null, null);
			 ContractInstance ci4 = c.createContractInstance();
			 co.addContractInstance(ci4);
			 // ScoredSearch reads the same AddressClean output as OutDataset, so one output feeds
			 // two instances.
			 ci4.setProperty("dsInput", ci2.getReference("dsOutput"));
			 
			 co.dump();
			 
			 Trace.T1("End Creation");
		}
		catch (Exception e)
		{
			Trace.T1("Error creating composition:" + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		return co;
	}
	
	/**
	 * The file is closed in finally, so whatever was written to test.ecl is closed even when
	 * generation throws.
	 */
	public static void GenerateComposition(String args[]) throws Exception
	{
		 Composition co = CreateComposition(args);
		 HIPIEOutputFile t = new HIPIEOutputFile("test.ecl");
		 try
		 {
			 co.generateECL(t);
		 }
		 finally
		 {
			 t.close();
		 }
		
		
	}
	
	/**
	 * A browser is first taken from the service, then replaced by one built over a repository
	 * directory. The test checks that the scan of that directory finds AddCounter.
	 */
	public static ContractBrowser TestBrowser(String args[]) throws Exception
	{
		Trace.level = 10;
		HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/repositories.cfg");
		ContractBrowser cb = hs.getContractBrowser();
		//tests for creating a browser with no repositories and then checking for auto-scan
		
		Contract c = null;
		try
		{
			cb = new ContractBrowser("repositories/DefaultHIPIERepo");
			c = cb.getContract("AddCounter", null, null);
			if (c == null) throw new Exception("Contract browser auto-scan failed");
			System.out.println("ContractBrowser init with auto-scan succeeded");
		}
		catch(Exception e){throw e;}
		
		
		return cb;
	}
	
	/**
	 * Sets values keyed by one, two and three names, then writes the instance to testinstance.ins.
	 * It reads the instance back twice, once from the file and once from the file's text as a
	 * string. The dump of j can be compared with the dump of i.
	 */
	public static void Instances(String args[]) throws Exception
	{
		Trace.T1("Conducting testing of instance serialize/deserialize");
		Instance i = new Instance();
		i.set("Jordan", "46");
		i.set("Age","Jordan","46");
		i.set("Age","First","Jordan","46");
		i.dump();
		
		HIPIEOutputFile of = new HIPIEOutputFile("testinstance.ins");
		i.write(of, 1);
		of.close();
		
		File ins = new File("testinstance.ins");
		String inscontent = new String(Files.readAllBytes(ins.toPath()));
		
		HIPIEInputFile ifi = new HIPIEInputFile(ins);
		Instance j = new Instance();
		j.read(ifi, 1);
		
		HIPIEInputString ifs = new HIPIEInputString(inscontent);
		Instance j2 = new Instance();
		j2.read(ifs, 1);
		
		Trace.T1("Producing copy of instance - should be identical");
		
		j.dump();
		
		
		
	}
	
	/**
	 * BadProperty should fail lookup, Fred=5 should fail its range, and Fred=15 should pass.
	 * setProperty stores each value even when it reports errors, so the final dump shows all of
	 * them.
	 */
	public static void SetProp(String args[]) throws Exception
	{
		Trace.T1("Testing setting properties");
		ContractBrowser cb = new ContractBrowser();
		Contract cons = cb.getContract("TestCon1", null, null);
		ContractInstance ci = cons.createContractInstance();
		ErrorBlock e = ci.setProperty("BadProperty", "A value");
		if (e.size()==0)
		{Trace.T5("Failed to spot bad property set");}
		else
		{Trace.T5("Spotted :" + e.toString());}
		// The int overload turns 5 into "5" and then takes the string path.
		e = ci.setProperty("Fred", 5);
		if (e.size()==0)
		{Trace.T5("Failed to spot out of range property set");}
		else
		{Trace.T5("Spotted :" + e.toString());}
		e = ci.setProperty("Fred", 15);
		if (e.size()==0)
		{Trace.T5("Was happy with good property set");}
		else
		{Trace.T5("Complaint :" + e.toString());}
		
		Trace.T1("Properties set");
		Element val = ci.getParent().getElement("Field1");
		Trace.T1(val.toString());
		ci.dump();
	}
	
	//Reads a composition by name (first argument, or "testcomp2") and dumps it
	public static void ReadComposition(String args[]) throws Exception
	{
		Trace.level = 10;
		Trace.T1("Testing reading composition");
		HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/repositories.cfg");
		ContractBrowser cb = hs.getContractBrowser();
		HPCCManager hm = new HPCCManager();
		CompositionBrowser cmpbrowser = new CompositionBrowser(cb,hm);
		// Without arguments the composition testcomp2 is read.
		String cname = (args.length == 0) ? "testcomp2" : args[0];
		Composition cmp = cmpbrowser.getComposition(cname, null, null);
		
			HIPIEOutputFile t = new HIPIEOutputFile("test.ecl");
			
			t.close();
			cmp.dump();
		
	}
	
	/**
	 * Parses a DUD file into a Contract named "test" and prints the contract and the errors from
	 * getParseErrors.
	 */
	public static void TestValidate(String args[]) throws Exception
	{
		File valdud = new File("repositories/DefaultHIPIERepo/RAMPS_Addressclean.DUD");
		Contract cn = new Contract("test",valdud);
		ErrorBlock err = cn.getParseErrors();
		Trace.T1(cn.toString());
		Trace.T1(err.toString());
		
		
	}
	
	public static void main(String args[]) throws Exception
	{
		
		Trace.level = 10;
		Trace.T1("Now reading composition");
		// The level is first set as a number, then through the TraceLevel enum.
		Trace.setLevel(Trace.TraceLevel.DEV);
		GenerateComposition(args);
	}
	
	

}
