package com.dalvitro.sdk.printer.desktop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a CUPS destination's device URI and make and model (lpoptions -p). */
final class CupsUtils {

    private CupsUtils() {}

    /**
     * connection: the device URI, e.g. usb://Zebra/ZD420?serial=X or socket://host (lpstat -v shows
     * file: URIs cut short, so lpoptions is read); driver: printer-make-and-model; manufacturer: its
     * first word, the make by CUPS convention.
     */
    static PrinterAttributes readAttributes(String destination) throws IOException, InterruptedException {
        String options = run("lpoptions", "-p", destination);
        String model = find(options, "printer-make-and-model=(?:'([^']*)'|(\\S+))");
        String make = model != null ? model.split(" ")[0] : null;
        return new PrinterAttributes(model, find(options, "device-uri=(\\S+)"), make);
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /** The first non-null group of the first match, or null. */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) return null;
        for (int i = 1; i <= m.groupCount(); i++) {
            if (m.group(i) != null) return m.group(i);
        }
        return null;
    }
}
