/*
 * Writes a case as testcase text, one "name: value" item a line: release, kanton override,
 * custom lists, the hospital's LAs, the case with its codes, then the result and the log when
 * given.
 */
package splg;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class TestcaseGenerator {
	
	/**
	 * Builds the text in a fixed order; res and log may be null, and their sections are then left
	 * out, but fd, customSls and alas are read or iterated directly and must not be null. A null
	 * or empty kantonOverride writes no kanton line.
	 */
	public static String getInfos(Falldaten fd, Result res, String release, String kantonOverride, Collection<String> customSls,
			List<LA> alas, List<String> log) throws IOException {
		StringBuilder sb=new StringBuilder();
		line(sb, "release", release);
		if (kantonOverride!=null&&!kantonOverride.isEmpty()) line(sb, "kanton", kantonOverride);
		for (String sl:customSls) {
			line(sb, "sl", sl);
		}
		// Each LA's short form is followed by a space and the trailing one is trimmed; an empty
		// alas still writes a "las: " line with an empty value.
		StringBuilder las=new StringBuilder();
		for (LA la:alas) {
			las.append(la.getShortString()+" ");
		}
		line(sb, "las", las.toString().trim());
		line(sb, "fallid", fd.fallid);
		line(sb, "burnr", fd.burnr);
		line(sb, "plz", fd.plz);
		line(sb, "standort", fd.standort);
		line(sb, "wohnkanton", fd.wohnkanton);
		line(sb, "austritt", fd.austritt);
		line(sb, "zusatz", fd.zusatz);
		line(sb, "agey", fd.agey);
		line(sb, "aged", fd.aged);
		line(sb, "ssw", fd.ssw);
		line(sb, "ggw", fd.ggw);
		line(sb, "dmb", fd.dmb);
		line(sb, "freiwilligkeit", fd.freiwilligkeit);
		for (FalldatenDiagnose d:fd.diagnosen) {
			line(sb, "diagnose", d.code+" seitigkeit="+d.seitigkeit+" zusatz="+d.zusatz);
		}
		for (FalldatenBehandlung b:fd.behandlungen) {
			// Operators are appended to the same line as op(gln,funktion,zulassung); through
			// string concatenation a null gln prints as "null".
			String s=b.code+" seitigkeit="+b.seitigkeit+" ambext="+b.ambExt+" beginn="+b.beginn;
			for (FalldatenOperateur op:b.operateure) {
				s+=" op("+op.gln+","+op.funktion+","+op.zulassung+")";
			}
			line(sb, "behandlung", s);
		}
		for (FalldatenPatientenbewegung bew:fd.bewegungen) {
			line(sb, "bewegung", bew.art+" burnr="+bew.burnr+" beginn="+bew.beginn+" ende="+bew.ende);
		}
		if (res!=null) {
			line(sb, "status", ""+res.status);
			line(sb, "splg", res.splg);
			line(sb, "splg_raw", res.splg_raw);
			line(sb, "lgs", String.join(" ", res.lgs));
			line(sb, "quer", String.join(" ", res.quer));
			line(sb, "mfzs", String.join(" ", res.mfzs));
			line(sb, "mfzo", String.join(" ", res.mfzo));
			// One line per GLN, with its LG map in Map.toString form, for example "punkte: 111
			// {HNO1=0.5}".
			for (Map.Entry<String, Map<String, Double>> e:res.punkte.entrySet()) {
				line(sb, "punkte", e.getKey()+" "+e.getValue());
			}
			line(sb, "lactrl", ""+res.lactrl);
			line(sb, "lactrlcodes", String.join(" ", res.lactrlcodes));
			line(sb, "slst", ""+res.slst);
			// The list's toString uses ErrorCode.toString for each entry, giving for example
			// "[e1001, w32]".
			line(sb, "errorcode", res.errorcode.toString());
			line(sb, "defversion", res.defversion);
			line(sb, "spitallisten", String.join(" ", res.spitallisten));
			line(sb, "yearShiftDelta", ""+res.yearShiftDelta);
		}
		if (log!=null) {
			for (String l:log) {
				line(sb, "log", l);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Values are written as they are, so a value holding a line break spreads over several lines
	 * of the text.
	 */
	private static void line(StringBuilder sb, String name, String value) {
		sb.append(name+": "+value+"\n");
	}
}
