/*
 * An SPLG definition read from JSON that mirrors SPLG, Rule, Group and Code: the names of SPLGs,
 * rules and groups are their keys, and the back references are set after reading. A .dat file is
 * gzip-compressed JSON.
 */
package splg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.google.gson.Gson;

public class SplgDefinition {
	// Z.B. "A_2023" oder "A_2017_mfzo"
	public String defVersion;
	public Map<String, SPLG>splgs=new LinkedHashMap<String, SPLG>();
	
	public static SplgDefinition load(Reader reader) {
		SplgDefinition def=new Gson().fromJson(reader, SplgDefinition.class);
		for (String sname:def.splgs.keySet()) {
			SPLG splg=def.splgs.get(sname);
			splg.name=sname;
			for (String rname:splg.rules.keySet()) {
				Rule rule=splg.rules.get(rname);
				rule.name=rname;
				rule.splg=splg;
				for (String gname:rule.groups.keySet()) {
					Group group=rule.groups.get(gname);
					group.name=gname;
					group.rule=rule;
					for (Code code:group.codes.values()) {
						code.group=group;
					}
				}
			}
		}
		return def;
	}
	
	public static SplgDefinition load(File file) throws IOException {
		try (InputStream in=new FileInputStream(file)) {
			InputStream data=file.getName().endsWith(".dat")?new GZIPInputStream(in):in;
			return load(new InputStreamReader(data, StandardCharsets.UTF_8));
		}
	}
	
	public Collection<SPLG> getAllSPLGs() {
		return splgs.values();
	}
	
	public SPLG getSPLG(String name) {
		return splgs.get(name);
	}
	
	// Das Jahr aus defVersion: "A_2023" gibt 2023
	public int getYear() {
		return Integer.parseInt(defVersion.split("_")[1]);
	}
}
