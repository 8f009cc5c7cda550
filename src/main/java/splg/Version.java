/*
 * Version of the library; the licence is checked against its major number.
 */
package splg;

public class Version {
	private static final int MAJOR = 1;
	
	public static int getMajor() {
		return MAJOR;
	}
}
