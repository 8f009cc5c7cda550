/*
 * CHOP treatment of a case with its operators. ambExt "3" marks an ambulant-extern treatment;
 * beginn is yyyyMMdd[HHmm[ss]].
 */
package splg;

import java.util.ArrayList;
import java.util.List;

public class FalldatenBehandlung {
	public String code="";
	public String seitigkeit="";
	public String ambExt="";
	public String beginn="";
	public List<FalldatenOperateur>operateure=new ArrayList<FalldatenOperateur>();
}
