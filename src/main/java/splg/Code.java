/*
 * Code of a group, by catalog and name. lc, mfzs and mfzo choose the passes it takes part in;
 * an AD code matches a case value in [min_value, max_value).
 */
package splg;

public class Code {
	public String name;
	public CatalogType catalogType;
	public Group group;
	public boolean lc;
	public boolean mfzs;
	public boolean mfzo;
	public boolean nnb;
	public int min_alter=-1;
	public int max_alter=-1;
	public int min_value;
	public int max_value;
}
