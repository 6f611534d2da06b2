package org.callavik.HIPIE.antlr4;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link DudeParser}.
 */
public interface DudeListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link DudeParser#ecloutput_decl}.
	 * @param ctx the parse tree
	 */
	void enterEcloutput_decl(@NotNull DudeParser.Ecloutput_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#ecloutput_decl}.
	 * @param ctx the parse tree
	 */
	void exitEcloutput_decl(@NotNull DudeParser.Ecloutput_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#assign}.
	 * @param ctx the parse tree
	 */
	void enterAssign(@NotNull DudeParser.AssignContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#assign}.
	 * @param ctx the parse tree
	 */
	void exitAssign(@NotNull DudeParser.AssignContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#output_options}.
	 * @param ctx the parse tree
	 */
	void enterOutput_options(@NotNull DudeParser.Output_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#output_options}.
	 * @param ctx the parse tree
	 */
	void exitOutput_options(@NotNull DudeParser.Output_optionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#resource_section}.
	 * @param ctx the parse tree
	 */
	void enterResource_section(@NotNull DudeParser.Resource_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#resource_section}.
	 * @param ctx the parse tree
	 */
	void exitResource_section(@NotNull DudeParser.Resource_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#enum_decl}.
	 * @param ctx the parse tree
	 */
	void enterEnum_decl(@NotNull DudeParser.Enum_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#enum_decl}.
	 * @param ctx the parse tree
	 */
	void exitEnum_decl(@NotNull DudeParser.Enum_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#function}.
	 * @param ctx the parse tree
	 */
	void enterFunction(@NotNull DudeParser.FunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#function}.
	 * @param ctx the parse tree
	 */
	void exitFunction(@NotNull DudeParser.FunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#inputDataset}.
	 * @param ctx the parse tree
	 */
	void enterInputDataset(@NotNull DudeParser.InputDatasetContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#inputDataset}.
	 * @param ctx the parse tree
	 */
	void exitInputDataset(@NotNull DudeParser.InputDatasetContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#value_list}.
	 * @param ctx the parse tree
	 */
	void enterValue_list(@NotNull DudeParser.Value_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#value_list}.
	 * @param ctx the parse tree
	 */
	void exitValue_list(@NotNull DudeParser.Value_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visualization}.
	 * @param ctx the parse tree
	 */
	void enterVisualization(@NotNull DudeParser.VisualizationContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visualization}.
	 * @param ctx the parse tree
	 */
	void exitVisualization(@NotNull DudeParser.VisualizationContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#generate_section}.
	 * @param ctx the parse tree
	 */
	void enterGenerate_section(@NotNull DudeParser.Generate_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#generate_section}.
	 * @param ctx the parse tree
	 */
	void exitGenerate_section(@NotNull DudeParser.Generate_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(@NotNull DudeParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(@NotNull DudeParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#permissions}.
	 * @param ctx the parse tree
	 */
	void enterPermissions(@NotNull DudeParser.PermissionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#permissions}.
	 * @param ctx the parse tree
	 */
	void exitPermissions(@NotNull DudeParser.PermissionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#vis_basis_qualifiers}.
	 * @param ctx the parse tree
	 */
	void enterVis_basis_qualifiers(@NotNull DudeParser.Vis_basis_qualifiersContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#vis_basis_qualifiers}.
	 * @param ctx the parse tree
	 */
	void exitVis_basis_qualifiers(@NotNull DudeParser.Vis_basis_qualifiersContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#base_prop}.
	 * @param ctx the parse tree
	 */
	void enterBase_prop(@NotNull DudeParser.Base_propContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#base_prop}.
	 * @param ctx the parse tree
	 */
	void exitBase_prop(@NotNull DudeParser.Base_propContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#outputSimple}.
	 * @param ctx the parse tree
	 */
	void enterOutputSimple(@NotNull DudeParser.OutputSimpleContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#outputSimple}.
	 * @param ctx the parse tree
	 */
	void exitOutputSimple(@NotNull DudeParser.OutputSimpleContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#input_section}.
	 * @param ctx the parse tree
	 */
	void enterInput_section(@NotNull DudeParser.Input_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#input_section}.
	 * @param ctx the parse tree
	 */
	void exitInput_section(@NotNull DudeParser.Input_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#resource_option}.
	 * @param ctx the parse tree
	 */
	void enterResource_option(@NotNull DudeParser.Resource_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#resource_option}.
	 * @param ctx the parse tree
	 */
	void exitResource_option(@NotNull DudeParser.Resource_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_options}.
	 * @param ctx the parse tree
	 */
	void enterVisual_options(@NotNull DudeParser.Visual_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_options}.
	 * @param ctx the parse tree
	 */
	void exitVisual_options(@NotNull DudeParser.Visual_optionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#assign_list}.
	 * @param ctx the parse tree
	 */
	void enterAssign_list(@NotNull DudeParser.Assign_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#assign_list}.
	 * @param ctx the parse tree
	 */
	void exitAssign_list(@NotNull DudeParser.Assign_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#nest_basis_qualifier}.
	 * @param ctx the parse tree
	 */
	void enterNest_basis_qualifier(@NotNull DudeParser.Nest_basis_qualifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#nest_basis_qualifier}.
	 * @param ctx the parse tree
	 */
	void exitNest_basis_qualifier(@NotNull DudeParser.Nest_basis_qualifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#permission}.
	 * @param ctx the parse tree
	 */
	void enterPermission(@NotNull DudeParser.PermissionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#permission}.
	 * @param ctx the parse tree
	 */
	void exitPermission(@NotNull DudeParser.PermissionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#inputSimple}.
	 * @param ctx the parse tree
	 */
	void enterInputSimple(@NotNull DudeParser.InputSimpleContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#inputSimple}.
	 * @param ctx the parse tree
	 */
	void exitInputSimple(@NotNull DudeParser.InputSimpleContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#link_option}.
	 * @param ctx the parse tree
	 */
	void enterLink_option(@NotNull DudeParser.Link_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#link_option}.
	 * @param ctx the parse tree
	 */
	void exitLink_option(@NotNull DudeParser.Link_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#token_list}.
	 * @param ctx the parse tree
	 */
	void enterToken_list(@NotNull DudeParser.Token_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#token_list}.
	 * @param ctx the parse tree
	 */
	void exitToken_list(@NotNull DudeParser.Token_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#integrate_section}.
	 * @param ctx the parse tree
	 */
	void enterIntegrate_section(@NotNull DudeParser.Integrate_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#integrate_section}.
	 * @param ctx the parse tree
	 */
	void exitIntegrate_section(@NotNull DudeParser.Integrate_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#nested_dataset_decl}.
	 * @param ctx the parse tree
	 */
	void enterNested_dataset_decl(@NotNull DudeParser.Nested_dataset_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#nested_dataset_decl}.
	 * @param ctx the parse tree
	 */
	void exitNested_dataset_decl(@NotNull DudeParser.Nested_dataset_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#output_option}.
	 * @param ctx the parse tree
	 */
	void enterOutput_option(@NotNull DudeParser.Output_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#output_option}.
	 * @param ctx the parse tree
	 */
	void exitOutput_option(@NotNull DudeParser.Output_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#vis_basis}.
	 * @param ctx the parse tree
	 */
	void enterVis_basis(@NotNull DudeParser.Vis_basisContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#vis_basis}.
	 * @param ctx the parse tree
	 */
	void exitVis_basis(@NotNull DudeParser.Vis_basisContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#program}.
	 * @param ctx the parse tree
	 */
	void enterProgram(@NotNull DudeParser.ProgramContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#program}.
	 * @param ctx the parse tree
	 */
	void exitProgram(@NotNull DudeParser.ProgramContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#contract_instance}.
	 * @param ctx the parse tree
	 */
	void enterContract_instance(@NotNull DudeParser.Contract_instanceContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#contract_instance}.
	 * @param ctx the parse tree
	 */
	void exitContract_instance(@NotNull DudeParser.Contract_instanceContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#custom_permission_level}.
	 * @param ctx the parse tree
	 */
	void enterCustom_permission_level(@NotNull DudeParser.Custom_permission_levelContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#custom_permission_level}.
	 * @param ctx the parse tree
	 */
	void exitCustom_permission_level(@NotNull DudeParser.Custom_permission_levelContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#inputtype_option}.
	 * @param ctx the parse tree
	 */
	void enterInputtype_option(@NotNull DudeParser.Inputtype_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#inputtype_option}.
	 * @param ctx the parse tree
	 */
	void exitInputtype_option(@NotNull DudeParser.Inputtype_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#field_decl}.
	 * @param ctx the parse tree
	 */
	void enterField_decl(@NotNull DudeParser.Field_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#field_decl}.
	 * @param ctx the parse tree
	 */
	void exitField_decl(@NotNull DudeParser.Field_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#composition_header}.
	 * @param ctx the parse tree
	 */
	void enterComposition_header(@NotNull DudeParser.Composition_headerContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#composition_header}.
	 * @param ctx the parse tree
	 */
	void exitComposition_header(@NotNull DudeParser.Composition_headerContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#input_options}.
	 * @param ctx the parse tree
	 */
	void enterInput_options(@NotNull DudeParser.Input_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#input_options}.
	 * @param ctx the parse tree
	 */
	void exitInput_options(@NotNull DudeParser.Input_optionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_section}.
	 * @param ctx the parse tree
	 */
	void enterVisual_section(@NotNull DudeParser.Visual_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_section}.
	 * @param ctx the parse tree
	 */
	void exitVisual_section(@NotNull DudeParser.Visual_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#outfield_decl}.
	 * @param ctx the parse tree
	 */
	void enterOutfield_decl(@NotNull DudeParser.Outfield_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#outfield_decl}.
	 * @param ctx the parse tree
	 */
	void exitOutfield_decl(@NotNull DudeParser.Outfield_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#formfield_option}.
	 * @param ctx the parse tree
	 */
	void enterFormfield_option(@NotNull DudeParser.Formfield_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#formfield_option}.
	 * @param ctx the parse tree
	 */
	void exitFormfield_option(@NotNull DudeParser.Formfield_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_section_options}.
	 * @param ctx the parse tree
	 */
	void enterVisual_section_options(@NotNull DudeParser.Visual_section_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_section_options}.
	 * @param ctx the parse tree
	 */
	void exitVisual_section_options(@NotNull DudeParser.Visual_section_optionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#inputtype_options}.
	 * @param ctx the parse tree
	 */
	void enterInputtype_options(@NotNull DudeParser.Inputtype_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#inputtype_options}.
	 * @param ctx the parse tree
	 */
	void exitInputtype_options(@NotNull DudeParser.Inputtype_optionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#category_type_list}.
	 * @param ctx the parse tree
	 */
	void enterCategory_type_list(@NotNull DudeParser.Category_type_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#category_type_list}.
	 * @param ctx the parse tree
	 */
	void exitCategory_type_list(@NotNull DudeParser.Category_type_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#output_section}.
	 * @param ctx the parse tree
	 */
	void enterOutput_section(@NotNull DudeParser.Output_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#output_section}.
	 * @param ctx the parse tree
	 */
	void exitOutput_section(@NotNull DudeParser.Output_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_customoption}.
	 * @param ctx the parse tree
	 */
	void enterVisual_customoption(@NotNull DudeParser.Visual_customoptionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_customoption}.
	 * @param ctx the parse tree
	 */
	void exitVisual_customoption(@NotNull DudeParser.Visual_customoptionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#resource_value}.
	 * @param ctx the parse tree
	 */
	void enterResource_value(@NotNull DudeParser.Resource_valueContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#resource_value}.
	 * @param ctx the parse tree
	 */
	void exitResource_value(@NotNull DudeParser.Resource_valueContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#qfunction}.
	 * @param ctx the parse tree
	 */
	void enterQfunction(@NotNull DudeParser.QfunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#qfunction}.
	 * @param ctx the parse tree
	 */
	void exitQfunction(@NotNull DudeParser.QfunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#custom_value}.
	 * @param ctx the parse tree
	 */
	void enterCustom_value(@NotNull DudeParser.Custom_valueContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#custom_value}.
	 * @param ctx the parse tree
	 */
	void exitCustom_value(@NotNull DudeParser.Custom_valueContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#inputGroup}.
	 * @param ctx the parse tree
	 */
	void enterInputGroup(@NotNull DudeParser.InputGroupContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#inputGroup}.
	 * @param ctx the parse tree
	 */
	void exitInputGroup(@NotNull DudeParser.InputGroupContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#generateSALT}.
	 * @param ctx the parse tree
	 */
	void enterGenerateSALT(@NotNull DudeParser.GenerateSALTContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#generateSALT}.
	 * @param ctx the parse tree
	 */
	void exitGenerateSALT(@NotNull DudeParser.GenerateSALTContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#input_option}.
	 * @param ctx the parse tree
	 */
	void enterInput_option(@NotNull DudeParser.Input_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#input_option}.
	 * @param ctx the parse tree
	 */
	void exitInput_option(@NotNull DudeParser.Input_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#OutputService2}.
	 * @param ctx the parse tree
	 */
	void enterOutputService2(@NotNull DudeParser.OutputService2Context ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#OutputService2}.
	 * @param ctx the parse tree
	 */
	void exitOutputService2(@NotNull DudeParser.OutputService2Context ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#OutputService1}.
	 * @param ctx the parse tree
	 */
	void enterOutputService1(@NotNull DudeParser.OutputService1Context ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#OutputService1}.
	 * @param ctx the parse tree
	 */
	void exitOutputService1(@NotNull DudeParser.OutputService1Context ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#resource_options}.
	 * @param ctx the parse tree
	 */
	void enterResource_options(@NotNull DudeParser.Resource_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#resource_options}.
	 * @param ctx the parse tree
	 */
	void exitResource_options(@NotNull DudeParser.Resource_optionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#output_base}.
	 * @param ctx the parse tree
	 */
	void enterOutput_base(@NotNull DudeParser.Output_baseContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#output_base}.
	 * @param ctx the parse tree
	 */
	void exitOutput_base(@NotNull DudeParser.Output_baseContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#eclfield_type}.
	 * @param ctx the parse tree
	 */
	void enterEclfield_type(@NotNull DudeParser.Eclfield_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#eclfield_type}.
	 * @param ctx the parse tree
	 */
	void exitEclfield_type(@NotNull DudeParser.Eclfield_typeContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_option}.
	 * @param ctx the parse tree
	 */
	void enterVisual_option(@NotNull DudeParser.Visual_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_option}.
	 * @param ctx the parse tree
	 */
	void exitVisual_option(@NotNull DudeParser.Visual_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#generateInline}.
	 * @param ctx the parse tree
	 */
	void enterGenerateInline(@NotNull DudeParser.GenerateInlineContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#generateInline}.
	 * @param ctx the parse tree
	 */
	void exitGenerateInline(@NotNull DudeParser.GenerateInlineContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_section_option}.
	 * @param ctx the parse tree
	 */
	void enterVisual_section_option(@NotNull DudeParser.Visual_section_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_section_option}.
	 * @param ctx the parse tree
	 */
	void exitVisual_section_option(@NotNull DudeParser.Visual_section_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#vis_filter}.
	 * @param ctx the parse tree
	 */
	void enterVis_filter(@NotNull DudeParser.Vis_filterContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#vis_filter}.
	 * @param ctx the parse tree
	 */
	void exitVis_filter(@NotNull DudeParser.Vis_filterContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_multival}.
	 * @param ctx the parse tree
	 */
	void enterVisual_multival(@NotNull DudeParser.Visual_multivalContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_multival}.
	 * @param ctx the parse tree
	 */
	void exitVisual_multival(@NotNull DudeParser.Visual_multivalContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#category_type}.
	 * @param ctx the parse tree
	 */
	void enterCategory_type(@NotNull DudeParser.Category_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#category_type}.
	 * @param ctx the parse tree
	 */
	void exitCategory_type(@NotNull DudeParser.Category_typeContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#OutputDataset1}.
	 * @param ctx the parse tree
	 */
	void enterOutputDataset1(@NotNull DudeParser.OutputDataset1Context ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#OutputDataset1}.
	 * @param ctx the parse tree
	 */
	void exitOutputDataset1(@NotNull DudeParser.OutputDataset1Context ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#OutputDataset2}.
	 * @param ctx the parse tree
	 */
	void enterOutputDataset2(@NotNull DudeParser.OutputDataset2Context ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#OutputDataset2}.
	 * @param ctx the parse tree
	 */
	void exitOutputDataset2(@NotNull DudeParser.OutputDataset2Context ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#custom_section}.
	 * @param ctx the parse tree
	 */
	void enterCustom_section(@NotNull DudeParser.Custom_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#custom_section}.
	 * @param ctx the parse tree
	 */
	void exitCustom_section(@NotNull DudeParser.Custom_sectionContext ctx);
}
