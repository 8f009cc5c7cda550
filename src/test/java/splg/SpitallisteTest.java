/*
 * Spitallisten as the Grouper reads them: kanton, plz and standort matching, LA validity and
 * lists given in code.
 */
package splg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpitallisteTest {
	@TempDir
	File dir;
	
	@Test
	void groupLooksUpTheListOfTheCasesKanton() throws IOException {
		Grouper g=Fixture.grouper(dir);
		Result r=g.group(Fixture.fall("100", "ZH", "N20", "20.1"));
		// Behandlung 20.1 for burnr 100 on the ZH list gives lactrl 30 and names that code in
		// lactrlcodes.
		assertEquals(30, r.lactrl);
		assertEquals(List.of("20.1"), r.lactrlcodes);
		// BE lists HNO1 for 100 without plz and standort
		assertEquals(0, g.group(Fixture.fall("100", "BE", "N20", "20.1")).lactrl);
		// 200 is only on the ZH list
		r=g.group(Fixture.fall("200", "BE", "N20", "20.1"));
		// A burnr missing from the case's Kanton list gives lactrl 99 while status stays 0.
		assertEquals(99, r.lactrl);
		assertEquals(0, r.status);
		Falldaten fd=Fixture.fall("200", "ZH", "N20", "55.1");
		fd.plz="9999";
		fd.standort="07";
		// With plz 9999 and standort 07, burnr 200 in ZH gives status 1.
		assertEquals(1, g.group(fd).status);
	}
	
	@Test
	void laHoldsOnlyWithinItsDays() throws IOException {
		Grouper g=Fixture.grouper(dir);
		// 200 holds HNO1 from 1 July
		Falldaten fd=Fixture.fall("200", "ZH", "N20", "20.1");
		// The LA begins on 1 July, so a case leaving on 30 June gives 30 and one leaving on 1 July
		// gives 0.
		fd.austritt="20230630";
		assertEquals(30, g.group(fd).lactrl);
		fd.austritt="20230701";
		assertEquals(0, g.group(fd).lactrl);
		Spitalliste sl=new Spitalliste();
		sl.year=2023;
		// Each LA string is code, start ddmm and end ddmm, split by colons. An empty or missing
		// start becomes 0101 and a missing end becomes 3112. For example, B::3006 becomes
		// B|0101-3006 and A:0107 becomes A|0107-3112.
		sl.loadAdditional(new StringReader("{\"kanton\": \"ZH\", \"spitaeler\": [{\"burnr\": \"1\", \"las\": [\"C:0103:3009\", \"B::3006\", \"A:0107\", \"BP\"]}]}"), "sl.json");
		List<String> las=new ArrayList<>();
		for (LA la:sl.getList("1", "8000", "01", "ZH")) {
			las.add(la.getShortString());
		}
		// An LA without dates prints only its code. The result comes back as BP, A, B, C, not in
		// the order given.
		assertEquals(List.of("BP", "A|0107-3112", "B|0101-3006", "C|0103-3009"), las);
		// The last day holds until its end
		Date abend=new GregorianCalendar(2023, Calendar.DECEMBER, 31, 18, 0).getTime();
		// A time of 18:00 on 31 December still falls within an LA ending 3112.
		assertTrue(sl.hasLA("1", "8000", "01", "ZH", "BP", abend));
		assertTrue(sl.hasLA("1", "8000", "01", "ZH", "A", abend));
	}
	
	@Test
	void addSpitallisteHoldsInEveryKanton() throws IOException {
		Grouper g=Grouper.create(Fixture.licence(dir, ""+Version.getMajor(), "A", "2023-2023"));
		g.setDefdir(Fixture.DEF);
		// Entries are added before setRelease, once by LA code and once as LA objects. Neither
		// names a Kanton, yet they hold for cases from GE and TI.
		g.addSpitalliste("A_2023", "500", "01", "", false, "", "URO1");
		g.addSpitalliste("A_2023", "600", "", "", false, "", List.of(new LA("URO1", 2023)));
		g.setRelease("A_2023");
		assertEquals(0, g.group(Fixture.fall("500", "GE", "N20", "55.1")).lactrl);
		assertEquals(0, g.group(Fixture.fall("600", "TI", "N20", "55.1")).lactrl);
		// Behandlung 20.1 is not covered by URO1, so it gives lactrl 30.
		assertEquals(30, g.group(Fixture.fall("600", "TI", "N20", "20.1")).lactrl);
	}
}
