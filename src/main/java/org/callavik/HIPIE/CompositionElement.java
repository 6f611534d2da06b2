/*
 * Pairs a composition file's registry metadata with its parsed Composition, which is built from
 * the file on first request and cached in Comp. Load() attaches the repository looked up by name
 * from the contract browser's repository manager, and setComposition() installs an already-built
 * object and copies its name, location and descriptive properties into the element.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.util.Date;

import org.callavik.HIPIE.repo.IRepository;

public class CompositionElement extends ContractElement
{
	// class to associated piped contract with file name
	protected Composition Comp;

	protected HPCCManager hpccManager;

	protected ContractBrowser contractBrowser;

	protected String hpccStatus;

	/**
	 * Starts unloaded, and the Composition is parsed from the file on first access.
	 */
	CompositionElement(String name, File file, String repo, ContractBrowser browser, HPCCManager manager)
	{
		super(name, file, repo);
		hpccManager = manager;
		contractBrowser = browser;
		Comp = null;
	}

	/**
	 * Starts loaded, because setComposition fills Comp and the metadata.
	 */
	CompositionElement(Composition cmp, ContractBrowser browser, HPCCManager manager)
	{
		super(cmp.getName(), new File(cmp.getFileName()), cmp.getRepositoryName());
		hpccManager = manager;
		contractBrowser = browser;
		setComposition(cmp);
	}

	protected void Load() throws Exception
	{
		// Only an unloaded element builds a new Composition, so later calls reuse the cached one.
		if (Comp == null)
		{
			Comp = new Composition(getName(),new File(getFileName()), this.getRepositoryName(), contractBrowser, hpccManager);
			Comp.setRepositoryLocation(this.getRepositoryLocation());

			try
			{
				IRepository repo = contractBrowser.getRepositoryManager().getRepos().get(this.getRepositoryName());
				Comp.setRepository(repo);
			} catch (Exception e)
			{
				// Clearing Comp on failure leaves the element unloaded, so the next call tries
				// again instead of returning a Composition with no repository.
				Comp = null;
				throw new Exception("Could not retrieve composition repository " + this.getRepositoryName());
			}
			Comp.setLastModified(lastModified);
		}
	}

	public Composition getComposition() throws Exception
	{
		if (Comp == null)
			Load();
		return Comp;
	}

	@Override
	public Contract getContract() throws Exception
	{

		return getComposition();
	}

	// save reference to composition and a copy of the composition meta data
	public void setComposition(Composition cmp)
	{
		Comp = cmp;
		this.name=cmp.getName();
		this.repositoryLocation=cmp.getRepositoryLocation();
		if (cmp.getProperty("AUTHOR")!=null && cmp.getProperty("AUTHOR").length>=1)
			this.author=cmp.getProperty("AUTHOR")[0];
		
		
		// lastModified becomes the current time rather than the file's timestamp.
		this.lastModified=new Date().getTime();
	    this.label=cmp.getProperty("LABEL","","");
	    this.version=cmp.getProperty("VERSION","","");
	    this.description=cmp.getProperty("DESCRIPTION","","");
	    // This overrides the author taken from the first AUTHOR entry above.
	    this.author=cmp.getProperty("AUTHOR","","");
	}

	public String getHpccStatus()
	{
		return hpccStatus;
	}

	public void setHpccStatus(String hpccStatus)
	{
		this.hpccStatus = hpccStatus;
	}

	
	@Override
	public String toString()
	{
		StringBuffer sb=new StringBuffer(super.toString());
		sb.append("hpccStatus:").append(hpccStatus).append("\n");
		sb.append("Composition object:");
		// Shows whether the Composition has been loaded yet.
		if (Comp==null)
			sb.append("not loaded yet");
		else
			sb.append("loaded");
		sb.append("\n");
		return sb.toString();
	}

}
