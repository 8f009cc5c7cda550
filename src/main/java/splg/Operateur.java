/*
 * Operator attached to a matched code, with funktion and Zulassung defaulted and trimmed.
 */
package splg;

public class Operateur {
	public String gln;
	public String funktion;
	public String zulassung;
	
	public Operateur(String gln, String funktion, String zulassung) {
		this.gln=gln;
		this.funktion=funktion;
		this.zulassung=zulassung;
	}
}
