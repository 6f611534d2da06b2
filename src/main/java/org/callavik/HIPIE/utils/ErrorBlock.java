/*
 * Holds a list of HError values, either empty or built from ECLException results, keeping only
 * entries whose severity is "Error". The getErrors overloads and getErrorsBySourceID return new
 * blocks holding only the matching entries and leave this block unchanged; a null criterion yields
 * an empty block. The rendering methods concatenate each error's text in list order as plain
 * lines, escaped HTML paragraphs or ECL error strings.
 */
package org.callavik.HIPIE.utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLException;

public class ErrorBlock extends ArrayList<HError>{
	
	private static final long serialVersionUID = -8315664735267110162L;
public ErrorBlock(){};
   public ErrorBlock(ECLException[] errs) {
		// A null array leaves the block empty instead of failing.
		if (errs==null) return ;
		for (int i=0;i<errs.length;i++) {
			ECLException ex=errs[i];
			if(ex.getSeverity().equalsIgnoreCase("Error")){
				// Exceptions carry no source ID, so null is passed for it while the line, column
				// and file are kept.
				HError err = new HError(HError.ErrorType.HPCC,HError.ErrorCode.ECL_RUNTIMEERROR,
					ex.getMessage(), null, ex.getLineNo(), ex.getColumn(), ex.getFileName());
			this.add(err);	
			}
		}
	}
   /**
    * Each error ends with a newline, so an empty block gives an empty string.
    */
   public String toString(){
	   String s="";
	   for(HError e:this) 
		   s+=e.toString()+"\n";
	   
	   return s;
   }
   
   
   public ErrorBlock getErrors(HError.SourceType st){
	   ErrorBlock filtered = new ErrorBlock();
	   // A null type matches nothing, giving an empty block rather than a copy of all errors.
	   if (st==null) return filtered;
	   for(HError err :this){
		   
		   if(st.equals(err.getSourceType()))
				   filtered.add(err);
	   }
	   return filtered;
   }

   public ErrorBlock getErrors(HError.ErrorCode code){
	   ErrorBlock filtered = new ErrorBlock();
	   if (code==null) return filtered;
	   for(HError err :this){
		   
		   if(code.equals(err.getErrorCode()))
				   filtered.add(err);
	   }
	   return filtered;
   }
   public ErrorBlock getErrors(HError.ErrorType type){
	   ErrorBlock filtered = new ErrorBlock();
	   if (type==null) return filtered;
	   for(HError err :this){
		   
		   if(type.equals(err.getErrorType()))
				   filtered.add(err);
	   }
	   return filtered;
   }
   public String toHtmlErrorString(){
	   StringBuffer sb = new StringBuffer();
	   for (HError e:this) {
		   // Escaping each message keeps any markup characters in it from being read as HTML.
		   sb.append("<p class='erroritem'>")
		   .append(StringEscapeUtils.escapeHtml4(e.getErrorString()))
		   .append("</p>");
		   
	   }
	   return sb.toString();
   }
   public String toECLErrorString() {
	   StringBuffer sb = new StringBuffer();
	   for (HError e:this) sb.append(e.toECLErrorString());
	return sb.toString();
   }
   //return a list of errors from the block that have the same sourceID as specified
public Object getErrorsBySourceID(String id) {
	   ErrorBlock filtered = new ErrorBlock();
	   if (id==null) return filtered;
	   for(HError err :this){
		   
		   if(id.equalsIgnoreCase(err.getSourceID()))
				   filtered.add(err);
	   }
	   return filtered;

}

}
