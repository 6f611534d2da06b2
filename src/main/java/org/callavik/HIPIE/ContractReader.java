/*
 * Walks the ANTLR parse tree of a Dude contract file and fills the Contract passed to the
 * constructor with its properties, custom values, resources, inputs, outputs, generate blocks,
 * visualizations and permissions. Enter callbacks create an element and put it into this
 * listener's state; exit callbacks then read type and name from the rule's first children and hand
 * the finished element to the Contract or to its enclosing element. Nesting is tracked with
 * list-based stacks (currentoutputs, current_visuals, CurrentRecords), where index 0 is always the
 * innermost open element, and with a parentContainer chain for inputs. This depends on ANTLR
 * calling enter before a rule's children and exit after them. Problems are recorded on the
 * Contract through addParseError instead of being thrown, so one walk can report several errors.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTree;
import org.callavik.HIPIE.antlr4.DudeBaseListener;
import org.callavik.HIPIE.antlr4.DudeParser;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.dude.CustomElement;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.ElementOption;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.GenerateElement;
import org.callavik.HIPIE.dude.GenerateSALTElement;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OptionList;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.ResourceElement;
import org.callavik.HIPIE.dude.ServiceElement;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

/**
 * Listens to the ANTLR4 parse tree structure and stores it in a contract
 * structure.
 */
public class ContractReader extends DudeBaseListener {
    /**
     * The Contract that every callback writes into. It is set once by the constructor and is
     * dereferenced without checks, so it must not be null.
     */
    private Contract me = null;

    public ContractReader(Contract c) {
        me = c;
    }
    /**
     * converts list segments of parse tree into String array
     * @param r
     * @return array of String items within the list
     */
    protected String[] ListToArray(ParseTree r) {
        // A leaf node is a single item. Otherwise items are expected at even child indexes with
        // separators between them, e.g. children a , b , c give 5 children, an array of (1+5)/2 =
        // 3 and reads at indexes 0, 2 and 4.
        if (r.getChildCount() == 0) {
            String ret[] = { Utility.StripQuotes(r.getText()) };
            return ret;
        }
        // With an even child count, such as a trailing separator, (1+4)/2 = 2 still holds the
        // items at indexes 0 and 2.
        String ret[] = new String[(1 + r.getChildCount()) / 2];
        for (int i = 0; i < r.getChildCount(); i += 2) {
            ret[i / 2] = Utility.StripQuotes(r.getChild(i).getText());
        }
        return ret;
    }

    /**
     * Creates Contract property
     */
    @Override
    public void exitBase_prop(@NotNull DudeParser.Base_propContext ctx) {
        // A property node without children is taken to mean the whole contract file was empty, and
        // nothing is stored.
        if (ctx.getChild(0) == null) {
            me.addParseError(
                    HError.ErrorCode.FILE_READ_ERROR,
                    "Contract file " + me.getFileName()
                            + " is empty ");
            return;

        }
        // Child 0 is the property key and child 1 its value list. Each value is unquoted by
        // ListToArray.
        me.setProp(ctx.getChild(0).getText(),
                ListToArray(ctx.getChild(1)));
        // The check reads getName() after setProp has run with this property. It is skipped for
        // .tmp files, a null or empty file name and a null NAME. The file name must be NAME plus
        // ".dud", compared case-insensitively.
        if (ctx.getChild(0).getText().equalsIgnoreCase("NAME")) {
            // check to make sure name matches file name
            if (me.getFileName() != null && me.getName() != null
                    && !me.getFileName().toLowerCase().endsWith(".tmp") && !me.getFileName().equals("") && 
                    !(new File(me.getFileName()).getName()
                            .equalsIgnoreCase(me.getName() + "." + "dud"))) {
                // The mismatch is only recorded, and the property stays set.
                me.addParseError(
                        HError.ErrorCode.INVALID_PROPERTY_VALUE,
                        "Contract NAME "
                                + me.getName()
                                + " is not the same as filename "
                                + new File(me.getFileName()).getName());
            }
        }
        // Diagnostic output only. It has no effect on the Contract.
        Trace.Trace("Exist BaseProp:" + ctx.getChildCount());
        for (int i = 0; i < ctx.getChildCount(); i++) {
            Trace.Trace("  Child:" + ctx.getChild(i));
        }
    }

    /**
     * Input or field element being built between an enter callback and the matching exit. Simple
     * inputs and fields reset it to null on exit.
     */
    private InputElement currentinput = null;
    /**
     * Innermost open input dataset or group. Together with each element's parentContainer link it
     * acts as a stack that exitInputDataset and exitInputGroup unwind.
     */
    private InputElement current_input_parent = null;
    private CustomElement currentcustom = null;
    /**
     * Permission being built. enterPermission replaces it, and exitCustom_permission_level and
     * exitPermission fill it.
     */
    private Permission currentPerm = null;
    
    /**
     * Custom section being built. It is null outside a section, and custom values read then are
     * not attached to anything.
     */
    private CustomElement current_custom_parent = null;
    /**
     * Stack of open output elements, innermost at index 0. Nested output declarations attach
     * themselves to the element at index 1 before they are popped.
     */
    private ArrayList<OutputElement> currentoutputs = new ArrayList<OutputElement>();
    
    @Override
    public void enterCustom_section(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Custom_sectionContext ctx) {
        // The section's name is only known on exit, when child 0 is read.
        current_custom_parent = new CustomElement(new ParseContext(ctx));
        current_custom_parent.setFileName(me.getFileName());
    }

    @Override
    public void exitCustom_section(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Custom_sectionContext ctx) {
        current_custom_parent.setName(ctx.getChild(0).getText());
        // The contract holds one customs element, so a later custom section replaces an earlier
        // one.
        me.customs = current_custom_parent;
        current_custom_parent = null;
    }

    @Override
    public void enterCustom_value(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Custom_valueContext ctx) {
        currentcustom = new CustomElement(new ParseContext(ctx));
        currentcustom.setFileName(me.getFileName());
    }

    @Override
    public void exitCustom_value(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Custom_valueContext ctx) {
        // Child 0 is the name and child 1 the value, which is stored without its quotes as the
        // element's single parameter.
        currentcustom.setName(ctx.getChild(0).getText());
        currentcustom.AddParam(Utility.StripQuotes(ctx.getChild(1).getText()));
        if (current_custom_parent != null) {
            current_custom_parent.addChildElement(currentcustom);
        } 
        // A fresh element is left in currentcustom after the finished one has been handed over.
        currentcustom = new CustomElement(new ParseContext(ctx));
        currentcustom.setFileName(me.getFileName());
    }

    private ResourceElement currentresource = null;
    @Override
    public void enterResource_section(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Resource_sectionContext ctx) {
        // This element gets no file name. enterResource_value replaces it before any resource
        // value is read.
        currentresource= new ResourceElement(new ParseContext(ctx));
    }

    @Override
    public void exitResource_section(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Resource_sectionContext ctx) {
    }

    @Override
    public void enterResource_value(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Resource_valueContext ctx) {
        currentresource = new ResourceElement(new ParseContext(ctx));
        currentresource.setFileName(me.getFileName());
    }

    @Override
    public void exitResource_option(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Resource_optionContext ctx) {
        // Options outside any resource element are ignored.
        if (currentresource == null) return;
        // One child is a bare flag. Four children mean name, an opening token, a list at child 2
        // and a closing token, and the list becomes the option's parameters. Any other shape is
        // only traced.
        if (ctx.getChildCount() == 1)
            currentresource.addOption(ctx.getChild(0).getText(), new ParseContext(ctx));
        else if (ctx.getChildCount() == 4) {
            String[] params = ListToArray(ctx.getChild(2));
            currentresource.addOption(ctx.getChild(0).getText(), params, new ParseContext(ctx));
        }
        else {
            Trace.T1("Unknown Resource Options Parse");
        }
    }
    
    @Override
    public void exitResource_value(
    		@NotNull org.callavik.HIPIE.antlr4.DudeParser.Resource_valueContext ctx) {
       // Resource names are stored upper-cased, so "data" and "DATA" produce the same key.
       String key = ctx.getChild(0).getText().toUpperCase();
       currentresource.setName(key);
       me.addResourceElement(currentresource);
       // After the finished resource is stored, a fresh element takes its place.
       currentresource = new ResourceElement(new ParseContext(ctx));
       currentresource.setFileName(me.getFileName());
    }
    
    @Override
    public void enterInputSimple(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.InputSimpleContext ctx) {
        // Name and type are filled in by exitInputSimple. Options read in between go to this
        // element through exitInput_option.
        currentinput = new InputElement(new ParseContext(ctx));
        currentinput.setFileName(me.getFileName());
    }

    @Override
    public void enterOutputSimple(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.OutputSimpleContext ctx) {
        OutputElement oe = new OutputElement(new ParseContext(ctx));
        oe.setFileName(me.getFileName());
        // Pushed at index 0 so it becomes the innermost output that exitOutput_option and nested
        // declarations refer to.
        currentoutputs.add(0, oe);
    }

    @Override
    public void exitInput_option(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Input_optionContext ctx) {
        // Options read while no input is open are dropped. Their shape rules match
        // exitResource_option.
        if (currentinput == null) return;
        if (ctx.getChildCount() == 1)
            currentinput.addOption(ctx.getChild(0).getText(), new ParseContext(ctx));
        else if (ctx.getChildCount() == 4) {
            String[] params = ListToArray(ctx.getChild(2));
            currentinput.addOption(ctx.getChild(0).getText(), params, new ParseContext(ctx));
        }
        else {
            Trace.T1("Unknown Input Options Parse");
        }
    }

    @Override
    public void exitOutput_option(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Output_optionContext ctx) {
    	// no open output to attach the option to
        if (currentoutputs.size() == 0) return;
        // The option goes to the innermost open output, which may be a ServiceElement because
        // services share this stack.
        if (ctx.getChildCount() == 1)
            currentoutputs.get(0).addOption(ctx.getChild(0).getText(), new ParseContext(ctx));
        else if (ctx.getChildCount() == 4) {
            String[] params = ListToArray(ctx.getChild(2));
            currentoutputs.get(0).addOption(ctx.getChild(0).getText(), params, new ParseContext(ctx));
        }
        else {
            Trace.T1("Unknown Output Options Parse");
        }
    }

    @Override
    public void exitInputSimple(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.InputSimpleContext ctx) {
        if (ctx.getChildCount() < 2) {
            String msg = "Invalid Input Line";
            String[] lines = null;
            // If the file text cannot be read, only a stack trace is printed and no parse error is
            // recorded.
            try {
                lines = me.getFileText().split("\n");
            }
            catch (Exception e1) { 
            	e1.printStackTrace();
            	return;
            }
            if (lines.length >= ctx.start.getLine())
                msg += lines[ctx.start.getLine() - 1];
            me.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR,msg,ctx);
            return;
        }
        // Child 0 is the type and child 1 the name. A type that was already set, for example ENUM
        // from exitEnum_decl, is kept.
        currentinput.setName(ctx.getChild(1).getText());
        if (currentinput.getType()==null)
            currentinput.setType(ctx.getChild(0).getText());
        // Simple inputs inside a dataset or group become its children. Only those at top level are
        // registered on the Contract.
        if (current_input_parent != null)
            current_input_parent.addChildElement(currentinput);
        else
            me.addInputElement(currentinput);
        currentinput = null;
    }

    @Override
    public void exitOutputSimple(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.OutputSimpleContext ctx) {
        if (ctx.getChildCount() < 2) {
            // The element pushed by enterOutputSimple is popped first, so the stack stays balanced
            // even when the source line cannot be read.
            currentoutputs.remove(0);
            String msg = "Invalid Output Line:";
            String[] lines = null;
            try {
                lines = me.getFileText().split("\n");
            }
            catch (Exception e1) { 
            	e1.printStackTrace();
            	return;
            }
            if (lines.length >= ctx.start.getLine())
                msg += "\n" + lines[ctx.start.getLine() - 1];
            me.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR,msg,ctx);
            return;
        }
        // Returns without popping when the stack is empty or no name child exists.
        if (currentoutputs.size() == 0 || ctx.getChild(1) == null) return;
        currentoutputs.get(0).setName(ctx.getChild(1).getText());
        if (currentoutputs.get(0).getType()==null)
            currentoutputs.get(0).setType(ctx.getChild(0).getText());
        // Registered on the Contract, then popped so the enclosing output, if any, becomes index 0
        // again.
        me.addOutputElement(currentoutputs.get(0));
        currentoutputs.remove(0);
    }
    
    @Override
    public void enterInputDataset(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.InputDatasetContext ctx) {
        currentinput = new InputElement(new ParseContext(ctx));
        currentinput.setFileName(me.getFileName());
        // The link to the enclosing container is what lets exitInputDataset restore the outer
        // parent once this one closes.
        if (current_input_parent != null)
            currentinput.setParentContainer(current_input_parent);
        // The new container is both currentinput and the parent for the inputs and fields read
        // inside it.
        current_input_parent = currentinput;
    }

    @Override
    public void enterInputGroup(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.InputGroupContext ctx) {
        // Same handling as enterInputDataset, so groups and datasets can nest inside each other.
        currentinput = new InputElement(new ParseContext(ctx));
        currentinput.setFileName(me.getFileName());
        if (current_input_parent != null)
            currentinput.setParentContainer(current_input_parent);
        current_input_parent = currentinput;
    }

    @Override
    public void enterOutputDataset1(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.OutputDataset1Context ctx) {
        // Outputs of both dataset forms join the same stack as simple outputs.
        OutputElement oe = new OutputElement(new ParseContext(ctx));
        oe.setFileName(me.getFileName());
        currentoutputs.add(0, oe);
    }

    @Override
    public void enterOutputDataset2(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.OutputDataset2Context ctx) {
        OutputElement oe = new OutputElement(new ParseContext(ctx));
        oe.setFileName(me.getFileName());
        currentoutputs.add(0, oe);
    }

    @Override
    public void enterOutputService2(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.OutputService2Context ctx) {
        // Services are pushed onto the output stack, so output options and bases apply to them as
        // well.
        ServiceElement oe = new ServiceElement(new ParseContext(ctx));
        oe.setFileName(me.getFileName());
        currentoutputs.add(0, oe);
    }
    @Override
    public void enterOutputService1(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.OutputService1Context ctx) {
        ServiceElement oe = new ServiceElement(new ParseContext(ctx));
        oe.setFileName(me.getFileName());
        currentoutputs.add(0, oe);
    }

    @Override
    public void exitOutputService2(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.OutputService2Context ctx) {
        // Unlike exitOutputSimple, type and name are always overwritten from children 0 and 1
        // before the element is registered and popped.
        currentoutputs.get(0).setType(ctx.getChild(0).getText());
        currentoutputs.get(0).setName(ctx.getChild(1).getText());
        me.addOutputElement(currentoutputs.get(0));
        currentoutputs.remove(0);
    }
    @Override
    public void exitOutputService1(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.OutputService1Context ctx) {
        currentoutputs.get(0).setType(ctx.getChild(0).getText());
        currentoutputs.get(0).setName(ctx.getChild(1).getText());
        me.addOutputElement(currentoutputs.get(0));
        currentoutputs.remove(0);
    }

    @Override
    public void exitInputDataset(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.InputDatasetContext ctx) {
        // Type and name come from children 0 and 1 of the dataset rule.
        current_input_parent.setType(ctx.getChild(0).getText());
        current_input_parent.setName(ctx.getChild(1).getText());
        // When nested, the closed container becomes a child of its parent and the parent becomes
        // current again. The cast holds because parent links are only set in enterInputDataset and
        // enterInputGroup, and both create InputElements.
        if (current_input_parent.getParentContainer() != null) {
            InputElement parent = (InputElement) current_input_parent.getParentContainer();
            parent.addChildElement(current_input_parent);
            current_input_parent = parent;
        }
        else {
            // A top-level container is registered on the Contract, and clearing the parent marks
            // that no container is open.
            me.addInputElement(current_input_parent);
            current_input_parent = null;
        }
    }

    @Override
    public void exitInputGroup(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.InputGroupContext ctx) {
        current_input_parent.setType(ctx.getChild(0).getText());
        current_input_parent.setName(ctx.getChild(1).getText());
        if (current_input_parent.getParentContainer() != null) {
            InputElement parent = (InputElement) current_input_parent.getParentContainer();
            parent.addChildElement(current_input_parent);
            current_input_parent = parent;
        }
        else {
            me.addInputElement(current_input_parent);
            current_input_parent = null;
        }
    }
    
    @Override
    public void exitOutputDataset1(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.OutputDataset1Context ctx) {
        // Like the service exits, type and name always come from children 0 and 1, then the
        // element is registered and popped.
        currentoutputs.get(0).setType(ctx.getChild(0).getText());
        currentoutputs.get(0).setName(ctx.getChild(1).getText());
        me.addOutputElement(currentoutputs.get(0));
        currentoutputs.remove(0);
    }
    
    @Override
    public void exitOutputDataset2(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.OutputDataset2Context ctx) {
        currentoutputs.get(0).setType(ctx.getChild(0).getText());
        currentoutputs.get(0).setName(ctx.getChild(1).getText());
        me.addOutputElement(currentoutputs.get(0));
        currentoutputs.remove(0);
    }
    
    @Override
    public void exitOutput_base(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Output_baseContext ctx) {
        // Child 1 of the base rule is stored as the base of the innermost open output.
        currentoutputs.get(0).setBase(ctx.getChild(1).getText());
    }
    
    @Override
    public void enterField_decl(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Field_declContext ctx) {
            // Fields are built as InputElements. exitField_decl attaches them to the open dataset
            // or group.
            currentinput = new InputElement(new ParseContext(ctx));
            currentinput.setFileName(me.getFileName());
    }
    
    @Override
    public void enterEcloutput_decl(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Ecloutput_declContext ctx) {
        OutputElement oe = new OutputElement(new ParseContext(ctx));
        oe.setFileName(me.getFileName());
        // Pushed so the declaration can attach itself to the enclosing output at index 1 when it
        // closes.
        currentoutputs.add(0, oe);
    }

    @Override
    public void enterOutfield_decl(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Outfield_declContext ctx) {
        OutputElement oe = new OutputElement(new ParseContext(ctx));
        oe.setFileName(me.getFileName());
        currentoutputs.add(0, oe);
    }
    
    @Override 
    public void exitField_decl(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Field_declContext ctx) {
        // With only one child no name or type is set, but the element is still attached.
        if (ctx.getChildCount() > 1) {
            currentinput.setName(ctx.getChild(1).getText());
            currentinput.setType(ctx.getChild(0).getText());
        }
        // A field outside any container is only traced and is then discarded when currentinput is
        // cleared.
        if (current_input_parent != null)
            current_input_parent.addChildElement(currentinput);
        else
            Trace.T1("Error: Null current_input_parent for " + currentinput.getName());
        currentinput = null;
    }

    @Override 
    public void exitOutfield_decl(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Outfield_declContext ctx) {
        // Child 1 is the name and child 0 the type. The element is attached to the next-outer
        // output at index 1. At stack depth 1 it is only traced, and it is popped in both cases.
        currentoutputs.get(0).setName(ctx.getChild(1).getText());
        currentoutputs.get(0).setType(ctx.getChild(0).getText());
        if (currentoutputs.size() > 1)
            currentoutputs.get(1).addChildElement(currentoutputs.get(0));
        else
            Trace.T1("Error: Null current_output_parent for " + currentoutputs.get(0).getName());
        currentoutputs.remove(0);
    }
    
    @Override 
    public void exitEcloutput_decl(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Ecloutput_declContext ctx) {
        // With one child or fewer, nothing is named, attached or popped here.
        if (ctx.getChildCount() > 1) {
            currentoutputs.get(0).setName(ctx.getChild(1).getText());
            currentoutputs.get(0).setType(ctx.getChild(0).getText());
            if (currentoutputs.size() > 1)
            	currentoutputs.get(1).addChildElement(currentoutputs.get(0));
            else
            	Trace.T1("Error: Null current_output_parent for " + currentoutputs.get(0).getName());
            currentoutputs.remove(0);
        }
    }

    @Override 
    public void exitNested_dataset_decl(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Nested_dataset_declContext ctx) {
        // Applies to whatever element is innermost on the output stack, attaching it to the
        // element at index 1 the same way outfield declarations do.
        currentoutputs.get(0).setName(ctx.getChild(1).getText());
        currentoutputs.get(0).setType(ctx.getChild(0).getText());
        if (currentoutputs.size() > 1)
        	currentoutputs.get(1).addChildElement(currentoutputs.get(0));
        else
        	Trace.T1("Error: Null current_output_parent for " + currentoutputs.get(0).getName());
        currentoutputs.remove(0);
    }

    @Override public void exitEnum_decl(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Enum_declContext ctx) {
        // Marks the current input as an enumeration. Each item of the list at child 2 is stored as
        // a parameter with its quotes stripped.
        currentinput.setType("ENUM");
        String[] vals = ListToArray(ctx.getChild(2));
        for (String s : vals) {
            currentinput.addParam(s);
        }
    }
    
    @Override
    public void exitGenerateInline(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.GenerateInlineContext ctx) {
        // Rebuilds the generate text from children 1 onward, skipping child 0. A space goes
        // between tokens, but none before =, :, > or a quote, and none after text ending in a
        // quote, = or :. Children X a = b c give " a" then " a=" then " a=b" then " a=b c", with a
        // leading space.
        int n = ctx.getChildCount();
        String txt = "";
        for (int i = 1; i < n; i++) {
            String tt = ctx.getChild(i).getText();
            if (tt.equals("=") || tt.equals(":") || tt.equals(">") ||
                tt.equals("'") || (txt.endsWith("'") || txt.endsWith("=") || txt.endsWith(":")) )
                txt += tt;
            else
                txt += " " + tt;
        }
        
        GenerateElement g = new GenerateElement(new ParseContext(ctx),txt);
        g.setFileName(me.getFileName());
        me.addGenerateElement(g);
    }
    
    @Override
    public void exitGenerateSALT(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.GenerateSALTContext ctx) {
        // Children 2 and 5 of the SALT rule are passed to the element. The parse context is
        // attached after construction because the constructor receives null.
        GenerateSALTElement g = new GenerateSALTElement(null, ctx.getChild(2).getText(), ctx.getChild(5).getText());
        g.setParseContext(new ParseContext(ctx));
        g.setFileName(me.getFileName());
        me.addGenerateElement(g);
    }
    
    /**
     * Stack of open visual containers with the innermost at index 0. While a LINK option is being
     * read, a temporary OptionList sits at index 0, so options collect into it.
     */
    private ArrayList<Element> current_visuals = new ArrayList<>();
    
    @Override
    public void enterVisual_section(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Visual_sectionContext ctx) {
        // The section is registered on the Contract when it is entered, before its children are
        // read. It gets no parse context or file name, and its name is set on exit.
        VisualElement v = new VisualElement();
        current_visuals.add(0,v);
        v.setType("VISUALIZE");
        me.addVisualElement(v);
    }
    
    @Override
    public void exitVisual_section(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Visual_sectionContext ctx) {
        // The section's name is child 1 of the section rule.
        current_visuals.get(0).setName(ctx.getChild(1).getText());
        current_visuals.remove(0);
    }
    
    @Override
    public void enterVisualization(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.VisualizationContext ctx) {
        VisualElement ve = new VisualElement(new ParseContext(ctx));
        ve.setFileName(me.getFileName());
        current_visuals.add(0,ve);
        // Index 1 is the enclosing section, so a visualization must be inside an open visual
        // section.
        current_visuals.get(1).addChildElement(current_visuals.get(0));
    }
    
    @Override
    public void exitVisualization(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.VisualizationContext ctx) {
        current_visuals.get(0).setType(ctx.getChild(0).getText());
        current_visuals.get(0).setName(ctx.getChild(1).getText());
        // Validation errors are added to the Contract, and parsing continues.
        me.addParseErrors(current_visuals.get(0).validate());
        current_visuals.remove(0);
        // After the pop, index 0 is the section again. The loop re-types every child visualization
        // read so far, including earlier ones, against its own basis element.
        for (Element e : current_visuals.get(0).getChildElements()) {
            VisualElement ve = (VisualElement) e;
            ve.setBasisQualifier(transferTypes(ve.getBasisQualifier(),ve.getBasis()));
            if (ve.hasOption("FILTER")) {
                ElementOption eo=ve.getOption("FILTER");
                // Reassigning fi does not change the list, but transferType sets the type on the
                // same object, so the parameters are updated in place.
                for (FieldInstance fi : eo.getParams()) {
                    fi = transferType(fi,ve.getBasis());
                }
            }
        }
    }
    
    /**
     * Copies each field's type from the basis child of the same name. Fields typed DATASET are
     * dropped from the flat list and replaced by an empty child record with that name. Every child
     * record is then re-typed recursively against the basis child of the same name. For example,
     * {a, kids} with basis kids of type DATASET becomes {a} with child record kids.
     */
    public  RecordInstance  transferTypes(RecordInstance r, Element e) {
        if (r == null || e == null ) return r;
        ArrayList<FieldInstance> keepers = new ArrayList<>();
        for (FieldInstance fi : r) {
            fi = transferType(fi,e);
            if (fi == null || fi.getType()==null ||!fi.getType().equals("DATASET")) {
                keepers.add(fi);
                continue;
            }
            RecordInstance ri = new RecordInstance();
            ri.setName(fi.getName());
            r.AddChild(ri);
        }
        // The record is refilled with only the kept fields, in their original order.
        r.clear();
        r.addAll(keepers);
        for (int i = 0; i < r.GetChildCount(); i++) {
            RecordInstance ri = r.GetChild(i);
            Element fi2 = e.getChildElement(ri.getName());
            r.UpdateChild(i,transferTypes(ri,fi2));
        }
        return r;
    }
    
    public FieldInstance transferType(FieldInstance f, Element e) {
        // Function-form fields are left as they are. Otherwise the type is copied only when the
        // basis has a child with the field's name, and the same object is returned.
        if (f== null || e == null || f.isFn_form()) return f;
        Element fi2 = e.getChildElement(f.getName());
        if (fi2 != null)
            f.setType(fi2.getType());
        return f;
    }
    
    @Override
    public void exitVis_basis(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Vis_basisContext ctx) {
        Element e = null;
        String filter = null;
        try {
        	// The basis is looked up by name among the Contract's outputs. Any exception from the
        	// lookup is reported as a duplicate output name, and the basis is then set to null.
        	e = me.getElement(ctx.getChild(0).getText(),OutputElement.GetOrigin());
            if (ctx.getChildCount() > 1) {
                filter = ctx.getChild(1).getText();
                // The filter is used only when it is wrapped in parentheses. For "(x)" the outer
                // pair is removed and the rest goes through Utility.StripQuotes before it is
                // stored on the innermost visual.
                if (filter.startsWith("(") && filter.endsWith(")")) {
                    filter = filter.substring(1, filter.length()-1);
                    filter = Utility.StripQuotes(filter);
                    ((VisualElement)current_visuals.get(0)).setBasisFilter(filter);
                }
            }
        }
        catch (Exception err) {
            me.addParseError(HError.ErrorCode.DUPLICATE_OUTPUT,
                    "More than one output with name " + ctx.getChild(0).getText() + " exists ", ctx);
        }
        ((VisualElement)current_visuals.get(0)).setBasis(e);
    }
    
    /**
     * Stack of field records being collected for visual options, innermost at index 0.
     * enterVis_basis_qualifiers adds nested records as children of the record at index 1.
     */
    private ArrayList<RecordInstance> CurrentRecords = new ArrayList<>();
    
    
    @Override
    public void exitNest_basis_qualifier(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Nest_basis_qualifierContext ctx) {
       RecordInstance outer = CurrentRecords.get(0);
       // Names the most recently added child record of the innermost record from child 0 of the
       // qualifier.
       outer.GetChild(outer.GetChildCount()-1).setName(ctx.getChild(0).getText());
    }
    
    @Override
    public void enterPermission(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.PermissionContext ctx) {
        // The new permission starts with no level, which lets exitPermission tell whether a custom
        // level was already set.
        currentPerm = new Permission();
    }
    
    @Override
    public void exitCustom_permission_level(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Custom_permission_levelContext ctx) {
        // Only USER and GROUP are accepted, compared case-sensitively. On any other value an error
        // is recorded and the permission is left unchanged.
        String type = ctx.getChild(0).getText();
        if (!type.equals("USER") && !type.equals("GROUP")) {
            me.addParseError(
                    HError.ErrorCode.ANTLR_SYNTAXERROR,
                    "Invalid custom permission level type " + type 
                    + ". Valid types are GROUP and USER.");
            return;
        }
        HashSet<String> items = new HashSet<String>();
        // Items are read from children 2, 4, 6 and so on, lower-cased and put into a set, so Al
        // and al count once.
        for (int i = 2; i < ctx.getChildCount(); i+=2) {
            items.add(ctx.getChild(i).getText().toLowerCase());
        }
        if (items.size() == 0) {
            me.addParseError(
                    HError.ErrorCode.ANTLR_SYNTAXERROR,
                    "No " + type.toLowerCase() + "s specified for custom permission level " + ctx.getText(),
                    ctx);
        }
        // The level is set to CUSTOM even after the empty-list error above, so the permission may
        // end up with no users or groups.
        currentPerm.setPermissionLevel(Permission.PermissionLevel.CUSTOM);
        if (type.equals("USER")) {
            currentPerm.getUserIds().addAll(items);
        }
        else if (type.equals("GROUP")) {                
            currentPerm.getGroups().addAll(items);
        }
    }
    
    @Override
    public void exitPermission(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.PermissionContext ctx) {
        // Fewer than three children cannot hold both a permission type at child 0 and a level at
        // child 2.
        if (ctx.getChildCount() < 3) {
            me.addParseError(
                    HError.ErrorCode.ANTLR_SYNTAXERROR,
                    "Invalid Permission Syntax " + ctx.getText(),ctx);
            return;
        }
        try {
            // Enum valueOf needs the exact constant name and throws for any other text, which is
            // reported as an invalid type.
            Permission.PermissionType pt = Permission.PermissionType.valueOf(ctx.getChild(0).getText());
            currentPerm.setPermissionType(pt);
        }
        catch (Exception e) {
            me.addParseError(
                    HError.ErrorCode.ANTLR_SYNTAXERROR,
                    "Invalid Permission type " + ctx.getChild(0).getText(),ctx);
            return;
        }
        
        // a custom level has already been set by exitCustom_permission_level()
        try {
            if (currentPerm.getPermissionLevel() == null) {
                Permission.PermissionLevel pl = Permission.PermissionLevel.valueOf(ctx.getChild(2).getText());
                currentPerm.setPermissionLevel(pl);
            }
        }
        catch (Exception e) {
            me.addParseError(
                    HError.ErrorCode.ANTLR_SYNTAXERROR,
                    "Invalid Permission level " + ctx.getChild(2).getText(),ctx);
            return;
        }
        // Permissions are keyed by type, so a later permission of the same type replaces an
        // earlier one.
        me.permissions.put(currentPerm.getPermissionType(), currentPerm);
    }
    
    @Override
    public void enterVis_basis_qualifiers(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Vis_basis_qualifiersContext ctx) {
        // Each qualifier level pushes a record, and a nested one is added as a child of the record
        // enclosing it.
        CurrentRecords.add(0,new RecordInstance());
        if (CurrentRecords.size()>1)
            CurrentRecords.get(1).AddChild(CurrentRecords.get(0));
    }
    
    @Override
    public void exitVis_basis_qualifiers(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Vis_basis_qualifiersContext ctx) {
        // Only the outermost record, when the stack holds one entry, becomes the visual's basis
        // qualifier. Inner records reach it through its children.
        if (CurrentRecords.size() == 1)
            ((VisualElement)current_visuals.get(0)).setBasisQualifier(CurrentRecords.get(0));
        CurrentRecords.remove(0);
    }
    
    /**
     * A single field from exitFunction or exitAssign, kept when no record is open.
     * exitVisual_option uses it and clears it.
     */
    private FieldInstance CurrentField = null;
    
    @Override
    public void exitVisual_option(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Visual_optionContext ctx) {
        ElementOption e = null;
        String fn = ctx.getChild(0).getText();
        // A SELECTS option takes its field from child 2. A second SELECTS whose first parameter
        // equals that field name is rejected, and the option is not added.
        if (fn.equals("SELECTS")) {
            FieldInstance f1 = new FieldInstance(null,ctx.getChild(2).getText());
            e = ElementOption.CreateElementOption("SELECTS",f1);
            e.setFileName(me.getFileName());
            if (current_visuals.get(0).hasOption("SELECTS") && current_visuals.get(0).getOption("SELECTS").getParam(0).equals(f1.getName())) {
                me.addParseError(
                        HError.ErrorCode.ANTLR_SYNTAXERROR,
                        "Only one SELECTS option is allowed for the field " + f1.getName()+
                        ". Multiple drives for that field can be described with SELECT(fielda->vizb,vizc)");
                return;
            }
            current_visuals.get(0).addOption(e);
            e = ElementOption.CreateElementOption("DRIVES");
            e.setFileName(me.getFileName());
            // The driven names at children 4, 6 and so on become parameters of a DRIVES option,
            // which the code below adds to the same visual.
            for (int i = 4; i < ctx.getChildCount(); i += 2) {
                f1 = new FieldInstance(null,ctx.getChild(i).getText());
                e.addParam(f1);                
            }
        }
        else if (CurrentRecords.size() != 0) {
            // The first collected field is the option's main value. Later fields written in quotes
            // are kept literally, and the others are mapped onto fields of the visual's basis.
            RecordInstance CurrentRecord = CurrentRecords.get(0);
            e = ElementOption.CreateElementOption(fn,CurrentRecord.get(0));
            e.setFileName(me.getFileName());
            for (int ii=1;ii<CurrentRecord.size();ii++) {
                FieldInstance fi = CurrentRecord.get(ii);
                if (fi.hadQuotes())
                    e.addParam(fi);
                else
                    e.addParam(fi.mapToBasis(current_visuals.get(0)));
            }
        }
        else {
            // With no collected field, or a bare option name, the option is created without a
            // value.
            if (ctx.getChildCount()==1 || CurrentField == null || current_visuals.get(0) == null)
                e = ElementOption.CreateElementOption(fn);
            else
                e = ElementOption.CreateElementOption(fn,CurrentField.mapToBasis(current_visuals.get(0)));
            if (e != null) e.setFileName(me.getFileName());
        }
        // Option names starting with an underscore are stored as custom options, all others as
        // standard options.
        if (fn.startsWith("_"))
            current_visuals.get(0).addCustomOption(e,new ParseContext(ctx));
        else
            current_visuals.get(0).addOption(e, new ParseContext(ctx));
        // The whole record stack and the single field are cleared, so the next option starts with
        // nothing collected.
        CurrentRecords.clear();
        CurrentField = null;
    }
    
    @Override
    public void exitVisual_section_option(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Visual_section_optionContext ctx) {
        // Same shape rules as the other option handlers. Other child counts are ignored without
        // any trace.
        if (ctx.getChildCount() == 1)
            current_visuals.get(0).addOption(ctx.getChild(0).getText(), new ParseContext(ctx));
        else if (ctx.getChildCount() == 4) {
            String[] params = ListToArray(ctx.getChild(2));
            current_visuals.get(0).addOption(ctx.getChild(0).getText(), params, new ParseContext(ctx));
        }
    }
    
    @Override
    public void exitVisual_multival(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Visual_multivalContext ctx) {
          // Pushes an empty record once the multi-value rule closes. exitVisual_option clears the
          // stack afterwards.
          CurrentRecords.add(0,new RecordInstance());
    }
    
    @Override
    public void exitVisual_customoption(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Visual_customoptionContext ctx) {
          CurrentRecords.add(0,new RecordInstance());
    }
    
    @Override
    public void enterLink_option(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Link_optionContext ctx) {
        // Options read inside the LINK go to index 0, so they collect into this OptionList instead
        // of the visual.
        current_visuals.add(0,new OptionList());
    }
    
    @Override
    public void exitLink_option(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.Link_optionContext ctx) {
        // Child 2 names the linked field. After the OptionList is popped, the LINK option goes to
        // the visual that is index 0 again.
        ElementOption e = ElementOption.CreateElementOption("LINK",new FieldInstance(null,ctx.getChild(2).getText()));
        e.setSuboptions((OptionList)current_visuals.get(0));
        current_visuals.remove(0);
        current_visuals.get(0).addOption(e);
    }
    
    @Override
    public void exitFunction(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.FunctionContext ctx) {
        FieldInstance fi = null;
        // Maps the rule's shape to a field: one child is a field name, except COUNT, which is a
        // function with no field. Two children are function and field. Four are function, an
        // opening token, field and a closing token. Six add an integer at child 4, which
        // Integer.parseInt rejects with an exception if it is not numeric.
        if (ctx.getChildCount() == 1) {
            String s = ctx.getChild(0).getText();
            if (s.equals("COUNT"))
                fi = new FieldInstance(s,null);
            else
            	fi = new FieldInstance(null,s); 
        }
        else if (ctx.getChildCount() == 2)
            fi = new FieldInstance(ctx.getChild(0).getText(),ctx.getChild(1).getText());
        else if (ctx.getChildCount() == 4)
            fi = new FieldInstance(ctx.getChild(0).getText(),ctx.getChild(2).getText());
        else if (ctx.getChildCount() == 6)
            fi = new FieldInstance(ctx.getChild(0).getText(),ctx.getChild(2).getText(),Integer.parseInt(ctx.getChild(4).getText()));
        // The field joins the innermost open record when there is one. Otherwise it becomes
        // CurrentField, which is set to null when no shape matched.
        if (CurrentRecords.size()>0 && fi != null)
            CurrentRecords.get(0).add(fi);
        else
            CurrentField = fi;
    }
    
    
    @Override
    public void exitAssign(
            @NotNull org.callavik.HIPIE.antlr4.DudeParser.AssignContext ctx) {
        FieldInstance fi = null;
        // Three children are read as name, operator and value, giving a field with an assignment.
        // Any other shape yields null, which clears CurrentField when no record is open.
        if (ctx.getChildCount() == 3) {
            fi = new FieldInstance(null,ctx.getChild(0).getText());
            fi.setAssignment(ctx.getChild(2).getText());
        }
        
        if (CurrentRecords.size()>0 && fi != null)
            CurrentRecords.get(0).add(fi);
        else
            CurrentField = fi;
    }
}
