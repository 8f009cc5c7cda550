/*
 * One SPLG of a definition with its rules. The lowest priority number wins the selection; quer
 * and avs SPLGs are never selected. Age bounds of -1 are not set, and validFrom and validTo
 * ("MMdd") limit it to part of the year.
 */
package splg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SPLG {
	public String name;
	public String display;
	public int priority;
	public boolean quer;
	public boolean avs;
	// SPLGs, neben denen diese nicht vergeben wird
	public List<String>excludes=new ArrayList<String>();
	public double mfz_spital;
	public double mfz_operateur;
	public int min_alter=-1;
	public int max_alter=-1;
	public boolean icd_only;
	public String validFrom="0101";
	public String validTo="1231";
	public Map<String, Rule>rules=new LinkedHashMap<String, Rule>();
}
