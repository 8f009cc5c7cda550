/*
 * Movement of a patient; art "1" with a burnr is an episode in that hospital from beginn to ende.
 */
package splg;

public class FalldatenPatientenbewegung {
	public String art="";
	public String burnr="";
	public String beginn="";
	public String ende="";
}
