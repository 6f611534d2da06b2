package org.callavik.HIPIE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.callavik.HIPIE.antlr4.DudeBaseListener;
import org.callavik.HIPIE.base.HIPIEBrowser;
import org.callavik.HIPIE.base.HIPIEElement;
import org.callavik.HIPIE.base.HIPIEElementReader;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

/**
 * 
 * A class that implements a browser for a collection of contracts within a directory
 *
 */
public class ContractBrowser extends HIPIEBrowser 
{
		  
	/**
	 * Initialize object with the specified directory 
	 * @param _dir: the base directory to browse
	 */

	public ContractBrowser(String _dir)
		{
		super(new File(_dir),"dud");
		}
	
	public ContractBrowser()
	{
	super("dud");
	}

	public ContractBrowser(RepositoryManager rm) throws Exception
	{
		super("dud");
		this.repoManager = rm;
		
		try
		{
			for (Map.Entry<String, IRepository> entry : this.repoManager.getRepos().entrySet())
			{
				this.addRepository(entry.getKey(), entry.getValue().getLocaldir());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception("Error loading Contract browser repository info:" + e.getMessage());
		}			
	}
	
	@Override
	public ErrorBlock validate(String dudecontent) throws Exception 
	{
		ErrorBlock err = new ErrorBlock();
		
		Contract con = new Contract();
		try
		{
			con.read(dudecontent);
			return con.getParseErrors();
		} 
		catch (Exception e) 
		{
			err.add(new HError(HError.ErrorType.VALIDATE, HError.ErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
		}
		return err;
	}

	/**
	 * Adds a new contract to this browser, copying it from the given Contract and adding the given NAME property
	 * @param contract: the Contract to copy into this browser
	 * @param name: the new NAME to set for this contract
	 * @param newfilename: the full filename to save this contract as
	 * @return: the new contract
	 */
	public Contract addContract(Contract contract, String name, File newfilename) throws Exception
	{
		Contract copy = new Contract(contract.getName(),  contract.toString());
		String basedir ="";
		String parentdir="";
		copy.setFileName(newfilename.getAbsolutePath());
		copy.setRepository(contract.getRepository());
		
		if (contract.getRepositoryLocation() != null && contract.getRepositoryLocation() !="")
			basedir = contract.getRepositoryLocation().substring(0,contract.getRepositoryLocation().indexOf('.')+1);

		if (newfilename != null && newfilename.toString().lastIndexOf(File.separator) > copy.getRepository().getLocaldir().length())
			parentdir = newfilename.toString().substring(copy.getRepository().getLocaldir().length()+1,newfilename.toString().lastIndexOf(File.separator));
		
		if (parentdir.contains(File.separator))
			parentdir=parentdir.replace(File.separator, ".");
		
		copy.setRepositoryLocation(basedir+parentdir);
		copy.setProp("NAME", Utility.GetHipieName(name));
		copy.save();
		
		// refresh the HIPIEElement HashMap set
		ContractElement ce = new ContractElement(copy.getName(), new File(copy.getFileName()), copy.getRepository().getName());
		ce.setRepositoryLocation(copy.getRepositoryLocation());
		this.HM.put(ce.getFileName(), ce);
		
		return copy;
	}

	@Override
	public ErrorBlock take(String name, File thefile, String repodir)
	{
		ErrorBlock eb = new ErrorBlock();
		if (super.has(thefile.getAbsolutePath()))
				return eb;
		Trace.Info("Loading Contract " + name + ":" + thefile.getPath());
		ContractElement ce = new ContractElement(name, thefile, this.currentRepo);
		ce.setLastModified(thefile.lastModified());
		ce.setRepositoryLocation(repodir);
		
		String filetext = "";
		try
		{
			filetext = new String ( Files.readAllBytes( thefile.toPath() ), StandardCharsets.UTF_8 );
		}
		catch (Exception e)
		{
			HError err = new HError(HError.ErrorType.PARSE, HError.ErrorCode.FILE_READ_ERROR, "Unable to read Contract file from disk:" + e.getMessage());
			if (thefile != null)
				err.setFilename(thefile.getAbsolutePath());
			eb.add(err);
			return eb;
		}
		
		DudeBaseListener reader = new HIPIEElementReader(ce);
		try 
		{
			 this.currentElement = ce;
           	 this.parseErrors = new ErrorBlock();
           	 Utility.AntlrParse(filetext, reader, this);
           	 if (this.parseErrors.size() > 0)
           	    {
           		 eb.addAll(this.parseErrors);
           		HError err = ce.createError(HError.ErrorType.PARSE, HError.ErrorCode.ANTLR_SYNTAXERROR, "Invalid contract " + ce.getCanonicalName() + ", discarding");
           		 eb.add(err);
           		 return eb;
           	    }
        } 
		catch (Exception e) 
		{
        	HError err = ce.createError(HError.ErrorType.PARSE, HError.ErrorCode.ANTLR_SYNTAXERROR, "Error extracting basic information from Composition:" + ce.getName() + ":" + e.getMessage());
        	eb.add(err);
		} 
		finally
		{this.currentElement = null;}
		this.HM.put(thefile.getAbsolutePath(),ce);
		return eb; 
	}
	
	/**
	 * This function should be called if the given Contract is modified in anyway.  This keeps the HashMap synchronized with the current in memory version
	 * @param contract: the updated Contract to add to the browser
	 */
	public void updateContract(Contract contract)
	{
		for (ContractElement ce : this.getContracts())
			if (ce.getFileName().equalsIgnoreCase(contract.getFileName()))
				ce.setContract(contract);
	}
	
	public Contract getContractByFilename(String filename) throws Exception
	{
		ContractElement ce = (ContractElement) this.HM.get(filename);
		if (ce != null)
			return ce.getContract();
		else
			return null;
	}
	
	/***
	 * Returns the HIPIE contract with the given name 
	 * @param matchname: the name of the contract
	 * @param repo: a specific repository to limit the search to (may be null)
	 * @param version: a specific version to limit the seach to (may be null)
	 * @return: the HipieContract for this contract (if it can be found), null if it can't be found
	 * @throws Exception
	 */
	public Contract getContract(String matchname, String repo, String version) throws Exception 
	{
		ArrayList<Contract> results = new ArrayList<Contract>();
		matchname = matchname.toLowerCase();
		for (HIPIEElement he : this.HM.values())
		{
			ContractElement ce = (ContractElement) he;
			if (ce != null)
			{
				if 	(matchname.isEmpty() || ("." + ce.getCanonicalName().toLowerCase()).endsWith("." + matchname))
				{
					if (repo == null || repo.isEmpty() || ce.getRepositoryName().equalsIgnoreCase(repo)) 
					{
						if (version == null || version.isEmpty() || ce.getVersion() == null || ce.getVersion().equalsIgnoreCase(version))
						{
							ce.load();
							results.add(ce.getContract());
						}
					}
				}
			}
		}

		if (results.size() > 1)
		{
			ArrayList<Contract> unique = new ArrayList<Contract>();
			for (Contract con : results)
			{
				if (!unique.contains(con))
					unique.add(con);
			}
			
			if (unique.size() > 1)
			{
				if (repo != null && !repo.isEmpty())
					throw new IllegalArgumentException("More than one contract found with name " + matchname + " in repository " + repo);
				else
					throw new IllegalArgumentException("More than one contract found with name " + matchname + " in the registered repositories");
			}
			else
			 logger.warn("Multiple instances of this contract exist; returning first instance");
				return unique.get(0);
		}
		else if  (results.size() == 0)
		{
			return null;
		}
		else
		{
			return results.get(0);
		}
	}
		
	public RepositoryManager getRepositoryManager()
	{
		return this.repoManager;
	}
	
	@Override
	public void reset()
	{
		for (Map.Entry<String, HIPIEElement> el : this.HM.entrySet())
		{
			ContractElement ce = (ContractElement)el.getValue();
			ce.Con = null;
			ce = null;
		}
		
		this.HM = new HashMap<String, HIPIEElement>();
		this.rescan();
	}
	
	public ArrayList<ContractElement> getContracts(ArrayList<String> namePatterns, ArrayList<String>	repoIDs)
	{
		Collection<HIPIEElement> items = super.getItems(namePatterns, repoIDs);
		ArrayList<ContractElement> results = new ArrayList<ContractElement>();
		for (HIPIEElement he: items)
			results.add((ContractElement)he);

		return results;
	}

	public ArrayList<ContractElement> getContracts()
	{
		Collection<HIPIEElement> items = super.getItems();
		ArrayList<ContractElement> results = new ArrayList<ContractElement>();
		for (HIPIEElement he: items)
			results.add((ContractElement)he);

		return results;
	}

}
