/*
 * Walks a parsed element definition as a grammar listener and copies its header properties and
 * permission clauses into the ContractElement given to the constructor. Property pairs become
 * setter calls. Each permission clause is built across the enter, custom-level and exit callbacks
 * in one shared Permission object, and is stored in the element's permissions map on exit only
 * when its type and level resolve. Problems are recorded as parse errors on the element rather
 * than thrown.
 */
package org.callavik.HIPIE.base;

import java.util.HashSet;

import org.antlr.v4.runtime.misc.NotNull;
import org.callavik.HIPIE.ContractElement;
import org.callavik.HIPIE.antlr4.DudeBaseListener;
import org.callavik.HIPIE.antlr4.DudeParser;
import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Utility;

public class HIPIEElementReader extends DudeBaseListener
{
	private ContractElement me; 
	/**
	 * Permission under construction, replaced on each permission entry so the custom level
	 * callback, which fires between enter and exit, fills the same object that exit then stores.
	 */
	private Permission currentPerm =null;

	
	public HIPIEElementReader(ContractElement c)
	{
		me=c; 
	}
	
	@Override public void exitBase_prop(@NotNull DudeParser.Base_propContext ctx) 
	{ 
		String name=ctx.getChild(0).getText();
		String value=ctx.getChild(1).getText();
		// NAME is tested on its own and keeps its raw text, while the other keys have their
		// surrounding quotes stripped; unknown keys are ignored.
		if (name.equalsIgnoreCase("NAME"))
			me.setName(value);
		
		if (name.equalsIgnoreCase("LABEL"))
			me.setLabel(Utility.StripQuotes(value));
		else if (name.equalsIgnoreCase("AUTHOR"))
			me.setAuthor(Utility.StripQuotes(value));
		else if (name.equalsIgnoreCase("DESCRIPTION"))
			me.setDescription(Utility.StripQuotes(value));
		else if (name.equalsIgnoreCase("CATEGORY"))
			me.setCategory(Utility.StripQuotes(value));
		else if (name.equalsIgnoreCase("VERSION"))
			me.setVersion(Utility.StripQuotes(value));
	}

	@Override public void enterPermission(@NotNull DudeParser.PermissionContext ctx)
	{ 
		currentPerm= new Permission(); 
	}
	
	@Override public void exitCustom_permission_level(@NotNull DudeParser.Custom_permission_levelContext ctx) 
	{ 
		String type=ctx.getChild(0).getText();
		// The comparison is case sensitive, so a lower-case type is reported and the level is left
		// unset.
		if (!(type.equals("USER") || type.equals("GROUP")))
		{
			me.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, "Invalid custom permission level type " + type + ". Valid types are GROUP and USER.");
			return; 
		}
			
		HashSet<String> items=new HashSet<String>(); 
		// The type token is at 0, and the names sit at every second child from index 2, which
		// skips the separators between them. They are lower-cased, as the permission check compares them.
		for (int i=2; i < ctx.getChildCount(); i+=2)
		{
			items.add(ctx.getChild(i).getText().toLowerCase());
		}
		
		if (items.size()==0)
			me.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, "No " +type.toLowerCase()+ "s specified for custom permission level "+ctx.getText(), ctx);
		
		// The level becomes CUSTOM even when no names were found, and this is what makes exit skip
		// its own level lookup.
		currentPerm.setPermissionLevel(Permission.PermissionLevel.CUSTOM);
		if (type.equals("USER"))
			currentPerm.getUserIds().addAll(items);
		else if (type.equals("GROUP"))
			currentPerm.getGroups().addAll(items);
	}

	@Override public void exitPermission(@NotNull DudeParser.PermissionContext ctx) 
		{ 
		// Child 0 holds the type and child 2 the level, so fewer than three children cannot name
		// both.
		if (ctx.getChildCount()<3)
		{
			me.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, "Invalid Permission Syntax "+ctx.getText(), ctx);
			return; 
		}
		
		try
		{
			// valueOf throws for any text not matching a constant exactly; the catch turns that
			// into a parse error, and the permission is not stored.
			Permission.PermissionType pt=Permission.PermissionType.valueOf(ctx.getChild(0).getText());
			currentPerm.setPermissionType(pt);
		}
		catch (Exception e)
		{
			me.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, "Invalid Permission type "+ctx.getChild(0).getText(), ctx);
			return; 
		}
		
		try
		{
			if (currentPerm.getPermissionLevel()==null) // not set yet in Custom Permission
			{
				Permission.PermissionLevel pl=Permission.PermissionLevel.valueOf(ctx.getChild(2).getText());
				currentPerm.setPermissionLevel(pl);
			}
		}
		catch (Exception e)
		{
			me.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, "Invalid Permission level "+ctx.getChild(2).getText(), ctx);
			return; 
		}
		
		// Keyed by type, so a later clause with the same type replaces the earlier one.
		me.permissions.put(currentPerm.getPermissionType(), currentPerm);
	}	
}
