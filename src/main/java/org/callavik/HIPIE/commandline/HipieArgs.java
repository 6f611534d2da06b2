package org.callavik.HIPIE.commandline;

import java.io.File;

import org.kohsuke.args4j.Option;

public class HipieArgs {
	private File compFile,contractECLFile,validationFile, validationCompFile,outputFile,configFile;
	/**
	 * All flags start false, so the is* getters return false rather than null when a flag is
	 * absent.
	 */
	private Boolean help=false, verbose=false,refresh=false,append=false;
	private String importClustername;
	public static String ECL_IDE_SOURCE="eclide"; //indicates to export the output in a way suitable for the ECL IDE plugin so that errors can be displayed
	public static String SALT_SOURCE="salt";

	public static String DEFAULT_USER="HIPIE";
	public static String COMMAND_LINE_SOURCE="commandline";
	/**
	 * Without -source, output uses the command-line form.
	 */
	private String source=COMMAND_LINE_SOURCE;
	private String username;
	private String moduleName;  //used for generating ecl from a contract definition
	
	/**
	 * -c option in command line that specifies the file containing the HTMF workflow
	 * @param f
	 * @throws Exception
	 */
	@Option(name="-c", usage="Filename of Composition File to process") 	
	public void setCompositionFile(File f) throws Exception {
		// The file must already exist and be a regular file. A directory also gets the "does not
		// exist" error.
		if (f.exists() && f.isFile()) {
			this.compFile = f;
		} else {
			throw new Exception("File " + f.getAbsolutePath() + " does not exist");
		}
	}
	/**
	 * -ce option in command line that specifies the contract file to generate ECL for
	 * @param f
	 * @throws Exception
	 */
	@Option(name="-ce", usage="Contract filename to generate ECL for") 	
	public void setContractECLFile(File f) throws Exception {
		// -ce, -config, -v and -vcomp apply the same existence check as -c.
		if (f.exists() && f.isFile()) {
			this.contractECLFile = f;
		} else {
			throw new Exception("File " + f.getAbsolutePath() + " does not exist");
		}
	}
	
	/**
	 * -modname option in command line that specifies the module name to use in ECL generated for a contract
	 * @param s
	 * @throws Exception
	 */
	@Option(name="-modname", usage="Module Name to use in ECL generated for a Contract") 	
	public void setModuleName(String s) throws Exception {
			this.moduleName = s;
	}
	
	/**
	 * -append option in command line that indicates the command to append to existing output
	 * @param b
	 * @throws Exception
	 */
	@Option(name="-append", usage="Flag defining whether to append to existing output") 	
	public void setAppend(Boolean b) throws Exception {
			this.append = b;
	}
	
	/**
	 * -source option in command line that specifies the source of the request
	 * @param s
	 * @throws Exception
	 */
	@Option(name="-source", usage="The source of the HIPIE request. this determines error output format, etc. Current valid values are 'eclide' and 'commandline'") 	
	public void setSource(String s) throws Exception {
			// Only "commandline", "salt" and "eclide" are accepted. A null or any other value
			// throws, with that value appended to the message.
			if (s != null && (HipieArgs.COMMAND_LINE_SOURCE.equals(s) || HipieArgs.SALT_SOURCE.equals(s)
					|| HipieArgs.ECL_IDE_SOURCE.equals(s))) {
				this.source = s;
			} else {
				throw new Exception("Invalid source value" + s);
			}
	}
		
	/**
	 * -o option in command line that specifies where the ECL output should go
	 * @param f
	 * @throws Exception
	 */
	@Option(name="-o", usage="Filename to output generated ECL to") 	
	public void setOutputFile(File f) throws Exception {
			// The output path is not checked, so the file need not exist beforehand.
			this.outputFile = f;
	}
	
	@Option(name="-verbose", usage="Log verbose messages during processing") 	
	public void setVerbose(Boolean b) throws Exception {
		this.verbose = b;
	}
	
	@Option(name="-help", usage="How to use the HIPIE command-line") 	
	public void help(Boolean b) {
		this.help = b;
	}
	
	@Option(name="-refresh", usage="Refresh repositories and contract plugins") 	
	public void refresh(Boolean b) {
		this.refresh = b;
	}
	
	
	@Option(name="-config", usage="config file defining HIPIE repositories") 	
	public void setConfigFile(File f) throws Exception {
		if (f.exists() && f.isFile()) {
			this.configFile = f;
		} else {
			throw new Exception("File " + f.getAbsolutePath() + " does not exist");
		}
	}
	
	@Option(name="-v", usage="Filename of Dude File to validate") 	
	public void setValidationDudeFile(File f) throws Exception {
		if (f.exists() && f.isFile()) {
			this.validationFile = f;
		} else {
			throw new Exception("File " + f.getAbsolutePath() + " does not exist");
		}
	}
	
	public File getValidationDudeFile() {
		return this.validationFile;
	}
	
	@Option(name="-vcomp", usage="Filename of Composition File to validate") 	
	public void setValidationCompFile(File f) throws Exception {
		if (f.exists() && f.isFile()) {
			this.validationCompFile = f;
		} else {
			throw new Exception("File " + f.getAbsolutePath() + " does not exist");
		}
	}
	
	public File getValidationCompFile() {
		return this.validationCompFile;
	}
	
	public Boolean isRefresh() {
		return this.refresh;
	}
	
	public File getOutputFile(){
		return this.outputFile;
	}
	
	public File getCompositionFile(){
		return this.compFile;
	}
	
	public File getConfigFile() {
		// Returns null when -config was not given.
		if (this.configFile != null) {
			return this.configFile;
		}
		return null;
	}
	
	public Boolean isVerbose() {
		return this.verbose;
	}
	
	public Boolean isHelp() {
		return this.help;
	}

	/**
	 * Lists only -c, -o, -v, -ce, -modname, -verbose and -help. Other settings do not appear.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (this.compFile != null) {
			sb.append(" -c: " + this.compFile.getAbsolutePath());
		}
		if (this.outputFile != null) {
			sb.append(" -o: " + this.outputFile.getAbsolutePath());
		}
		if (this.validationFile != null) {
			sb.append(" -v: " + this.validationFile.getAbsolutePath());
		}
		if (this.contractECLFile != null) {
			sb.append(" -ce: " + this.contractECLFile.getAbsolutePath());
		}
		if (this.moduleName != null) {
			sb.append(" -modname: " + this.moduleName);
		}
		
		if (this.verbose) {
			sb.append(" -verbose");
		}
		if (this.help) {
			sb.append(" -help");
		}
		return sb.toString();
	}

	public String getSource() {
		return this.source;
	}

	public String getImportClustername() {
		return importClustername;
	}

	@Option(name="-import", usage="Name of the HPCC Cluster defined in repositories.cfg to import the generated ecl to") 
	public void setImportClustername(String importClustername) {
		// The cluster name is stored as given. Nothing here checks it against repositories.cfg.
		this.importClustername = importClustername;
	}

	public String getUsername() {
		// Without -user, returns DEFAULT_USER ("HIPIE").
		if (this.username == null) {
			return DEFAULT_USER;
		}
		return username;
	}

	@Option(name="-user", usage="User generating composition") 
	public void setUsername(String username) {
		this.username = username;
	}

	public File getContractECLFile() {
		return contractECLFile;
	}

	public String getModuleName() {
		return this.moduleName;
	}
	
	public Boolean isAppend() {
		return this.append;
	}
	
}
