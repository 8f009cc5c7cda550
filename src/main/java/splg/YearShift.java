/*
 * Moves a case's dates into the release year: austritt, the treatments' beginn and the movements'
 * beginn and ende, keeping the time of day. A 29 February the new year lacks becomes 28 February.
 */
package splg;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class YearShift {
	
	// Jahre von fd.austritt bis year; 0 ohne gültiges Austrittsjahr
	public static int computeDelta(Falldaten fd, int year) {
		if (fd.austritt.length()<4) return 0;
		try {
			return year-Integer.parseInt(fd.austritt.substring(0,4));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
	
	public static void shiftFalldaten(Falldaten fd, int delta) {
		fd.austritt=shift(fd.austritt, delta);
		for (FalldatenBehandlung b:fd.behandlungen) {
			b.beginn=shift(b.beginn, delta);
		}
		for (FalldatenPatientenbewegung bew:fd.bewegungen) {
			bew.beginn=shift(bew.beginn, delta);
			bew.ende=shift(bew.ende, delta);
		}
	}
	
	// Verschiebt yyyyMMdd am Anfang von s; der Rest (Uhrzeit) bleibt
	private static String shift(String s, int delta) {
		if (s.length()<8) return s;
		try {
			LocalDate d=LocalDate.parse(s.substring(0,8), DateTimeFormatter.BASIC_ISO_DATE).plusYears(delta);
			return d.format(DateTimeFormatter.BASIC_ISO_DATE)+s.substring(8);
		} catch (DateTimeParseException ex) {
			return s;
		}
	}
}
