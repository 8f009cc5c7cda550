/*
 * Result of grouping one case: SPLG, LGs, QUER-LGs, mfz entries, the operators' points per GLN
 * and LG, the LA control code with its codes, and the errors and warnings.
 */
package splg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Result {
	public String fallid;
	// Status der Spitalliste (ListState.getCode)
	public int status;
	public String zusatz="";
	public String defversion="";
	public String splg="";
	public String splg_raw="";
	public List<String>lgs=new ArrayList<String>();
	public List<String>quer=new ArrayList<String>();
	public List<String>mfzs=new ArrayList<String>();
	public List<String>mfzo=new ArrayList<String>();
	// Punkte der Operateure: GLN -> LG -> Punkte
	public Map<String, Map<String, Double>>punkte=new LinkedHashMap<String, Map<String, Double>>();
	public int lactrl;
	public List<String>lactrlcodes=new ArrayList<String>();
	public int slst;
	public List<ErrorCode>errorcode=new ArrayList<ErrorCode>();
	public List<String>spitallisten=new ArrayList<String>();
	public int yearShiftDelta;
	
	public Result(String fallid, int status) {
		this.fallid=fallid;
		this.status=status;
	}
	
	// Setzt die Punkte des Operateurs für das LG
	public void addPoints(String gln, String lg, double p) {
		punkte.computeIfAbsent(gln, k -> new LinkedHashMap<String, Double>()).put(lg, p);
	}
	
	// Zählt die Punkte zu denen des Operateurs für das LG hinzu
	public void sumPoints(String gln, String lg, double p) {
		punkte.computeIfAbsent(gln, k -> new LinkedHashMap<String, Double>()).merge(lg, p, Double::sum);
	}
}
