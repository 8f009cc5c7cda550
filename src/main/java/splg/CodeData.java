/*
 * Mutable holder for a code's operators, laterality, and the ambExt and first flags.
 */
package splg;

import java.util.ArrayList;
import java.util.List;

class CodeData {
	public List<FalldatenOperateur>operateure;
	public String laterality;
	public boolean ambExt;
	public boolean first;
	
	CodeData() {
		operateure=new ArrayList<FalldatenOperateur>();
	}
}
