/*
 * Pairs a Rule with its GGroup entries by key, in insertion order.
 */
package splg;

import java.util.LinkedHashMap;
import java.util.Map;

//Zwischenstruktur, um die Regeln in Gruppen aufzugliedern
class GRule {
	public Rule rule;
	public Map<String,GGroup>groups;
	
	GRule () {
		groups=new LinkedHashMap<String,GGroup>();
	}
}
