/*
 * Group of a rule: fulfilled when the case holds at least minCodesRequired of its codes. A stop
 * group, or a stopIfHD group holding the Hauptdiagnose, discards the rule; a must group has to be
 * present.
 */
package splg;

import java.util.LinkedHashMap;
import java.util.Map;

public class Group {
	public String name;
	public Rule rule;
	public Map<String, Code>codes=new LinkedHashMap<String, Code>();
	public int minCodesRequired;
	public boolean hdGroup;
	public boolean needsBilateral;
	public boolean stop;
	public boolean stopIfHD;
	public boolean mustGroup;
}
