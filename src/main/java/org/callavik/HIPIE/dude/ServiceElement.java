/*
 * Adapts an output element to services by supplying its own visual reference and access path
 * through the CreateVR and CreateAP factory overrides. generateDatasource writes a comment line
 * naming the datasource, then hands over to generateRoxieService. The access path emits input and
 * output layouts and a FetchRows_ function once. The visual reference builds a one-row input from
 * param_ values and calls that function.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;

public class ServiceElement extends OutputElement {

	public ServiceElement() {
		super();
	}

	public ServiceElement(ParseContext pcontext) {
		super(pcontext);
	}

	@Override
	public void generateDatasource(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		o.write("// Generate code for proxy-roxie "+getDatasourceName(ci),0);
		generateRoxieService(ci,o);
	}
	public class service_visual_reference extends visual_reference {
		private static final long serialVersionUID = 1L;

		public service_visual_reference(VisualElement v, RecordInstance q, FieldInstance f,
				ContractInstance ci) {
			super(v, q, f, ci);
		}

		public service_visual_reference(VisualElement v, RecordInstance q,
				ArrayList<FieldInstance> f, ContractInstance ci) {
			super(v, q, f, ci);
		}

		@Override
		public String getFetchFilterECL(String into,ContractInstance ci) {
			String layout=a.getFetchStructureECL(ci);
			layout+=(layout.length()==0?"":"      ")+"d := ROW(TRANSFORM(InputLayout_"+a.getName();
			if (getFilter()!=null)
			{
				for(String name : getFilter()){
					layout+= ",SELF."+name+" := ";
					if (ServiceElement.this.hasOption("SCOREDSEARCH"))
						layout+="'= '+";
					layout+="param_"+name;
				}
			}
			layout+=",SELF := []));\n";
			layout+="      "+into+" := FetchRows_"+a.getName()+"(d);";
			return layout;
		}
		
	}
	public class service_access_path extends access_path {
		private static final long serialVersionUID = 1L;

		public service_access_path(visual_reference v) {
			super(v);
		}

		@Override
		public String getFetchStructureECL(ContractInstance ci) {
			if (generated) 
				return "";
			generated = true;
			String layout="SHARED InputLayout_"+getName()+" := RECORD\n";
			for(FieldInstance fi : r){
			 layout+="        "+fi.getTypeBase()+" "+fi.getName()+"{XPATH('"+fi.getName()+"')};\n";
			}
			layout+="      END;\n";
			layout+="    SHARED OutputLayout_"+getName()+" := RECORD\n";
			layout+="      InputLayout_"+getName()+";\n";
			layout+="    END;\n";
			layout+="    SHARED FetchRows_"+getName()+"(DATASET(InputLayout_"+getName()+") queries) := FUNCTION\n";
			layout+="      res := PROJECT(queries,OutputLayout_"+getName()+"); // DREA !!! MORE!!! REALLY A SOAPCALL!!!\n";
			layout+="      RETURN res;\n";
			layout+="    END;\n";
			return layout;
		}
		
	}

	@Override
	protected access_path CreateAP(
			visual_reference v) {
		return new service_access_path(v);
	}
	@Override
	protected visual_reference CreateVR(VisualElement v, RecordInstance q, ArrayList<FieldInstance> f, ContractInstance ci) {
		return new service_visual_reference(v,q,f,ci);
	}
}
