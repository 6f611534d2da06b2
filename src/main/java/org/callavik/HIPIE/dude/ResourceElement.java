/*
 * Represents a resource in a parsed contract: a leaf names a file through its FILE option, while a
 * nameless element or one with children groups other resources. The file path is resolved against
 * the base directory, and the file's bytes can be embedded as Base64 text when the element is
 * printed. validate() walks groups down to leaves and checks each leaf's file. String values
 * produce no errors, and record values are rejected.
 */
package org.callavik.HIPIE.dude;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;

public class ResourceElement extends Element {

	public ResourceElement() {
		super();
	}

	public ResourceElement(ParseContext pcontext) {
		super(pcontext);
	}

	@Override
	public RecordInstance getRecordInstance(ContractInstance contractInstance, String property) {
		// Resources do not have record instances
		return null;
	}

	protected String Base = null;

	/**
	 * Builds "(key=value,...)" from params in the map's key order, leaving out "=value" when the
	 * value is null or empty. So a:1 and b:"" give "(a=1,b)"; with no params it returns "".
	 */
	protected String ParamsToString(){		
		if (params!=null&&params.size()>0){
			String so_far="(";
			int i=0;
			for(String key : params.keySet()){
				if (i>0)
					so_far+=",";
				so_far+=key;
				if (params.get(key)!=null && !params.get(key).isEmpty()){
					so_far+="="+params.get(key);
				}
				++i;
			}
			so_far+=")";
			return so_far;
		}
		return "";	
	}
	
	public String getBase() {
		return Base;
	}

	public void setBase(String base) {
		Base = base;
	}

	public void Dump()
	{
		Trace.T10(toString());
	}
	
	/**
	 * The first FILE parameter has each separator-dot-separator sequence collapsed to one
	 * separator and is resolved against getBaseDir(). Null comes back when there is no FILE option
	 * or resolution throws.
	 */
	public String getFilename()
	{
		ElementOption eo=getOption("FILE");
		if (eo==null)
			return null;
		String f=eo.getParam(0);
		// Put together a filename, resolving relative path
		try{
			f = f.replace(File.separator+"."+File.separator, File.separator);
			File resFile = new File(getBaseDir(), f);
			return resFile.getAbsolutePath();
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public ErrorBlock validate(String[] values, ContractInstance ci) {
		ErrorBlock er=new ErrorBlock();
		for(int i=0;i<values.length;i++){
			er.addAll(validate(values[i],ci));
		}
		return er;
	}
	
	@Override
	public ErrorBlock validate(String value, ContractInstance ci) {
		ErrorBlock e=new ErrorBlock();
		return e;
	}

	/**
	 * Returns "" when there is no FILE option, but null when the file is missing or cannot be
	 * read. The path is joined with a separator here, without the dot-segment collapsing that
	 * getFilename does.
	 */
	public String getFileContentEncoded() throws Exception {
		ElementOption eo = getOption("FILE");
		if (eo==null)
			return "";
		String f=eo.getParam(0);
		// Put together a filename, resolving relative path
		try{
			File resFile = new File(getBaseDir() + File.separator + f);
			if (!resFile.exists())
				return null;			
			byte[] encoded = Base64.encodeBase64(Files.readAllBytes(resFile.toPath()));
			return  new String(encoded,  StandardCharsets.UTF_8);
		}catch(Exception e){
			return null;
		}
		
	}
	
	public String toString(){
		return toString(true);
		
	}
	/**
	 * A group prints a RESOURCES header; a leaf prints its name, its options and, if asked, the
	 * encoded file content, where a null content prints as "null". Children follow on tab-indented
	 * lines closed by END, and each must be a ResourceElement or the cast throws.
	 */
	public String toString(Boolean includeFilecontent){
		StringBuffer sb = new StringBuffer();
		if (getName()==null || getChildElements().size()>0)
		{
			sb.append("\nRESOURCES\n");
		}
		else
		{	
			String fcontent="";
			try {
				fcontent = getFileContentEncoded();
			} catch (Exception e) {
				fcontent=e.getMessage();
			}
			sb.append("  ").append(" ").append(getName())
			  .append(optionsToString());
			if(includeFilecontent){
				sb.append(",FILECONTENT(\""+fcontent+"\")");
			}
			sb.append(";\n");
		}
		if (kids!=null && kids.size()>0){
			for (Element ie : kids){
				sb.append("\t").append(((ResourceElement) ie).toString(includeFilecontent));
			}
			sb.append("END\n");
		}
		return sb.toString();
	}

	/**
	 * A group reports only its children's errors. A leaf stops at the first failing check, taken
	 * in order: FILE defined, file present, content readable. Any exception becomes one
	 * UNCAUGHT_EXCEPTION error.
	 */
	@Override
	public ErrorBlock validate() {	
		ErrorBlock er=new ErrorBlock();
		try
		{
			if (getChildElements()!=null && getChildElements().size()>0)
			{
				for (Element child : getChildElements())
				{
					ResourceElement rchild=(ResourceElement)child;
					er.addAll(rchild.validate());
				}
				return er;
			}

			if (getFilename() ==null){
				er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.REQUIRED_PROPERTY,"Resource "+getName()+" Filename not defined"));
				return er;
			}

			File rfile = new File(getFilename());
			if (!rfile.exists()){
				er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.FILE_NOT_FOUND,"Resource "+getName()+" Filename "+ getFilename() +" not found."));
				return er;
			}
			if (getFileContentEncoded()==null){
				er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.FILE_READ_ERROR,"Could not retrieve file "+getFilename()));				
				return er;
			}
		}
		catch(Exception e){
			er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.UNCAUGHT_EXCEPTION,"Unhandled Exception validating resource "+getName()+":"+e.getMessage()));
			e.printStackTrace();
		}
		return er;
	}

	@Override
	public ErrorBlock validate(RecordInstance value) {
		ErrorBlock er=new ErrorBlock();
		
		er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.INVALID_PROPERTY_VALUE,"Record structures not valid as resource "+getName()+":"));
		
		return er;
	}

	@Override
	public ErrorBlock validate(String[] value) {
		return null;
	}

}
