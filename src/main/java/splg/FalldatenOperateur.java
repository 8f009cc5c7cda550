/*
 * Operator of a treatment: GLN, funktion ("1" first, "2" second operator) and Zulassung ("1" has
 * one).
 */
package splg;

public class FalldatenOperateur {
	public String gln="";
	public String funktion="";
	public String zulassung="";
}
