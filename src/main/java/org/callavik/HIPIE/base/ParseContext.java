/*
 * Holds a source position (line and column), the matched text and a source ID, and is used to
 * place errors. It is either built empty, with zero position and null text, or copied from an
 * ANTLR rule context.
 */
package org.callavik.HIPIE.base;

import org.antlr.v4.runtime.ParserRuleContext;

public class ParseContext {
    
    String uniqueSourceID;
    String parsedText;
    int lineNum;
    int colNum;
    
    
    public ParseContext ( ParserRuleContext  inctx) {
        setLineNum(inctx.getStart().getLine());
        setColNum(inctx.getStart().getCharPositionInLine());
        setParsedText(inctx.getText());
    }
     
    public ParseContext() { }

    public String getUniqueSourceID() {
        return uniqueSourceID;
    }

    public void setUniqueSourceID(String uniqueSourceID) {
        this.uniqueSourceID = uniqueSourceID;
    }

    public String getParsedText() {
        return parsedText;
    }

    public void setParsedText(String parsedText) {
        this.parsedText = parsedText;
    }

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public int getColNum() {
        return colNum;
    }

    public void setColNum(int colNum) {
        this.colNum = colNum;
    } 
    
}
