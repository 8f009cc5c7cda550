/*
 * Licence of the grouper, read from a file issued for it. The file holds key=value lines:
 *   licensee=<name>
 *   major=<major version it is issued for>
 *   bereiche=<letters among A, P, R, comma-separated>
 *   jahre=<first-last year of the definitions it covers, such as 2023-2025>
 * check refuses what the licence does not cover.
 */
package splg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class GrouperLicense {
	private String licensee;
	private int major;
	private List<String>bereiche;
	private int vonJahr;
	private int bisJahr;
	
	public GrouperLicense(File dat) throws IOException {
		Properties p=new Properties();
		try (Reader reader=new InputStreamReader(new FileInputStream(dat), StandardCharsets.UTF_8)) {
			p.load(reader);
		}
		try {
			licensee=p.getProperty("licensee");
			major=Integer.parseInt(p.getProperty("major").trim());
			bereiche=Arrays.asList(p.getProperty("bereiche").replace(" ", "").split(","));
			String jahre[]=p.getProperty("jahre").trim().split("-");
			vonJahr=Integer.parseInt(jahre[0]);
			bisJahr=Integer.parseInt(jahre[jahre.length-1]);
		} catch (RuntimeException ex) {
			throw new IOException("Invalid license file "+dat, ex);
		}
	}
	
	public void check(int major, Bereich bereich, SplgDefinition def) {
		if (major!=this.major) {
			throw new IllegalStateException("License of "+licensee+" is not valid for major version "+major);
		}
		if (!bereiche.contains(bereich.toString().substring(0,1))) {
			throw new IllegalStateException("License of "+licensee+" does not cover "+bereich);
		}
		int jahr=def.getYear();
		if (jahr<vonJahr||jahr>bisJahr) {
			throw new IllegalStateException("License of "+licensee+" does not cover the year "+jahr);
		}
	}
}
