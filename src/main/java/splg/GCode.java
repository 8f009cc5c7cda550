/*
 * A case code matched to a Code of the definition, with what the case gave it: first, laterality,
 * ambExt, the case value of an AD code and the operators.
 */
package splg;

import java.util.ArrayList;
import java.util.List;

class GCode {
	public Code code;
	public boolean first;
	public String laterality;
	public boolean ambExt;
	public int value;
	public List<Operateur>operateure;
	
	GCode() {
		operateure=new ArrayList<Operateur>();
	}
}
