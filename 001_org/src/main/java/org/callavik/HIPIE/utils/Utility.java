package org.callavik.HIPIE.utils;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.callavik.HIPIE.antlr4.DudeLexer;
import org.callavik.HIPIE.antlr4.DudeListener;
import org.callavik.HIPIE.antlr4.DudeParser;

public class Utility {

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
