/*
 * Runs the salt executable on a spec string and packs its output, command line, log and any errors
 * into an ECLPackage. The salt and temp directories come from PropertyManager and must be set, and
 * the temp directory is created if it is missing. The spec is written to a uniquely prefixed temp
 * file, and salt's standard output is redirected to a sibling file. Its standard error is
 * collected as error text. The temp files are removed only after a clean run that produced output.
 */
package org.callavik.HIPIE.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

public class HPCCUtility {

	//runs salt against the spc and returns the generated module
	//save temp files allows for debugging
	public static ECLPackage generateSaltMod(String spc,String option, String moduleLabel, Boolean saveTempFiles) throws Exception{
		ECLPackage results = null;
		// A null or empty spec returns null without reading the configuration or touching the file
		// system.
		if (spc == null || spc.length() == 0){
			return results;
		}
		String saltDirStr = PropertyManager.GetProperty(PropertyManager.SALT_DIR);
		if (saltDirStr == null || saltDirStr.length() == 0){
			throw new Exception("Property " + PropertyManager.SALT_DIR + " Not found in config file " + PropertyManager.GetPropertyFilename());
		}

		String tempDirStr = PropertyManager.GetProperty(PropertyManager.TEMP_DIR);
		if (tempDirStr == null || tempDirStr.length() == 0){
			throw new Exception("Property " + PropertyManager.TEMP_DIR + " Not found in config file " + PropertyManager.GetPropertyFilename());
		}
		File saltDir = new File(saltDirStr);
		File tempDir = new File(tempDirStr);
		if (!saltDir.exists()){
			throw new Exception("Salt directory + " + saltDir.getAbsolutePath() + " does not exist, cannot generate salt module ");
		}
		if (!tempDir.exists()){
			Files.createDirectory(tempDir.toPath());
		}
		String procName = "salt";
		// On Windows the executable is looked up as salt.exe inside the salt directory.
		if(System.getProperty("os.name").startsWith("Windows")) { procName += ".exe"; }
		File saltProc = new File(saltDir,procName);
		if (!saltProc.exists()){
			throw new Exception("Salt executable + " + saltProc.getAbsolutePath() + " does not exist");
		}
		if (!saltProc.canExecute()){
			throw new Exception("You do not have execute rights on Salt executable + " + saltProc.getAbsolutePath());
		}

		//process, store and execute spc against salt

		//create temp file names, copy the spc into tempin

		String prefix = new Date().getTime() + "." + Thread.currentThread().getId() + ".";
		// The prefix joins the current time in milliseconds and the thread id, so time 5000 on
		// thread 7 gives 5000.7.in, 5000.7.out and 5000.7.log; this keeps calls on different
		// threads apart.
		File tempfilein = new File( tempDir, prefix +  "in");
		File tempfileout = new File(tempDir, prefix +  "out");
		File tempfilelog = new File(tempDir, prefix +  "log");
		try {
			Files.write(tempfilein.toPath(), spc.getBytes(StandardCharsets.UTF_8));
		}catch (Exception e){
			e.printStackTrace();
			throw new Exception("Error writing salt spc to temp file " +  tempfilein.getAbsolutePath() + ": " + e.getMessage());
		}
		//set up the command line
		ArrayList<String> paramsAL = new ArrayList<>();
		// Arguments go in this order: executable, optional option, optional -M label, -e log path,
		// then the input file. For option "-x" and label "Mod" that is [salt, -x, -MMod, -e<log>,
		// <in>].
		paramsAL.add(saltProc.getAbsolutePath());
		if (option != null){
			paramsAL.add(option);
		}
		if (moduleLabel != null){
			paramsAL.add("-M" + moduleLabel);
		}
		paramsAL.add("-e" + tempfilelog.getAbsolutePath());
		paramsAL.add(tempfilein.getAbsolutePath());
		String[] params = new String[paramsAL.size()];
		paramsAL.toArray(params);


		ProcessBuilder pb = new ProcessBuilder(params);

		results = new ECLPackage();
		// The command is recorded in list form, such as "[a, b]".
		results.setEclCommand(pb.command().toString());

		pb.redirectOutput(tempfileout);
		pb.directory(saltDir);

		Process p = pb.start();
		try {
			Thread.sleep(1000); //wait
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		String errorText = "";
		InputStream in = null;
		BufferedReader br = null;
		try {
			in = p.getErrorStream();
			br = new BufferedReader(new InputStreamReader(in));

			String lineErr;
			// Reading ends when the process closes its standard error, and each line gets CRLF
			// appended.
			while ((lineErr = br.readLine()) != null) {
				errorText += lineErr + "\r\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error reading salt errors:" + e.getMessage());
		} finally {
			try {
				if (br != null)	br.close();
				if (in != null) in.close();
			}
			catch(Exception e){}
		}

		String salt_mod = "";
		try {
			salt_mod = new String(Files.readAllBytes(tempfileout.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing output file becomes error text rather than an exception, so the package is
			// still returned, with empty ECL.
			errorText += "\n" + " ecl not compiled";
		}
		if (errorText != null && !errorText.equals("")){
			results.getCompileErrors().add(new HError(HError.ErrorType.HPCC, HError.ErrorCode.SALT_ERROR, errorText));
		}

		//read in result
		results.setPackagedEcl(salt_mod);
		Trace.Info(results.getEclCommand());
		// Unlike the output file, a missing log file makes this read throw an IOException out of
		// the method.
		String log = new String(Files.readAllBytes(tempfilelog.toPath()), StandardCharsets.UTF_8);
		results.setLog(log);

		//cleanup
		if (errorText.equals("") && !salt_mod.equals("") && !saveTempFiles){
			Files.delete(tempfilein.toPath());
			Files.delete(tempfileout.toPath());
			Files.delete(tempfilelog.toPath());
		}

		return results;
	}
}
