/*
 * Whether a Spitalliste holds the hospital; getCode gives 1 or 0 for the Result.
 */
package splg;

public enum ListState {
	LIST_EXISTS(1), NO_LIST_EXISTS(0);
	
	private int code;
	
	ListState(int code) {
		this.code=code;
	}
	
	public int getCode() {
		return code;
	}
}
