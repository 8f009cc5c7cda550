/*
 * The Spitallisten of a bereich and year: one entry per hospital (burnr, plz, standort) of a
 * kanton with its LAs, read from files such as
 *   {"kanton": "ZH", "spitaeler": [{"burnr": "10000001", "plz": "8000", "standort": "01",
 *     "las": ["BP", "URO1:0107", "KINB::3006", "GEF1:0103:3009"]}]}
 * An LA is "S" for the whole year, "S:ddMM" from that day, "S::ddMM" up to that day or
 * "S:ddMM:ddMM", days of the list's year. Lists given in code hold for every kanton and plz.
 */
package splg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class Spitalliste {
	public Bereich bereich;
	public int year;
	// Gelesene Dateien
	public List<String>filenames=new ArrayList<String>();
	public List<String>spitaeler=new ArrayList<String>();
	// "burnr_standort"
	public List<String>standorte=new ArrayList<String>();
	private List<Spital>eintraege=new ArrayList<Spital>();
	// Listen aus dem Code, nach Schlüssel "spital_standort_fachgebiet_zusatz_ambext"
	private Map<String, Spital>codeListen=new LinkedHashMap<String, Spital>();
	
	// Eine Liste wie in der Datei
	private static class Datei {
		String kanton="";
		List<Spital>spitaeler=new ArrayList<Spital>();
	}
	
	private static class Spital {
		String kanton="";
		String burnr="";
		String plz="";
		String standort="";
		List<String>las=new ArrayList<String>();
		transient List<LA>alas=new ArrayList<LA>();
	}
	
	public void loadAdditional(Reader reader, String name) {
		Datei datei=new Gson().fromJson(reader, Datei.class);
		filenames.add(name);
		for (Spital spital:datei.spitaeler) {
			spital.kanton=datei.kanton;
			for (String la:spital.las) {
				spital.alas.add(parseLA(la));
			}
			eintraege.add(spital);
			addSpital(spital.burnr, spital.standort);
		}
	}
	
	public void loadAdditional(File file) throws IOException {
		try (Reader reader=new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			loadAdditional(reader, file.getName());
		}
	}
	
	public void addLA(String spital, LA la) {
		if (!codeListen.containsKey(spital)) {
			String cs[]=spital.split("_");
			Spital neu=new Spital();
			neu.burnr=cs[0];
			neu.standort=cs[1];
			codeListen.put(spital, neu);
			eintraege.add(neu);
		}
		codeListen.get(spital).alas.add(la);
	}
	
	private void addSpital(String burnr, String standort) {
		if (!spitaeler.contains(burnr)) spitaeler.add(burnr);
		if (!standorte.contains(burnr+"_"+standort)) standorte.add(burnr+"_"+standort);
	}
	
	// "S", "S:ddMM", "S::ddMM" oder "S:ddMM:ddMM"
	private LA parseLA(String s) {
		String cs[]=s.split(":");
		if (cs.length==1) return new LA(cs[0], year);
		SimpleDateFormat fmt=new SimpleDateFormat("ddMMyyyyHHmmssSSS");
		try {
			Date von=fmt.parse((cs[1].isEmpty()?"0101":cs[1])+year+"000000000");
			Date bis=fmt.parse((cs.length<3?"3112":cs[2])+year+"235959999");
			return new LA(cs[0], von, bis);
		} catch (ParseException ex) {
			throw new IllegalStateException("Invalid LA "+s);
		}
	}
	
	private boolean matches(Spital spital, String burnr, String plz, String standort, String kanton) {
		if (!spital.burnr.equals(burnr)) return false;
		if (!spital.kanton.isEmpty()&&!spital.kanton.equals(kanton)) return false;
		if (!spital.plz.isEmpty()&&!plz.isEmpty()&&!spital.plz.equals(plz)) return false;
		if (!spital.standort.isEmpty()&&!standort.isEmpty()&&!spital.standort.equals(standort)) return false;
		return true;
	}
	
	public ListState getStatus(String burnr, String plz, String kanton) {
		return getStatus(burnr, plz, "", kanton);
	}
	
	public ListState getStatus(String burnr, String plz, String standort, String kanton) {
		for (Spital spital:eintraege) {
			if (matches(spital, burnr, plz, standort, kanton)) return ListState.LIST_EXISTS;
		}
		return ListState.NO_LIST_EXISTS;
	}
	
	public boolean hasLA(String burnr, String plz, String standort, String kanton, String splg) {
		return hasLA(burnr, plz, standort, kanton, splg, null);
	}
	
	// Ohne Datum zählt jede Gültigkeit
	public boolean hasLA(String burnr, String plz, String standort, String kanton, String splg, Date date) {
		for (LA la:getList(burnr, plz, standort, kanton)) {
			if (la.splg.equals(splg)&&(date==null||la.isValid(date))) return true;
		}
		return false;
	}
	
	public List<LA> getList(String burnr, String plz, String standort, String kanton) {
		List<LA>res=new ArrayList<LA>();
		for (Spital spital:eintraege) {
			if (matches(spital, burnr, plz, standort, kanton)) res.addAll(spital.alas);
		}
		Collections.sort(res);
		return res;
	}
}
