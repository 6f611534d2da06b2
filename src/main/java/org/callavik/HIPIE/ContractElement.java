/*
 * Browser entry for a contract file that loads the Contract lazily, building it on first use from
 * the stored name, file, repository, location and modification time; setContract swaps in an
 * in-memory version.
 */
package org.callavik.HIPIE;

import java.io.File;

import org.callavik.HIPIE.base.HIPIEElement;

public class ContractElement extends HIPIEElement 
{

	protected Contract Con = null;
	
	ContractElement(String n, File f, String repo) 
	{
		super(n, f, repo);
	}

	@Override
	protected void load() throws Exception 
    {
    	// Only the first load builds the Contract; later calls keep the cached or set instance.
    	if (this.Con == null)
    	{
    		this.Con = new Contract(this.getName(), new File(this.getFileName()), this.repositoryName);
    		this.Con.setRepositoryLocation(this.getRepositoryLocation());
    		this.Con.setLastModified(this.lastModified);
    	}
    }
	

	@Override
	public String getLabel() 
	{
		if (this.label == null)
			return this.name;
		else
			return this.label;
	}

	public Contract getContract() throws Exception 
    {
    	if (this.Con == null)
    		this.load();
        return this.Con;
    }
	
	public void setContract(Contract contract) 
	{
		this.Con = contract;
	}
  
}
