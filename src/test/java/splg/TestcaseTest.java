/*
 * Testcase text and files of a grouped case, and the year shift.
 */
package splg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestcaseTest {
	@TempDir
	File dir;
	
	@Test
	void testcaseNamesCaseResultAndLog() throws IOException {
		Grouper g=Fixture.grouper(dir);
		Falldaten fd=Fixture.fall("100", "ZH", "N20", "55.1");
		Result r=g.group(fd);
		// The testcase is text of "key: value" lines naming release, LAs, case data and result.
		// Only the WithLog variant adds log lines.
		String text=g.getTestcase(fd, r);
		assertTrue(text.contains("release: A_2023\n"));
		assertTrue(text.contains("las: BP URO1\n"));
		assertTrue(text.contains("diagnose: N20"));
		assertTrue(text.contains("behandlung: 55.1"));
		assertTrue(text.contains("splg: URO1\n"));
		assertFalse(text.contains("log: "));
		assertTrue(g.getTestcaseWithLog(fd, r).contains("log: 010 URO1       selected\n"));
	}
	
	@Test
	void writeTestcaseReplacesTokens() throws IOException {
		Grouper g=Fixture.grouper(dir);
		Falldaten fd=Fixture.fall("100", "ZH", "N20", "55.1");
		Result r=g.group(fd);
		// The {release}, {burnr} and {fallid} tokens are replaced by the case's values, giving
		// A_2023_100_F1.txt.
		g.writeTestcase(fd, r, dir+"/{release}_{burnr}_{fallid}.txt");
		assertEquals(g.getTestcase(fd, r), Files.readString(new File(dir, "A_2023_100_F1.txt").toPath()));
		g.writeTestcaseWithLog(fd, r, dir+"/log_{release}_{burnr}_{fallid}.txt");
		assertTrue(Files.readString(new File(dir, "log_A_2023_100_F1.txt").toPath()).contains("log: LACTRL:"));
		g=Grouper.create(Fixture.licence(dir, ""+Version.getMajor(), "A", "2023-2023"));
		Configurator c=Configurator.create().withDefinitionsDir(Fixture.DEF).withSpitallistenDir(Fixture.SL);
		// A Grouper set up through setConfig instead of setRelease still fills {release}.
		g.setConfig(Bereich.Akutsomatik, c.findDefinition("A_2023").get(), c.findSpitallisten("A_2023"));
		g.writeTestcase(fd, g.group(fd), dir+"/{release}_{fallid}.txt");
		assertTrue(new File(dir, "A_2023_F1.txt").exists());
	}
	
	@Test
	void yearShiftMovesDatesIntoTheReleaseYear() throws IOException {
		Grouper g=Fixture.grouper(dir);
		Falldaten fd=Fixture.fall("100", "ZH", "N20", "55.1");
		fd.austritt="20240229";
		// Without the year shift, an austritt in 2024 lies outside release 2023 and gives 99.
		assertEquals(99, g.group(fd).lactrl);
		g.setYearShift(true);
		fd.behandlungen.get(0).beginn="202402291030";
		FalldatenPatientenbewegung bew=new FalldatenPatientenbewegung();
		bew.beginn="20240110";
		fd.bewegungen.add(bew);
		Result r=g.group(fd);
		// The shift moves every date back one year. 29 February 2024 becomes 28 February 2023 with
		// its time 1030 kept, and the empty ende stays empty.
		assertEquals(-1, r.yearShiftDelta);
		assertEquals(0, r.lactrl);
		assertEquals("20230228", fd.austritt);
		assertEquals("202302281030", fd.behandlungen.get(0).beginn);
		assertEquals("20230110", bew.beginn);
		assertEquals("", bew.ende);
	}
}
