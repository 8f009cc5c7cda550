/*
 * ICD diagnosis of a case; the first one is the Hauptdiagnose, whose zusatz counts as a code too.
 */
package splg;

public class FalldatenDiagnose {
	public String code="";
	public String seitigkeit="";
	public String zusatz="";
}
