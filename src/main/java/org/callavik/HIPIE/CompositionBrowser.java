/*
 * Tracks composition files found in the registered repositories, keyed by file path, and answers
 * lookups by file, canonical name or name suffix. The constructor takes the repository directories
 * and manager from the contract browser and scans them, and scanning feeds each file through
 * take(), which reads it, runs the ANTLR reader over it with this browser collecting syntax
 * errors, and stores the element. Elements hold their parsed Composition lazily, so lookups call
 * Load() or getComposition() before returning one. reset() drops every element and scans again,
 * while addComposition() and updateComposition() keep the map in step with compositions saved from
 * elsewhere.
 */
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
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

// Class for reading in composition files
public class CompositionBrowser extends HIPIEBrowser
{

	/**
	 * Set only while take() parses a file.
	 */
	ContractElement currentElement;
	ContractBrowser contractBrowser;
	HPCCManager hpccManager;

	public CompositionBrowser(ContractBrowser browser, HPCCManager hpccWrapper)
	{
		// Repository settings are shared with the contract browser, and rescan comes last, once
		// both collaborators and those settings are assigned.
		super("cmp");
		contractBrowser = browser;
		hpccManager = hpccWrapper;
		repositoryDirs = browser.getRepositoryDirs();
		repoManager = browser.getRepositoryManager();
		rescan();
	}

	@Override
	public ErrorBlock validate(String CompositionStr) throws Exception
	{
		// Parses the text into a throwaway Composition and returns its parse errors, and any
		// exception becomes a single VALIDATE error carrying the exception message.
		ErrorBlock err = new ErrorBlock();
		try
		{
			Composition con = new Composition("test", CompositionStr, contractBrowser,hpccManager);
			return con.getParseErrors();
		}
		catch (Exception e)
		{
			err.add(new HError(HError.ErrorType.VALIDATE, HError.ErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
			return err;
		}
	}

	@Override
	public ErrorBlock take(String name, File thefile, String repositoryDir)
	{
		// Files already held under the same absolute path are skipped with an empty error block.
		if(super.has(thefile.getAbsolutePath()))
			return new ErrorBlock(); // nothing to report if already exists
		Trace.T10("Loading Composition "+name+ ":"+thefile.getPath());
		CompositionElement ce =	new CompositionElement(name, thefile, currentRepo, contractBrowser,hpccManager);
		ce.setLastModified(thefile.lastModified());
		ce.setRepositoryLocation(repositoryDir);

		String filetext = "";
		try
		{
			filetext = new String(Files.readAllBytes(thefile.toPath()), StandardCharsets.UTF_8);
		}

		catch (Exception e)
		{
			// A read failure returns before the element is stored, so the file stays unregistered.
			ce.addParseError(HError.ErrorCode.FILE_READ_ERROR, "Unable to read composition " + ce.getCanonicalName()+":"+e.getMessage());
			return ce.getParseErrors();
		}

		// Process file and perform cross reference
		DudeBaseListener reader = new HIPIEElementReader(ce);
		try
		{
			currentElement = ce;
			// Cleared before each parse so only this file's syntax errors are counted.
			parseErrors = new ErrorBlock();
			Utility.AntlrParse(filetext, reader, this);
			if (parseErrors.size() > 0)
			{
				// A file with syntax errors still reaches the map below, marked with this error,
				// while an exception during parsing returns before storing it.
				ce.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, "Discarding invalid composition " + ce.getCanonicalName());
			}
			currentElement = null;
		} catch (Exception e)
		{
			ce.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, "Discarding invalid composition " + ce.getCanonicalName()
					+ ". Error extracting basic information from Composition:" + e.getMessage());
			return ce.getParseErrors();
		}
		HM.put(thefile.getAbsolutePath(), ce);
		return ce.getParseErrors();

	}



	public Composition getCompositionByFilename(String filename) throws Exception
	{
		CompositionElement ce = (CompositionElement)HM.get(filename);
		if (ce != null)
		{
			return ce.getComposition();
		}
		else
		{
			return null;
		}
	}

	public CompositionElement getCompositionElementByCanonicalName(String name) throws Exception
	{
		for (HIPIEElement el : HM.values())
		{
			// Returns the first case-insensitive match in map iteration order.
			if (el.getCanonicalName().equalsIgnoreCase(name))
			{
				return (CompositionElement) el;
			}
		}
		return null;
	}
	
	public Composition getComposition(String matchname, String repo, String version) throws Exception
	{
		// If there's a single instance of the Composition, return it. otherwise, report ambiguities 
		CompositionElement ce;
		
		ArrayList<Composition> results = new ArrayList<Composition>();
		matchname = matchname.toLowerCase();
		
		for (HIPIEElement he : HM.values())
		{
			ce = (CompositionElement) he;
			// match most significant part of namespaced Composition name
			if (ce != null && (matchname.isEmpty() || ("." + ce.getCanonicalName().toLowerCase()).endsWith("." + matchname)))
				if (repo == null || repo.isEmpty() || ce.getRepositoryName().equalsIgnoreCase(repo) )
				if (version == null || version.isEmpty() || ce.getVersion() == null || ce.getVersion().equalsIgnoreCase(version))
				{					ce.Load();
					// Every match is loaded here, which can throw if its repository cannot be
					// found.
					results.add(ce.getComposition());
				}
		}
		if (results.size() > 1)
		{
			// Check if it's really the same Composition
			ArrayList<Composition> unique = new ArrayList<Composition>();
			// Duplicates are removed using Composition equality, so several matches that are equal
			// count as one.
			for (Composition con2 : results)
				if (!unique.contains(con2)) unique.add(con2);
			if (unique.size() > 1)
			{
				if (repo != null && !repo.isEmpty() )
					throw new IllegalArgumentException("More than one Composition found with name " + matchname +  " in repository " + repo);
				else
					throw new IllegalArgumentException("More than one Composition found with name " + matchname + " in the registered repositories");			
			}
				// Reached only when every match is equal, so the first one stands for all.
				logger.warn("Multiple instances of this Composition exist; returning first instance");
				return unique.get(0);				
		} else
		{		
			if (results.size() == 0) return null;
			else
				return results.get(0); 
		
		}
	}

	/**
	 * This method drops all loaded compositions and rescans the repositories.
	 */
	@Override
	public void reset()
	{
		for (Map.Entry<String, HIPIEElement> el : HM.entrySet())
		{
			// Dropping each cached Composition before the map is replaced means anyone still
			// holding an element reloads it from disk on the next access.
			CompositionElement ce = (CompositionElement)el.getValue();
			ce.Comp = null;
			ce = null;
		}
		HM = new HashMap<String, HIPIEElement>();
		this.rescan();
	}

	public HashMap<String, CompositionElement> getCompositions(ArrayList<String>namePatterns, ArrayList<String> repoIDs)
	{
		Collection<HIPIEElement> items = super.getItems(namePatterns, repoIDs);
		HashMap<String, CompositionElement> results = new HashMap<String, CompositionElement>();
		for(HIPIEElement he : items)
			results.put(he.getName(), (CompositionElement)he);
		return results;
	}

	public HashMap<String,CompositionElement> getCompositions()
	{
		ArrayList<String> namePatterns = new ArrayList<String>();
		ArrayList<String> repoIds = new ArrayList<String>();
		return getCompositions(namePatterns, repoIds );
	}

	public Composition addComposition(Composition cmp, String newname, File newfilename) throws Exception
	{
		Composition copy = new Composition(cmp);
		String basedir="";
		String parentdir="";
		copy.setFileName(newfilename.getAbsolutePath());
		if(cmp.getRepositoryLocation()!= null && cmp.getRepositoryLocation()!="")
			basedir= cmp.getRepositoryLocation().substring(0, cmp.getRepositoryLocation().indexOf('.') + 1);
		if(newfilename !=null && newfilename.toString().lastIndexOf(File.separator) > copy.getRepository().getLocaldir().length())
			parentdir = newfilename.toString().substring(copy.getRepository().getLocaldir().length()+1, newfilename.toString().lastIndexOf(File.separator));
		if(parentdir.contains(File.separator))
			parentdir = parentdir.replace(File.separator, ".");

		copy.setRepositoryLocation(basedir+parentdir);
		copy.setProp("NAME", Utility.GetHipieName(newname));
		copy.save();
		CompositionElement ce = new CompositionElement(copy, contractBrowser, hpccManager);
		// The copy is stored already loaded, under its file name.
		HM.put(ce.getFileName(), ce);
		return copy;
	}

	// method to update the composition in CompositionBrowser after a save in the composition editor
	public void updateComposition(Composition cmp)
	{
		HashMap<String,CompositionElement> cmplist = this.getCompositions();
		for (CompositionElement ce: cmplist.values())
			if(ce.getFileName().equalsIgnoreCase(cmp.getFileName()))
			{
				ce.setComposition(cmp);
			}

	}

	public void getInstanceInfo()
	{
	}

}
