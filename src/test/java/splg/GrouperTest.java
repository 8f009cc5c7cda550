/*
 * Grouping jobs through Grouper: SPLG, LGs, mfz values, LA control code, caches and log, then the
 * rules of the definition.
 */
package splg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test sets g itself, and the expected LGs and codes depend on the definitions and
 * Spitallisten under src/test/resources.
 */
class GrouperTest {
	@TempDir
	File dir;
	
	Grouper g;
	
	List<String> lgs(Falldaten fd) {
		return g.group(fd).lgs;
	}
	
	Falldaten fall(String... codes) {
		return Fixture.fall("100", "ZH", codes);
	}
	
	/**
	 * Changes the last treatment added. Repeated calls on the same case keep adding operators to
	 * that treatment, as mfzOperateurLegacy relies on.
	 */
	FalldatenBehandlung operiert(Falldaten fd, String seitigkeit, FalldatenOperateur... ops) {
		FalldatenBehandlung b=fd.behandlungen.get(fd.behandlungen.size()-1);
		b.seitigkeit=seitigkeit;
		b.operateure.addAll(List.of(ops));
		return b;
	}
	
	/**
	 * N20 alone falls back to BP with warning w32, and an empty case gives e1001 with lactrl 99.
	 * On the same Grouper the release P_2023, which the fixture licence covers, gives NONE for
	 * that case.
	 */
	@Test
	void splgLgsAndQuer() throws IOException {
		g=Fixture.grouper(dir);
		Result r=g.group(fall("C50", "20.1", "55.1"));
		assertEquals("URO1", r.splg);
		assertEquals("URO1", r.splg_raw);
		assertEquals(List.of("URO1", "HNO1"), r.lgs);
		assertEquals(List.of("QUER1"), r.quer);
		r=g.group(fall("C51", "55.1", "55.2"));
		assertEquals(List.of("URO1"), r.lgs);
		assertEquals(List.of("QUER2"), r.quer);
		r=g.group(fall("N20"));
		assertEquals("BP", r.splg);
		assertEquals("[w32]", r.errorcode.toString());
		r=g.group(fall());
		assertEquals("[e1001]", r.errorcode.toString());
		assertEquals(99, r.lactrl);
		g.setRelease("P_2023");
		assertEquals("NONE", g.group(fall("N20")).splg);
	}
	
	/**
	 * STP1 is an LG of the case but is expected to be absent from mfzs.
	 */
	@Test
	void mfzSpital() throws IOException {
		g=Fixture.grouper(dir);
		Result r=g.group(fall("N20", "55.1", "20.1", "41.1"));
		assertEquals(List.of("URO1", "HNO1", "STP1"), r.lgs);
		assertEquals(List.of("URO1", "HNO1"), r.mfzs);
	}
	
	/**
	 * Worked points for HNO1: a lone first operator with Zulassung gets 1.0, and a second operator
	 * on the same treatment splits it 0.5 and 0.5. Without Zulassung the first gets 0.0 and the
	 * second 1.0. Seitigkeit "0" puts HNO1 into mfzo and doubles the points to 2.0.
	 */
	@Test
	void mfzOperateurLegacy() throws IOException {
		g=Fixture.grouper(dir);
		Falldaten fd=fall("N20", "20.1");
		operiert(fd, "1", Fixture.operateur("111", "1", "1"));
		assertEquals(Map.of("111", Map.of("HNO1", 1.0)), g.group(fd).punkte);
		operiert(fd, "1", Fixture.operateur("222", "2", "1"));
		assertEquals(Map.of("111", Map.of("HNO1", 0.5), "222", Map.of("HNO1", 0.5)), g.group(fd).punkte);
		fd=fall("N20", "20.1");
		operiert(fd, "1", Fixture.operateur("111", "1", "0"), Fixture.operateur("222", "2", "1"));
		assertEquals(Map.of("111", Map.of("HNO1", 0.0), "222", Map.of("HNO1", 1.0)), g.group(fd).punkte);
		// An operator without GLN beside one of equal funktion and Zulassung is left out
		fd=fall("N20", "20.1");
		operiert(fd, "1", Fixture.operateur("111", "1", "1"), Fixture.operateur(null, "1", "1"));
		assertEquals(Map.of("111", Map.of("HNO1", 1.0)), g.group(fd).punkte);
		fd=fall("N20", "20.1");
		operiert(fd, "0", Fixture.operateur("111", "1", "1"));
		Result r=g.group(fd);
		assertEquals(List.of("HNO1"), r.mfzo);
		assertEquals(Map.of("111", Map.of("HNO1", 2.0)), r.punkte);
	}
	
	/**
	 * The definition renamed to A_9999 is given directly through setConfig. The result must report
	 * that version, and the licence range up to 9999 must admit it.
	 */
	@Test
	void mfzOperateurPerDayWithSetConfig() throws IOException {
		g=Grouper.create(Fixture.licence(dir, ""+Version.getMajor(), "A", "2023-9999"));
		Configurator c=Configurator.create().withDefinitionsDir(Fixture.DEF).withSpitallistenDir(Fixture.SL);
		SplgDefinition def=c.findDefinition("A_2023").get();
		def.defVersion="A_9999";
		g.setConfig(Bereich.Akutsomatik, def, c.findSpitallisten("A_2023"));
		Falldaten fd=fall("N20", "20.1", "20.1");
		operiert(fd, "0", Fixture.operateur("111", "1", "1"), Fixture.operateur("333", "1", "0"));
		fd.behandlungen.get(0).operateure.addAll(List.of(Fixture.operateur("111", "1", "0"), Fixture.operateur("222", "2", "1")));
		// Moves the second treatment to the next day, with a time given as HHmm. The expected sums
		// then add over both treatments: 111, on both, gets 4.0, while 222 and 333, each on one,
		// get 2.0.
		fd.behandlungen.get(1).beginn="202308111200";
		Result r=g.group(fd);
		assertEquals("A_9999", r.defversion);
		assertEquals(Map.of("111", Map.of("HNO1", 4.0), "222", Map.of("HNO1", 2.0), "333", Map.of("HNO1", 2.0)), r.punkte);
	}
	
	/**
	 * A C50 case gives 31 with C50 as its code. Beside N20 both C50 and C51 are listed in case
	 * order, and age 10 gives 50 with the code "age16".
	 */
	@Test
	void lactrlQuerAndChild() throws IOException {
		g=Fixture.grouper(dir);
		Result r=g.group(fall("C50", "55.1"));
		assertEquals(31, r.lactrl);
		assertEquals(List.of("C50"), r.lactrlcodes);
		assertEquals(List.of("C50", "C51"), g.group(fall("N20", "C50", "C51", "55.1")).lactrlcodes);
		Falldaten fd=fall("N20", "55.1");
		fd.agey="10";
		r=g.group(fd);
		assertEquals(50, r.lactrl);
		assertEquals(List.of("age16"), r.lactrlcodes);
	}
	
	/**
	 * 41.1 gives 40 and names that code. A movement of art "1" to hospital 400 from 9 to 12
	 * August, around the treatment on 10 August, also gives 40, naming 55.1.
	 */
	@Test
	void lactrlOtherSplgAndEpisodes() throws IOException {
		g=Fixture.grouper(dir);
		Result r=g.group(fall("N20", "55.1", "41.1"));
		assertEquals(40, r.lactrl);
		assertEquals(List.of("41.1"), r.lactrlcodes);
		Falldaten fd=fall("N20", "55.1");
		FalldatenPatientenbewegung bew=new FalldatenPatientenbewegung();
		bew.art="1";
		bew.burnr="400";
		bew.beginn="20230809";
		bew.ende="20230812";
		fd.bewegungen.add(bew);
		r=g.group(fd);
		assertEquals(40, r.lactrl);
		assertEquals(List.of("55.1"), r.lactrlcodes);
	}
	
	/**
	 * Hospitals 200 and 300 give the codes 41 and 42, each naming the treatment that caused it.
	 */
	@Test
	void lactrlBpeList() throws IOException {
		g=Fixture.grouper(dir);
		Result r=g.group(Fixture.fall("200", "ZH", "N20", "99.1"));
		assertEquals(41, r.lactrl);
		assertEquals(List.of("99.1"), r.lactrlcodes);
		r=g.group(Fixture.fall("300", "ZH", "N20", "55.1", "99.2"));
		assertEquals(42, r.lactrl);
		assertEquals(List.of("99.2"), r.lactrlcodes);
	}
	
	/**
	 * Although the case's wohnkanton is ZH, the override BE decides the list: lactrl 0 with slst
	 * 1.
	 */
	@Test
	void kantonOverrideChoosesTheList() throws IOException {
		g=Fixture.grouper(dir);
		g.setKantonOverride("BE");
		Result r=g.group(fall("N20", "20.1"));
		assertEquals(0, r.lactrl);
		assertEquals(1, r.slst);
	}
	
	/**
	 * The ZH list copied in after the first run stays unseen through a new setRelease, because the
	 * lists are cached, and is only read after clearCache. After clearDefinitions the definitions
	 * directory is set again before setRelease, and after clearSpitallisten lactrl is expected
	 * back at 99 although the ZH file is still in sldir.
	 */
	@Test
	void clearedCachesReadChangedFiles() throws IOException {
		File defdir=new File(dir, "def");
		File sldir=new File(dir, "sl");
		defdir.mkdir();
		sldir.mkdir();
		Files.copy(new File(Fixture.DEF, "def_A_2023_1.json").toPath(), new File(defdir, "def_A_2023_1.json").toPath());
		g=Grouper.create(Fixture.licence(dir, ""+Version.getMajor(), "A", "2023-2023"));
		g.setDefdir(defdir);
		g.setSldir(sldir);
		g.setRelease("A_2023");
		assertEquals(99, g.group(fall("N20", "55.1")).lactrl);
		Files.copy(new File(Fixture.SL, "SL_A_2023_1_ZH.json").toPath(), new File(sldir, "SL_A_2023_1_ZH.json").toPath());
		g.setRelease("A_2023");
		assertEquals(99, g.group(fall("N20", "55.1")).lactrl);
		g.clearCache();
		g.setRelease("A_2023");
		assertEquals(0, g.group(fall("N20", "55.1")).lactrl);
		Files.writeString(new File(defdir, "def_A_2023_2.json").toPath(), "{\"defVersion\": \"A_2023_2\"}");
		g.clearDefinitions();
		g.setDefdir(defdir);
		g.setRelease("A_2023");
		assertEquals("A_2023_2", g.group(fall("N20", "55.1")).defversion);
		g.clearSpitallisten();
		g.setRelease("A_2023");
		assertEquals(99, g.group(fall("N20", "55.1")).lactrl);
	}
	
	@Test
	void detailsLogShowsPassesAndSelection() throws IOException {
		g=Fixture.grouper(dir);
		g.group(fall("N20", "55.1"));
		List<String> log=g.getDetailsLog();
		// The lines are compared as exact strings, so any change to spacing or column width in the
		// log format breaks this test.
		for (String line:new String[] {"SPLG:", "MFZS:", "MFZO:", "LACTRL:", "++ URO1 R1 groups-required=1 hd=false", "010 URO1       selected", " 0:   selected"}) {
			assertTrue(log.contains(line), line);
		}
	}
	
	/**
	 * Ages 15 and 65 fall outside ALT1 while 16 is inside. With agey 0, aged 28 is still NEO1 and
	 * 29 is not.
	 */
	@Test
	void ageBoundsInYearsAndNewbornDays() throws IOException {
		g=Fixture.grouper(dir);
		Falldaten fd=fall("N20", "30.1", "30.2");
		fd.agey="15";
		assertEquals(List.of("BP"), lgs(fd));
		fd.agey="16";
		assertEquals(List.of("ALT1"), lgs(fd));
		fd.agey="65";
		assertEquals(List.of("BP"), lgs(fd));
		fd.agey="0";
		fd.aged="28";
		assertEquals(List.of("NEO1"), lgs(fd));
		fd.aged="29";
		assertEquals(List.of("BP"), lgs(fd));
	}
	
	/**
	 * I70 gives GEF1 only as Hauptdiagnose, and 40.1 needs M16 as Hauptdiagnose. An added S01
	 * drops STP1, and S02 only allows SIH1 when it is not the Hauptdiagnose.
	 */
	@Test
	void hdMustStopAndStopIfHdGroups() throws IOException {
		g=Fixture.grouper(dir);
		assertEquals(List.of("GEF1"), lgs(fall("I70")));
		assertEquals(List.of("BP"), lgs(fall("N20", "I70")));
		assertEquals(List.of("BP"), lgs(fall("N20", "40.1")));
		assertEquals(List.of("MUS1"), lgs(fall("M16", "40.1")));
		assertEquals(List.of("STP1"), lgs(fall("N20", "41.1")));
		assertEquals(List.of("BP"), lgs(fall("N20", "S01", "41.1")));
		assertEquals(List.of("SIH1"), lgs(fall("N20", "S02", "42.1")));
		assertEquals(List.of("BP"), lgs(fall("S02", "42.1")));
		assertEquals(List.of("SIH1"), lgs(fall("N20", "45.1")));
	}
	
	/**
	 * One treatment with seitigkeit "1" is not enough; two 43.1 treatments with seitigkeit "1" and
	 * "2" give BIL1.
	 */
	@Test
	void needsBilateral() throws IOException {
		g=Fixture.grouper(dir);
		Falldaten fd=fall("N20", "43.1");
		operiert(fd, "1");
		assertEquals(List.of("BP"), lgs(fd));
		fd=fall("N20", "43.1", "43.1");
		operiert(fd, "2");
		fd.behandlungen.get(0).seitigkeit="1";
		assertEquals(List.of("BIL1"), lgs(fd));
	}
	
	/**
	 * E10 alone gives ICD1 but yields to URO1 once a treatment exists. E11 gives NCH1 only
	 * together with a CHOP code.
	 */
	@Test
	void icdOnlyAndNeedsChop() throws IOException {
		g=Fixture.grouper(dir);
		assertEquals(List.of("ICD1"), lgs(fall("E10")));
		assertEquals(List.of("URO1"), lgs(fall("E10", "55.1")));
		assertEquals(List.of("BP"), lgs(fall("E11")));
		assertEquals(List.of("URO1", "NCH1"), lgs(fall("E11", "55.1")));
	}
	
	/**
	 * ssw 36 is inside the AD range and 37 outside, as in [min_value, max_value); an empty ssw
	 * matches nothing.
	 */
	@Test
	void adValueBounds() throws IOException {
		g=Fixture.grouper(dir);
		Falldaten fd=fall("N20");
		fd.ssw="36";
		assertEquals(List.of("ADV1"), lgs(fd));
		fd.ssw="37";
		assertEquals(List.of("BP"), lgs(fd));
		fd.ssw="";
		assertEquals(List.of("BP"), lgs(fd));
	}
	
	/**
	 * Discharge on 30 June is before TEI1's validity, and 1 July is inside it.
	 */
	@Test
	void partialYearValidity() throws IOException {
		g=Fixture.grouper(dir);
		Falldaten fd=fall("N20", "44.1");
		fd.austritt="20230630";
		assertEquals(List.of("BP"), lgs(fd));
		fd.austritt="20230701";
		assertEquals(List.of("TEI1"), lgs(fd));
	}
}
