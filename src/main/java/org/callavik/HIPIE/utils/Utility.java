package org.callavik.HIPIE.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.antlr4.DudeLexer;
import org.callavik.HIPIE.antlr4.DudeListener;
import org.callavik.HIPIE.antlr4.DudeParser;

public class Utility {

	private static final String JOBNAME_PREFIX = "COMPOSITION_";

	//fixed key of the reversible password obfuscation
	private static final byte[] PWD_KEY = "callavik.utils.k".getBytes(StandardCharsets.UTF_8);

	//eclcc message line: file(line,col): error C1234: message
	private static final Pattern ECLCC_ERROR = Pattern.compile("^(.*)\\((\\d+),(\\d+)\\)\\s*:\\s*error\\s+\\w+\\s*:\\s*(.*)$");

	//removes one pair of surrounding double or single quotes; anything else is returned unchanged
	public static String StripQuotes(String s){
		if (s == null || s.length() < 2){
			return s;
		}
		char c = s.charAt(0);
		if ((c == '"' || c == '\'') && s.charAt(s.length() - 1) == c){
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public static String AddQuotes(String s){
		return AddQuotes(s, false);
	}

	//wraps in double quotes unless already quoted; without force, bare words and numbers stay unquoted
	public static String AddQuotes(String s, boolean force){
		if (s == null || !s.equals(StripQuotes(s))){
			return s;
		}
		if (force || !s.matches("[A-Za-z0-9_.]+|-[0-9.]+")){
			return "\"" + s + "\"";
		}
		return s;
	}

	//escapes text to sit inside an ECL single-quoted string
	public static String Escapes(String s){
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	//turns a name into a valid ECL identifier
	public static String SafeECLName(String s){
		String name = s.replaceAll("[^A-Za-z0-9_]", "_");
		if (name.length() > 0 && Character.isDigit(name.charAt(0))){
			name = "_" + name;
		}
		return name;
	}

	public static String getJobNamePrefix(){
		return JOBNAME_PREFIX;
	}

	//NAME of a contract or composition from its file name
	public static String GetHipieName(String filename){
		String name = new File(filename).getName();
		String lower = name.toLowerCase();
		if (lower.endsWith("." + Contract.FILEEXTENSION) || lower.endsWith("." + Composition.FILEEXTENSION)){
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return name;
	}

	public static File GetContractFilePath(String newfile, File requiredUnderDir, File defaultDir) throws Exception{
		return GetFilePath(newfile, requiredUnderDir, defaultDir, Contract.FILEEXTENSION);
	}

	public static File GetCompositionFilePath(String newfile, File requiredUnderDir, File defaultDir) throws Exception{
		return GetFilePath(newfile, requiredUnderDir, defaultDir, Composition.FILEEXTENSION);
	}

	//a relative name goes under defaultDir; the file must end up under requiredUnderDir
	private static File GetFilePath(String newfile, File requiredUnderDir, File defaultDir, String extension) throws Exception{
		if (!newfile.toLowerCase().endsWith("." + extension)){
			newfile = newfile + "." + extension;
		}
		File f = new File(newfile);
		if (!f.isAbsolute()){
			f = new File(defaultDir, newfile);
		}
		if (!f.getCanonicalFile().toPath().startsWith(requiredUnderDir.getCanonicalFile().toPath())){
			throw new Exception("File " + f.getAbsolutePath() + " is not under " + requiredUnderDir.getAbsolutePath());
		}
		return f;
	}

	public static String encrypt(String s) throws Exception{
		if (s == null){
			return null;
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PWD_KEY, "AES"));
		return Base64.encodeBase64String(cipher.doFinal(s.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String s) throws Exception{
		if (s == null){
			return null;
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PWD_KEY, "AES"));
		return new String(cipher.doFinal(Base64.decodeBase64(s)), StandardCharsets.UTF_8);
	}

	public static boolean parseBoolean(String s){
		return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
	}

	//compiles ecl with the local eclcc into a self-contained archive
	public static ECLPackage compileECL(String ecl, String eclccDir, String tempDir, String moduleName, Collection<String> includes, List<String> flags, Boolean deleteTempFiles) throws Exception{
		String procName = "eclcc";
		if(System.getProperty("os.name").startsWith("Windows")) { procName += ".exe"; }
		File eclccProc = new File(eclccDir, procName);

		String prefix = moduleName + "." + new Date().getTime() + ".";
		File tempfilein = new File(tempDir, prefix + "ecl");
		File tempfileout = new File(tempDir, prefix + "out");
		Files.write(tempfilein.toPath(), ecl.getBytes(StandardCharsets.UTF_8));

		ArrayList<String> params = new ArrayList<>();
		params.add(eclccProc.getAbsolutePath());
		for (String include : includes){
			params.add("-I" + include);
		}
		params.addAll(flags);
		params.add("-E");
		params.add("-o");
		params.add(tempfileout.getAbsolutePath());
		params.add(tempfilein.getAbsolutePath());

		ProcessBuilder pb = new ProcessBuilder(params);
		ECLPackage results = new ECLPackage();
		results.setEclCommand(pb.command().toString());
		pb.directory(new File(tempDir)); //eclcc writes its log file into the working directory
		pb.redirectErrorStream(true);

		Process p = pb.start();
		String output = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
		int exitCode = p.waitFor();
		Trace.Info(results.getEclCommand());
		results.setLog(output);

		for (String line : output.split("\\r?\\n")){
			Matcher m = ECLCC_ERROR.matcher(line);
			if (m.matches()){
				results.getCompileErrors().add(new HError(HError.ErrorType.HPCC, HError.ErrorCode.ECL_COMPILEERROR,
						m.group(4), null, Integer.valueOf(m.group(2)), Integer.valueOf(m.group(3)), m.group(1)));
			}
		}
		if (exitCode != 0 && results.getCompileErrors().size() == 0){
			results.getCompileErrors().add(new HError(HError.ErrorType.HPCC, HError.ErrorCode.ECL_COMPILEERROR,
					"eclcc exited with code " + exitCode + ":" + output));
		}

		if (tempfileout.exists()){
			results.setPackagedEcl(new String(Files.readAllBytes(tempfileout.toPath()), StandardCharsets.UTF_8));
		}

		//cleanup
		if (deleteTempFiles){
			Files.deleteIfExists(tempfilein.toPath());
			Files.deleteIfExists(tempfileout.toPath());
		}
		return results;
	}

	//parses a contract or composition text from rule program and walks the tree with the listener;
	//syntax errors of the lexer and the parser go to errorListener (in place of the console listener), not out as exceptions
	public static void AntlrParse(String text, DudeListener listener, ANTLRErrorListener errorListener){
		DudeLexer lexer = new DudeLexer(new ANTLRInputStream(text == null ? "" : text));
		lexer.removeErrorListeners();
		lexer.addErrorListener(errorListener);
		DudeParser parser = new DudeParser(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);
		ParseTree tree = parser.program();
		ParseTreeWalker.DEFAULT.walk(listener, tree);
	}
}
