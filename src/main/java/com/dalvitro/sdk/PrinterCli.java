/*
 * Runs a terminal command that lists the installed printers, shows the default printer, or sends a
 * file's bytes unchanged to a printer. `main` picks the command from the first argument and hands
 * the whole argument array to `print`. Every exception is caught in `main` and shown as a one-line
 * message, and the process then exits with status 1. `print` checks the file, chooses the printer
 * named in the third argument or else the default, sends the bytes and reports the time taken.
 */
package com.dalvitro.sdk;

import com.dalvitro.sdk.printer.desktop.DriverPrinter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Small CLI front-end for testing the printer layer from a terminal.
 *
 * <pre>
 *   # List installed printers
 *   java -jar Label-Print-SDK.jar list
 *
 *   # Show default printer
 *   java -jar Label-Print-SDK.jar default
 *
 *   # Send a RAW file to the default printer
 *   java -jar Label-Print-SDK.jar print path/to/label.zpl
 *
 *   # Send to a specific printer by name
 *   java -jar Label-Print-SDK.jar print path/to/label.zpl "Zebra ZM400"
 * </pre>
 */
public final class PrinterCli {

    private PrinterCli() {}

    public static void main(String[] args) {
        // With no arguments the usage text is printed and the process ends normally, with status
        // 0, not 1.
        if (args.length == 0) { printUsage(); return; }

        try {
            // Lowercasing with Locale.ROOT keeps matching the same in every default locale, so
            // "LIST" still matches "list" where locale rules would map 'I' to another letter.
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "list"    -> list();
                case "default" -> showDefault();
                case "print"   -> print(args);
                default -> {
                    System.err.println("Comando desconocido: " + args[0]);
                    printUsage();
                    System.exit(1);
                }
            }
        } catch (Exception e) {
            // Only the exception message is shown, not the stack trace, so an exception without a
            // message prints "Error: null".
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void list() {
        DriverPrinter[] printers = DriverPrinter.lookup();
        // The count is printed even when it is zero, and the loop then prints nothing more.
        System.out.printf("%d impresora(s) encontrada(s):%n%n", printers.length);
        for (DriverPrinter p : printers) {
            System.out.println(p);
            System.out.println("--------------------------------------------------");
        }
    }

    private static void showDefault() {
        DriverPrinter p = DriverPrinter.lookupDefault();
        if (p == null) {
            System.out.println("No hay impresora por defecto configurada.");
        } else {
            System.out.println(p);
        }
    }

    private static void print(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Uso: print <archivo> [impresora]");
            System.exit(1);
            return;
        }
        Path file = Paths.get(args[1]);
        // The file is checked before any printer is chosen, so a bad path fails without a printer
        // lookup.
        if (!Files.isReadable(file)) {
            throw new IOException("No se pudo leer el archivo: " + file);
        }

        // Any arguments after the third are ignored.
        DriverPrinter printer = (args.length >= 3)
                ? new DriverPrinter(args[2])
                : DriverPrinter.lookupDefault();

        // Only the default-printer branch can leave this null, because a constructor never returns
        // null.
        if (printer == null) {
            throw new IOException("No hay impresora por defecto y no se indic\u00f3 una expl\u00edcita.");
        }

        byte[] data = Files.readAllBytes(file);
        System.out.printf("Imprimiendo '%s' (%d bytes) en '%s'...%n",
                file, data.length, printer.getPrinterName());

        // The timing covers only sendPrintJob, not reading the file.
        long t0 = System.currentTimeMillis();
        printer.sendPrintJob(data);
        System.out.printf("Listo en %d ms.%n", (System.currentTimeMillis() - t0));
    }

    private static void printUsage() {
        System.out.println("Uso:");
        System.out.println("  java -jar Label-Print-SDK.jar list");
        System.out.println("  java -jar Label-Print-SDK.jar default");
        System.out.println("  java -jar Label-Print-SDK.jar print <archivo> [impresora]");
    }
}
