/*
 * Wraps the javax.print printer lookup. lookup lists every service and keeps those the predicate
 * accepts; findByName uses it for an exact, case-sensitive match on the name.
 */
package com.dalvitro.sdk.printer.desktop;

import java.util.Arrays;
import java.util.function.Predicate;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/** javax.print lookups of the system's printers. */
final class PrintServiceUtils {

    private PrintServiceUtils() {}

    static PrintService[] lookup(Predicate<PrintService> filter) {
        // A null flavor and null attributes ask for every installed service.
        return Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .filter(filter).toArray(PrintService[]::new);
    }

    static PrintService lookupDefault() {
        // Null when the system has no default printer.
        return PrintServiceLookup.lookupDefaultPrintService();
    }

    static PrintService findByName(String name) {
        PrintService[] found = lookup(ps -> ps.getName().equals(name));
        // Null when nothing matches; when several services share the name, the first one found
        // wins.
        return found.length > 0 ? found[0] : null;
    }
}
