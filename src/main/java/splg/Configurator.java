/*
 * Finds hospital lists and tariff definitions for a domain and year, using three configured
 * sources. The builder methods record a definitions directory or zip, any number of list
 * directories or zips, and lists given directly in code under composite keys. These must be called
 * before the find methods, because every find call reads that state. The string entry points parse
 * codes such as "A_2023" or "A_2023_X" into domain, year and optional suffix. They then delegate
 * to typed overloads, which filter file names and load the matching content.
 */
package splg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Ermöglichst es, Tarifdefinitionen und Spitallisten zu finden. Dabei können
 * entweder Verzeichnisse, einzelne Dateien oder bestimmte Spitallisten/Tarifdefinitionen
 * angegeben werden 
 */
public class Configurator {
	
	/**
	 * Either a directory, where the highest version wins, or a zip, where the first matching entry
	 * wins; null or a missing path makes every definition lookup empty.
	 */
	private File defdir;
	/**
	 * Entries that are files are read as zips, and entries that are directories are listed; both
	 * kinds can be mixed.
	 */
	private List<File> sldirs;
	/**
	 * Holds the lists given in code, keyed by slkey; insertion order decides the order in which
	 * they are merged into results.
	 */
	LinkedHashMap<String, List<LA>>sls;
	
	/**
	 * Erzeugt ein neues Konfigurationsobjekt 
	 */
	public static Configurator create() {
		return new Configurator();
	}
	
	public Configurator() {
		sldirs=new ArrayList<File>();
		sls=new LinkedHashMap<String, List<LA>>();
	}
	
	/**
	 * Setzt ein Verzeichnis, in dem Tarifdefinitionen gesucht werden.
	 * Es kann auch ein .zip enthalten, in dem dann die passenden Tarifdefinitionen
	 * namentlich gesucht werden.
	 * @param defdir Verzeichnis, oder .zip-Datei
	 */
	public Configurator withDefinitionsDir(File defdir) {
		this.defdir=defdir;
		return this;
	}
	
	/**
	 * Setzt ein Verzeichnis, das Spitallisten enthält.
	 * Es kann auch ein .zip enthalten.
	 * Es ist möglich mehrere solcher Verzeichnisse anzugeben
	 */
	public Configurator withSpitallistenDir(File sldir) {
		sldirs.add(sldir);
		return this;
	}
	
	/**
	 * Setzt eine Spitalliste. Dabei gelten die einzelnen LA für das ganze
	 * angegebene Jahr.
	 */
	public Configurator withSpitalliste(Bereich bereich, int jahr, String spital, String standort, String fachgebiet, boolean ambext, String zusatz, String... las) {
		String key=slkey(bereich, jahr, spital, standort, fachgebiet, zusatz, ambext);
		List<LA>llas=new ArrayList<LA>();
		for (String la:las) {
			// Each code gets a validity window from 1 January to 31 December of jahr.
			llas.add(new LA(la,jahr));
		}
		// An identical parameter set replaces the earlier list, because put overwrites the key.
		sls.put(key, llas);
		return this;
	}

	/**
	 * Setzt eine Spitalliste. Dabei erhalten die einzelnen LAs eine eigene Gültigkeit.
	 */
	public Configurator withSpitalliste(Bereich bereich, int jahr, String spital, String standort, String fachgebiet, boolean ambext, String zusatz, List<LA> las) {
		String key=slkey(bereich, jahr, spital, standort, fachgebiet, zusatz, ambext);
		List<LA>llas=new ArrayList<LA>();
		for (LA la:las) {
			// Only the list is new; it holds the same LA objects that were passed in.
			llas.add(la);
		}
		sls.put(key, llas);
		return this;
	}
	
	/**
	 * Entfernt die Einstellungen zu gefundenen Tarifdefinitionen
	 */
	public Configurator clearDefinitions() {
		this.defdir=null;
		return this;
	}
	
	/**
	 * Entfernt die Einstellungen zu gefundenen Spitallisten.
	 */
	public Configurator clearSpitallisten() {
		sldirs.clear();
		sls.clear();
		return this;
	}
	
	private String slkey(Bereich bereich, int jahr, String spital, String standort, String fachgebiet, String zusatz, boolean ambext) {
		// Joins the parts with underscores, e.g. spital S1, standort St, empty fachgebiet, zusatz
		// Z and ambext true give "<bereich>_2023_S1_St__Z_1"; findSpitallisten splits at these
		// same positions.
		return bereich+"_"+jahr+"_"+spital+"_"+standort+"_"+fachgebiet+"_"+zusatz+"_"+(ambext?"1":"0");
	}

	/**
	 * Sucht eine Spitalliste nach Parametern
	 */
	public Spitalliste findSpitallisten(String slversion) {
		// E.g. "P_2020" gives Psychiatrie, 2020 and an empty suffix, and "P_2020_X" passes suffix
		// X; any other letter, a non-numeric year, a year outside 2012 to 2099, or more than three
		// parts throws.
		String[]cs=slversion.split("_");
		if (cs.length<2) throw new IllegalStateException("Invalid slversion "+slversion);
		Bereich b;
		switch (cs[0]) {
		case "A":b=Bereich.Akutsomatik;break;
		case "P":b=Bereich.Psychiatrie;break;
		case "R":b=Bereich.Rehabilitation;break;
		default:throw new IllegalStateException("Invalid slversion "+slversion);
		}
		int jahr;
		try {
			jahr=Integer.parseInt(cs[1]);
		} catch (NumberFormatException ex) {
			throw new IllegalStateException("Invalid slversion "+slversion); 
		}
		if ((jahr<2012)||(jahr>2099)) {
			throw new IllegalStateException("Invalid slversion "+slversion); 
		}
		if (cs.length==2) {
			return findSpitallisten(b,jahr);
		} else if (cs.length==3) {
			return findSpitallisten(b,jahr,cs[2]);
		} else {
			throw new IllegalStateException("Invalid slversion "+slversion); 			
		}
	}

	/**
	 * Sucht eine Spitalliste nach Parametern
	 */
	public Spitalliste findSpitallisten(Bereich bereich, int jahr) {
		return findSpitallisten(bereich, jahr, "");
	} 
	
	private boolean matchingFilenameSL(Bereich bereich, int jahr, String zusatz, String filename) {
		// Names starting with splg, in any case, never count as lists.
		if (filename.toLowerCase().startsWith("splg")) return false;
		int lastpunkt=filename.lastIndexOf('.');
		if (lastpunkt==-1) return false;
		String basename=filename.substring(0,lastpunkt);
		String ext=filename.substring(lastpunkt+1);
		// Only the json and dat extensions qualify, compared case-sensitively.
		if (!ext.equals("json")) {
			if (!ext.equals("dat")) {
				return false;
			}
		}
		// At most one prefix is stripped, ignoring case, e.g. "Spitalliste_A_2023_1_Z.json" leaves
		// "A_2023_1_Z".
		if (basename.toLowerCase().startsWith("spitalliste_")) {
			basename=basename.substring("spitalliste_".length());
		} else if (basename.toLowerCase().startsWith("spitallisten_")) {
			basename=basename.substring("spitallisten_".length());
		} else if (basename.toLowerCase().startsWith("sl_")) {
			basename=basename.substring("sl_".length());
		}
		String cs[]=basename.split("_");
		// Needs four parts: the domain letter (the first character of bereich.toString()), the
		// year, a numeric third part and a suffix.
		if (cs.length<4) return false;
		if (!cs[0].equals(bereich.toString().substring(0,1))) return false;
		Optional<Integer>ujahr=parseIntOptional(cs[1]);
		if (!ujahr.isPresent()) return false;
		if (ujahr.get()!=jahr) return false;
		Optional<Integer>rint=parseIntOptional(cs[2]);
		if (!rint.isPresent()) return false;
		// An empty zusatz accepts any suffix; otherwise the fourth part must equal it exactly.
		if (!zusatz.equals("")) {
			if (!zusatz.equals(cs[3])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sucht nach einer Spitalliste mit gegebnen Parametern.
	 * Es werden alle gefundenen Spitallisten des Bereichs und Jahres
	 * (für alle Spitäler) geladen.
	 * @param zusatz Der Zusatzstring ist spitalabhängig; leer für alle.
	 */
	public Spitalliste findSpitallisten(Bereich bereich, int jahr, String zusatz) {
		// Merges everything into one list in a fixed order: zip files first, then directories,
		// then lists given in code. A zip that fails to read is printed and skipped.
		Spitalliste res=new Spitalliste();
		res.bereich=bereich;
		res.year=jahr;
		for (File sldir:sldirs) {
			if (sldir.isFile()) {
				try (ZipInputStream zin=new ZipInputStream(new FileInputStream(sldir))) {
					ZipEntry entry=zin.getNextEntry();
					while (entry!=null) {
						if (matchingFilenameSL(bereich, jahr,zusatz,entry.getName())) {
							// readAllBytes returns only the current entry, so the entry is
							// buffered and handed to loadAdditional together with its name.
							byte[]filedata=zin.readAllBytes();
							res.loadAdditional(new InputStreamReader(new ByteArrayInputStream(filedata),StandardCharsets.UTF_8),entry.getName());
						}
						entry=zin.getNextEntry();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		for (File sldir:sldirs) {
			if (sldir.isDirectory()) {
				// Every matching file in a directory is loaded; a file that fails to read is
				// printed and skipped.
				File files[]=sldir.listFiles();
				for (File file:files) {
					if (matchingFilenameSL(bereich, jahr, zusatz, file.getName())) {
						try {
							res.loadAdditional(file);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		// Schlüssel: bereich_jahr_spital_standort_fachgebiet_zusatz_ambext
		for (String slkey:sls.keySet()) {
			String cc[]=slkey.split("_");
			// Keys hold the full bereich.toString() here, not the single letter used in file
			// names.
			if (!cc[0].equals(bereich.toString())) continue;
			if (Integer.parseInt(cc[1])!=jahr) continue;
			// cc[5] is the zusatz slot of the key.
			if (!zusatz.equals("")) if (!cc[5].equals(zusatz)) continue;
			// The identifier keeps all five parts, so lists that differ only in zusatz or ambext
			// stay separate.
			String spital=cc[2]+"_"+cc[3]+"_"+cc[4]+"_"+cc[5]+"_"+cc[6];
			for (LA la:sls.get(slkey)) {
				res.addLA(spital, la);
			}
			if (!res.spitaeler.contains(cc[2])) {
				res.spitaeler.add(cc[2]);
			}
			// Produces e.g. "S1_St", or "S1_St_F" when fachgebiet is F; each spital and standort
			// is added only once.
			String sstand=cc[2]+"_"+cc[3];
			if (!cc[4].isEmpty()) sstand+="_"+cc[4];
			if (!res.standorte.contains(sstand)) {
				res.standorte.add(sstand);
			}
		}
		return res;
	}

	/**
	 * Sucht eine Tarifdefinition mit den gegebenen Parametern
	 * Wenn Tarifdefinitionen als einzelne Datei zur Verfügung stehen, wird
	 * die Versionsnummer aus dem Dateinamen gelesen und die höchste Version
	 * gewählt. Aus einem .zip wird die erste passende Tarifdefinition geladen.
	 */
	public Optional<SplgDefinition> findDefinition(String splgrelease) {
		// Parsed exactly like findSpitallisten(String): "A_2023" asks for an unsuffixed definition
		// and "A_2023_X" for suffix X.
		String cs[]=splgrelease.split("_");
		if (cs.length<2) throw new IllegalStateException("Invalid release "+splgrelease);
		Bereich b;
		switch (cs[0]) {
		case "A":b=Bereich.Akutsomatik;break;
		case "P":b=Bereich.Psychiatrie;break;
		case "R":b=Bereich.Rehabilitation;break;
		default:throw new IllegalStateException("Invalid release "+splgrelease);
		}
		int jahr;
		try {
			jahr=Integer.parseInt(cs[1]);
		} catch (NumberFormatException ex) {
			throw new IllegalStateException("Invalid release "+splgrelease); 
		}
		if ((jahr<2012)||(jahr>2099)) {
			throw new IllegalStateException("Invalid release "+splgrelease); 
		}
		if (cs.length==2) {
			return findDefinition(b,jahr);
		} else if (cs.length==3) {
			return findDefinition(b,jahr,cs[2]);
		} else {
			throw new IllegalStateException("Invalid release "+splgrelease); 			
		}
	}
	
	/**
	 * Sucht eine Tarifdefinition mit gegebenen Parametern.
	 */
	public Optional<SplgDefinition> findDefinition(Bereich bereich, int jahr) {
		return findDefinition(bereich, jahr, "");
	}
	
	private boolean matchingFilenameDef(Bereich bereich, int jahr, String zusatz, String filename) {
		// Names starting with spitalliste or cat_, in any case, are rejected.
		if (filename.toLowerCase().startsWith("spitalliste")) return false;
		if (filename.toLowerCase().startsWith("cat_")) return false;
		int lastpunkt=filename.lastIndexOf('.');
		if (lastpunkt==-1) return false;
		String basename=filename.substring(0,lastpunkt);
		String ext=filename.substring(lastpunkt+1);
		if (!ext.equals("json")) {
			if (!ext.equals("dat")) {
				return false;
			}
		}
		// These prefixes are case-sensitive, unlike in matchingFilenameSL.
		if (basename.startsWith("splg_")) {
			basename=basename.substring("splg_".length());
		} else if (basename.startsWith("def_")) {
			basename=basename.substring("def_".length());
		}
		String cs[]=basename.split("_");
		if (cs.length<3) return false;
		if (!cs[0].equals(bereich.toString().substring(0,1))) return false;
		Optional<Integer>ujahr=parseIntOptional(cs[1]);
		if (!ujahr.isPresent()) return false;
		if (ujahr.get().intValue()!=jahr) return false;
		Optional<Integer>rint=parseIntOptional(cs[2]);
		if (!rint.isPresent()) return false;
		// The suffix must match exactly, so an empty zusatz matches only names with three parts,
		// and "A_2023_3_X" matches only zusatz X.
		String fversion="";
		if (cs.length>=4) fversion=cs[3];
		if (!zusatz.equals(fversion)) {
			return false;
		}
		return true;
	}

	/**
	 * Called only on names that passed matchingFilenameDef, so the dot exists and the third part
	 * parses; e.g. "def_A_2023_3.json" gives 3.
	 */
	private int getDefVersion(String filename) {
		int lastpunkt=filename.lastIndexOf('.');
		String basename=filename.substring(0,lastpunkt);
		if (basename.startsWith("splg_")) {
			basename=basename.substring("splg_".length());
		} else if (basename.startsWith("def_")) {
			basename=basename.substring("def_".length());
		}
		String cs[]=basename.split("_");
		return parseIntOptional(cs[2]).get();
	}

	/**
	 * Sucht eine passende Tarifdefinition
	 */
	public Optional<SplgDefinition> findDefinition(Bereich bereich, int jahr, String zusatz) {
		if (defdir==null||!defdir.exists()) return Optional.empty();
		if (defdir.isFile()) {
			// Returns the first matching zip entry, without comparing versions; a .dat entry is
			// gunzipped before it is parsed.
			try (ZipInputStream zin=new ZipInputStream(new FileInputStream(defdir))) {
				ZipEntry entry=zin.getNextEntry();
				while (entry!=null) {
					String filename=entry.getName();
					if (matchingFilenameDef(bereich, jahr, zusatz, filename)) {
						byte[]filedata=zin.readAllBytes();
						// .dat-Dateien sind gzip-komprimiert
						if (filename.endsWith(".dat")) {
							return Optional.of(SplgDefinition.load(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(filedata)),StandardCharsets.UTF_8)));
						} else {
							return Optional.of(SplgDefinition.load(new InputStreamReader(new ByteArrayInputStream(filedata),StandardCharsets.UTF_8)));
						}
					}
					entry=zin.getNextEntry();
				}
			} catch (Exception ex) {
				// Read or parse failures are printed and reported as not found.
				ex.printStackTrace();
				return Optional.empty();
			}
			return Optional.empty();
		} else {
			File matchingFile=null;
			// Starting at 0 means only versions above zero can be chosen; because of the strict
			// comparison, versions 2, 5, 5 select the first file with 5.
			int matchingVersion=0;
			for (File deffile:defdir.listFiles()) {
				String filename=deffile.getName();
				if (matchingFilenameDef(bereich, jahr, zusatz, filename)) {
					int version=getDefVersion(filename);
					if (version>matchingVersion) {
						matchingFile=deffile;
						matchingVersion=version;
					}
				}
			}
			if (matchingFile!=null) {
				try {
					// Loads only the highest version; if that load fails, it is printed, the result
					// is empty and the next version is not tried.
					return Optional.of(SplgDefinition.load(matchingFile));
				} catch (IOException ex) {
					ex.printStackTrace();
					return Optional.empty();
				}
			} else {
				return Optional.empty();
			}
		}
	}

	/**
	 * Lets the name filters reject a non-numeric part instead of throwing.
	 */
	private Optional<Integer>parseIntOptional(String ientry) {
		try {
			return Optional.of(Integer.valueOf(ientry));
		} catch (NumberFormatException ex) {
			return Optional.empty();
		}
	}
}
