/*
 * Leistungsgruppe code with an inclusive validity window. The constructors set an unlimited,
 * whole-year or explicit window, and sorting puts codes starting with BP first.
 */
package splg;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LA implements Comparable<LA> {
	public String splg;
	public Date validFrom;
	public Date validTo;
	
	private static DateFormat datefmtfull() {
		return new SimpleDateFormat("dd.MM.yyyy");
	}
	
	public LA(String splg) {
		this.splg=splg;
		validFrom=new Date(0);
		validTo=new Date(Long.MAX_VALUE);
	}
	
	public LA(String splg, int year) {
		this.splg=splg;
		try {
			validFrom=datefmtfull().parse("01.01."+year);
			validTo=new Date(datefmtfull().parse("01.01."+(year+1)).getTime()-1);
		} catch (ParseException ex) {
			validFrom=new Date(0);
			validTo=new Date(Long.MAX_VALUE);
		}
	}
	
	public LA(String splg, Date validFrom, Date validTo) {
		this.splg=splg;
		this.validFrom=validFrom;
		this.validTo=validTo;
	}
	
	/**
	 * Both bounds are inclusive, so a date equal to validFrom or validTo counts as valid.
	 */
	public boolean isValid(Date date) {
		if (validFrom.compareTo(date)>0) return false;
		if (date.compareTo(validTo)>0) return false;
		return true;
	}
	
	// Leistungsgruppen mit "BP" werden vor allen anderen sortiert
	private String getCompKey() {
		// E.g. "BP" becomes "0BP" and "X1" becomes "1X1", so ties are broken alphabetically.
		String res="";
		if (splg.startsWith("BP")) {
			res="0";
		} else {
			res="1";
		}
		res+=splg;
		return res;
	}
	
	public int compareTo(LA la) {
		return getCompKey().compareTo(la.getCompKey());
	}
	
	public String toString() {
		return splg+"|"+datefmtfull().format(validFrom)+"-"+datefmtfull().format(validTo);
	}
	
	public String getShortString() {
		SimpleDateFormat sdf=new SimpleDateFormat("ddMM");
		String ffrom=sdf.format(validFrom);
		String fto=sdf.format(validTo);
		// Only day and month are checked, so a window of any year from 0101 to 3112 prints as the
		// bare code; otherwise it prints e.g. "X|0103-3006".
		if (ffrom.equals("0101")&&fto.equals("3112")) return splg;
		return splg+"|"+ffrom+"-"+fto;
	}
}
