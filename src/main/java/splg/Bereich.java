/*
 * The three domains a release belongs to. toString gives the plain name: its first letter names
 * the files (A, P, R), the full name keys the lists given in code.
 */
package splg;

public enum Bereich {
	Akutsomatik, Psychiatrie, Rehabilitation
}
