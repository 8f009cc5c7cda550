/*
 * Test data: a licence file written for the test, a Grouper on the definitions and Spitallisten
 * under src/test/resources, and cases built from codes.
 */
package splg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class Fixture {
	static final File DEF=new File("src/test/resources/def");
	static final File SL=new File("src/test/resources/sl");
	
	static File licence(File dir, String major, String bereiche, String jahre) throws IOException {
		File lic=new File(dir, "grouper.lic");
		Files.writeString(lic.toPath(), "licensee=Test\nmajor="+major+"\nbereiche="+bereiche+"\njahre="+jahre+"\n");
		return lic;
	}
	
	// Grouper for A_2023 on the test definitions and Spitallisten
	static Grouper grouper(File dir) throws IOException {
		Grouper g=Grouper.create(licence(dir, ""+Version.getMajor(), "A,P", "2023-2023"));
		g.setDefdir(DEF);
		g.setSldir(SL);
		g.setRelease("A_2023");
		return g;
	}
	
	// Case of hospital burnr, kanton; codes starting with a letter are diagnoses, others treatments
	static Falldaten fall(String burnr, String kanton, String... codes) {
		Falldaten fd=new Falldaten();
		fd.fallid="F1";
		fd.burnr=burnr;
		fd.plz="8000";
		fd.standort="01";
		fd.wohnkanton=kanton;
		fd.austritt="20230815";
		fd.agey="40";
		for (String code:codes) {
			if (Character.isLetter(code.charAt(0))) {
				FalldatenDiagnose d=new FalldatenDiagnose();
				d.code=code;
				fd.diagnosen.add(d);
			} else {
				FalldatenBehandlung b=new FalldatenBehandlung();
				b.code=code;
				b.beginn="20230810";
				fd.behandlungen.add(b);
			}
		}
		return fd;
	}
	
	static FalldatenOperateur operateur(String gln, String funktion, String zulassung) {
		FalldatenOperateur op=new FalldatenOperateur();
		op.gln=gln;
		op.funktion=funktion;
		op.zulassung=zulassung;
		return op;
	}
}
