/*
 * The first and second operator of an LG in the legacy mfz-operateur calculation, with their
 * funktion (r1, r2) and whether they have a Zulassung (z1, z2). Either may be missing.
 */
package splg;

public class OpState {
	public OpStateOperateur primaryOp;
	public OpStateOperateur secondaryOp;
	public String r1;
	public String r2;
	public boolean z1;
	public boolean z2;
	
	public OpState(OpStateOperateur op1, OpStateOperateur op2) {
		primaryOp=op1;
		secondaryOp=op2;
	}
	
	public boolean isEmpty() {
		return !has1()&&!has2();
	}
	
	public boolean has1() {
		return primaryOp!=null;
	}
	
	public boolean has2() {
		return secondaryOp!=null;
	}
	
	public boolean hasfkt1(String f) {
		return has1()&&f.equals(primaryOp.getFunktion());
	}
	
	public boolean hasfkt2(String f) {
		return has2()&&f.equals(secondaryOp.getFunktion());
	}
	
	public void switchOperateure() {
		OpStateOperateur op=primaryOp;
		primaryOp=secondaryOp;
		secondaryOp=op;
	}
	
	public String gln1() {
		return primaryOp.gln;
	}
	
	public String gln2() {
		return secondaryOp.gln;
	}
}
