/*
 * Finding definitions and Spitallisten in directories, zips and lists given in code.
 */
package splg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.HashSet;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes its files into the JUnit temporary directory, so tests share no files.
 */
class ConfiguratorTest {
	@TempDir
	File dir;
	
	static String def(String version) {
		return "{\"defVersion\": \""+version+"\"}";
	}
	
	/**
	 * The hospital has no plz or standort, so Spitalliste.matches ignores both and the LA URO1
	 * applies at any plz and standort of that kanton.
	 */
	static String sl(String kanton, String burnr) {
		return "{\"kanton\": \""+kanton+"\", \"spitaeler\": [{\"burnr\": \""+burnr+"\", \"las\": [\"URO1\"]}]}";
	}
	
	static byte[] gzip(String text) throws IOException {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		try (GZIPOutputStream gz=new GZIPOutputStream(out)) {
			gz.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}
	
	File write(String name, byte[] data) throws IOException {
		File f=new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}
	
	/**
	 * The entries alternate between entry name and content. A name ending in .dat is gzipped, the
	 * way SplgDefinition.load expects .dat files.
	 */
	File zip(String name, String... entries) throws IOException {
		File f=new File(dir, name);
		try (ZipOutputStream zout=new ZipOutputStream(new FileOutputStream(f))) {
			for (int i=0; i<entries.length; i+=2) {
				zout.putNextEntry(new ZipEntry(entries[i]));
				zout.write(entries[i].endsWith(".dat")?gzip(entries[i+1]):entries[i+1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return f;
	}
	
	/**
	 * Among the A_2023 files, version 2 wins over version 1 whether it is .json or .dat. The
	 * splg_..._X file serves only the release A_2023_X, the A_2022 file is passed over, and a year
	 * with no file gives an empty Optional instead of an exception.
	 */
	@Test
	void findDefinitionInDirectoryTakesHighestVersion() throws IOException {
		write("def_A_2023_1.json", def("A_2023_1").getBytes(StandardCharsets.UTF_8));
		write("def_A_2023_2.dat", gzip(def("A_2023_2")));
		write("splg_A_2023_3_X.json", def("A_2023_X").getBytes(StandardCharsets.UTF_8));
		write("def_A_2022_9.json", def("A_2022").getBytes(StandardCharsets.UTF_8));
		Configurator c=Configurator.create().withDefinitionsDir(dir);
		assertEquals("A_2023_2", c.findDefinition("A_2023").get().defVersion);
		assertEquals("A_2023_2", c.findDefinition(Bereich.Akutsomatik, 2023).get().defVersion);
		assertEquals("A_2023_X", c.findDefinition("A_2023_X").get().defVersion);
		assertTrue(c.findDefinition("A_2024").isEmpty());
	}
	
	/**
	 * Inside a zip the first matching entry in entry order is taken, even though a later entry has
	 * a higher version; readme.txt is skipped.
	 */
	@Test
	void findDefinitionInZipTakesFirstMatchingEntry() throws IOException {
		File zip=zip("defs.zip", "readme.txt", "x", "def_A_2023_1.dat", def("A_2023_1"), "def_A_2023_2.json", def("A_2023_2"));
		Configurator c=Configurator.create().withDefinitionsDir(zip);
		assertEquals("A_2023_1", c.findDefinition("A_2023").get().defVersion);
	}
	
	/**
	 * Each malformed release throws IllegalStateException and is named as the assertion message,
	 * while a well-formed release with no definitions directory only gives an empty result.
	 */
	@Test
	void findDefinitionRejectsInvalidReleases() {
		Configurator c=Configurator.create();
		for (String release:new String[] {"X_2023", "A_20x3", "A_2011", "A_2023_X_Y"}) {
			assertThrows(IllegalStateException.class, () -> c.findDefinition(release), release);
		}
		assertTrue(c.findDefinition("A_2023").isEmpty());
	}
	
	/**
	 * Lists come from a zip, a plain directory and code, while bad.zip is expected to be skipped.
	 * A_2023_1.json lacks the file name prefix, so its hospital 6 must not appear.
	 */
	@Test
	void findSpitallistenMergesZipDirectoryAndCode() throws IOException {
		File zip=zip("sl.zip", "SL_A_2023_1_ZH.json", sl("ZH", "1"), "SL_A_2023_1_BE.json", sl("BE", "2"));
		File sldir=new File(dir, "sl");
		sldir.mkdir();
		Files.writeString(new File(sldir, "SL_A_2023_1_AG.json").toPath(), sl("AG", "3"));
		Files.writeString(new File(sldir, "Spitalliste_A_2023_1_X.json").toPath(), sl("SO", "4"));
		Files.writeString(new File(sldir, "A_2023_1.json").toPath(), sl("TI", "6"));
		// A zip that fails to read is skipped
		File bad=zip("bad.zip", "SL_A_2023_1_GE.json", "{");
		Configurator c=Configurator.create().withSpitallistenDir(zip).withSpitallistenDir(bad).withSpitallistenDir(sldir)
				.withSpitalliste(Bereich.Akutsomatik, 2023, "5", "01", "", false, "", "URO1");
		Spitalliste all=c.findSpitallisten("A_2023");
		assertEquals(Set.of("SL_A_2023_1_ZH.json", "SL_A_2023_1_BE.json", "SL_A_2023_1_AG.json", "Spitalliste_A_2023_1_X.json"), new HashSet<>(all.filenames));
		assertEquals(Set.of("1", "2", "3", "4", "5"), new HashSet<>(all.spitaeler));
		// The code list of hospital 5 is expected to hold for a kanton (GE) and plz that no file
		// names.
		assertTrue(all.hasLA("5", "8000", "01", "GE", "URO1"));
		// The suffixed release A_2023_X takes only the Spitalliste_..._X file: no SL_ file, and
		// not the code list either, since hospital 5 then has no list.
		Spitalliste x=c.findSpitallisten("A_2023_X");
		assertEquals(Set.of("Spitalliste_A_2023_1_X.json"), new HashSet<>(x.filenames));
		assertEquals(Set.of("4"), new HashSet<>(x.spitaeler));
		assertEquals(ListState.NO_LIST_EXISTS, x.getStatus("5", "8000", "GE"));
	}
}
