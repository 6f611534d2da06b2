/*
 * Gathers elements found under one or more directories into a map and reports problems as
 * ErrorBlocks. A DirWalker is built per directory and handed this object as its
 * DirWalker.Callback, whose take method subclasses implement. While a scan runs, currentRepo and
 * repositoryDir tell the callback which repository it is in; addRepository and rescan set them
 * before each scan and clear them in finally. The object is also an ANTLR error listener that
 * stores syntax errors in parseErrors, tagged with the file of currentElement. getItems then
 * filters the stored elements by repository and by name substring.
 */
package org.callavik.HIPIE.base;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.ContractElement;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.DirWalker;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;

public abstract class HIPIEBrowser
		implements DirWalker.Callback, ANTLRErrorListener {
	protected String baseDir                = ".";
	protected String currentRepo            = "";
	protected ErrorBlock parseErrors        = new ErrorBlock();
	protected String repositoryDir = "";
	protected String filePattern       = "";
	protected RepositoryManager repoManager;
	protected ContractElement   currentElement;
	protected DirWalker          DW;
	/**
	 * Elements keyed by the name that has() checks; nothing in this class adds entries, so they
	 * come from subclasses during scanning.
	 */
	protected HashMap<String, HIPIEElement>                HM;
	/**
	 * Left null by the File constructor; rescan checks for null and then falls back to scanning
	 * baseDir alone.
	 */
	protected HashMap<String, String> repositoryDirs;					// repository name -> base directory
	protected Logger                      logger    = Logger.getLogger("HIPIE");

	/**
	 * Creates a browser that immediately scans the given base directory.
	 * 
	 * @param base
	 *          directory to scan
	 * @param filepat
	 *          file pattern to match
	 */
	public HIPIEBrowser(File base, String filepat) {
		// Scans at once in single-directory mode; repositoryDirs is never created on this path.
		baseDir = base.getAbsolutePath();
		filePattern = filepat;
		init();
	}

	/**
	 * Creates an empty browser; repositories are added later.
	 * 
	 * @param filepat
	 *          file pattern to match
	 */
	public HIPIEBrowser(String filepat) {
		// Multi-repository mode: nothing is scanned until addRepository is called.
		HM = new HashMap<String, HIPIEElement>();
		filePattern = filepat;
		repositoryDirs = new HashMap<String, String>();
	}

	/**
	 * Add a directory to be tracked as containing future contracts;
	 * 
	 * @param name
	 *          : String name of the repository
	 * @param baseRepoDir
	 *          : String name of the parent directory for the repository
	 * 
	 */
	public ErrorBlock addRepository(String name, String baseRepoDir) {
		ErrorBlock er = new ErrorBlock();
		// These checks only record errors and none returns early, so the scan below is still
		// attempted. The name check is case-sensitive.
		if (repositoryDirs.containsKey(name)) {
			er.add(new HError(HError.ErrorType.SYSTEM,
					HError.ErrorCode.DUPLICATE_REPOSITORY,
					new StringBuilder().append("Repository  named ")
													 .append(name)
													 .append(" already defined for Contract Browser")
													 .toString()));
		}
		if (repositoryDirs.containsValue(baseRepoDir)) {
			er.add(new HError(HError.ErrorType.SYSTEM,
					HError.ErrorCode.DUPLICATE_REPOSITORY,
					new StringBuilder().append("Repository  at ")
													 .append(baseRepoDir)
													 .append(" already defined for Contract Browser")
													 .toString()));
		}
		File file = new File(baseRepoDir);
		if (!file.exists()) {
			er.add(new HError(HError.ErrorType.SYSTEM, 
					HError.ErrorCode.FILE_NOT_FOUND,
					new StringBuilder()
					.append("Directory ")
					.append(baseRepoDir)
					.append(" does not exist")
					.toString()));
		}
		try {
			// currentRepo is set before scan so callbacks made during the walk see the repository
			// name; repositoryDir starts empty for the callback to set.
			DW = new DirWalker(baseRepoDir, filePattern);
			currentRepo = name;
			repositoryDir = "";
			DW.scan(this);
			// The repository is registered only if the scan returned without throwing.
			repositoryDirs.put(name, baseRepoDir);
			ArrayList<String> checkrepo = new ArrayList<String>();
			// Lowercased because getItems compares against lowercased element repository names, so
			// "Main" finds elements whose repository is "MAIN".
			checkrepo.add(name.toLowerCase());
			Collection<HIPIEElement> checkcon = getItems(null, checkrepo);
			if (checkcon == null || checkcon.size() == 0) {
				Trace.Warning(new StringBuilder()
						.append("No contracts found in repo ")
						.append(name)
						.append(" located at ")
						.append(new File(baseRepoDir).getAbsolutePath())
						.toString());
			}
		} catch (Exception e) {
			// On failure the error is returned and the repository stays unregistered.
			e.printStackTrace();
			er.add(new HError(HError.ErrorType.SYSTEM, 
					HError.ErrorCode.UNCAUGHT_EXCEPTION,	
					new StringBuilder()
					.append("Error scanning baseRepoDir:")
					.append(e.getMessage())
					.toString()));
			return er;
		} finally {
			// Clearing in finally keeps a later scan or callback from seeing this repository's
			// name.
			currentRepo = "";
			repositoryDir = "";
		}
		return er;
	}

	/**
	 * @return Returns the baseDir.
	 */
	public String getBaseDir() {
		return baseDir;
	}

	/**
	 * Return the name of the repository we're now parsing.
	 */
	@Override
	public String getCurrentRepo() {
		return currentRepo;
	}

	/**
	 * @see DirWalker.Callback#getCurrentRepositoryDir()
	 */
	@Override
	public String getCurrentRepositoryDir() {
		return repositoryDir;
	}

	/** 
	 * @see DirWalker.Callback#setCurrentRepositoryDir(java.lang.String)
	 * @param currentRepositoryDir The currentRepositoryDir to set.
	 */
	@Override
	public void setCurrentRepositoryDir(String currentRepositoryDir) {
		this.repositoryDir = currentRepositoryDir;
	}

	private void init() {
		HM = new HashMap<String, HIPIEElement>();
		DW = new DirWalker(baseDir, filePattern);
		DW.scan(this);
	}

	@Override
	public boolean has(String name) {
		return HM.containsKey(name);
	}

	/**
	 * Validates the given content; the base implementation reports no errors.
	 * 
	 * @param dudecontent
	 * @throws Exception
	 */
	public ErrorBlock validate(String dudecontent) throws Exception {
		// The base version reports no errors; subclasses override it for real checks.
		ErrorBlock err = new ErrorBlock();
		return err;
	}

	/**
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public ErrorBlock validate(File file) throws Exception {
		ErrorBlock err = new ErrorBlock();
		if (!file.exists()) {
			err.add(new HError(HError.ErrorType.SYSTEM,
					 							 HError.ErrorCode.FILE_NOT_FOUND,
			 									new StringBuilder().append("File ")
			 		 							               .append(file.getAbsolutePath())
			 		 							               .append(" does not exist")
			 		 							               .toString()));
			return err;
		}
		// The whole file is read as UTF-8 and passed to validate(String), so a subclass that
		// overrides only the String form also gets file checks.
		String content = new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8);
		err.addAll(validate(content));
		return err;
	}

	/**
	 * @see DirWalker.Callback#take(java.lang.String, java.io.File, java.lang.String)
	 */
	@Override
	public abstract ErrorBlock take(String ldir, File f, String repositoryDir);

	public Set<String> getFilenames() {
		// This is the key set of HM itself, so it changes as HM changes.
		return HM.keySet();
	}
	/**
	 * @return Returns the repositoryDirs.
	 */
	public HashMap<String, String> getRepositoryDirs() {
		return repositoryDirs;
	}
	
	protected void rescan () {
		// Each registered repository is rescanned with its own name set; with none registered,
		// baseDir is scanned instead.
		if (repositoryDirs != null && repositoryDirs.size() > 0) {
			try {
				for (Map.Entry<String, String>entry:repositoryDirs.entrySet()) {
					DW = new DirWalker(entry.getValue(), filePattern);
					currentRepo = entry.getKey();
					repositoryDir = "";
					DW.scan(this);
				}
			}
			finally {
				currentRepo = "";
				repositoryDir = "";
			}
		} else {
			DW = new DirWalker(baseDir, filePattern);
			DW.scan(this);
		}
	}

	protected void unload () {
		// stub to be overridden
	}
	
	protected void reset () {
		// stub to be overridden
	}
	
	/**
	 * A null or empty list means no filter. Elements are matched against lowercased names, so
	 * repoIDs and namePatterns must already be lowercase; for example, pattern "sales" matches an
	 * element named "SalesReport" but "Sales" does not. The contains check stops an element
	 * matched by two patterns from being added twice.
	 */
	public Collection<HIPIEElement> getItems(ArrayList<String> namePatterns,ArrayList<String>repoIDs) {
		ArrayList<HIPIEElement> results = new ArrayList<HIPIEElement>();
		for (HIPIEElement ce:HM.values()) {
			if (repoIDs == null || 
					repoIDs.size() == 0  ||
					repoIDs.contains(ce.getRepositoryName().toLowerCase()))
			 {
				if (namePatterns == null || namePatterns.size() == 0) {
					results.add(ce);
				} else {
					for(String pat:namePatterns) {
						if (ce.getName().toLowerCase().contains(pat) ||
								ce.getFileName().toLowerCase().contains(pat)) {
							if (!results.contains(ce)){
								results.add(ce);
							}
						}
					}
				}
			}
		}
		return results;
	}
	public Collection <HIPIEElement> getItems() {
		// Unlike the filtered form, this returns HM's own values view rather than a new list.
		return HM.values();
	}
	
	/*
	 * From class ANTLRErrorListener
	 */
	@Override
	public void syntaxError(Recognizer<?, ?> recognizer,Object offendingSymbol, 
			                   int line, int charPositionInLine,
			                   String message, RecognitionException e) {
		// create an error object
		String additional = "";
		// With no current element, the error carries an empty file name.
		String filename = "";
		if (currentElement != null && currentElement.getFileName() != null) {
			filename = currentElement.getFileName();
		}
		HError parseErr = new HError(HError.ErrorType.PARSE,
				 HError.ErrorCode.ANTLR_SYNTAXERROR, message, 
				 additional, line, charPositionInLine, filename);
		// Errors accumulate here; this class never clears parseErrors.
		parseErrors.add(parseErr);
	}

	/**
	 * Ambiguity and context reports are ignored; only syntax errors are recorded.
	 */
	@Override
	public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact,
			BitSet ambigAlts, ATNConfigSet configs) {}

	@Override
	public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex,
			int stopIndex, BitSet conflictingAlts, ATNConfigSet configs) {}

	@Override
	public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex,
			int stopIndex, int prediction, ATNConfigSet configs) {}
}
