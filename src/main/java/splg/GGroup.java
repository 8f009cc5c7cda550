/*
 * Pairs a Group with its GCode entries, kept by key in insertion order.
 */
package splg;

import java.util.LinkedHashMap;
import java.util.Map;

class GGroup {
	public Group group;
	public Map<String,GCode>codes;
	
	GGroup() {
		codes=new LinkedHashMap<String,GCode>();
	}
}
