/*
 * Lists desktop printers through the printer SDK, keeping only those whose names start with one of
 * the comma-separated prefixes stored in the app settings, and also returns the system default
 * printer.
 */
package text2barcode.service;

import com.dalvitro.sdk.printer.desktop.DriverPrinter;

import java.util.Arrays;
import java.util.regex.Pattern;

import juno.util.Strings;

import text2barcode.storage.AppData;

public class DriverPrinterService {

	public static DriverPrinter[] available() {
		return DriverPrinter.lookup(namePrefixPrintServiceFilter());
	}

	public static DriverPrinter.Filter namePrefixPrintServiceFilter() {
		String raw = AppData.get().webFilterPrinter;
		if (Strings.isEmpty(raw))
			return DriverPrinter.Filter.acceptAll();
		// Splits the setting on commas, then trims, drops blanks and lowercases each part, so "
		// Zebra, ,HP " becomes ["zebra", "hp"].
		String[] filters = Arrays.stream(raw.split(Pattern.quote(",")))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.map(String::toLowerCase)
				.toArray(String[]::new);
		// A setting made only of commas and spaces, such as ", ,", leaves no prefixes and so
		// filters nothing out.
		if (filters.length == 0)
			return DriverPrinter.Filter.acceptAll();
		return printerName -> {
			if (printerName == null || printerName.isEmpty())
				return false;
			// Matching ignores case and surrounding spaces, so " HP LaserJet" passes the prefix
			// "hp".
			String normalizedName = printerName.trim().toLowerCase();
			for (String filter : filters) {
				if (normalizedName.startsWith(filter))
					return true;
			}
			return false;
		};
	}

	public static DriverPrinter lookupDefault() {
		return DriverPrinter.lookupDefault();
	}
}
