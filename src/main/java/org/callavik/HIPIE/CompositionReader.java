/*
 * Parse-tree listener that builds a Composition. Base properties go straight onto it, and each
 * contract instance is collected in three steps. Entering an instance starts a holder, each
 * assignment inside it adds a name and a value list, and leaving it looks up the named contract
 * through the ContractBrowser, creates a ContractInstance and copies the collected values onto it.
 * The holder is shared state, so assignments only count between an enter and its matching exit.
 */
package org.callavik.HIPIE;

import org.antlr.v4.runtime.misc.NotNull;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.antlr4.DudeParser;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

/**
 * SAX-style reader for reading HIPIE Compositions
 *
 */
public class CompositionReader extends ContractReader 
{
	private Composition me;
	private ContractBrowser cb;
	private Logger logger = Logger.getLogger("HIPIE");
	
	public CompositionReader(Composition cmp, ContractBrowser cb) 
	{
		super(cmp);
		this.me = cmp;
		this.cb = cb;
	}
	
	/**
	 * Holder for the assignments of the instance being parsed; it is null outside an instance.
	 */
	private Instance currentInstance = null;
	@Override
	public void exitBase_prop(@NotNull DudeParser.Base_propContext ctx) 
	{
		me.setProp(ctx.getChild(0).getText(), this.ListToArray(ctx.getChild(1)));
		Trace.Trace("Exist BaseProp:" + ctx.getChildCount());
		for (int i = 0; i < ctx.getChildCount(); i++)
			Trace.Trace("  Child:" + ctx.getChild(i));
	}

	@Override
	public void enterContract_instance(@NotNull DudeParser.Contract_instanceContext ctx) 
	{
		this.currentInstance = new Instance(false, new ParseContext(ctx));
		this.currentInstance.setFileName(this.me.getFileName());
	}

	@Override
	public void exitAssign(@NotNull DudeParser.AssignContext ctx) 
	{
		// An assignment needs at least three children, with the name at child 0 and the values at
		// child 2.
		if (this.currentInstance != null && ctx.getChildCount() > 2)
		{
			String name = Utility.StripQuotes(ctx.getChild(0).getText());
			String[] vals= this.ListToArray(ctx.getChild(2));
			this.currentInstance.set(name, vals);
		}
	}

	@Override
	public void exitContract_instance(@NotNull DudeParser.Contract_instanceContext ctx) 
	{
		Contract c = null;
		String repo="";
		String ciuid;
		String citype;
		
		// A ':' at child 2 marks the repository form, which shifts the type and the id two places
		// to the right.
		if (ctx.getChild(2).getText().equals(":")) 
		{
			// Repo
			repo = ctx.getChild(1).getText();
			citype = ctx.getChild(3).getText();
			ciuid = ctx.getChild(5).getText();
		}
		else 
		{
			// No Repo
			repo = null;
			citype = ctx.getChild(1).getText();
			ciuid = ctx.getChild(3).getText();			
		}

		ErrorBlock eb;
		ErrorBlock err = new ErrorBlock();
		
		String currentSearch = " for plugin " + citype;
		if (repo != null) 
			currentSearch+= " in repository " + repo;
		
		try
		{
			// If the name is fully-qualified (has package in front of it) then for the search, 
			// we will remove everything up to and including the last '.'

			c = this.cb.getContract(citype, repo, null);
			
			String[] nameparts = citype.split("\\.");
			// This is the last dotted segment, so "a.b.Foo" gives "Foo", while an undotted name
			// stays whole.
			String citype2 = nameparts[nameparts.length-1];
			
			// With a repository the search widens step by step and records an error at each miss:
			// the full name in that repository, then the full name anywhere, then for dotted names
			// the last segment in the repository, and finally the last segment anywhere.
			if (c == null) {
				if (repo != null) {
					this.me.addParseError(HError.ErrorCode.CONTRACT_NOT_FOUND, "No contract found" + currentSearch, ctx);
					currentSearch = " for plugin " + citype + " in all repositories";				
					c = this.cb.getContract(citype, null, null);
					if (c == null) {
						if (citype.contains(".")) {
							this.me.addParseError(HError.ErrorCode.CONTRACT_NOT_FOUND, "No contract found" + currentSearch, ctx);
							currentSearch = " for plugin " + citype2 + " in repository " + repo;
							c = this.cb.getContract(citype2, repo, null);
							if (c == null) {
								this.me.addParseError(HError.ErrorCode.CONTRACT_NOT_FOUND, "No contract found" + currentSearch, ctx);
								currentSearch = " for plugin " + citype2 + " in any repository " ;
								c = this.cb.getContract(citype2, null, null);
								if (c == null) {
									this.me.addParseError(HError.ErrorCode.CONTRACT_NOT_FOUND, "Contract" + citype + " does not exist", ctx);
									return;
								}
							}
						}
					}
				} else if (citype.contains(".")) {
					currentSearch = " for plugin " + citype2 + " in any repository " ;
					c = this.cb.getContract(citype2, null, null);
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// getContract throws this when the name matches more than one distinct contract.
			this.me.addParseError(HError.ErrorCode.DUPLICATE_CONTRACT, "Error searching " + currentSearch + ":" + e.getMessage(), ctx);
			logger.error(err.toString());
			return;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
			return;
		}
		
		try
		{
			if (c == null)
			{
				String errstr = "Contract plugin " + citype + " not found";
				if (repo != null) errstr += " in repository " + repo;
				this.me.addParseError(HError.ErrorCode.CONTRACT_NOT_FOUND, errstr, ctx);
				this.currentInstance = null;
				return;
			}

			// Contract validation errors are merged into the composition but do not stop instance
			// creation.
			eb = c.validate();
			if (eb.size() > 0)
				this.me.addParseErrors(eb);
			
			ContractInstance ci = c.createContractInstance(ciuid, new ParseContext(ctx));
			ci.setFileName(this.me.getFileName());
			this.me.addContractInstance(ci);
			ci.setName(ciuid);
			
			if (this.currentInstance != null)
			{
				// Bad property values are only traced as a warning and are not added as parse
				// errors.
				err = ci.setAllProperties(this.currentInstance.getProps());
				if (err.size() > 0)
					{
					String name = ci.getContract().getCanonicalName() + "(" + ci.getName() + ")";
					Trace.Warning("Invalid Values found for Contract Instance " + name + " in Composition " + this.me.getCanonicalName() + ":" + err.toString());
					}
			}
		} 
		catch (Exception e) 
		{
			Trace.T1(e.getMessage());
		}
		// Cleared so that assignments after this instance are not applied to it.
		this.currentInstance = null;
	}
		
}
