/*
 * Assigns a case record (Falldaten) its SPLG, its LGs and QUER-LGs, its mfz-spital and
 * mfz-operateur entries and its LA control code, using a loaded SPLG definition and Spitalliste.
 * setRelease or setConfig must run first: they fill def and las and build the codes and adcodes
 * indexes that every later lookup reads. group then sorts the operators, can shift the case year,
 * resolves the kanton and runs four passes in a fixed order. Each pass collects candidate rules
 * from the case's ICD, CHOP and AD codes through collectCodesGroupsRules, keeps the triggered ones
 * with getTriggeredRules and ranks SPLGs by priority with getLGs. Later passes read res.splg and
 * res.splg_raw from the first, and the LA pass gathers reason codes and picks one by a fixed
 * priority list.
 */
package splg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Groups Falldaten records according to an SPLG definition and the associated
 * Spitallisten: assigns the SPLG, the LGs and QUER-LGs, the mfz-spital and
 * mfz-operateur values and the LA control code.
 */
public class Grouper {
	/**
	 * License checked against the major version, bereich and definition on every setRelease,
	 * setConfig and group call.
	 */
	private GrouperLicense lic;
	/**
	 * Supplies definitions and Spitallisten by bereich, year and version. The directory setters
	 * and addSpitalliste only forward to it, and getCustomSls reads its sls map directly.
	 */
	private Configurator configurator;

	/**
	 * Bereich and year of the active release. setRelease, setConfig and both addSpitalliste
	 * overloads overwrite them, so adding a list for another release changes the year calculateLC
	 * compares against until setRelease runs again.
	 */
	private Bereich bereich;
	private int year;
	/**
	 * Active definition and Spitalliste, read by every grouping pass; setRelease or setConfig must
	 * have set them before group is called.
	 */
	private SplgDefinition def;
	Spitalliste las;

	/**
	 * An empty string means no override. The constructor sets it to "" so the equals and isEmpty
	 * checks never meet null; it must stay non-null.
	 */
	private String kantonOverride;
	/**
	 * Kanton for all LA lookups of the current group call, taken from kantonOverride or the case's
	 * wohnkanton. hasLA, isBPE and calculateLC read this field rather than the record.
	 */
	private String kanton;
	/**
	 * Release string given to setRelease, such as "A_2023". getCustomSls compares its first letter
	 * with list keys and writeTestcase puts it in place of {release}; setConfig sets it to the
	 * definition's defVersion.
	 */
	private String release;
	/**
	 * When true, group moves the case's dates by the delta from YearShift.computeDelta before
	 * grouping and stores that delta in the Result.
	 */
	private boolean yearShift;

	/**
	 * Keyed by the full release string, version part included, so "A_2023" and "A_2023_x" are
	 * cached separately. Entries stay until one of the clear methods runs.
	 */
	private Map<String, SplgDefinition> defCache = new HashMap<>();
	private Map<String, Spitalliste> slCache = new HashMap<>();

	/**
	 * Built by initCodesMap from catalog type, "_" and code name to every Code entry in the
	 * definition with that name, across all SPLGs, rules and groups. One case code can therefore
	 * feed several rules at once.
	 */
	private Map<String, List<Code>> codes = new TreeMap<>();
	/**
	 * AD codes by plain name. When several rules define the same AD name, the entry visited last
	 * by initCodesMap is kept, and matchingADCodes reads value bounds only from that entry.
	 */
	private Map<String, Code> adcodes = new TreeMap<>();

	/**
	 * Used by parseDate on the first eight characters of a date. SimpleDateFormat keeps mutable
	 * state, and this one instance is shared by all calls on the Grouper.
	 */
	private DateFormat datefmt = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Detailed trace of the last group call, cleared at its start. getDetailsLog hands out a copy,
	 * getTestcaseWithLog passes the list itself.
	 */
	List<String> log = new ArrayList<>();

	/**
	 * calculateMFZO takes the per-day v2 point calculation only when the year parsed from
	 * defVersion is at least this value, otherwise the legacy operator calculation.
	 */
	private static final int MFZO_V2_SWITCHOVER_YEAR = 9999;
	/**
	 * At most this many operators per treatment day receive points in calculateMFZOv2; further
	 * GLNs of that day, in ascending order, get nothing.
	 */
	private static final int MFZO_V2_MAX_OPERATORS = 6;
	/**
	 * Points a treatment day is worth in calculateMFZOv2 before the laterality factor: with factor
	 * 2.0 each credited operator gets 2.0.
	 */
	private static final double MFZO_V2_PRIMARY_PUNKTE = 1.0;

	/**
	 * Create an instance of this class from the given license file. Use this method
	 * to create instances, not the constructor.
	 */
	public static Grouper create(File dat) throws IOException {
		// Reads the license from dat and takes a new default Configurator. No release is selected
		// yet, so setRelease or setConfig must follow before group.
		return new Grouper(dat);
	}

	/**
	 * Create an instance of this class with the given license and configurator.
	 */
	static Grouper create(GrouperLicense lic, Configurator c) throws IOException {
		// Takes the license and configurator as given instead of reading a file; no release is
		// selected yet.
		return new Grouper(lic, c);
	}

	/**
	 * Clear the cache of SPLG definitions and Spitallisten.
	 */
	public void clearCache() {
		// Only the local caches are emptied, so the next setRelease for any release asks the
		// configurator again; the configurator keeps what it has loaded.
		defCache.clear();
		slCache.clear();
	}

	/**
	 * Clear the cached SPLG definitions, here and in the configurator.
	 */
	public void clearDefinitions() {
		// The def already in use stays active until the next setRelease or setConfig.
		defCache.clear();
		configurator.clearDefinitions();
	}

	/**
	 * Clear the cached Spitallisten, here and in the configurator.
	 */
	public void clearSpitallisten() {
		slCache.clear();
		configurator.clearSpitallisten();
	}

	/**
	 * Set the directory containing the SPLG definitions. Call this before calling
	 * setRelease().
	 */
	public void setDefdir(File defdir) {
		// Forwards to the configurator only. A release already in defCache keeps its old
		// definition until clearCache or clearDefinitions.
		configurator.withDefinitionsDir(defdir);
	}

	/**
	 * Set the directory containing the Spitalliste files. Call this before calling
	 * setRelease().
	 */
	public void setSldir(File sldir) {
		configurator.withSpitallistenDir(sldir);
	}

	/**
	 * Set the SPLG definitions location. Call this before calling setRelease().
	 */
	public void setDeffile(File df) {
		// Calls the same configurator method as setDefdir, so a single file and a directory are
		// handed over the same way.
		configurator.withDefinitionsDir(df);
	}

	/**
	 * Set the Spitalliste location. Call this before calling setRelease().
	 */
	public void setSlfile(File sl) {
		// Same configurator call as setSldir; cached lists in slCache are not reloaded.
		configurator.withSpitallistenDir(sl);
	}

	/**
	 * Add a Spitalliste for the given release.
	 */
	public void addSpitalliste(String r, String spital, String standort, String fachgebiet, boolean ambext, String zusatz,
			String... las) {
		// The part before the first underscore picks the bereich ("A", "P" or "R") and the second
		// part the year: "P_2024" gives Psychiatrie and 2024. A release without a second part
		// makes parts[1] throw ArrayIndexOutOfBoundsException rather than IllegalStateException.
		String[] parts = r.split("_");
		if (parts[0].equals("A")) {
			bereich = Bereich.Akutsomatik;
		} else if (parts[0].equals("P")) {
			bereich = Bereich.Psychiatrie;
		} else if (parts[0].equals("R")) {
			bereich = Bereich.Rehabilitation;
		} else {
			throw new IllegalStateException("Invalid release " + r);
		}

		try {
			year = Integer.parseInt(parts[1]);
		} catch (NumberFormatException x) {
			throw new IllegalStateException("Invalid release " + r);
		}

		// The list is only registered with the configurator; las and slCache are untouched. It
		// takes effect through a later setRelease, and only if that release is not already in
		// slCache.
		this.configurator.withSpitalliste(bereich, year, spital, standort, fachgebiet, ambext, zusatz, las);
	}

	/**
	 * Add a Spitalliste with the given LAs for the given release.
	 */
	public void addSpitalliste(String r, String spital, String standort, String fachgebiet, boolean ambext, String zusatz,
			List<LA> las) {
		// Same release parsing as the String overload, including the side effect of overwriting
		// bereich and year.
		String[] parts = r.split("_");
		if (parts[0].equals("A")) {
			bereich = Bereich.Akutsomatik;
		} else if (parts[0].equals("P")) {
			bereich = Bereich.Psychiatrie;
		} else if (parts[0].equals("R")) {
			bereich = Bereich.Rehabilitation;
		} else {
			throw new IllegalStateException("Invalid release " + r);
		}

		try {
			year = Integer.parseInt(parts[1]);
		} catch (NumberFormatException x) {
			throw new IllegalStateException("Invalid release " + r);
		}

		// Registered only; a later setRelease, after clearSpitallisten if this release was loaded
		// before, is needed to group with it.
		this.configurator.withSpitalliste(bereich, year, spital, standort, fachgebiet, ambext, zusatz, las);
	}

	/**
	 * Override the kanton passed with Falldaten, which is by default used to select
	 * the correct Spitalliste.
	 */
	public void setKantonOverride(String kantonOverride) {
		this.kantonOverride = kantonOverride;
	}

	/**
	 * If set, Falldaten records are shifted to the Grouper's year before grouping.
	 */
	public void setYearShift(boolean yearShift) {
		this.yearShift = yearShift;
	}

	/**
	 * Returns whether this Grouper performs the year shift.
	 */
	public boolean isYearShift() {
		return this.yearShift;
	}

	/**
	 * Select the release (bereich_year[_version]) used for grouping. Call this
	 * before calling group.
	 */
	public void setRelease(String r) throws IOException {
		// The release is stored before it is parsed, so even an invalid one replaces the value
		// getCustomSls and writeTestcase use. "A_2023_v" gives Akutsomatik, 2023 and version "v";
		// without a third part the version is empty.
		this.release = r;
		String[] parts = r.split("_");
		if (parts[0].equals("A")) {
			bereich = Bereich.Akutsomatik;
		} else if (parts[0].equals("P")) {
			bereich = Bereich.Psychiatrie;
		} else if (parts[0].equals("R")) {
			bereich = Bereich.Rehabilitation;
		} else {
			throw new IllegalStateException("Invalid release " + r);
		}

		try {
			year = Integer.parseInt(parts[1]);
		} catch (NumberFormatException x) {
			throw new IllegalStateException("Invalid release " + r);
		}

		String version = "";
		if (parts.length > 2) {
			version = parts[2];
		}

		// Definition and Spitalliste are cached independently under the same key, so a release
		// whose definition is cached but whose list is not still asks the configurator for the
		// list.
		if (defCache.containsKey(r)) {
			this.def = defCache.get(r);
		} else {
			try {
				// The result of findDefinition is unwrapped with get; an empty one throws
				// NoSuchElementException, which becomes IllegalStateException here.
				this.def = this.configurator.findDefinition(bereich, year, version).get();
				defCache.put(r, def);
			} catch (NoSuchElementException x) {
				throw new IllegalStateException("Invalid release " + r + ", no def found");
			}
		}

		if (slCache.containsKey(r)) {
			this.las = slCache.get(r);
		} else {
			try {
				this.las = this.configurator.findSpitallisten(bereich, year, version);
				slCache.put(r, las);
			} catch (NoSuchElementException x) {
				throw new IllegalStateException("Invalid release " + r + ", cannot load sl");
			}
		}

		// Must follow the assignment of def, since both code indexes are rebuilt from it and every
		// grouping lookup goes through them.
		this.initCodesMap();

		// Runs after def, las and the indexes have been replaced, so if the check throws they are
		// already switched to the new release.
		this.lic.check(Version.getMajor(), bereich, def);
	}

	/**
	 * Set the bereich, definition and Spitalliste directly.
	 */
	public void setConfig(Bereich bereich, SplgDefinition def, Spitalliste las) {
		// Bypasses caches and configurator. release becomes the definition's version, which
		// getCustomSls and writeTestcase read.
		this.bereich = bereich;
		this.def = def;
		this.release = def.defVersion;
		this.las = las;
		// Year comes from the definition's version string: "A_2017_mfzo" gives 2017. A version
		// without a numeric second part gives 0, and then every case with an austritt of four or
		// more characters fails the year check in calculateLC.
		year = extractDefYear(def.defVersion);
		this.initCodesMap();
		this.lic.check(Version.getMajor(), bereich, def);
	}

	private Grouper(File dat) throws IOException {
		// Public construction goes through create(File), which reads the license from the file and
		// uses a default Configurator.
		this(new GrouperLicense(dat), Configurator.create());
	}

	private Grouper(GrouperLicense lic, Configurator c) {
		this.lic = lic;
		this.configurator = c;
		// Starts empty rather than null so getKanton and the testcase methods can compare it
		// without null checks.
		this.kantonOverride = "";
	}

	private void initCodesMap() {
		// Both indexes are cleared first so that switching releases leaves no codes from the
		// previous definition behind.
		codes.clear();
		adcodes.clear();
		for (SPLG splg : def.getAllSPLGs()) {
			for (Rule rule : splg.rules.values()) {
				for (Group group : rule.groups.values()) {
					for (Code code : group.codes.values()) {
						// A CHOP code named X gives the key "CHOP_X", the same form
						// collectCodesGroupsRules, checkEpisodes and calculateLC build for their
						// lookups.
						String key = code.catalogType + "_" + code.name;
						if (!codes.containsKey(key))
							codes.put(key, new ArrayList<>());
						codes.get(key).add(code);

						if (code.catalogType == CatalogType.AD) {
							adcodes.put(code.name, code);
						}
					}
				}
			}
		}
	}

	/**
	 * Get the Falldaten as testcase text.
	 */
	public String getTestcase(Falldaten fd) {
		// Passes no Result, so the testcase text carries only the case data.
		return getTestcase(fd, null);
	}

	/**
	 * Get the Falldaten and result as testcase text.
	 */
	public String getTestcase(Falldaten fd, Result res) {
		try {
			String fdKanton = fd.wohnkanton;
			// A set override wins over the case's wohnkanton, matching what getKanton does during
			// group.
			if (!kantonOverride.equals(""))
				fdKanton = kantonOverride;
			List<LA> alas = las.getList(fd.burnr, fd.plz, fd.standort, fdKanton);
			return TestcaseGenerator.getInfos(fd, res, release, kantonOverride, this.getCustomSls(), alas, null);
		} catch (IOException x) {
			// An IOException while listing LAs or building the text is swallowed and an empty
			// testcase returned.
			return "";
		}
	}

	/**
	 * Get the Falldaten and result as testcase text, including the detailed log.
	 */
	public String getTestcaseWithLog(Falldaten fd, Result res) {
		try {
			String fdKanton = fd.wohnkanton;
			if (!kantonOverride.equals(""))
				fdKanton = kantonOverride;
			List<LA> alas = las.getList(fd.burnr, fd.plz, fd.standort, fdKanton);
			// Passes the live log list, so the text shows the most recent group call on this
			// instance, not necessarily the one that produced res.
			return TestcaseGenerator.getInfos(fd, res, release, kantonOverride, this.getCustomSls(), alas, log);
		} catch (IOException x) {
			return "";
		}
	}

	/**
	 * Builds one line per custom Spitalliste registered in the configurator whose key starts with
	 * the same letter as the current release. Keys are split on "_" with limit -1 so empty fields
	 * are kept, and the line lists fields 2, 3, 4, 6, 5 and 1 in that order, then one entry per
	 * LA. release must have been set by setRelease or setConfig, since its first character is
	 * read.
	 */
	private Collection<String> getCustomSls() {
		List<String> result = new ArrayList<>();
		for (String k : configurator.sls.keySet()) {
			String[] parts = k.split("_", -1);
			StringBuilder sb = new StringBuilder();
			// Only lists of the same bereich as the release
			if (k.charAt(0) != release.charAt(0))
				continue;

			// Keys need at least seven underscore-separated parts, or these index reads throw
			// ArrayIndexOutOfBoundsException.
			sb.append(parts[2] + ",");
			sb.append(parts[3] + ",");
			sb.append(parts[4] + ",");
			sb.append(parts[6] + ",");
			sb.append(parts[5] + ",");
			sb.append(parts[1]);
			List<LA> las = configurator.sls.get(k);
			// Validity is printed as day and month. With S the SPLG name, a full-year LA is
			// written ",S", one from 0107 to year end ",S:0107", one from year start to 3006
			// ",S::3006", and one from 0107 to 3006 ",S:0107:3006".
			SimpleDateFormat dfmt = new SimpleDateFormat("ddMM");
			for (LA la : las) {
				// BPN entries are left out of the line entirely.
				if (la.splg.equals("BPN"))
					continue;
				sb.append("," + la.splg);
				String von = dfmt.format(la.validFrom);
				String bis = dfmt.format(la.validTo);
				if (von.equals("0101") && bis.equals("3112"))
					continue;
				sb.append(":");
				if (!von.equals("0101"))
					sb.append(von);
				if (!bis.equals("3112")) {
					sb.append(":");
					sb.append(bis);
				}
			}
			result.add(sb.toString());
		}
		return result;
	}

	/**
	 * Write the given Falldaten as a testcase file to the given target filename
	 * pattern, replacing some tokens in the filepath.
	 */
	public void writeTestcase(Falldaten fd, String target) throws IOException {
		writeTestcase(fd, null, target);
	}

	/**
	 * Write the given Falldaten + Result as a testcase file to the given target
	 * filename pattern, replacing some tokens in the filepath.
	 */
	public void writeTestcase(Falldaten fd, Result res, String target) throws IOException {
		// Tokens are replaced literally in the path; a null case field makes replace throw
		// NullPointerException.
		target = target.replace("{burnr}", fd.burnr).replace("{plz}", fd.plz).replace("{standort}", fd.standort)
				.replace("{fallid}", fd.fallid).replace("{release}", release);
		// An existing file at the target is overwritten, and the text is written as UTF-8.
		try (OutputStreamWriter fwr = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
			fwr.write(getTestcase(fd, res));
		}
	}

	/**
	 * Write the given Falldaten + Result as a testcase file (with detailed log) to
	 * the given target filename pattern, replacing some tokens in the filepath.
	 */
	public void writeTestcaseWithLog(Falldaten fd, Result res, String target) throws IOException {
		// Same token substitution as writeTestcase; only the content differs, by including the
		// log.
		target = target.replace("{burnr}", fd.burnr).replace("{plz}", fd.plz).replace("{standort}", fd.standort)
				.replace("{fallid}", fd.fallid).replace("{release}", release);
		try (OutputStreamWriter fwr = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
			fwr.write(getTestcaseWithLog(fd, res));
		}
	}

	/**
	 * Get the detailed log of the last call to group().
	 */
	public List<String> getDetailsLog() {
		// Returns a copy, so later group calls do not change a list already handed out.
		return new ArrayList<>(log);
	}

	/**
	 * Run the grouping and return the SPLG target, mfz etc.
	 */
	public Result group(Falldaten fd) {
		// Sorts each treatment's operators in place on the caller's record before anything else
		// reads them; the operator choices in the MFZO passes depend on that order.
		normalizeOperators(fd);
		// Cleared per call, so the log belongs to one grouping only.
		log.clear();
		int yearShiftDelta = 0;
		// The shift changes the caller's Falldaten dates in place before LA lookups and the year
		// check see them.
		if (yearShift) {
			yearShiftDelta = YearShift.computeDelta(fd, year);
			if (yearShiftDelta != 0)
				YearShift.shiftFalldaten(fd, yearShiftDelta);
		}
		// Must be resolved before any LA lookup, since hasLA, isBPE and calculateLC read the
		// kanton field rather than the record.
		this.kanton = getKanton(fd);
		this.lic.check(Version.getMajor(), bereich, def);
		// This status uses burnr, plz and kanton only; calculateLC looks it up again with standort
		// and stores that result in slst.
		int status = las.getStatus(fd.burnr, fd.plz, kanton).getCode();
		Result r = new Result(fd.fallid, status);
		r.zusatz = fd.zusatz;
		r.defversion = def.defVersion;
		r.spitallisten.addAll(las.filenames);
		r.yearShiftDelta = yearShiftDelta;
		// Fehler: "e", 1001
		if ((fd.diagnosen.isEmpty() || fd.diagnosen.get(0).code.isEmpty())
				&& (fd.behandlungen.isEmpty() || fd.behandlungen.get(0).code.isEmpty())) {
			// Only the first diagnosis and first treatment are inspected: a case whose first
			// diagnosis has an empty code and that has no treatments stops here with error 1001
			// and lactrl 99, even if later diagnoses carry codes.
			r.errorcode.add(new ErrorCode("e", 1001));
			r.lactrl = 99;
			if (bereich == Bereich.Akutsomatik) {
				r.splg = "BP";
				r.splg_raw = "BP";
			} else {
				r.splg = "NONE";
				r.splg_raw = "NONE";
			}
			log.add("");
			log.add("99 No diagnoses and no treatments found");
			return r;
		}

		// Parsed once for the passes; helpers later call the parsers again with the same Result,
		// which adds their warnings to errorcode again.
		int ageY = parseAgeY(fd, r);
		int ageD = parseAgeD(fd, r);

		// Order matters: calculateLGs sets splg, splg_raw and quer, which the mfz passes use to
		// drop excluded SPLGs and calculateLC uses for its LA checks.
		this.calculateLGs(fd, ageY, ageD, r);
		this.calculateMFZS(fd, ageY, ageD, r);
		this.calculateMFZO(fd, ageY, ageD, r);
		this.calculateLC(fd, ageY, ageD, r);

		return r;
	}

	// Compute the SPLG, the LGs and the QUER-LGs.
	private void calculateLGs(Falldaten fd, int ageY, int ageD, Result res) {
		// Codes flagged lc are left out of the SPLG pass. Each pass gives its own filter, so one
		// case can trigger different rules per pass.
		Map<String, GRule> candidates = collectCodesGroupsRules(fd, res, code -> {
			return code.lc;
		});
		// No candidates means none of the case's codes is in the definition for this pass;
		// grouping continues and ends in BP or NONE.
		if (candidates.isEmpty()) {
			// Warnung: 32, no code matches any rule
			res.errorcode.add(new ErrorCode("w", 32));
		}
		Map<String, GRule> rules = getTriggeredRules(candidates, ageY, ageD);
		this.visualizeRules("SPLG", candidates.values(), rules.values());
		// getLGs returns SPLG names by ascending priority number, so lgs.get(0) is the best-ranked
		// SPLG: with priorities 5 and 20 triggered, 5 decides.
		ArrayList<String> lgs = new ArrayList<>(getLGs(rules));
		// Select SPLG
		if (lgs.isEmpty()) {
			// If no SPLG triggered, use BP (if akutsomatik)
			if (bereich == Bereich.Akutsomatik) {
				res.splg = "BP";
				res.splg_raw = "BP";
			} else {
				res.splg = "NONE";
				res.splg_raw = "NONE";
			}
		} else {
			// Only the top-ranked SPLG decides. When it is a QUER or avs SPLG, the case falls back
			// to BP or NONE even if a lower-ranked selectable SPLG was triggered.
			SPLG p = def.getSPLG(lgs.get(0));
			if (p != null && !p.quer && !p.avs) {
				res.splg = p.display;
				res.splg_raw = p.name;
			} else {
				// If the first SPLG is not selectable, use BP (if akutsomatik)
				if (bereich == Bereich.Akutsomatik) {
					res.splg = "BP";
					res.splg_raw = "BP";
				} else {
					res.splg = "NONE";
					res.splg_raw = "NONE";
				}
			}
		}
		// Add LGs
		for (String lg : lgs) {
			// LGs are the non-QUER, non-avs SPLGs whose excludes do not name the selected display
			// name; their display names are stored.
			SPLG p = def.getSPLG(lg);
			if (p == null)
				continue;
			if (p.quer || p.avs) {
				continue;
			}
			if (p.excludes.contains(res.splg))
				continue;
			if (res.lgs.contains(p.display))
				continue;
			res.lgs.add(p.display);
		}
		// BP becomes the only LG when nothing qualified, whatever the bereich.
		if (res.lgs.isEmpty()) {
			res.lgs.add("BP");
		}
		// Add QUER-LGs
		for (String lg : lgs) {
			// QUER-LGs use the same exclusion test against the selected SPLG; the avs flag plays
			// no part here.
			SPLG p = def.getSPLG(lg);
			if (p == null)
				continue;
			if (!p.quer) {
				continue;
			}
			if (p.excludes.contains(res.splg))
				continue;
			if (res.quer.contains(p.display))
				continue;
			res.quer.add(p.display);
		}
		// Logs against the triggered rules, not against the filtered lgs list.
		this.visualizeSPLGSelection(res, rules.values());
	}

	/**
	 * Only codes flagged mfzs take part. getLGs drops SPLGs whose excludes name the raw selected
	 * SPLG, and of the rest every non-QUER SPLG with a positive mfz_spital is recorded by raw
	 * name.
	 */
	private void calculateMFZS(Falldaten fd, int ageY, int ageD, Result res) {
		Map<String, GRule> candidates = collectCodesGroupsRules(fd, res, code -> {
			return !code.mfzs;
		});
		Map<String, GRule> rules = getTriggeredRules(candidates, ageY, ageD);
		this.visualizeRules("MFZS", candidates.values(), rules.values());
		for (String lg : this.getLGs(rules, res.splg_raw)) {
			SPLG p = def.getSPLG(lg);
			if (p == null)
				continue;
			if (p.quer) {
				continue;
			}
			if (p.mfz_spital > 0) {
				res.mfzs.add(lg);
			}
		}
	}

	private void calculateMFZO(Falldaten fd, int ageY, int ageD, Result res) {
		// Only Akutsomatik
		if (!def.defVersion.startsWith("A")) {
			return;
		}
		// Older than 2018: only the A_2017_mfzo definition
		if (def.defVersion.compareTo("A_2018") < 0) {
			// Versions compare as text: "A_2017_mfzo" sorts before "A_2018" and is the only such
			// version let through, "A_2016" returns here, while "A_2018" and later continue.
			if (!def.defVersion.equals("A_2017_mfzo")) {
				return;
			}
		}
		// Only codes flagged mfzo take part in the operator pass.
		Map<String, GRule> candidates = collectCodesGroupsRules(fd, res, code -> {
			return !code.mfzo;
		});
		Map<String, GRule> rules = getTriggeredRules(candidates, ageY, ageD);
		this.visualizeRules("MFZO", candidates.values(), rules.values());
		// Both paths receive the same triggered rules; they differ in how operator points are
		// found and split.
		if (extractDefYear(def.defVersion) >= MFZO_V2_SWITCHOVER_YEAR) {
			this.calculateMFZOv2(fd, res, rules);
		} else {
			this.calculateMFZOLegacy(fd, res, rules);
		}
	}

	/**
	 * Reads the number after the first underscore: "A_2019_x" gives 2019, while no underscore or a
	 * non-numeric part gives 0.
	 */
	private static int extractDefYear(String defVersion) {
		String[] parts = defVersion.split("_");
		if (parts.length < 2) {
			return 0;
		}
		try {
			return Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void calculateMFZOLegacy(Falldaten fd, Result res, Map<String, GRule> rules) {
		// For each LG from getLGs, with selected-SPLG exclusions applied, the SPLG goes into mfzo
		// only when it has mfz_operateur points, but the operator points below are computed and
		// added for every such LG either way.
		for (String lg : this.getLGs(rules, res.splg_raw)) {
			SPLG p = def.getSPLG(lg);
			if (p != null && !p.quer && p.mfz_operateur > 0)
				res.mfzo.add(lg);

			// 1. Faktor Kandidaten
			double faktor = 1.0d;
			// First operator and a second one with a different GLN, over all rules of this LG
			OpStateOperateur op1 = null;
			OpStateOperateur op2 = null;
			for (GRule rule : rules.values()) {
				if (!rule.rule.splg.name.equals(lg))
					continue;
				// Seitigkeit der Regel bestimmen
				boolean einseitigInRegel = true;
				// A rule gets factor 2.0 only when every one of its groups consolidates to
				// laterality "0", which consolidateLaterality gives for an explicit 0 or for 1 and
				// 2 together; a rule with no groups also keeps 2.0.
				for (GGroup group : rule.groups.values()) {
					String seitigkeit = "";
					for (GCode code : group.codes.values()) {
						seitigkeit = this.consolidateLaterality(code.laterality, seitigkeit);
					}
					if (!seitigkeit.equals("0")) {
						einseitigInRegel = false;
						break;
					}
				}
				// Faktor ermitteln
				double currentFaktor = einseitigInRegel ? 2.0d : 1.0d;
				// The highest factor over all rules of the LG wins: a single rule giving 2.0 makes
				// the whole LG 2.0.
				faktor = Math.max(currentFaktor, faktor);
				// Operateur ermitteln
				for (GGroup group : rule.groups.values()) {
					for (GCode code : group.codes.values()) {
						// op1 is the first operator with a GLN found over rules, groups and codes
						// in map order, op2 the next one with a different GLN; any further
						// operators are ignored.
						for (Operateur op : code.operateure) {
							if (op.gln == null || op.gln.isEmpty()) {
								continue;
							}
							if (op1 == null) {
								op1 = new OpStateOperateur(op.gln, op.funktion, op.zulassung);
								continue;
							}
							if (op.gln.equals(op1.gln)) {
								continue;
							}
							if (op2 != null) {
								continue;
							}
							op2 = new OpStateOperateur(op.gln, op.funktion, op.zulassung);
						}
					}
				}
			}
			if (op1 != null) {
				// Both operators get the same LG-wide factor.
				op1.setSeitigkeitsFaktor(faktor);
			}
			if (op2 != null) {
				op2.setSeitigkeitsFaktor(faktor);
			}

			OpState state = new OpState(op1, op2);
			if (!state.isEmpty()) {
				// Swap the operators if the first one has funktion 2 and the second funktion 1
				if (state.has1() && state.has2() && state.hasfkt1("2") && state.hasfkt2("1")) {
					// Makes a funktion 1 operator primary when op1 came first in map order but
					// carries funktion 2 while op2 carries funktion 1.
					state.switchOperateure();
				}
				// Attributes for first operator
				if (state.has1()) {
					// processCode defaults an empty Zulassung to "1", so an operator without one
					// counts as having it here.
					state.r1 = state.primaryOp.getFunktion();
					state.z1 = state.primaryOp.getZulassung().equals("1");
				}
				// Attributes for second operator
				if (state.has2()) {
					state.r2 = state.secondaryOp.getFunktion();
					state.z2 = state.secondaryOp.getZulassung().equals("1");
				}
				// Points for the operator(s)
				if (!state.has1() && !state.has2()) {
				} else if (state.has1() && !state.has2()) {
					// A single operator gets getPunkte1 with z2 false: 1.0 with Zulassung, 0
					// without. Two operators both with Zulassung get 0.5 each; when only the
					// second has it, 0 and 1.0.
					double p1 = this.getPunkte1(state.z1, false);
					state.primaryOp.setPunkte(p1);
				} else {
					double p1 = this.getPunkte1(state.z1, state.z2);
					double p2 = this.getPunkte2(state.z1, state.z2);
					state.primaryOp.setPunkte(p1);
					state.secondaryOp.setPunkte(p2);
				}
				// Faktor + Punkte pro operateur aufsummieren
				if (state.has1()) {
					// Points are base times factor: two operators with Zulassung and factor 2.0
					// each get 0.5 × 2.0 = 1.0 for this LG.
					res.addPoints(state.gln1(), lg, state.primaryOp.getPunkte() * state.primaryOp.getFaktor());
				}
				if (state.has2()) {
					res.addPoints(state.gln2(), lg, state.secondaryOp.getPunkte() * state.secondaryOp.getFaktor());
				}
			}
		}
	}

	/**
	 * Gathers the CHOP code names of all triggered rules of each LG and the LG-wide laterality
	 * factor, then credits operators per treatment day from the case's treatments rather than from
	 * the collected codes. An LG without any matched CHOP code gets no points.
	 */
	private void calculateMFZOv2(Falldaten fd, Result res, Map<String, GRule> rules) {
		for (String lg : this.getLGs(rules, res.splg_raw)) {
			SPLG p = def.getSPLG(lg);
			if (p != null && !p.quer && p.mfz_operateur > 0)
				res.mfzo.add(lg);

			double faktor = 1.0d;
			Set<String> matchedChopCodes = new HashSet<>();

			for (GRule rule : rules.values()) {
				if (!rule.rule.splg.name.equals(lg))
					continue;

				boolean einseitigInRegel = true;
				for (GGroup group : rule.groups.values()) {
					String seitigkeit = "";
					for (GCode code : group.codes.values()) {
						seitigkeit = this.consolidateLaterality(code.laterality, seitigkeit);
					}
					if (!seitigkeit.equals("0")) {
						einseitigInRegel = false;
						break;
					}
				}
				double currentFaktor = einseitigInRegel ? 2.0d : 1.0d;
				faktor = Math.max(currentFaktor, faktor);

				for (GGroup group : rule.groups.values()) {
					for (GCode code : group.codes.values()) {
						if (code.code.catalogType == CatalogType.CHOP) {
							matchedChopCodes.add(code.code.name);
						}
					}
				}
			}

			if (matchedChopCodes.isEmpty()) {
				continue;
			}

			// Operators per treatment day, with their best Zulassung
			SortedMap<String, SortedMap<String, String>> perDay = new TreeMap<>();
			for (FalldatenBehandlung b : fd.behandlungen) {
				// Only treatments with a beginn of at least eight characters are used; those first
				// eight characters key the day, so treatments on the same day share one operator
				// set.
				if (b.beginn == null || b.beginn.length() < 8) {
					continue;
				}
				if (!matchedChopCodes.contains(b.code)) {
					continue;
				}
				if (b.operateure == null) {
					continue;
				}

				SortedMap<String, String> dayMap = perDay.computeIfAbsent(b.beginn.substring(0, 8), key -> new TreeMap<>());
				for (FalldatenOperateur op : b.operateure) {
					// Operators are read from the record directly, so an empty funktion or
					// Zulassung gets no "1" default here, unlike in processCode; a null Zulassung
					// counts as not "1".
					String gln = op.gln == null ? "" : op.gln.trim();
					if (gln.isEmpty()) {
						continue;
					}
					// A Zulassung of "1" sticks per day and GLN once seen: entries "0" then "1"
					// for the same GLN leave "1", and "1" then "0" also leave "1".
					if (!dayMap.containsKey(gln)) {
						dayMap.put(gln, op.zulassung);
					} else if ("1".equals(op.zulassung)) {
						dayMap.put(gln, "1");
					}
				}
			}

			for (Map.Entry<String, SortedMap<String, String>> dayEntry : perDay.entrySet()) {
				SortedMap<String, String> ops = dayEntry.getValue();
				// A day is worth points only if some operator that day has Zulassung "1", and then
				// every operator that day gets the same amount: GLNs A with "0" and B with "1" at
				// factor 2.0 each receive 2.0.
				double dayPoints = ops.values().stream().anyMatch(z -> "1".equals(z)) ? MFZO_V2_PRIMARY_PUNKTE * faktor : 0.0d;
				int count = 0;
				// Keys run in ascending GLN order, so with more than MFZO_V2_MAX_OPERATORS
				// operators on a day the lowest GLNs are credited.
				for (String gln : ops.keySet()) {
					if (count >= MFZO_V2_MAX_OPERATORS) {
						break;
					}
					res.sumPoints(gln, lg, dayPoints);
					count++;
				}
			}
		}
	}

	private void visualizeRules(String caption, Collection<GRule> rules, Collection<GRule> triggered) {
		log.add("");
		log.add(caption + ":");
		log.add("");
		Set<String> shouldbe = new HashSet<>();
		for (GRule rule : triggered) {
			shouldbe.add(rule.rule.splg.name + "_" + rule.rule.name);
		}
		for (GRule rule : rules) {
			boolean alreadyTriggering = shouldbe.contains(rule.rule.splg.name + "_" + rule.rule.name);
			String ruleString = rule.rule.splg.name + " " + rule.rule.name + " groups-required=" + rule.rule.minGroupsRequired
					+ " hd=" + rule.rule.hd;
			// An age bound of -1 means unset and prints as "*", so min 16 with no max shows
			// "age=16-*".
			if (rule.rule.splg.min_alter != -1 || rule.rule.splg.max_alter != -1) {
				String a = "*", b = "*";
				if (rule.rule.splg.min_alter != -1) {
					a = "" + rule.rule.splg.min_alter;
				}
				if (rule.rule.splg.max_alter != -1) {
					b = "" + rule.rule.splg.max_alter;
				}
				ruleString += " age=" + a + "-" + b;
			}
			if (rule.rule.splg.icd_only || rule.rule.icd_only) {
				ruleString += " icd_only";
			}
			if (rule.rule.needs_chop) {
				ruleString += " needs_chop";
			}
			if (rule.rule.splg.quer) {
				ruleString += " quer";
			}
			log.add((alreadyTriggering ? "++" : "--") + " " + ruleString);
			for (GGroup group : rule.groups.values()) {
				String groupString = group.group.name + " codes-required=" + group.group.minCodesRequired;
				if (group.group.hdGroup) {
					groupString += " hd-group";
				}
				if (group.group.needsBilateral) {
					groupString += " needs-bilateral";
				}
				if (group.group.stop) {
					groupString += " stop-group";
				}
				if (group.group.stopIfHD) {
					groupString += " stop-if-hd-group";
				}
				log.add("   " + groupString);
				for (GCode code : group.codes.values()) {
					String codeString = code.code.catalogType + " " + code.code.name;
					if (code.code.nnb) {
						codeString += " nnb";
					}
					if (code.code.min_alter != -1) {
						if (code.code.max_alter != -1) {
							codeString += " age(" + code.code.min_alter + "-" + code.code.max_alter + ")";
						} else {
							codeString += " age(" + code.code.min_alter + ")";
						}
					}
					if (code.first) {
						codeString += " is-first";
					}
					if (code.ambExt) {
						codeString += " is-amb-ext";
					}
					if (code.laterality != null && !code.laterality.isEmpty()) {
						codeString += " laterality=" + code.laterality;
					}
					if (code.code.catalogType == CatalogType.AD) {
						codeString += " value=" + code.value;
					}
					// gln is never null here, since processCode only adds operators with a
					// non-empty GLN.
					for (Operateur op : code.operateure) {
						if (op.gln.isEmpty()) {
							continue;
						}
						codeString += " op(" + op.gln + "," + op.funktion + ")";
					}
					log.add("       " + codeString);
				}
			}
		}
	}

	/**
	 * Candidates are keyed by priority, so two triggered SPLGs with equal priority show as one
	 * line, the last one seen; lines come out in ascending priority.
	 */
	private void visualizeSPLGSelection(Result res, Collection<GRule> rules) {
		log.add("");
		log.add("Selection");
		Map<Integer, SPLG> candidatesMap = new TreeMap<>();
		for (GRule rule : rules) {
			SPLG p = rule.rule.splg;
			candidatesMap.put(p.priority, p);
		}
		if (candidatesMap.isEmpty()) {
			// With no triggered rules the log says BP even in a bereich where res.splg is NONE.
			log.add("BP selected");
		} else {
			for (SPLG p : candidatesMap.values()) {
				// Was this SPLG actually selected?
				if (p.display.equals(res.splg)) {
					log.add(String.format("%03d %-10s %s", p.priority, p.display, "selected"));
					continue;
				}
				// Excluded due to the selected SPLG?
				if (p.excludes.contains(res.splg)) {
					log.add(String.format("%03d %-10s %s", p.priority, p.display,
							(p.quer ? "quer, " : "") + " excluded due to selected SPLG " + res.splg));
					continue;
				}
				// Excluded due to the added QUER-SPLGs?
				if (p.quer) {
					// A QUER SPLG is logged as excluded when any chosen QUER-LG name appears in
					// its excludes.
					String excluded = null;
					for (String q : res.quer) {
						if (p.excludes.contains(q)) {
							excluded = q;
							break;
						}
					}
					if (excluded != null) {
						log.add(String.format("%03d %-10s %s", p.priority, p.display, "quer excluded due to quer " + excluded));
						continue;
					}
				}
				if (p.quer) {
					log.add(String.format("%03d %-10s %s", p.priority, p.display, "quer"));
					continue;
				}
				log.add(String.format("%03d %-10s", p.priority, p.display));
			}
		}
	}

	/**
	 * Punkte of the first operator, given whether the first (z1) and second (z2)
	 * operator have a Zulassung: none 0, only z1 1.0, only z2 0, both 0.5.
	 */
	private double getPunkte1(boolean z1, boolean z2) {
		if (!z1 && !z2)
			return 0.0;
		if (z1 && !z2)
			return 1.0;
		if (!z1 && z2)
			return 0.0;
		if (z1 && z2)
			return 0.5;
		return 0.0;
	}

	/**
	 * Punkte of the second operator, given whether the first (z1) and second (z2)
	 * operator have a Zulassung: none 0, only z1 0, only z2 1.0, both 0.5.
	 */
	private double getPunkte2(boolean z1, boolean z2) {
		if (!z1 && !z2)
			return 0.0;
		if (z1 && !z2)
			return 0.0;
		if (!z1 && z2)
			return 1.0;
		if (z1 && z2)
			return 0.5;
		return 0.0;
	}

	/**
	 * Values longer than eight characters are cut to their yyyyMMdd part, so a date with time
	 * keeps only the day. The formatter is lenient by default, so an out-of-range day rolls over
	 * instead of failing; text that still fails gives the current date.
	 */
	private Date parseDate(String s) {
		try {
			if (s.length() > 8) {
				s = s.substring(0, 8);
			}
			return datefmt.parse(s);
		} catch (ParseException x) {
			// Fall back to the current date
			return new Date();
		}
	}

	/**
	 * Uses the LA validity at the discharge date when austritt is set, otherwise the date-free
	 * lookup. Both use the kanton field, not the record's wohnkanton.
	 */
	private boolean hasLA(Falldaten fd, String splg) {
		if (fd.austritt.isEmpty()) {
			if (las.hasLA(fd.burnr, fd.plz, fd.standort, kanton, splg))
				return true;
		} else {
			Date d = parseDate(fd.austritt);
			if (las.hasLA(fd.burnr, fd.plz, fd.standort, kanton, splg, d))
				return true;
		}
		// No LA for the given SPLG: BP* SPLGs and NLG are covered by an LA for BP
		if (splg.startsWith("BP") || splg.equals("NLG"))
			if (las.hasLA(fd.burnr, fd.plz, fd.standort, kanton, "BP")) {
				return true;
			}
		return false;
	}

	/**
	 * validFrom and validTo are month-day strings. They get the definition year in front and are
	 * compared with the discharge date as text, which orders correctly because all three are
	 * yyyyMMdd. With validFrom "0701", a discharge before 0701 of that year is outside; no
	 * austritt counts as the last day of the year.
	 */
	private boolean isSPLGValid(SPLG splg, Falldaten fd) {
		// Valid for the whole year
		if (splg.validFrom.equals("0101") && splg.validTo.equals("1231"))
			return true;

		String fdDate = fd.austritt;
		if (fdDate.isEmpty())
			fdDate = def.getYear() + "1231";
		String fromDate = def.getYear() + splg.validFrom;
		String toDate = def.getYear() + splg.validTo;
		if (fdDate.length() > 8) {
			fdDate = fdDate.substring(0, 8);
		}

		return fromDate.compareTo(fdDate) <= 0 && fdDate.compareTo(toDate) <= 0;
	}

	// SPLGs triggered by a code, over all rules, valid at the case date
	private Set<String> getSPLGsForCode(CatalogType catalogType, String name, Falldaten fd) {
		// Returns the names of all SPLGs whose rules list this code in a non-stop group, leaving
		// out NLG and SPLGs not valid at the case date, QUER and non-QUER alike. The two variants
		// below differ only in keeping just QUER or just non-QUER SPLGs.
		Set<String> result = new HashSet<>();
		String key = catalogType + "_" + name;
		if (codes.containsKey(key)) {
			for (Code c : codes.get(key)) {
				// Ignore stop groups
				if (c.group.stop)
					continue;
				// Ignore NLG
				if ("NLG".equals(c.group.rule.splg.name))
					continue;
				// Only valid SPLG for current fd
				if (!isSPLGValid(c.group.rule.splg, fd))
					continue;
				result.add(c.group.rule.splg.name);
			}
		}
		return result;
	}

	// QUER-SPLGs triggered by a code, over all rules, valid at the case date
	private Set<String> getSPLGsForCodeOnlyQuer(CatalogType catalogType, String name, Falldaten fd) {
		Set<String> result = new HashSet<>();
		String key = catalogType + "_" + name;
		if (codes.containsKey(key)) {
			for (Code c : codes.get(key)) {
				// Ignore stop groups
				if (c.group.stop)
					continue;
				if (!c.group.rule.splg.quer)
					continue;
				// Ignore NLG
				if ("NLG".equals(c.group.rule.splg.name))
					continue;
				// Only valid SPLG for current fd
				if (!isSPLGValid(c.group.rule.splg, fd))
					continue;
				result.add(c.group.rule.splg.name);
			}
		}
		return result;
	}

	// Non-QUER SPLGs triggered by a code, over all rules, valid at the case date
	private Set<String> getSPLGsForCodeWithoutQuer(CatalogType catalogType, String name, Falldaten fd) {
		Set<String> result = new HashSet<>();
		String key = catalogType + "_" + name;
		if (codes.containsKey(key)) {
			for (Code c : codes.get(key)) {
				// Ignore stop groups
				if (c.group.stop)
					continue;
				if (c.group.rule.splg.quer)
					continue;
				// Ignore NLG
				if ("NLG".equals(c.group.rule.splg.name))
					continue;
				// Only valid SPLG for current fd
				if (!isSPLGValid(c.group.rule.splg, fd))
					continue;
				result.add(c.group.rule.splg.name);
			}
		}
		return result;
	}

	// Pad s on the right with c up to len characters
	private String fill(String s, char c, int len) {
		// Pads dates for yyyyMMddHHmmss parsing: an eight-digit yyyyMMdd value gets six zeros,
		// meaning midnight at the start of that day.
		while (s.length() < len) {
			s += c;
		}
		return s;
	}

	private String asString(Collection<String> c) {
		// Joins with single spaces; an empty collection gives "".
		StringBuilder sb = new StringBuilder();
		for (String s : c) {
			sb.append(s);
			sb.append(" ");
		}
		return sb.toString().trim();
	}

	// Check if the episodes in other hospitals have an LA for the triggered SPLGs
	private void checkEpisodes(Falldaten fd, Result res, Collection<String> lgs, boolean splgHasLA, Map<Integer, Set<String>> reasons) {
		// For each movement with art "1" and a burnr, checks whether that movement's hospital
		// holds an LA for the triggered non-QUER SPLGs its codes point to. The first movement with
		// a missing LA records reason 43 with its codes and ends the method, so 12 and 13 are then
		// never recorded. Otherwise, when any code pointed to a non-QUER SPLG, 13 is recorded if
		// the case SPLG has an LA, else 12.
		if (fd.bewegungen.size() == 1) {
			// A single movement at the case's own hospital needs no check
			if (fd.bewegungen.get(0).burnr.equals(fd.burnr)) {
				// A single movement at the case's own burnr returns before 12 or 13 can be
				// recorded; with two or more movements, those at the own burnr are checked like
				// any other.
				return;
			}
		}
		boolean hasMFZS = false;
		for (FalldatenPatientenbewegung episode : fd.bewegungen) {
			if (episode.art.equals("1")) {
				if (episode.burnr == null) {
					continue;
				}
				if (episode.burnr.equals("")) {
					continue;
				}
			} else {
				continue;
			}
			// Construct an Falldaten object for the episode
			Falldaten fd_episode = new Falldaten();
			// The episode record takes the movement's burnr and copies the case's plz, standort
			// and austritt. hasLA still uses the kanton field, so the copied wohnkanton does not
			// change the lookup.
			fd_episode.burnr = episode.burnr;
			fd_episode.plz = fd.plz;
			fd_episode.standort = fd.standort;
			fd_episode.austritt = fd.austritt;
			fd_episode.wohnkanton = fd.wohnkanton;
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			Set<String> what = new TreeSet<>();
			try {
				// An ende given as yyyyMMdd means midnight at the start of that day, so a
				// treatment begun later that day falls outside the episode. Unparsable episode
				// dates skip the whole movement.
				Date from = df.parse(this.fill(episode.beginn, '0', 14));
				Date to = df.parse(this.fill(episode.ende, '0', 14));
				Set<String> causeCodes = new HashSet<>();
				// Treatments within the episode
				for (FalldatenBehandlung behandlung : fd.behandlungen) {
					// Amb-ext treatments ("3") never count against an episode.
					if ("3".equals(behandlung.ambExt)) {
						continue;
					}
					Date d = null;
					try {
						d = df.parse(this.fill(behandlung.beginn, '0', 14));
					} catch (ParseException x) {
						// Treated as outside of the episode
					}
					// Bounds are inclusive: a treatment starting exactly at from or to is inside.
					// Unparsable treatment dates count as outside.
					if (d == null || d.before(from) || d.after(to)) {
						continue;
					}
					Set<String> splgs = this.getSPLGsForCodeWithoutQuer(CatalogType.CHOP, behandlung.code, fd);
					if (splgs.isEmpty()) {
						continue;
					}
					if (splgs.size() == 1) {
						if (splgs.contains("NLG")) {
							continue;
						}
					}
					// hasMFZS only notes that some code points to a non-QUER SPLG. It is set
					// before the triggered and LA tests, so 12 or 13 can follow even when every
					// such code was skipped afterwards.
					hasMFZS = true;
					// Only SPLGs that are actually triggered
					boolean isTriggered = false;
					for (String splg : splgs) {
						if (lgs.contains(splg)) {
							isTriggered = true;
							break;
						}
					}
					if (!isTriggered) {
						continue;
					}
					boolean hasSPLG = false;
					for (String splg : splgs) {
						if (this.hasLA(fd_episode, splg)) {
							hasSPLG = true;
							break;
						}
					}
					if (!hasSPLG) {
						causeCodes.add(behandlung.code);
						what.add(episode.beginn + "-" + episode.ende + " @ " + episode.burnr);
					}
				}
				// Diagnoses
				for (FalldatenDiagnose diagnose : fd.diagnosen) {
					// Diagnoses carry no date and are not matched to the episode span; they count
					// only when the selected raw SPLG is among their SPLGs.
					Set<String> splgs = this.getSPLGsForCodeWithoutQuer(CatalogType.ICD, diagnose.code, fd);
					if (splgs.isEmpty()) {
						continue;
					}
					if (splgs.size() == 1) {
						if (splgs.contains("NLG")) {
							continue;
						}
					}
					hasMFZS = true;
					if (!splgs.contains(res.splg_raw)) {
						continue;
					}
					boolean isTriggered = false;
					for (String splg : splgs) {
						if (lgs.contains(splg)) {
							isTriggered = true;
							break;
						}
					}
					if (!isTriggered) {
						continue;
					}
					boolean hasSPLG = false;
					for (String splg : splgs) {
						if (this.hasLA(fd_episode, splg)) {
							hasSPLG = true;
							break;
						}
					}
					if (!hasSPLG) {
						causeCodes.add(diagnose.code);
						what.add(episode.beginn + "-" + episode.ende + " @ " + episode.burnr);
					}
				}
				// AD codes: SSW
				for (String adCode : adcodes.keySet()) {
					// AD codes are handled by name prefix, each with its case value: SSW, GGW,
					// DMB, Alter (parseAgeY), Tage (parseAgeD) and Freiwilligkeit. Every Code
					// under the name that belongs to the selected SPLG is tested with its own
					// half-open bounds: min 0 and max 37 accept 36 but not 37. A missing case
					// value parses to -1, which passes only when min_value is at most -1.
					if (!adCode.startsWith("SSW")) {
						continue;
					}
					if (!this.codes.containsKey("AD_" + adCode)) {
						continue;
					}
					for (Code ssw : this.codes.get("AD_" + adCode)) {
						// Only codes of the selected SPLG
						if (!ssw.group.rule.splg.name.equals(res.splg_raw)) {
							continue;
						}
						int value = this.parseSSW(fd, res);
						// Check that the value is between the bounds
						if (ssw.min_value > value || value >= ssw.max_value) {
							continue;
						}
						Set<String> splgs = this.getSPLGsForCodeWithoutQuer(CatalogType.AD, adCode, fd);
						if (splgs.isEmpty()) {
							continue;
						}
						if (splgs.size() == 1) {
							if (splgs.contains("NLG")) {
								continue;
							}
						}
						hasMFZS = true;
						boolean isTriggered = false;
						for (String splg : splgs) {
							if (lgs.contains(splg)) {
								isTriggered = true;
								break;
							}
						}
						if (!isTriggered) {
							continue;
						}
						boolean hasSPLG = false;
						for (String splg : splgs) {
							if (this.hasLA(fd_episode, splg)) {
								hasSPLG = true;
								break;
							}
						}
						if (!hasSPLG) {
							causeCodes.add(adCode);
							what.add(episode.beginn + "-" + episode.ende + " @ " + episode.burnr);
						}
					}
				}
				// AD codes: GGW
				for (String adCode : adcodes.keySet()) {
					if (!adCode.startsWith("GGW")) {
						continue;
					}
					if (!this.codes.containsKey("AD_" + adCode)) {
						continue;
					}
					for (Code ggw : this.codes.get("AD_" + adCode)) {
						// Only codes of the selected SPLG
						if (!ggw.group.rule.splg.name.equals(res.splg_raw)) {
							continue;
						}
						int value = this.parseGGW(fd, res);
						// Check that the value is between the bounds
						if (ggw.min_value > value || value >= ggw.max_value) {
							continue;
						}
						Set<String> splgs = this.getSPLGsForCodeWithoutQuer(CatalogType.AD, adCode, fd);
						if (splgs.isEmpty()) {
							continue;
						}
						if (splgs.size() == 1) {
							if (splgs.contains("NLG")) {
								continue;
							}
						}
						hasMFZS = true;
						boolean isTriggered = false;
						for (String splg : splgs) {
							if (lgs.contains(splg)) {
								isTriggered = true;
								break;
							}
						}
						if (!isTriggered) {
							continue;
						}
						boolean hasSPLG = false;
						for (String splg : splgs) {
							if (this.hasLA(fd_episode, splg)) {
								hasSPLG = true;
								break;
							}
						}
						if (!hasSPLG) {
							causeCodes.add(adCode);
							what.add(episode.beginn + "-" + episode.ende + " @ " + episode.burnr);
						}
					}
				}
				// AD codes: DMB
				for (String adCode : adcodes.keySet()) {
					if (!adCode.startsWith("DMB")) {
						continue;
					}
					if (!this.codes.containsKey("AD_" + adCode)) {
						continue;
					}
					for (Code dmb : this.codes.get("AD_" + adCode)) {
						// Only codes of the selected SPLG
						if (!dmb.group.rule.splg.name.equals(res.splg_raw)) {
							continue;
						}
						int value = this.parseDMB(fd, res);
						// Check that the value is between the bounds
						if (dmb.min_value > value || value >= dmb.max_value) {
							continue;
						}
						Set<String> splgs = this.getSPLGsForCodeWithoutQuer(CatalogType.AD, adCode, fd);
						if (splgs.isEmpty()) {
							continue;
						}
						if (splgs.size() == 1) {
							if (splgs.contains("NLG")) {
								continue;
							}
						}
						hasMFZS = true;
						boolean isTriggered = false;
						for (String splg : splgs) {
							if (lgs.contains(splg)) {
								isTriggered = true;
								break;
							}
						}
						if (!isTriggered) {
							continue;
						}
						boolean hasSPLG = false;
						for (String splg : splgs) {
							if (this.hasLA(fd_episode, splg)) {
								hasSPLG = true;
								break;
							}
						}
						if (!hasSPLG) {
							causeCodes.add(adCode);
							what.add(episode.beginn + "-" + episode.ende + " @ " + episode.burnr);
						}
					}
				}
				// AD codes: Alter
				for (String adCode : adcodes.keySet()) {
					if (!adCode.startsWith("Alter")) {
						continue;
					}
					if (!this.codes.containsKey("AD_" + adCode)) {
						continue;
					}
					for (Code alter : this.codes.get("AD_" + adCode)) {
						// Only codes of the selected SPLG
						if (!alter.group.rule.splg.name.equals(res.splg_raw)) {
							continue;
						}
						int value = this.parseAgeY(fd, res);
						// Check that the value is between the bounds
						if (alter.min_value > value || value >= alter.max_value) {
							continue;
						}
						Set<String> splgs = this.getSPLGsForCodeWithoutQuer(CatalogType.AD, adCode, fd);
						if (splgs.isEmpty()) {
							continue;
						}
						if (splgs.size() == 1) {
							if (splgs.contains("NLG")) {
								continue;
							}
						}
						hasMFZS = true;
						boolean isTriggered = false;
						for (String splg : splgs) {
							if (lgs.contains(splg)) {
								isTriggered = true;
								break;
							}
						}
						if (!isTriggered) {
							continue;
						}
						boolean hasSPLG = false;
						for (String splg : splgs) {
							if (this.hasLA(fd_episode, splg)) {
								hasSPLG = true;
								break;
							}
						}
						if (!hasSPLG) {
							causeCodes.add(adCode);
							what.add(episode.beginn + "-" + episode.ende + " @ " + episode.burnr);
						}
					}
				}
				// AD codes: Tage
				for (String adCode : adcodes.keySet()) {
					if (!adCode.startsWith("Tage")) {
						continue;
					}
					if (!this.codes.containsKey("AD_" + adCode)) {
						continue;
					}
					for (Code tage : this.codes.get("AD_" + adCode)) {
						// Only codes of the selected SPLG
						if (!tage.group.rule.splg.name.equals(res.splg_raw)) {
							continue;
						}
						int value = this.parseAgeD(fd, res);
						// Check that the value is between the bounds
						if (tage.min_value > value || value >= tage.max_value) {
							continue;
						}
						Set<String> splgs = this.getSPLGsForCodeWithoutQuer(CatalogType.AD, adCode, fd);
						if (splgs.isEmpty()) {
							continue;
						}
						if (splgs.size() == 1) {
							if (splgs.contains("NLG")) {
								continue;
							}
						}
						hasMFZS = true;
						boolean isTriggered = false;
						for (String splg : splgs) {
							if (lgs.contains(splg)) {
								isTriggered = true;
								break;
							}
						}
						if (!isTriggered) {
							continue;
						}
						boolean hasSPLG = false;
						for (String splg : splgs) {
							if (this.hasLA(fd_episode, splg)) {
								hasSPLG = true;
								break;
							}
						}
						if (!hasSPLG) {
							causeCodes.add(adCode);
							what.add(episode.beginn + "-" + episode.ende + " @ " + episode.burnr);
						}
					}
				}
				// AD codes: Freiwilligkeit
				for (String adCode : adcodes.keySet()) {
					if (!adCode.startsWith("Freiwilligkeit")) {
						continue;
					}
					if (!this.codes.containsKey("AD_" + adCode)) {
						continue;
					}
					for (Code freiwilligkeit : this.codes.get("AD_" + adCode)) {
						// Only codes of the selected SPLG
						if (!freiwilligkeit.group.rule.splg.name.equals(res.splg_raw)) {
							continue;
						}
						int value = this.parseFreiwilligkeit(fd, res);
						// Check that the value is between the bounds
						if (freiwilligkeit.min_value > value || value >= freiwilligkeit.max_value) {
							continue;
						}
						Set<String> splgs = this.getSPLGsForCodeWithoutQuer(CatalogType.AD, adCode, fd);
						if (splgs.isEmpty()) {
							continue;
						}
						if (splgs.size() == 1) {
							if (splgs.contains("NLG")) {
								continue;
							}
						}
						hasMFZS = true;
						boolean isTriggered = false;
						for (String splg : splgs) {
							if (lgs.contains(splg)) {
								isTriggered = true;
								break;
							}
						}
						if (!isTriggered) {
							continue;
						}
						boolean hasSPLG = false;
						for (String splg : splgs) {
							if (this.hasLA(fd_episode, splg)) {
								hasSPLG = true;
								break;
							}
						}
						if (!hasSPLG) {
							causeCodes.add(adCode);
							what.add(episode.beginn + "-" + episode.ende + " @ " + episode.burnr);
						}
					}
				}
				// causeCodes and what are fresh per movement, so reason 43 lists only the codes of
				// the first movement with a missing LA.
				if (!what.isEmpty()) {
					reasons.put(43, causeCodes);
					log.add("43 Missing LA for episodes " + what + " due to codes " + this.asString(reasons.get(43)));
					return;
				}
			} catch (ParseException x) {
				// Skip episodes with unparsable dates
			}
		}

		// Reached only when no movement lacked an LA; with no code pointing to any non-QUER SPLG
		// nothing is recorded.
		if (hasMFZS) {
			if (splgHasLA) {
				reasons.put(13, Collections.emptySet());
				log.add("13 All episodes are OK");
			} else {
				reasons.put(12, Collections.emptySet());
				log.add("12 All episodes are OK");
			}
		}
	}

	// Codes triggering the SPLG for which no triggered SPLG has an LA
	private void check30(Falldaten fd, Result res, Map<Integer, Set<String>> reasons) {
		// Reason 30 lists every code pointing to the selected SPLG for which none of the code's
		// SPLGs has an LA at this hospital; amb-ext treatments are left out by getCodesForSPLG.
		Set<String> causes = this.getCodesForSPLG(fd, res);
		if (!causes.isEmpty()) {
			reasons.put(30, causes);
			log.add("30 No LA for " + res.splg + " due to codes " + this.asString(reasons.get(30)));
		}
	}

	// All codes triggering the SPLG without LA also trigger an alternative SPLG with LA
	private void check10AlternateSPLG(Falldaten fd, Result res, Map<Integer, Set<String>> reasons) {
		// Reason 10 is recorded only if every code pointing to the selected SPLG also points to
		// another SPLG with an LA here. The first code without such an alternative ends the method
		// with nothing recorded, though the "10" log lines written for earlier codes stay in the
		// log.
		TreeSet<String> causes = new TreeSet<>();
		// Check all behandlungen
		for (FalldatenBehandlung behandlung : fd.behandlungen) {
			Set<String> splgs = this.getSPLGsForCode(CatalogType.CHOP, behandlung.code, fd);
			// Code triggers current SPLG? If not, irrelevant
			if (!splgs.contains(res.splg_raw)) {
				continue;
			}
			boolean ok = false;
			for (String splg : splgs) {
				// Ignore current SPLG
				if (splg.equals(res.splg_raw)) {
					continue;
				}
				// Alternative SPLG with LA?
				if (this.hasLA(fd, splg)) {
					ok = true;
					log.add("10 Code " + behandlung.code + " triggers SPLG " + res.splg + " without LA, but alternative SPLG " + splg
							+ " found");
					break;
				}
			}
			// None ok
			if (!ok) {
				return;
			}
			// Causes are the codes rescued by an alternative. When no code points to the selected
			// SPLG the set stays empty and 10 is not recorded.
			causes.add(behandlung.code);
		}
		// Now diagnoses
		for (FalldatenDiagnose diagnose : fd.diagnosen) {
			Set<String> splgs = this.getSPLGsForCode(CatalogType.ICD, diagnose.code, fd);
			// Code triggers current SPLG? If not, irrelevant
			if (!splgs.contains(res.splg_raw)) {
				continue;
			}
			boolean ok = false;
			for (String splg : splgs) {
				// Ignore current SPLG
				if (splg.equals(res.splg_raw)) {
					continue;
				}
				// Alternative SPLG with LA?
				if (this.hasLA(fd, splg)) {
					ok = true;
					log.add("10 Code " + diagnose.code + " triggers SPLG " + res.splg + " without LA, but alternative SPLG " + splg
							+ " found");
					break;
				}
			}
			// None ok
			if (!ok) {
				return;
			}
			causes.add(diagnose.code);
		}
		// AD codes: SSW
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("SSW")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code ssw : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!ssw.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseSSW(fd, res);
				// Check that the value is between the bounds
				if (ssw.min_value > value || value >= ssw.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					// Ignore current SPLG
					if (splg.equals(res.splg_raw)) {
						continue;
					}
					// Alternative SPLG with LA?
					if (this.hasLA(fd, splg)) {
						ok = true;
						log.add("10 Code " + adCode + " triggers SPLG " + res.splg + " without LA, but alternative SPLG " + splg
								+ " found");
						break;
					}
				}
				// None ok
				if (!ok) {
					return;
				}
				// For AD codes the Code name is recorded, which equals adCode because the codes
				// key is built from that name.
				causes.add(ssw.name);
			}
		}
		// AD codes: GGW
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("GGW")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code ggw : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!ggw.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseGGW(fd, res);
				// Check that the value is between the bounds
				if (ggw.min_value > value || value >= ggw.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					// Ignore current SPLG
					if (splg.equals(res.splg_raw)) {
						continue;
					}
					// Alternative SPLG with LA?
					if (this.hasLA(fd, splg)) {
						ok = true;
						log.add("10 Code " + adCode + " triggers SPLG " + res.splg + " without LA, but alternative SPLG " + splg
								+ " found");
						break;
					}
				}
				// None ok
				if (!ok) {
					return;
				}
				causes.add(ggw.name);
			}
		}
		// AD codes: DMB
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("DMB")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code dmb : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!dmb.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseDMB(fd, res);
				// Check that the value is between the bounds
				if (dmb.min_value > value || value >= dmb.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					// Ignore current SPLG
					if (splg.equals(res.splg_raw)) {
						continue;
					}
					// Alternative SPLG with LA?
					if (this.hasLA(fd, splg)) {
						ok = true;
						log.add("10 Code " + adCode + " triggers SPLG " + res.splg + " without LA, but alternative SPLG " + splg
								+ " found");
						break;
					}
				}
				// None ok
				if (!ok) {
					return;
				}
				causes.add(dmb.name);
			}
		}
		// AD codes: Alter
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Alter")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code alter : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!alter.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseAgeY(fd, res);
				// Check that the value is between the bounds
				if (alter.min_value > value || value >= alter.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					// Ignore current SPLG
					if (splg.equals(res.splg_raw)) {
						continue;
					}
					// Alternative SPLG with LA?
					if (this.hasLA(fd, splg)) {
						ok = true;
						log.add("10 Code " + adCode + " triggers SPLG " + res.splg + " without LA, but alternative SPLG " + splg
								+ " found");
						break;
					}
				}
				// None ok
				if (!ok) {
					return;
				}
				causes.add(alter.name);
			}
		}
		// AD codes: Tage
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Tage")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code tage : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!tage.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseAgeD(fd, res);
				// Check that the value is between the bounds
				if (tage.min_value > value || value >= tage.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					// Ignore current SPLG
					if (splg.equals(res.splg_raw)) {
						continue;
					}
					// Alternative SPLG with LA?
					if (this.hasLA(fd, splg)) {
						ok = true;
						log.add("10 Code " + adCode + " triggers SPLG " + res.splg + " without LA, but alternative SPLG " + splg
								+ " found");
						break;
					}
				}
				// None ok
				if (!ok) {
					return;
				}
				causes.add(tage.name);
			}
		}
		// AD codes: Freiwilligkeit
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Freiwilligkeit")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code freiwilligkeit : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!freiwilligkeit.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseFreiwilligkeit(fd, res);
				// Check that the value is between the bounds
				if (freiwilligkeit.min_value > value || value >= freiwilligkeit.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					// Ignore current SPLG
					if (splg.equals(res.splg_raw)) {
						continue;
					}
					// Alternative SPLG with LA?
					if (this.hasLA(fd, splg)) {
						ok = true;
						log.add("10 Code " + adCode + " triggers SPLG " + res.splg + " without LA, but alternative SPLG " + splg
								+ " found");
						break;
					}
				}
				// None ok
				if (!ok) {
					return;
				}
				causes.add(freiwilligkeit.name);
			}
		}

		if (!causes.isEmpty()) {
			reasons.put(10, causes);
		}
	}

	// All codes trigger SPLG without LA but are ambulant-extern
	private void check11AmbExt(Falldaten fd, Result res, Map<Integer, Set<String>> reasons) {
		// Reason 11 needs every CHOP treatment pointing to the selected SPLG to be amb-ext ("3");
		// one treatment with another ambExt value ends the method with nothing recorded. Diagnoses
		// and AD codes are not considered.
		TreeSet<String> causes = new TreeSet<>();
		for (FalldatenBehandlung behandlung : fd.behandlungen) {
			// Code triggers SPLG? If not, irrelevant
			Set<String> splgs = this.getSPLGsForCode(CatalogType.CHOP, behandlung.code, fd);
			if (!splgs.contains(res.splg_raw)) {
				continue;
			}
			// All must be amb-ext
			if (!behandlung.ambExt.equals("3")) {
				return;
			}
			causes.add(behandlung.code);
		}
		if (!causes.isEmpty()) {
			reasons.put(11, causes);
			log.add("The codes " + this.asString(causes) + " trigger SPLG " + res.splg + " without LA, but they are amb-ext and thus OK");
		}
	}

	// Gather codes triggering the SPLG not covered by an LA
	private Set<String> getCodesForSPLG(Falldaten fd, Result res) {
		// Collects the codes behind reason 30: treatments except amb-ext ones, diagnoses and
		// in-range AD codes of the selected SPLG whose SPLG sets contain the selected one but no
		// SPLG with an LA. A TreeSet keeps them sorted and free of duplicates.
		TreeSet<String> causes = new TreeSet<>();
		// First: Behandlungen
		for (FalldatenBehandlung behandlung : fd.behandlungen) {
			Set<String> splgs = this.getSPLGsForCode(CatalogType.CHOP, behandlung.code, fd);
			// Is current SPLG among those for this code?
			if (!splgs.contains(res.splg_raw)) {
				continue;
			}
			boolean ok = false;
			for (String splg : splgs) {
				if (this.hasLA(fd, splg)) {
					ok = true;
					break;
				}
			}
			// Not OK
			if (!ok) {
				// Amb-ext treatments are dropped only after the LA test failed, so they never
				// appear as causes.
				if (behandlung.ambExt.equals("3")) {
					continue;
				}
				causes.add(behandlung.code);
			}
		}
		// Second: Diagnosen
		for (FalldatenDiagnose diagnose : fd.diagnosen) {
			Set<String> splgs = this.getSPLGsForCode(CatalogType.ICD, diagnose.code, fd);
			// Is current SPLG among those for this code?
			if (!splgs.contains(res.splg_raw)) {
				continue;
			}
			boolean ok = false;
			for (String splg : splgs) {
				if (this.hasLA(fd, splg)) {
					ok = true;
					break;
				}
			}
			// Not OK
			if (!ok) {
				causes.add(diagnose.code);
			}
		}
		// AD codes: SSW
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("SSW")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code ssw : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!ssw.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseSSW(fd, res);
				// Check that the value is between the bounds
				if (ssw.min_value > value || value >= ssw.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					if (this.hasLA(fd, splg)) {
						ok = true;
						break;
					}
				}
				// Not OK
				if (!ok) {
					causes.add(ssw.name);
				}
			}
		}
		// AD codes: GGW
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("GGW")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code ggw : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!ggw.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseGGW(fd, res);
				// Check that the value is between the bounds
				if (ggw.min_value > value || value >= ggw.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					if (this.hasLA(fd, splg)) {
						ok = true;
						break;
					}
				}
				// Not OK
				if (!ok) {
					causes.add(ggw.name);
				}
			}
		}
		// AD codes: DMB
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("DMB")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code dmb : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!dmb.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseDMB(fd, res);
				// Check that the value is between the bounds
				if (dmb.min_value > value || value >= dmb.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					if (this.hasLA(fd, splg)) {
						ok = true;
						break;
					}
				}
				// Not OK
				if (!ok) {
					causes.add(dmb.name);
				}
			}
		}
		// AD codes: Alter
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Alter")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code alter : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!alter.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseAgeY(fd, res);
				// Check that the value is between the bounds
				if (alter.min_value > value || value >= alter.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					if (this.hasLA(fd, splg)) {
						ok = true;
						break;
					}
				}
				// Not OK
				if (!ok) {
					causes.add(alter.name);
				}
			}
		}
		// AD codes: Tage
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Tage")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code tage : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!tage.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseAgeD(fd, res);
				// Check that the value is between the bounds
				if (tage.min_value > value || value >= tage.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					if (this.hasLA(fd, splg)) {
						ok = true;
						break;
					}
				}
				// Not OK
				if (!ok) {
					causes.add(tage.name);
				}
			}
		}
		// AD codes: Freiwilligkeit
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Freiwilligkeit")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code freiwilligkeit : this.codes.get("AD_" + adCode)) {
				// Only codes of the selected SPLG
				if (!freiwilligkeit.group.rule.splg.name.equals(res.splg_raw)) {
					continue;
				}
				int value = this.parseFreiwilligkeit(fd, res);
				// Check that the value is between the bounds
				if (freiwilligkeit.min_value > value || value >= freiwilligkeit.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (!splgs.contains(res.splg_raw)) {
					continue;
				}
				boolean ok = false;
				for (String splg : splgs) {
					if (this.hasLA(fd, splg)) {
						ok = true;
						break;
					}
				}
				// Not OK
				if (!ok) {
					causes.add(freiwilligkeit.name);
				}
			}
		}

		return causes;
	}

	// Treatments that trigger other triggered SPLGs for which no LA exists
	private void check40AlternateTriggerNoLA(Falldaten fd, Result res, Collection<String> lgs, Map<Integer, Set<String>> reasons) {
		// Reason 40 covers non-amb-ext treatments that do not point to the selected SPLG but do
		// point to another triggered non-QUER SPLG, when none of the treatment's SPLGs has an LA
		// here.
		TreeSet<String> causes = new TreeSet<>();
		for (FalldatenBehandlung behandlung : fd.behandlungen) {
			// Skip amb-ext
			if (behandlung.ambExt.equals("3")) {
				continue;
			}
			Set<String> splgs = this.getSPLGsForCode(CatalogType.CHOP, behandlung.code, fd);
			// Code triggers current SPLG? If yes, irrelevant
			if (splgs.contains(res.splg_raw)) {
				continue;
			}
			// Code triggers no SPLG at all
			if (splgs.isEmpty()) {
				continue;
			}
			// Is it among the actually triggered
			boolean contained = false;
			for (String splg : splgs) {
				if (lgs.contains(splg)) {
					contained = true;
					break;
				}
			}
			if (!contained) {
				continue;
			}
			// Exclude NLG
			if (splgs.size() == 1) {
				if (splgs.contains("NLG")) {
					continue;
				}
			}
			// Does any of these SPLGs have an LA?
			boolean missingLA = true;
			// Holds the last name tried before the loop ends; HashSet order is unspecified, so
			// which SPLG the log names can vary when several lack an LA.
			String someWithOutLA = "";
			for (String splg : splgs) {
				someWithOutLA = splg;
				if (this.hasLA(fd, splg)) {
					missingLA = false;
					someWithOutLA = "";
					break;
				}
			}
			if (missingLA) {
				causes.add(behandlung.code);
				log.add("40 The code " + behandlung.code + " triggers the SPLG " + res.splg + " with LA, but also the SPLG " + someWithOutLA
						+ " without LA");
			}
		}
		if (!causes.isEmpty()) {
			reasons.put(40, causes);
		}
	}

	// Codes triggering BPM
	private void check41ElectiveBPM(Falldaten fd, Result res, Map<Integer, Set<String>> reasons) {
		// Reason 41 lists every non-amb-ext treatment, diagnosis and in-range AD code whose SPLGs
		// include BPM, with no LA test and, for AD codes, no restriction to the selected SPLG.
		// calculateLC calls it only when isBPE holds.
		TreeSet<String> causes = new TreeSet<>();
		// First: Behandlungen
		for (FalldatenBehandlung behandlung : fd.behandlungen) {
			// Skip amb-ext
			if (behandlung.ambExt.equals("3")) {
				continue;
			}
			Set<String> splgs = this.getSPLGsForCode(CatalogType.CHOP, behandlung.code, fd);
			if (splgs.contains("BPM")) {
				causes.add(behandlung.code);
			}
		}
		// Second: Diagnosen
		for (FalldatenDiagnose diagnose : fd.diagnosen) {
			Set<String> splgs = this.getSPLGsForCode(CatalogType.ICD, diagnose.code, fd);
			if (splgs.contains("BPM")) {
				causes.add(diagnose.code);
			}
		}

		// AD codes: SSW
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("SSW")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			// Each Code entry under the AD name is tested with its own bounds, yet adCode appears
			// at most once since causes is a set.
			for (Code ssw : this.codes.get("AD_" + adCode)) {
				int value = this.parseSSW(fd, res);
				// Check that the value is between the bounds
				if (ssw.min_value > value || value >= ssw.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (splgs.contains("BPM")) {
					causes.add(adCode);
				}
			}
		}
		// AD codes: GGW
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("GGW")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code ggw : this.codes.get("AD_" + adCode)) {
				int value = this.parseGGW(fd, res);
				// Check that the value is between the bounds
				if (ggw.min_value > value || value >= ggw.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (splgs.contains("BPM")) {
					causes.add(adCode);
				}
			}
		}
		// AD codes: DMB
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("DMB")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code dmb : this.codes.get("AD_" + adCode)) {
				int value = this.parseDMB(fd, res);
				// Check that the value is between the bounds
				if (dmb.min_value > value || value >= dmb.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (splgs.contains("BPM")) {
					causes.add(adCode);
				}
			}
		}
		// AD codes: Alter
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Alter")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code alter : this.codes.get("AD_" + adCode)) {
				int value = this.parseAgeY(fd, res);
				// Check that the value is between the bounds
				if (alter.min_value > value || value >= alter.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (splgs.contains("BPM")) {
					causes.add(adCode);
				}
			}
		}
		// AD codes: Tage
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Tage")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code tage : this.codes.get("AD_" + adCode)) {
				int value = this.parseAgeD(fd, res);
				// Check that the value is between the bounds
				if (tage.min_value > value || value >= tage.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (splgs.contains("BPM")) {
					causes.add(adCode);
				}
			}
		}
		// AD codes: Freiwilligkeit
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Freiwilligkeit")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code freiwilligkeit : this.codes.get("AD_" + adCode)) {
				int value = this.parseFreiwilligkeit(fd, res);
				// Check that the value is between the bounds
				if (freiwilligkeit.min_value > value || value >= freiwilligkeit.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				if (splgs.contains("BPM")) {
					causes.add(adCode);
				}
			}
		}

		if (!causes.isEmpty()) {
			reasons.put(41, causes);
		}
	}

	// Codes triggering a BPE* SPLG without LA
	private void check42ElectiveBPE(Falldaten fd, Result res, Map<Integer, Set<String>> reasons) {
		// Reason 42 lists codes pointing to a BPE-prefixed SPLG without an LA here. Treatments
		// contribute their treatment code, whereas diagnoses and AD codes contribute the SPLG
		// name.
		TreeSet<String> causes = new TreeSet<>();
		// First: Behandlungen
		for (FalldatenBehandlung behandlung : fd.behandlungen) {
			// Skip amb-ext
			if (behandlung.ambExt.equals("3")) {
				continue;
			}
			Set<String> splgs = this.getSPLGsForCode(CatalogType.CHOP, behandlung.code, fd);
			// For each SPLG BPE*
			for (String splg : splgs) {
				if (!splg.startsWith("BPE")) {
					continue;
				}
				// SPLG with this LA?
				if (!this.hasLA(fd, splg)) {
					causes.add(behandlung.code);
				}
			}
		}
		// Second: Diagnosen
		for (FalldatenDiagnose diagnose : fd.diagnosen) {
			Set<String> splgs = this.getSPLGsForCode(CatalogType.ICD, diagnose.code, fd);
			// For each SPLG BPE*
			for (String splg : splgs) {
				if (!splg.startsWith("BPE")) {
					continue;
				}
				// SPLG with this LA?
				if (!this.hasLA(fd, splg)) {
					causes.add(splg);
				}
			}
		}

		// AD codes: SSW
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("SSW")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code ssw : this.codes.get("AD_" + adCode)) {
				int value = this.parseSSW(fd, res);
				// Check that the value is between the bounds
				if (ssw.min_value > value || value >= ssw.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				// For each SPLG BPE*
				for (String splg : splgs) {
					if (!splg.startsWith("BPE")) {
						continue;
					}
					// SPLG with this LA?
					if (!this.hasLA(fd, splg)) {
						causes.add(splg);
					}
				}
			}
		}
		// AD codes: GGW
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("GGW")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code ggw : this.codes.get("AD_" + adCode)) {
				int value = this.parseGGW(fd, res);
				// Check that the value is between the bounds
				if (ggw.min_value > value || value >= ggw.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				// For each SPLG BPE*
				for (String splg : splgs) {
					if (!splg.startsWith("BPE")) {
						continue;
					}
					// SPLG with this LA?
					if (!this.hasLA(fd, splg)) {
						causes.add(splg);
					}
				}
			}
		}
		// AD codes: DMB
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("DMB")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code dmb : this.codes.get("AD_" + adCode)) {
				int value = this.parseDMB(fd, res);
				// Check that the value is between the bounds
				if (dmb.min_value > value || value >= dmb.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				// For each SPLG BPE*
				for (String splg : splgs) {
					if (!splg.startsWith("BPE")) {
						continue;
					}
					// SPLG with this LA?
					if (!this.hasLA(fd, splg)) {
						causes.add(splg);
					}
				}
			}
		}
		// AD codes: Alter
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Alter")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code alter : this.codes.get("AD_" + adCode)) {
				int value = this.parseAgeY(fd, res);
				// Check that the value is between the bounds
				if (alter.min_value > value || value >= alter.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				// For each SPLG BPE*
				for (String splg : splgs) {
					if (!splg.startsWith("BPE")) {
						continue;
					}
					// SPLG with this LA?
					if (!this.hasLA(fd, splg)) {
						causes.add(splg);
					}
				}
			}
		}
		// AD codes: Tage
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Tage")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code tage : this.codes.get("AD_" + adCode)) {
				int value = this.parseAgeD(fd, res);
				// Check that the value is between the bounds
				if (tage.min_value > value || value >= tage.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				// For each SPLG BPE*
				for (String splg : splgs) {
					if (!splg.startsWith("BPE")) {
						continue;
					}
					// SPLG with this LA?
					if (!this.hasLA(fd, splg)) {
						causes.add(splg);
					}
				}
			}
		}
		// AD codes: Freiwilligkeit
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Freiwilligkeit")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code freiwilligkeit : this.codes.get("AD_" + adCode)) {
				int value = this.parseFreiwilligkeit(fd, res);
				// Check that the value is between the bounds
				if (freiwilligkeit.min_value > value || value >= freiwilligkeit.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCode(CatalogType.AD, adCode, fd);
				// For each SPLG BPE*
				for (String splg : splgs) {
					if (!splg.startsWith("BPE")) {
						continue;
					}
					// SPLG with this LA?
					if (!this.hasLA(fd, splg)) {
						causes.add(splg);
					}
				}
			}
		}
		if (!causes.isEmpty()) {
			reasons.put(42, causes);
		}
	}

	// Codes triggering the given QUER-SPLG
	private Set<String> getCodesForQUER(Falldaten fd, Result res, String quer) {
		// Gathers the codes behind reason 31 for one QUER-SPLG: CHOP and ICD codes whose SPLG sets
		// contain it, plus AD codes of that QUER-SPLG whose case value is in bounds and which the
		// QUER-only lookup still maps to it.
		TreeSet<String> causes = new TreeSet<>();
		for (FalldatenBehandlung behandlung : fd.behandlungen) {
			Set<String> splgs = this.getSPLGsForCode(CatalogType.CHOP, behandlung.code, fd);
			if (!splgs.contains(quer)) {
				continue;
			}
			causes.add(behandlung.code);
		}
		for (FalldatenDiagnose diagnose : fd.diagnosen) {
			Set<String> splgs = this.getSPLGsForCode(CatalogType.ICD, diagnose.code, fd);
			if (!splgs.contains(quer)) {
				continue;
			}
			causes.add(diagnose.code);
		}

		// AD codes: SSW
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("SSW")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code ssw : this.codes.get("AD_" + adCode)) {
				// Only codes of the QUER-SPLG
				if (!ssw.group.rule.splg.name.equals(quer)) {
					continue;
				}
				int value = this.parseSSW(fd, res);
				// Check that the value is between the bounds
				if (ssw.min_value > value || value >= ssw.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCodeOnlyQuer(CatalogType.AD, adCode, fd);
				if (splgs.isEmpty()) {
					continue;
				}
				if (!splgs.contains(quer)) {
					continue;
				}
				causes.add(ssw.name);
			}
		}
		// AD codes: GGW
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("GGW")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code ggw : this.codes.get("AD_" + adCode)) {
				// Only codes of the QUER-SPLG
				if (!ggw.group.rule.splg.name.equals(quer)) {
					continue;
				}
				int value = this.parseGGW(fd, res);
				// Check that the value is between the bounds
				if (ggw.min_value > value || value >= ggw.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCodeOnlyQuer(CatalogType.AD, adCode, fd);
				if (splgs.isEmpty()) {
					continue;
				}
				if (!splgs.contains(quer)) {
					continue;
				}
				causes.add(ggw.name);
			}
		}
		// AD codes: DMB
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("DMB")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code dmb : this.codes.get("AD_" + adCode)) {
				// Only codes of the QUER-SPLG
				if (!dmb.group.rule.splg.name.equals(quer)) {
					continue;
				}
				int value = this.parseDMB(fd, res);
				// Check that the value is between the bounds
				if (dmb.min_value > value || value >= dmb.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCodeOnlyQuer(CatalogType.AD, adCode, fd);
				if (splgs.isEmpty()) {
					continue;
				}
				if (!splgs.contains(quer)) {
					continue;
				}
				causes.add(dmb.name);
			}
		}
		// AD codes: Alter
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Alter")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code alter : this.codes.get("AD_" + adCode)) {
				// Only codes of the QUER-SPLG
				if (!alter.group.rule.splg.name.equals(quer)) {
					continue;
				}
				int value = this.parseAgeY(fd, res);
				// Check that the value is between the bounds
				if (alter.min_value > value || value >= alter.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCodeOnlyQuer(CatalogType.AD, adCode, fd);
				if (splgs.isEmpty()) {
					continue;
				}
				if (!splgs.contains(quer)) {
					continue;
				}
				causes.add(alter.name);
			}
		}
		// AD codes: Tage
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Tage")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code tage : this.codes.get("AD_" + adCode)) {
				// Only codes of the QUER-SPLG
				if (!tage.group.rule.splg.name.equals(quer)) {
					continue;
				}
				int value = this.parseAgeD(fd, res);
				// Check that the value is between the bounds
				if (tage.min_value > value || value >= tage.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCodeOnlyQuer(CatalogType.AD, adCode, fd);
				if (splgs.isEmpty()) {
					continue;
				}
				if (!splgs.contains(quer)) {
					continue;
				}
				causes.add(tage.name);
			}
		}
		// AD codes: Freiwilligkeit
		for (String adCode : adcodes.keySet()) {
			if (!adCode.startsWith("Freiwilligkeit")) {
				continue;
			}
			if (!this.codes.containsKey("AD_" + adCode)) {
				continue;
			}
			for (Code freiwilligkeit : this.codes.get("AD_" + adCode)) {
				// Only codes of the QUER-SPLG
				if (!freiwilligkeit.group.rule.splg.name.equals(quer)) {
					continue;
				}
				int value = this.parseFreiwilligkeit(fd, res);
				// Check that the value is between the bounds
				if (freiwilligkeit.min_value > value || value >= freiwilligkeit.max_value) {
					continue;
				}
				Set<String> splgs = this.getSPLGsForCodeOnlyQuer(CatalogType.AD, adCode, fd);
				if (splgs.isEmpty()) {
					continue;
				}
				if (!splgs.contains(quer)) {
					continue;
				}
				causes.add(freiwilligkeit.name);
			}
		}

		return causes;
	}

	// Compute the LA control code (lactrl) and its codes
	private void calculateLC(Falldaten fd, int ageY, int ageD, Result res) {
		// Finds lactrl and its codes in three stages: list status and year (99 on failure), the
		// NLG shortcut (0), then the reason checks, gathered in reasons by code and resolved by a
		// fixed priority list. Every exit passes through visualizeLC so the log ends with the
		// selection.
		this.log.add("");
		this.log.add("LACTRL:");
		this.log.add("");
		// Status lookups fall back step by step: with standort, then without, then with a
		// one-character standort padded to two ("3" becomes "03"), then with an empty plz; the
		// first that finds a list wins.
		ListState state = las.getStatus(fd.burnr, fd.plz, fd.standort, kanton);
		if (state == ListState.NO_LIST_EXISTS) {
			state = las.getStatus(fd.burnr, fd.plz, kanton);
		}
		if (state == ListState.NO_LIST_EXISTS && fd.standort != null) {
			if (fd.standort.length() == 1) {
				state = las.getStatus(fd.burnr, fd.plz, "0" + fd.standort, kanton);
			}
		}
		if (state == ListState.NO_LIST_EXISTS) {
			state = las.getStatus(fd.burnr, "", kanton);
		}
		// slst keeps the status from this lookup chain, which can differ from the status group
		// stored from burnr, plz and kanton alone.
		res.slst = state.getCode();
		// Reasons by lactrl code
		TreeMap<Integer, Set<String>> reasons = new TreeMap<>();
		// Spitalliste not found => end of processing
		if (state == ListState.NO_LIST_EXISTS) {
			// Fehler: 99, no matching Spitalliste
			res.lactrl = 99;
			reasons.put(99, new TreeSet<>());
			this.log.add("no matching list found");
			this.visualizeLC(res, reasons);
			return;
		}
		// If case year and year of definition are not equal => end of
		// processing
		String defYearS = Integer.toString(year);
		String caseYearS = fd.austritt;
		if (caseYearS == null) {
			caseYearS = "";
		}
		if (caseYearS.length() >= 4) {
			caseYearS = caseYearS.substring(0, 4);
		} else {
			caseYearS = defYearS;
		}
		if (!caseYearS.equals(defYearS)) {
			// Fehler: 99, Austrittsjahr ist ungültig
			res.lactrl = 99;
			reasons.put(99, new TreeSet<>());
			this.log.add("case year " + caseYearS + " differs from definition year " + defYearS);
			this.visualizeLC(res, reasons);
			return;
		}
		// If SPLG == NLG => set to 0
		res.lactrl = 0;
		// lactrl now starts at 0 with no codes, so a case where no reason applies reports 0.
		res.lactrlcodes.clear();
		// Compared by display name.
		if (res.splg.equals("NLG")) {
			reasons.put(0, new TreeSet<>());
			this.log.add("Set to 0 due to NLG SPLG");
			this.visualizeLC(res, reasons);
			return;
		}
		// A filter that never skips: the LA checks see codes of every flag, unlike the three
		// earlier passes.
		Map<String, GRule> candidates = collectCodesGroupsRules(fd, res, code -> {
			return false;
		});
		Map<String, GRule> triggered = this.getTriggeredRules(candidates, ageY, ageD);
		this.getLGs(triggered, res.splg_raw);

		// Triggered non-QUER SPLGs, minus those whose excludes name the raw selected SPLG; used by
		// the episode check and reason 40.
		Collection<String> lgs = this.getLGsWithoutQuer(triggered, res.splg_raw);
		// Whether the selected SPLG, by display name, has an LA decides which checks run and, at
		// the end, which priority list applies.
		if (!this.hasLA(fd, res.splg)) {
			// SPLG without LA
			this.check30(fd, res, reasons);
			this.check10AlternateSPLG(fd, res, reasons);
			this.check11AmbExt(fd, res, reasons);
			this.checkEpisodes(fd, res, lgs, false, reasons);
		} else {
			// SPLG with LA
			this.check40AlternateTriggerNoLA(fd, res, lgs, reasons);
			this.checkEpisodes(fd, res, lgs, true, reasons);
		}
		// Checks 41 and 42 run only when the hospital has a BPE LA but no BPM LA.
		if (this.isBPE(fd)) {
			this.check41ElectiveBPM(fd, res, reasons);
			this.check42ElectiveBPE(fd, res, reasons);
		}
		// 31: QUER-SPLG without LA
		for (String quer : res.quer) {
			// Check if the QUER-SPLG has an LA
			if (this.hasLA(fd, quer)) {
				continue;
			}
			// Codes triggering this QUER-SPLG
			Set<String> qcauses = this.getCodesForQUER(fd, res, quer);
			if (qcauses.isEmpty()) {
				continue;
			}
			if (!reasons.containsKey(31)) {
				reasons.put(31, qcauses);
			} else {
				Set<String> newReason = new TreeSet<>();
				newReason.addAll(reasons.get(31));
				newReason.addAll(qcauses);
				reasons.put(31, newReason);
			}
			this.log.add("31 due to " + quer + ", Codes: " + reasons.get(31));
		}
		// 50: children in Akutsomatik without LA for KINC, outside NEO SPLGs
		if (bereich == Bereich.Akutsomatik) {
			// Reason 50 applies in Akutsomatik when the hospital lacks a KINC LA and the SPLG does
			// not start with NEO. These lookups go to the list directly, without discharge date
			// and without the BP fallback of hasLA.
			if (!las.hasLA(fd.burnr, fd.plz, fd.standort, kanton, "KINC") && !res.splg.startsWith("NEO")) {
				if (las.hasLA(fd.burnr, fd.plz, fd.standort, kanton, "KINB")) {
					// Treatments below their minimum age (default 16)
					Set<String> causes = new TreeSet<>();
					Set<String> codes = new TreeSet<>();
					for (FalldatenBehandlung behandlung : fd.behandlungen) {
						String key = "CHOP_" + behandlung.code;
						if (!this.codes.containsKey(key)) {
							continue;
						}
						for (Code code : this.codes.get(key)) {
							if (code.group.rule.splg.name.equals("NLG")) {
								continue;
							}
							// Each non-NLG entry of a treatment code brings its own minimum age,
							// 16 when unset: with min_alter -1 and age 10 the cause is "age16",
							// with min_alter 12 and age 10 it is "age12". Only treatments are
							// checked.
							int minAlter = 16;
							if (code.min_alter != -1) {
								minAlter = code.min_alter;
							}
							if (ageY < minAlter) {
								causes.add("age" + minAlter);
								codes.add(code.name);
							}
						}
					}
					if (!causes.isEmpty()) {
						reasons.put(50, causes);
						this.log.add("50 due to " + reasons.get(50) + ", Codes: " + codes);
					}
				} else if (ageY < 16) {
					// Without either KINB or KINC, any patient under 16 gives reason 50 regardless
					// of codes.
					Set<String> causes = new TreeSet<>();
					causes.add("age16");
					reasons.put(50, causes);
					this.log.add("50 due to age < 16 and no KINB/KINC");
				}
			}
		}

		// Select lactrl by priority
		if (!this.hasLA(fd, res.splg)) {
			// Without an LA the first present reason of 31, 50, 10, 11, 30 decides. 30 is passed
			// over when the episode check gave 12 or 13, and 10 or 11 give way to 41, then 42:
			// reasons 10 and 41 together yield 41 with the codes of 41.
			ArrayList<Integer> prio = new ArrayList<>();
			prio.add(31);
			prio.add(50);
			prio.add(10);
			prio.add(11);
			prio.add(30);
			for (Integer lactrl : prio) {
				// Ignore 30 if 12/13
				if (lactrl == 30) {
					if (reasons.containsKey(12) || reasons.containsKey(13)) {
						continue;
					}
				}
				if (reasons.containsKey(lactrl)) {
					// If it is 10/11, preference to 41/42
					if (lactrl == 10 || lactrl == 11) {
						if (reasons.containsKey(41)) {
							res.lactrl = 41;
							res.lactrlcodes.addAll(reasons.get(41));
							this.visualizeLC(res, reasons);
							return;
						}
						if (reasons.containsKey(42)) {
							res.lactrl = 42;
							res.lactrlcodes.addAll(reasons.get(42));
							this.visualizeLC(res, reasons);
							return;
						}
					}
					res.lactrl = lactrl;
					res.lactrlcodes.addAll(reasons.get(lactrl));
					this.visualizeLC(res, reasons);
					return;
				}
			}
		} else {
			// With an LA the order is 41, 42, 40, 43, 31, 50, and 40 is passed over when 12 or 13
			// exist. 43 is reported as lactrl 40 but keeps the codes of 43.
			ArrayList<Integer> prio = new ArrayList<>();
			prio.add(41);
			prio.add(42);
			prio.add(40);
			prio.add(43);
			prio.add(31);
			prio.add(50);
			for (Integer lactrl : prio) {
				// Ignore 40 if 12/13
				if (lactrl == 40) {
					if (reasons.containsKey(12) || reasons.containsKey(13)) {
						continue;
					}
				}
				if (reasons.containsKey(lactrl)) {
					res.lactrlcodes.addAll(reasons.get(lactrl));
					// 43 is reported as 40
					if (lactrl == 43) {
						lactrl = 40;
					}
					res.lactrl = lactrl;
					this.visualizeLC(res, reasons);
					return;
				}
			}
		}
		// Reached when no listed reason applied, for example with only 12 or 13 present; lactrl
		// stays 0 and a 0 entry is added for the log.
		if (res.lactrl == 0) {
			reasons.put(0, new TreeSet<>());
		}
		this.visualizeLC(res, reasons);
	}

	/**
	 * reasons is a TreeMap in calculateLC, so lines come out in ascending code order, with the
	 * chosen code marked selected.
	 */
	private void visualizeLC(Result res, Map<Integer, Set<String>> reasons) {
		this.log.add("");
		this.log.add("Selection");
		for (int lactrl : reasons.keySet()) {
			Set<String> codes = reasons.get(lactrl);
			if (lactrl == res.lactrl) {
				this.log.add(String.format("%2d: %s  selected", lactrl, this.asString(codes)));
			} else {
				this.log.add(String.format("%2d: %s", lactrl, this.asString(codes)));
			}
		}
	}

	/**
	 * True only when the hospital has an LA for BPE and none for BPM, looked up without dates and
	 * without the BP fallback.
	 */
	private boolean isBPE(Falldaten fd) {
		if (las.hasLA(fd.burnr, fd.plz, fd.standort, kanton, "BPE")) {
			if (!las.hasLA(fd.burnr, fd.plz, fd.standort, kanton, "BPM")) {
				return true;
			}
		}
		return false;
	}

	// Collect codes, groups and rules
	private Map<String, GRule> collectCodesGroupsRules(Falldaten fd, Result res, CodeFilter f) {
		// Builds rule, group and code entries for one pass: diagnoses first, then treatments, then
		// AD codes matching the case values, all through processCode with the pass's filter. The
		// LinkedHashMap keeps this order, which fixes the order rules are tested and operators
		// found later.
		Map<String, GRule> result = new LinkedHashMap<>();
		boolean first = true;
		if (fd.diagnosen == null || fd.diagnosen.isEmpty()) {
			// Warnung: 31, Hauptdiagnose fehlt
			res.errorcode.add(new ErrorCode("w", 31));
		}
		for (FalldatenDiagnose d : fd.diagnosen) {
			CodeData data = new CodeData();
			data.laterality = d.seitigkeit;
			// Only the first diagnosis is marked first; getTriggeredRules treats a first ICD code
			// as the one required by hd rules and stopIfHD groups.
			data.first = first;
			data.ambExt = false;
			this.processCode(res, CatalogType.ICD, d.code, data, result, f, fd);
			if (first) {
				// The first diagnosis's zusatz is processed as another ICD code with first false,
				// reusing the same CodeData and so the same laterality.
				if (!d.zusatz.isEmpty()) {
					// Zusatz of the first diagnosis
					data.first = false;
					this.processCode(res, CatalogType.ICD, d.zusatz, data, result, f, fd);
				}
			}
			first = false;
		}
		first = true;
		for (FalldatenBehandlung b : fd.behandlungen) {
			CodeData data = new CodeData();
			data.laterality = b.seitigkeit;
			data.first = first;
			// Only the value "3" marks a treatment as amb-ext; null counts as not amb-ext.
			data.ambExt = b.ambExt != null && b.ambExt.equals("3");
			if (b.operateure != null) {
				data.operateure.addAll(b.operateure);
			}
			this.processCode(res, CatalogType.CHOP, b.code, data, result, f, fd);
			first = false;
		}
		// AD codes carry no laterality, are never first and never amb-ext, so one CodeData serves
		// them all.
		CodeData data = new CodeData();
		data.laterality = "";
		data.first = false;
		data.ambExt = false;
		// Consider all matching AD-Codes
		Set<String> matched = this.matchingADCodes(fd, res);
		for (String adCode : matched) {
			this.processCode(res, CatalogType.AD, adCode, data, result, f, fd);
		}
		return result;
	}

	/**
	 * Returns the AD names whose case value lies in [min_value, max_value), using the bounds of
	 * the single entry kept in adcodes; processCode then attaches every Code under a matching
	 * name, whatever bounds the others have. Names with none of the six prefixes never match.
	 */
	private Set<String> matchingADCodes(Falldaten fd, Result res) {
		Set<String> result = new TreeSet<>();
		for (String adCode : adcodes.keySet()) {
			if (adCode.startsWith("Alter")) {
				int value = this.parseAgeY(fd, res);
				Code alter = adcodes.get(adCode);
				if (alter.min_value <= value && value < alter.max_value) {
					result.add(adCode);
				}
			} else if (adCode.startsWith("Tage")) {
				int value = this.parseAgeD(fd, res);
				Code tage = adcodes.get(adCode);
				if (tage.min_value <= value && value < tage.max_value) {
					result.add(adCode);
				}
			} else if (adCode.startsWith("SSW")) {
				int value = this.parseSSW(fd, res);
				Code ssw = adcodes.get(adCode);
				if (ssw.min_value <= value && value < ssw.max_value) {
					result.add(adCode);
				}
			} else if (adCode.startsWith("GGW")) {
				int value = this.parseGGW(fd, res);
				Code ggw = adcodes.get(adCode);
				if (ggw.min_value <= value && value < ggw.max_value) {
					result.add(adCode);
				}
			} else if (adCode.startsWith("DMB")) {
				int value = this.parseDMB(fd, res);
				Code dmb = adcodes.get(adCode);
				if (dmb.min_value <= value && value < dmb.max_value) {
					result.add(adCode);
				}
			} else if (adCode.startsWith("Freiwilligkeit")) {
				int value = this.parseFreiwilligkeit(fd, res);
				Code freiwilligkeit = adcodes.get(adCode);
				if (freiwilligkeit.min_value <= value && value < freiwilligkeit.max_value) {
					result.add(adCode);
				}
			}
		}
		return result;
	}

	/**
	 * Funktion "1" sorts before "2", which sorts before any other value, null included.
	 */
	private static int funktionRank(String f) {
		if ("1".equals(f)) {
			return 0;
		} else if ("2".equals(f)) {
			return 1;
		}
		return 2;
	}

	/**
	 * Zulassung "1" sorts before "0", which sorts before any other value, null included.
	 */
	private static int zulassungRank(String z) {
		if ("1".equals(z)) {
			return 0;
		} else if ("0".equals(z)) {
			return 1;
		}
		return 2;
	}

	// Sort operators by funktion, zulassung and GLN
	private void normalizeOperators(Falldaten fd) {
		// Sorts by funktion rank, then Zulassung rank, then GLN: (f2,z1,A), (f1,z0,B), (f1,z1,C)
		// become C, B, A. A null GLN sorts last.
		for (FalldatenBehandlung b : fd.behandlungen) {
			if (b.operateure == null) {
				continue;
			}
			b.operateure.sort((o1, o2) -> {
				int c = Integer.compare(funktionRank(o1.funktion), funktionRank(o2.funktion));
				if (c != 0) {
					return c;
				}
				c = Integer.compare(zulassungRank(o1.zulassung), zulassungRank(o2.zulassung));
				if (c != 0) {
					return c;
				}
				return Comparator.nullsLast(Comparator.<String>naturalOrder()).compare(o1.gln, o2.gln);
			});
		}
	}

	// Select the candidate rules that are triggered
	private Map<String, GRule> getTriggeredRules(Map<String, GRule> candidates, int ageY, int ageD) {
		// Applies checks in order, each able to discard the rule: icd_only, needs_chop, an
		// upper-bound group count, age, hd, must groups, then a count of fulfilled groups that
		// must reach minGroupsRequired. Survivors are keyed by SPLG and rule name in candidate
		// order.
		Map<String, GRule> rules = new LinkedHashMap<>();
		for (GRule grule : candidates.values()) {
			boolean skip = false;

			SPLG splg = grule.rule.splg;

			// icd_only: no codes other than ICD, AD or NLG-CHOP over all candidate rules
			if (splg.icd_only || grule.rule.icd_only) {
				// icd_only looks at every candidate rule of the pass, not only this one: a CHOP
				// code outside NLG rules anywhere disqualifies the rule, while ICD and AD codes do
				// not.
				boolean onlyICD = true;
				for (GRule g : candidates.values()) {
					for (GGroup ggroup : g.groups.values()) {
						for (GCode code : ggroup.codes.values()) {
							if (code.code.catalogType == CatalogType.ICD || code.code.catalogType == CatalogType.AD) {
								continue;
							} else if (code.code.catalogType == CatalogType.CHOP && code.code.group.rule.splg.name.equals("NLG")) {
								continue;
							}
							onlyICD = false;
						}
					}
				}
				if (!onlyICD) {
					skip = true;
				}
			}

			// needs_chop: some CHOP code over all candidate rules
			if (grule.rule.needs_chop) {
				// needs_chop is also pass-wide: a CHOP code in any candidate rule, even one that
				// is never triggered, satisfies it.
				boolean hasCode = false;
				for (GRule g : candidates.values()) {
					for (GGroup ggroup : g.groups.values()) {
						for (GCode code : ggroup.codes.values()) {
							if (code.code.catalogType == CatalogType.CHOP) {
								hasCode = true;
								break;
							}
						}
					}
				}
				if (!hasCode) {
					skip = true;
				}
			}
			if (skip) {
				continue;
			}

			// Does the rule contain as many groups as min-group-required?
			if (this.getGroupCount(grule) < grule.rule.minGroupsRequired) {
				// getGroupCount ignores minimum code counts, so it is an upper bound; fewer
				// possible groups than minGroupsRequired can never succeed.
				skip = true;
			}
			if (skip) {
				continue;
			}
			// age check
			if (splg.min_alter != -1 || splg.max_alter != -1) {
				// Bounds default to 0 and 200 and are half-open: min 16 with max -1 accepts 16 to
				// 199, min -1 with max 18 rejects 18. When both resolve to 0, as with min 0 and
				// max 0 or min -1 and max 0, the rule requires age 0 years and 0 to 28 days
				// instead.
				int min = 0;
				if (splg.min_alter != -1) {
					min = splg.min_alter;
				}
				int max = 200;
				if (splg.max_alter != -1) {
					max = splg.max_alter;
				}
				if (min != 0 || max != 0) {
					if (min > ageY || ageY >= max) {
						skip = true;
					}
				} else {
					// Neugeborenes: ageY == 0 && 0 <= ageD <= 28
					if (ageY != 0 || 0 > ageD || ageD > 28) {
						skip = true;
					}
				}
			}
			if (skip) {
				continue;
			}
			// Does the rule have the required HD?
			if (grule.rule.hd) {
				// The first ICD code must sit in a group flagged hdGroup; a first code in any
				// other group does not count, and the zusatz, having first false, never does.
				boolean hd = false;
				for (GGroup ggroup : grule.groups.values()) {
					if (!ggroup.group.hdGroup) {
						continue;
					}
					for (GCode code : ggroup.codes.values()) {
						if (code.code.catalogType == CatalogType.ICD && code.first) {
							hd = true;
							break;
						}
					}
					if (hd) {
						break;
					}
				}
				if (!hd) {
					skip = true;
				}
			}
			if (skip) {
				continue;
			}
			// Are there any non-present must-groups?
			for (Group g : grule.rule.groups.values()) {
				// Must groups come from the rule definition, so a must group without any case code
				// is absent from grule.groups and rejects the rule here.
				if (!g.mustGroup) {
					continue;
				}
				boolean found = false;
				for (GGroup ggroup : grule.groups.values()) {
					if (ggroup.group.name.equals(g.name) && ggroup.group.rule.name.equals(g.rule.name)) {
						found = true;
						break;
					}
				}
				if (!found) {
					skip = true;
					break;
				}
			}
			if (skip) {
				continue;
			}
			// Count the fulfilled groups of the current rule
			int groupCount = 0;
			for (GGroup g : grule.groups.values()) {
				boolean groupOK = true;

				// Groups below minCodesRequired are skipped before the stop checks, so a stop
				// group short of its minimum neither counts nor discards the rule.
				if (g.codes.size() < g.group.minCodesRequired) {
					groupOK = false;
				}
				if (!groupOK) {
					continue;
				}

				if (g.group.mustGroup && g.codes.isEmpty()) {
					skip = true;
					break;
				}
				// A stop group that reached its minimum discards the whole rule.
				if (g.group.stop && g.codes.size() >= g.group.minCodesRequired) {
					skip = true;
					break;
				}

				// Stop if the group contains the HD
				if (g.group.stopIfHD) {
					// A stopIfHD group holding the first ICD code discards the rule.
					boolean ok = false;
					for (GCode code : g.codes.values()) {
						if (code.code.catalogType == CatalogType.ICD && code.first) {
							ok = true;
							break;
						}
					}
					if (ok) {
						skip = true;
						break;
					}
				}

				// Group counts only if the codes are bilateral
				if (g.group.needsBilateral) {
					// needsBilateral groups count only when their consolidated laterality is "0",
					// for example one code on side 1 and one on side 2.
					String totalLaterality = "";
					for (GCode code : g.codes.values()) {
						totalLaterality = this.consolidateLaterality(code.laterality, totalLaterality);
					}
					if (!totalLaterality.equals("0")) {
						groupOK = false;
					}
				}
				if (!groupOK) {
					continue;
				}
				groupCount++;
			}

			if (groupCount < grule.rule.minGroupsRequired) {
				skip = true;
			}
			if (skip) {
				continue;
			}
			// Same key form as processCode's rule key, so visualizeRules can match candidates with
			// triggered rules by SPLG and rule name.
			String name = grule.rule.splg.name + "_" + grule.rule.name;
			rules.put(name, grule);
		}
		return rules;
	}

	private int getGroupCount(GRule grule) {
		// Stop groups never count, and stopIfHD groups count only while they hold no first ICD
		// code, as in getTriggeredRules.
		int count = 0;
		for (GGroup ggroup : grule.groups.values()) {
			if (ggroup.group.stop) {
				continue;
			}
			if (ggroup.group.stopIfHD) {
				boolean hasICD = false;
				for (GCode code : ggroup.codes.values()) {
					if (code.code.catalogType == CatalogType.ICD && code.first) {
						hasICD = true;
						break;
					}
				}
				if (hasICD) {
					continue;
				}
			}
			count++;
		}
		return count;
	}

	private Collection<String> getLGs(Map<String, GRule> rules) {
		// No SPLG is dropped by name.
		return getLGs(rules, null);
	}

	// SPLG names of the triggered rules by priority, without stop-SPLGs and SPLGs excluding doNotAddThese
	private Collection<String> getLGs(Map<String, GRule> rules, String doNotAddThese) {
		// A rule flagged stop_splg removes every triggered rule of its SPLG, itself included.
		// Names are keyed by priority in a TreeMap, so iteration starts at the lowest number, and
		// of two SPLGs with equal priority the later rule replaces the earlier. The result is a
		// view of that local map.
		Set<String> stop = new HashSet<>();
		Map<Integer, String> byPriority = new TreeMap<>();
		for (GRule grule : rules.values()) {
			if (grule.rule.stop_splg) {
				stop.add(grule.rule.splg.name);
			}
		}
		for (GRule grule : rules.values()) {
			if (stop.contains(grule.rule.splg.name)) {
				continue;
			}
			// With doNotAddThese set to the raw selected SPLG, every SPLG whose excludes name it
			// is dropped.
			if (doNotAddThese != null && grule.rule.splg.excludes.contains(doNotAddThese)) {
				continue;
			}
			byPriority.put(grule.rule.splg.priority, grule.rule.splg.name);
		}
		return byPriority.values();
	}

	private Collection<String> getLGsOnlyQuer(Map<String, GRule> rules) {
		return getLGsOnlyQuer(rules, null);
	}

	/**
	 * Same as getLGs but keeping only QUER SPLGs.
	 */
	private Collection<String> getLGsOnlyQuer(Map<String, GRule> rules, String doNotAddThese) {
		Set<String> stop = new HashSet<>();
		Map<Integer, String> byPriority = new TreeMap<>();
		for (GRule grule : rules.values()) {
			if (grule.rule.stop_splg) {
				stop.add(grule.rule.splg.name);
			}
		}
		for (GRule grule : rules.values()) {
			if (stop.contains(grule.rule.splg.name)) {
				continue;
			}
			if (!grule.rule.splg.quer) {
				continue;
			}
			if (doNotAddThese != null && grule.rule.splg.excludes.contains(doNotAddThese)) {
				continue;
			}
			byPriority.put(grule.rule.splg.priority, grule.rule.splg.name);
		}
		return byPriority.values();
	}

	private Collection<String> getLGsWithoutQuer(Map<String, GRule> rules) {
		return getLGsWithoutQuer(rules, null);
	}

	/**
	 * Same as getLGs but keeping only non-QUER SPLGs.
	 */
	private Collection<String> getLGsWithoutQuer(Map<String, GRule> rules, String doNotAddThese) {
		Set<String> stopSPLGs = new HashSet<>();
		Map<Integer, String> byPriority = new TreeMap<>();
		for (GRule grule : rules.values()) {
			if (grule.rule.stop_splg) {
				stopSPLGs.add(grule.rule.splg.name);
			}
		}
		for (GRule grule : rules.values()) {
			if (stopSPLGs.contains(grule.rule.splg.name)) {
				continue;
			}
			if (grule.rule.splg.quer) {
				continue;
			}
			if (doNotAddThese != null && grule.rule.splg.excludes.contains(doNotAddThese)) {
				continue;
			}
			byPriority.put(grule.rule.splg.priority, grule.rule.splg.name);
		}
		return byPriority.values();
	}

	/**
	 * Adds one case code to the rule map: every Code entry for it that passes the filter and its
	 * SPLG's date range gets a GRule, GGroup and GCode, each created on first use. Empty codes and
	 * codes absent from the definition are ignored, an empty first ICD code adding warning 31.
	 */
	private void processCode(Result res, CatalogType catalogType, String code, CodeData data, Map<String, GRule> rules, CodeFilter f,
			Falldaten fd) {
		if (code.isEmpty()) {
			if (data.first) {
				if (catalogType == CatalogType.ICD) {
					// Warnung: 31, Hauptdiagnose fehlt
					res.errorcode.add(new ErrorCode("w", 31));
				}
			}
			return;
		}
		String name = catalogType + "_" + code;
		if (!codes.containsKey(name)) {
			return;
		}
		for (Code c : codes.get(name)) {
			// Warning 10 is added for every matching nnb entry, even ones the pass's filter then
			// skips, so one code can add it several times per pass.
			if (c.nnb) {
				res.errorcode.add(new ErrorCode("w", 10));
			}
			// Filtered out for this calculation
			if (f.skip(c)) {
				continue;
			}
			SPLG splg = c.group.rule.splg;
			// SPLG valid only part of the year: check the case date
			if (!splg.validFrom.equals("0101") || !splg.validTo.equals("1231")) {
				// Same test as isSPLGValid: month-day bounds with the definition year in front
				// against the discharge date, or the year end when there is none.
				String fdDate = fd.austritt;
				if (fdDate.isEmpty()) {
					fdDate = def.getYear() + "1231";
				}
				String fromDate = def.getYear() + splg.validFrom;
				String toDate = def.getYear() + splg.validTo;
				if (fdDate.length() > 8) {
					fdDate = fdDate.substring(0, 8);
				}
				if (!(fromDate.compareTo(fdDate) <= 0 && fdDate.compareTo(toDate) <= 0)) {
					continue;
				}
			}
			// Retrieve rule
			String rname = c.group.rule.splg.name + "_" + c.group.rule.name;
			if (!rules.containsKey(rname)) {
				GRule r = new GRule();
				r.rule = c.group.rule;
				rules.put(rname, r);
			}
			GRule rule = rules.get(rname);
			// Retrieve group
			String gname = c.group.rule.splg.name + "_" + c.group.rule.name + "_" + c.group.name;
			if (!rule.groups.containsKey(gname)) {
				GGroup g = new GGroup();
				g.group = c.group;
				rule.groups.put(gname, g);
			}
			GGroup group = rule.groups.get(gname);
			String laterality = data.laterality;
			// Laterality other than 0, 1 or 2 counts as none
			if (laterality == null || (!laterality.equals("0") && !laterality.equals("1") && !laterality.equals("2"))) {
				laterality = "";
			}
			// Codes in a group are keyed by catalog and name, so a code occurring twice in the
			// case is stored once and minCodesRequired counts distinct codes.
			if (!group.codes.containsKey(name)) {
				GCode tcode = new GCode();
				tcode.code = c;
				tcode.first = data.first;
				tcode.laterality = laterality;
				tcode.ambExt = data.ambExt;
				group.codes.put(name, tcode);
			} else {
				// Same code again: merge laterality and amb-ext
				GCode aCode = group.codes.get(name);
				aCode.laterality = this.consolidateLaterality(aCode.laterality, laterality);
				// The merged code stays amb-ext only if every occurrence was, and its first flag
				// keeps the value from its first occurrence.
				aCode.ambExt = aCode.ambExt && data.ambExt;
			}
			// AD code? Calculate the case value
			GCode tcode = group.codes.get(name);
			if (tcode.code.catalogType == CatalogType.AD) {
				// Each AD code gets the case value its prefix refers to, which visualizeRules
				// prints. If a parser throws, the code is removed, along with a group or rule
				// entry left empty.
				try {
					if (tcode.code.name.startsWith("Alter"))
						tcode.value = this.parseAgeY(fd, res);
					else if (tcode.code.name.startsWith("Tage"))
						tcode.value = this.parseAgeD(fd, res);
					else if (tcode.code.name.startsWith("SSW"))
						tcode.value = this.parseSSW(fd, res);
					else if (tcode.code.name.startsWith("GGW"))
						tcode.value = this.parseGGW(fd, res);
					else if (tcode.code.name.startsWith("DMB"))
						tcode.value = this.parseDMB(fd, res);
					else if (tcode.code.name.startsWith("Freiwilligkeit"))
						tcode.value = this.parseFreiwilligkeit(fd, res);
				} catch (Exception x) {
					// Failed to parse
					group.codes.remove(name);
					if (group.codes.isEmpty()) {
						rule.groups.remove(gname);
					}
					if (rule.groups.isEmpty()) {
						rules.remove(rname);
					}
				}
			}

			// Operateure, funktion and zulassung default to "1"
			for (FalldatenOperateur o : data.operateure) {
				// Operators without GLN are skipped; empty funktion or Zulassung default to "1"
				// and all parts are trimmed. They are appended, so a code appearing in two
				// treatments carries the operators of both.
				if (o.gln == null || o.gln.isEmpty()) {
					continue;
				}
				String f1 = o.funktion;
				if (f1 == null || f1.isEmpty()) {
					f1 = "1";
				}
				String z1 = o.zulassung;
				if (z1 == null || z1.isEmpty()) {
					z1 = "1";
				}
				Operateur op = new Operateur(o.gln.trim(), f1.trim(), z1.trim());
				tcode.operateure.add(op);
			}
		}
	}

	/**
	 * Cuts s to at most l characters; s must not be null.
	 */
	private String limit(String s, int l) {
		if (s.length() <= l) {
			return s;
		}
		return s.substring(0, l);
	}

	// Combine two lateralities: 0 with anything -> 0, 1 and 2 -> 0,
	// equal -> same, empty and x -> x
	private String consolidateLaterality(String s1, String s2) {
		// Values other than 0, 1 or 2 count as none
		if (s1 == null || !(s1.equals("0") || s1.equals("1") || s1.equals("2"))) {
			s1 = "";
		}
		if (s2 == null || !(s2.equals("0") || s2.equals("1") || s2.equals("2"))) {
			s2 = "";
		}
		// After normalization, "0" on either side gives "0", "1" with "2" gives "0", equal values
		// stay, and empty yields the other: "1" with "" gives "1", "x" with "2" gives "2".
		if (s1.equals("0") || s2.equals("0")) {
			return "0";
		}
		if (!(s1.isEmpty() || s2.isEmpty())) {
			if (!s1.equals(s2)) {
				return "0";
			}
		}
		if (s1.isEmpty()) {
			return s2;
		}
		return s1;
	}

	/**
	 * A missing or unparsable age gives warning 11 and the fallback 50; an out-of-range value such
	 * as 250 gives the warning but is returned unchanged.
	 */
	private int parseAgeY(Falldaten fd, Result res) {
		Integer age = this.parseIntValue(fd.agey);
		if (age == null || age < 0 || age > 200) {
			// Warnung: 11, Falsches Alter
			res.errorcode.add(new ErrorCode("w", 11));
		}
		return age == null ? 50 : age;
	}

	/**
	 * Warning 12 applies only when agey is exactly "0" and the day count is missing or outside 0
	 * to 365. Warning 21 applies when days and years are both above 0; that path calls parseAgeY,
	 * which can add warning 11 again. A missing day count returns 0.
	 */
	private int parseAgeD(Falldaten fd, Result res) {
		Integer age = this.parseIntValue(fd.aged);
		if (fd.agey != null && fd.agey.equals("0")) {
			if (age == null || age < 0 || age > 365) {
				// Warnung: 12, Falsches Alter in Tagen
				res.errorcode.add(new ErrorCode("w", 12));
			}
		}
		if (age != null) {
			if (age > 0) {
				if (this.parseAgeY(fd, res) > 0) {
					// Warnung: 21, Alter in Tagen und Jahren
					res.errorcode.add(new ErrorCode("w", 21));
				}
			}
		}
		return age == null ? 0 : age;
	}

	private int parseSSW(Falldaten fd, Result res) {
		// Only the first two characters are parsed, so "385" reads as 38; fd.ssw must not be null
		// because limit reads its length. Missing or unparsable gives -1, which fails any AD bound
		// starting at 0 or above.
		Integer value = this.parseIntValue(this.limit(fd.ssw, 2));
		if (value != null) {
			if (value < 0 || value > 52) {
				// Warnung: 13, SSW out of range
				res.errorcode.add(new ErrorCode("w", 13));
			}
		}
		return value == null ? -1 : value;
	}

	private int parseGGW(Falldaten fd, Result res) {
		// Values below 250 or above 20000 warn but are kept; missing gives -1.
		Integer value = this.parseIntValue(fd.ggw);
		if (value != null) {
			if (value < 250 || value > 20000) {
				// Warnung: 14, GGW out of range
				res.errorcode.add(new ErrorCode("w", 14));
			}
		}
		return value == null ? -1 : value;
	}

	private int parseDMB(Falldaten fd, Result res) {
		// Values below 0 or above 10000 warn but are kept; missing gives -1.
		Integer value = this.parseIntValue(fd.dmb);
		if (value != null) {
			if (value < 0 || value > 10000) {
				// Warnung: 15, DMB out of range
				res.errorcode.add(new ErrorCode("w", 15));
			}
		}
		return value == null ? -1 : value;
	}

	private int parseFreiwilligkeit(Falldaten fd, Result res) {
		// No range check and no warning; missing gives -1.
		Integer value = this.parseIntValue(fd.freiwilligkeit);
		return value == null ? -1 : value;
	}

	private Integer parseIntValue(String s) {
		// Integer.valueOf accepts an optional sign but no spaces, so " 5" gives null.
		if (s == null) {
			return null;
		}
		if (s.isEmpty()) {
			return null;
		}
		try {
			return Integer.valueOf(s);
		} catch (Exception x) {
			return null;
		}
	}

	private String getKanton(Falldaten fd) {
		// A non-empty override wins over the record's wohnkanton.
		if (!kantonOverride.isEmpty()) {
			return kantonOverride;
		}
		return fd.wohnkanton;
	}

	/**
	 * skip returns true for a Code a pass ignores: the SPLG pass drops lc codes, MFZS and MFZO
	 * keep only mfzs and mfzo codes, and the LA pass keeps all.
	 */
	private interface CodeFilter {
		public boolean skip(Code c);
	}
}
