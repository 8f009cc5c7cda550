/*
 * Rule of an SPLG: it triggers when at least minGroupsRequired of its groups are fulfilled.
 * hd asks for the Hauptdiagnose in an hd group, stop_splg drops its SPLG when it triggers.
 */
package splg;

import java.util.LinkedHashMap;
import java.util.Map;

public class Rule {
	public String name;
	public SPLG splg;
	public Map<String, Group>groups=new LinkedHashMap<String, Group>();
	public int minGroupsRequired;
	public boolean hd;
	public boolean icd_only;
	public boolean needs_chop;
	public boolean stop_splg;
}
