/*
 * The licence is checked on setRelease, setConfig and group.
 */
package splg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseTest {
	@TempDir
	File dir;
	
	/**
	 * The running major version as text, so the licences written below match it unless a test
	 * changes it on purpose, as the check with major plus one does.
	 */
	String major=""+Version.getMajor();
	
	/**
	 * Writes a licence for the given major, Bereiche and years into the temp dir and builds a
	 * Grouper from it, with no release chosen yet.
	 */
	Grouper grouper(String major, String bereiche, String jahre) throws IOException {
		Grouper g=Grouper.create(Fixture.licence(dir, major, bereiche, jahre));
		g.setDefdir(Fixture.DEF);
		g.setSldir(Fixture.SL);
		return g;
	}
	
	@Test
	void coveredReleaseGroups() throws IOException {
		Grouper g=grouper(major, "A", "2022-2024");
		// A_2023 lies in Bereich A and in 2022 to 2024, so setRelease passes and grouping works.
		g.setRelease("A_2023");
		assertEquals("URO1", g.group(Fixture.fall("100", "ZH", "N20", "55.1")).splg);
	}
	
	@Test
	void uncoveredReleaseIsRefused() throws IOException {
		// Each of the three is refused for one reason: Bereich P is not licensed, 2023 lies
		// outside 2024 to 2025, or the major is one too high.
		assertThrows(IllegalStateException.class, () -> grouper(major, "A", "2023-2023").setRelease("P_2023"));
		assertThrows(IllegalStateException.class, () -> grouper(major, "A,P", "2024-2025").setRelease("A_2023"));
		assertThrows(IllegalStateException.class, () -> grouper(""+(Version.getMajor()+1), "A", "2023-2023").setRelease("A_2023"));
		Configurator c=Configurator.create().withDefinitionsDir(Fixture.DEF);
		Grouper g=grouper(major, "P", "2023-2023");
		// setConfig checks the licence too: an Akutsomatik definition with a licence only for P
		// throws.
		assertThrows(IllegalStateException.class, () -> g.setConfig(Bereich.Akutsomatik, c.findDefinition("A_2023").get(), new Spitalliste()));
	}
	
	@Test
	void missingLicenceFile() {
		// A licence file that does not exist makes create throw.
		assertThrows(IOException.class, () -> Grouper.create(new File(dir, "none.lic")));
	}
}
