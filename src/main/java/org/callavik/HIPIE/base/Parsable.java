/*
 * Holds the shared state for anything read from a source: a name, a file name, a source type, a
 * position (`ParseContext`) and a block of collected parse errors. `createError` builds an
 * `HError` stamped with a line and column, the file name, this object's name as source ID, and its
 * source type. The `addParseError` overloads either go through `createError` or fill in the gaps
 * of a ready-made `HError`, and then append to `parseErrors`. A context passed into a call
 * overrides this object's own position.
 */
package org.callavik.HIPIE.base;

import javax.xml.bind.annotation.XmlTransient;

import org.antlr.v4.runtime.ParserRuleContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;

public class Parsable {
    
    protected ParseContext ctx = new ParseContext();
    @XmlTransient
    public String name;
    @XmlTransient
    public String fileName;
    HError.SourceType sourceType;
    /**
     * Every `addParseError` overload appends here; `setParseErrors` swaps in a different block,
     * which later additions then go to.
     */
    ErrorBlock parseErrors = new ErrorBlock();

    public HError.SourceType getSourceType() {
        return sourceType;
    }
    
    public void setSourceType(HError.SourceType sourceType) {
        this.sourceType = sourceType;
    }
    
    public ParseContext getParseContext() {
        return ctx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParseContext(ParseContext parseContext) {
        this.ctx = parseContext;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ErrorBlock getParseErrors() {
        return parseErrors;
    }

    public void setParseErrors(ErrorBlock parseErrors) {
        this.parseErrors = parseErrors;
    }
    
    /**
     * The position is resolved in two steps: first this object's own context, then the `ctx`
     * argument, which wins when it is non-null. Example: own context at 5:3 and `ctx` at 9:1 gives
     * 9:1; with `ctx` null it gives 5:3.
     */
    public HError createError(HError.ErrorType errtype, HError.ErrorCode constraintViolated, String errMsg, String additional, ParseContext ctx) {
        int linenum=0;
        int colnum =0;
        if (getParseContext()!=null) {
            linenum = getParseContext().getLineNum();
            colnum = getParseContext().getColNum();
        }
       if (ctx!=null) {
            linenum = ctx.getLineNum();
            colnum = ctx.getColNum();
        }
       
        HError err = new HError(errtype, constraintViolated, errMsg, additional, linenum, colnum, getFileName());
        err.setSourceID(this.getName());
        err.setSourceType(getSourceType());
        return err;
    }
    
    public HError createError(HError.ErrorType errtype, HError.ErrorCode constraintViolated, String errMsg) {
        return createError( errtype, constraintViolated, errMsg, null, null);
    }
    
    public void addParseError(HError.ErrorCode errorCode, String errMsg, String additional, ParseContext ctx) {
        HError err = this.createError(HError.ErrorType.PARSE, errorCode, errMsg, additional, ctx);
        parseErrors.add(err);
    }
    
    public void addParseError(HError.ErrorCode constraintViolated, String errMsg, ParseContext ctx) {
        addParseError(constraintViolated, errMsg, null, ctx);
    }
    
    public void addParseError(HError.ErrorCode constraintViolated, String errMsg) {
        addParseError(constraintViolated, errMsg, null, null);
    }
    
    /**
     * Converts the ANTLR rule into a `ParseContext`, so the error points at the rule's start token
     * rather than at this object's own position.
     */
    public void addParseError(HError.ErrorCode constraintViolated, String errMsg, ParserRuleContext ctx) {
        ParseContext ctx2 = new ParseContext(ctx);
        addParseError(constraintViolated, errMsg, null, ctx2);
    }
    
    /**
     * Fills in only the source ID and source type the error lacks, but always forces its type to
     * PARSE.
     */
    public void addParseError(HError err) {
        if (err.getSourceID()==null) {
            err.setSourceID(this.getName());
        }
        if (err.getSourceType()==null) {
            err.setSourceType(this.getSourceType());
        }
        err.setErrorType(HError.ErrorType.PARSE);

        if ((err.getLineNum()== null||err.getLineNum()==0) )
            err.setLineNum(this.ctx.getLineNum());
        if ((err.getColNum()== null|| err.getColNum()==0) )
            err.setColNum(this.ctx.getColNum());
        
        parseErrors.add(err);
    }
    
    /**
     * Each error passes through `addParseError(HError)`, so errors from another block pick up this
     * object's defaults.
     */
    public void addParseErrors(ErrorBlock err ) {
        for ( HError e : err ) {
            addParseError(e);
        }
    }
}
