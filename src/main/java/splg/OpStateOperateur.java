/*
 * Operator in the legacy mfz-operateur calculation, with its laterality factor (1.0 until set)
 * and its points.
 */
package splg;

public class OpStateOperateur {
	public String gln;
	private String funktion;
	private String zulassung;
	private double faktor=1.0d;
	private double punkte;
	
	public OpStateOperateur(String gln, String funktion, String zulassung) {
		this.gln=gln;
		this.funktion=funktion;
		this.zulassung=zulassung;
	}
	
	public String getFunktion() {
		return funktion;
	}
	
	public String getZulassung() {
		return zulassung;
	}
	
	public void setSeitigkeitsFaktor(double faktor) {
		this.faktor=faktor;
	}
	
	public double getFaktor() {
		return faktor;
	}
	
	public void setPunkte(double punkte) {
		this.punkte=punkte;
	}
	
	public double getPunkte() {
		return punkte;
	}
}
