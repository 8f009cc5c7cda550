/*
 * Error ("e") or warning ("w") of a grouping with its number, printed as e.g. "e1001" or "w32".
 */
package splg;

public class ErrorCode {
	public String type;
	public int code;
	
	public ErrorCode(String type, int code) {
		this.type=type;
		this.code=code;
	}
	
	public String toString() {
		return type+code;
	}
}
