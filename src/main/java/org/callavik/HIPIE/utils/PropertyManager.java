/*
 * Holds the configuration as one static Properties bag, which is loaded from and saved back to a
 * file whose path is remembered between calls. Lookups check the bag first and then fall back to a
 * fixed table of defaults, so keys missing from the file still resolve. Until Load runs,
 * GetProperty sees only the defaults.
 */
package org.callavik.HIPIE.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class PropertyManager {

	public static final String BASEDIR = "BASEDIR"; //base directory for all relative paths
	public static final String REPOSITORIES = "REPOSITORIES"; //JSON object representing the IRepository objects
	public static final String VIZ_VERSION = "VISUALIZATION_VERSION"; //The version of the visualization to use
	public static final String HPCC_CONNECTIONS = "HPCC_CONNECTIONS"; // JSON object representing the HPCCConnection objects
	public static final String TEMPLATEDIR = "TEMPLATE_DIR"; //composition template directory
	public static final String SALT_DIR = "SALT_DIR"; //salt exe directory
	public static final String TEMP_DIR = "TEMP_DIR"; //temporary directory for files we eventually delete
	public static final String DELETE_TEMP_FILES = "DELETE_TEMP_FILES"; //whether to delete temp files after salt generation
	public static final String PUBLICDIR = "PUBLIC_DIR"; //directory for public (no authentication) compositions

	/**
	 * The defaults are built once, at class load. TEMP_DIR and BASEDIR resolve to "temp" and
	 * "HIPIERepos" beside the directory that holds the code source, and the other defaults are
	 * relative names or literal values.
	 */
	private static final HashMap<String,String> defaultProperties;
	static {
		defaultProperties = new HashMap<String, String>();
		defaultProperties.put(TEMP_DIR, new File(FileUtils.toFile(PropertyManager.class.getProtectionDomain().getCodeSource().getLocation()).getParent(),"temp").getAbsolutePath());
		defaultProperties.put(BASEDIR, new File(FileUtils.toFile(PropertyManager.class.getProtectionDomain().getCodeSource().getLocation()).getParent(),"HIPIERepos").getAbsolutePath());
		defaultProperties.put(TEMPLATEDIR, "composition_templates");
		defaultProperties.put(DELETE_TEMP_FILES, "true");
		defaultProperties.put(PUBLICDIR, "compositions_public");
		defaultProperties.put(VIZ_VERSION, "master");
		defaultProperties.put(REPOSITORIES, "" +
				"{\"default\":" +
					"{\"type\":\"file\"," +
					"\"localdir\":\"DefaultHIPIERepo\"}" +
				"}");

		defaultProperties.put(HPCC_CONNECTIONS, "{}");
	}
	/**
	 * Load and Save use this path. LoadFromFile replaces it with its argument before trying to
	 * open the file, so a failed load still changes where Save writes.
	 */
	private static String propertiesFile = "repositories.cfg";
	private static Properties propertyBag = new Properties();

	private static Logger logger = Logger.getLogger(PropertyManager.class);


	public static Properties Load() throws Exception {
		return LoadFromFile(propertiesFile);
	}


	public static Properties LoadFromFile(String propsfile) throws Exception {
		FileInputStream in = null;
		propertiesFile = propsfile;
		try {
			in = new FileInputStream(propsfile);
		} catch (Exception e) {
			logger.error("Error opening properties file:" + e.getMessage());
			throw new Exception("Error Opening properties file " + propertiesFile  + ":" + e.getMessage(), e);
		}

		//read the properties file and build configs
		try {
			// The old bag is replaced before parsing, so a parse failure has already discarded the
			// previous settings.
			propertyBag = new Properties();
			propertyBag.load(in);
		} catch (Exception e) {
			throw new Exception("Invalid Properties File " + propertiesFile  + ":" + e.getMessage(), e);
		} finally {
			in.close();
		}
		return propertyBag;
	}

	public static String GetPropertyFilename(){
		return propertiesFile;
	}

	public static void Save() throws Exception{
		SaveToFile(propertiesFile);
	}

	public static Properties GetProperties(){
		return propertyBag;
	}

	public static String GetProperty(String propname){
		if (propertyBag.containsKey(propname)){
			// Values from the file have their quotes stripped, but defaults are returned as
			// stored. A key absent from both gives null.
			return Utility.StripQuotes(propertyBag.getProperty(propname));
		}

		if (defaultProperties.containsKey(propname)){
			return defaultProperties.get(propname);
		}
		return null;
	}

	public static void SaveToFile(String propsfile) throws Exception {
		FileOutputStream fos = null;
		try{

			//make a copy of the existing file with .bak appended
			File propFile = new File(propsfile);
			// Any existing file is first copied to a .bak sibling, overwriting an older backup, so
			// the previous contents survive a failed write.
			File propFileBackup = new File(propsfile + ".bak");
			if (propFile.exists()){
				Files.copy(propFile.toPath(), propFileBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			fos = new FileOutputStream(propsfile);
			// Properties.store writes "save" and a timestamp as header comments. The file's
			// earlier comments and key order are not kept.
			propertyBag.store(fos, "save");
		    fos.flush();

		}catch (Exception e){
			throw new Exception("Error writing properties to " + propsfile + ":" + e.getMessage());
		}finally{
			if (fos != null) fos.close();
		}
	}



}
