/*
 * Case record to group: hospital, patient values, diagnoses, treatments and movements. Strings
 * start empty and lists empty, since the Grouper reads them without null checks. Dates are
 * yyyyMMdd and may carry a time.
 */
package splg;

import java.util.ArrayList;
import java.util.List;

public class Falldaten {
	public String fallid="";
	public String burnr="";
	public String plz="";
	public String standort="";
	public String wohnkanton="";
	public String austritt="";
	public String zusatz="";
	// Alter in Jahren und Tagen
	public String agey="";
	public String aged="";
	// Schwangerschaftswoche, Geburtsgewicht, Dauer der mechanischen Beatmung
	public String ssw="";
	public String ggw="";
	public String dmb="";
	public String freiwilligkeit="";
	public List<FalldatenDiagnose>diagnosen=new ArrayList<FalldatenDiagnose>();
	public List<FalldatenBehandlung>behandlungen=new ArrayList<FalldatenBehandlung>();
	public List<FalldatenPatientenbewegung>bewegungen=new ArrayList<FalldatenPatientenbewegung>();
}
