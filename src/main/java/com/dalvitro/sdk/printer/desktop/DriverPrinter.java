/*
 * Gives one printer API over two backends: `WindowsPrinterBackend` when `os.name` contains "win",
 * and `UnixPrinterBackend` (over `javax.print` services) everywhere else. The static lookups list
 * printers, keep those whose name passes a `Filter`, and wrap each backend in a `DriverPrinter`.
 * Each instance getter hands the call straight to its backend. Output goes through `open`, then
 * `writeByte`, then `close`, and the public `printProcessor` field is passed to the backend on
 * every `open` and `close`. `main` prints each printer found and times the lookup and the
 * attribute reads.
 */
package com.dalvitro.sdk.printer.desktop;

import com.dalvitro.sdk.printer.PrinterSocket;
import com.dalvitro.sdk.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.PrinterResolution;

/**
 * Unified printer access for Windows and Unix.
 * <p>
 * On Windows a native backend is used; on Unix printers are accessed via {@code javax.print}
 * and CUPS.
 * <p>
 * {@link #lookup(Filter)} discovers all printers globally.<br>
 * {@link #lookupDefault()} returns the default system printer.<br>
 * All other methods (attributes, status, resolution, driver, etc.) operate only on the selected printer instance.
 * </p>
 */
public class DriverPrinter extends PrinterSocket {

    /**
     * Predicate on printer names, applied by `lookup` before a printer is wrapped.
     */
    public static interface Filter {
        boolean apply(String printerName);

        public static Filter acceptAll() {
            return printerName -> true;
        }

        /**
         * Accepts a name that starts with any of the prefixes, case-sensitively; with no prefixes
         * it rejects every name. For example, prefixes "EP" and "ZD" accept "ZD420" but reject
         * "HP1".
         */
        public static Filter byNamePrefix(final String... prefixes) {
            return printerName -> {
                for (String prefix : prefixes) {
                    if (printerName.startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            };
        }
    }

    /**
     * Passed to the backend on open and close. The Unix backend prints with `PRINT_DIRECT` as an
     * input-stream document and with `PRINT_ALT_CUPS` through `lpr`; any other value is printed as
     * a raw byte array.
     */
    public static enum PrintProcessor {
        PRINT_RAW, PRINT_DIRECT, PRINT_ALT_CUPS
    }

    /**
     * Decided once when the class loads. A missing `os.name` becomes "", which selects the Unix
     * path.
     */
    static final boolean IS_WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    public final String printerId;
    /**
     * Mutable and read on each `open` and `close`, so a change takes effect on the next call.
     */
    public PrintProcessor printProcessor = !IS_WINDOWS ? PrintProcessor.PRINT_ALT_CUPS : PrintProcessor.PRINT_RAW;
    private final PrinterBackend backend;

    /**
     * The Unix backend built here resolves its `PrintService` by name only on first use.
     */
    public DriverPrinter(final String pPrinterId) {
        if (pPrinterId == null) {
            throw new IllegalArgumentException("printerId == null");
        }
        printerId = pPrinterId;
        backend = IS_WINDOWS ? WindowsPrinterBackend.forId(pPrinterId) : new UnixPrinterBackend(pPrinterId);
    }

    /**
     * Builds a Unix backend whatever the OS, and takes the id from the service name.
     */
    public DriverPrinter(PrintService pPrintService) {
        if (pPrintService == null) {
            throw new IllegalArgumentException("printService == null");
        }
        printerId = pPrintService.getName();
        backend = new UnixPrinterBackend(pPrintService);
    }

    /**
     * Used by the lookups; the id is whatever name the backend reports.
     */
    private DriverPrinter(final PrinterBackend pBackend) {
        printerId = pBackend.getName();
        backend = pBackend;
    }

    public static DriverPrinter[] lookup(final Filter filter) {
        // A null filter is treated as accept-all.
        final Filter safeFilter = filter != null ? filter : Filter.acceptAll();
        return IS_WINDOWS ? lookupWindows(safeFilter) : lookupUnix(safeFilter);
    }

    public static DriverPrinter[] lookup() {
        return lookup(Filter.acceptAll());
    }

    public static DriverPrinter lookupDefault() {
        PrinterBackend b = IS_WINDOWS ? WindowsPrinterBackend.findDefault() : findUnixDefault();
        return b != null ? new DriverPrinter(b) : null;
    }

    private static DriverPrinter[] lookupWindows(Filter filter) {
        List<DriverPrinter> result = new ArrayList<>();
        // Keeps the order in which `enumerate` returns the backends.
        for (WindowsPrinterBackend b : WindowsPrinterBackend.enumerate()) {
            if (filter.apply(b.getName())) {
                result.add(new DriverPrinter(b));
            }
        }
        return result.toArray(new DriverPrinter[0]);
    }

    private static DriverPrinter[] lookupUnix(Filter filter) {
        // Each matching service is wrapped directly, so no later lookup by name is needed.
        final PrintService[] all = PrintServiceUtils.lookup(ps -> filter.apply(ps.getName()));
        final DriverPrinter[] arr = new DriverPrinter[all.length];
        for (int i = 0; i < all.length; i++) {
            arr[i] = new DriverPrinter(all[i]);
        }
        return arr;
    }

    /**
     * Returns null when no default service exists, so `lookupDefault` returns null as well.
     */
    private static PrinterBackend findUnixDefault() {
        PrintService defaultPs = PrintServiceUtils.lookupDefault();
        return defaultPs != null ? new UnixPrinterBackend(defaultPs) : null;
    }

    public String getPrinterName() {
        return backend.getName();
    }

    public String getPrinterInfo() {
        return backend.getInfo();
    }

    public PrinterResolution getPrinterResolution() {
        return backend.getResolution();
    }

    public Media[] getSupportedMedia() {
        return backend.getSupportedMedia();
    }

    public String getPrinterDriver() {
        return backend.getDriver();
    }

    public String getPrinterConnection() {
        return backend.getConnection();
    }

    public String getPrinterManufacturer() {
        return backend.getManufacturer();
    }

    /**
     * The Unix backend does not override this, so there it returns the interface default of -1.
     */
    public int getQueuedJobs() {
        return backend.getQueuedJobs();
    }

    public String getPrinterStatusText() {
        return backend.getStatusText();
    }

    public boolean isDefaultPrinter() {
        return backend.isDefault();
    }

    public PrintService getPrinterService() {
        return backend.getPrintService();
    }

    /**
     * On the Unix backend this swaps the service and clears every cached attribute; backends that
     * keep the interface default ignore it.
     */
    public final void setPrinterService(PrintService pPrintService) {
        backend.setPrintService(pPrintService);
    }

    /**
     * Formats detailed printer information.
     * <p>
     * On Windows, <b>Status</b> and <b>QueuedJobs</b> are included; on Unix, the
     * configured <b>PrintProcessor</b> is shown instead.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(192);

        // The id can differ from the name, which comes from the `PrinterName` attribute and falls
        // back to the id only when that attribute is absent.
        sb.append("Id: ").append(printerId).append('\n');
        sb.append("Name: ").append(getPrinterName()).append('\n');
        sb.append("Driver: ").append(getPrinterDriver()).append('\n');

        PrinterResolution pr = getPrinterResolution();
        if (pr != null) {
            try {
                // Any failure drops only the resolution line.
                sb.append("Resolution: ").append(pr.getFeedResolution(PrinterResolution.DPI)).append("dpi\n");
            } catch (Throwable ignored) {
            }
        }

        sb.append("Connection: ").append(getPrinterConnection()).append('\n');
        sb.append("Manufacturer: ").append(getPrinterManufacturer()).append('\n');
        // The Unix backend keeps the defaults for status (null) and queue (-1), so those two lines
        // are shown only on Windows.
        if (IS_WINDOWS) {
            sb.append("Status: ").append(getPrinterStatusText()).append('\n');
            sb.append("QueuedJobs: ").append(getQueuedJobs()).append('\n');
        }
        else {
            sb.append("PrintProcessor: ").append(printProcessor).append('\n');
        }

        if (isDefaultPrinter()) {
            sb.append("[DEFAULT]\n");
        }

        return sb.toString();
    }

    @Override
    public void open(long pOpenDelayMs) throws IOException {
        // Closes any earlier stream first, which may print data still buffered from it;
        // `pOpenDelayMs` is not used.
        close();
        backend.open(printProcessor);
    }

    @Override
    public boolean isConnected() {
        return backend.isConnected();
    }

    @Override
    public void close(long pCloseDelayMs) {
        // Waits `pCloseDelayMs` only after the backend has finished closing.
        close();
        Utils.delay(pCloseDelayMs);
    }

    @Override
    public void close() {
        // On Unix the processor passed here decides how the buffered data is printed.
        backend.close(printProcessor);
    }

    @Override
    public String getId() {
        return printerId;
    }

    @Override
    public int read(byte[] pBuf, int pOfs, int pCnt) {
        throw new UnsupportedOperationException("Read not supported");
    }

    @Override
    public void writeByte(int pByte) throws IOException {
        // On Unix this throws `IOException` when no stream is open.
        backend.writeByte(pByte);
    }

    /**
     * The time for each printer is the time to build its `toString`, which includes every lazy
     * attribute fetch that it triggers.
     */
    public static void main(String[] args) {
        final long globalStart = System.currentTimeMillis();
        long t = System.currentTimeMillis();
        final DriverPrinter[] printers = lookup();
        final long lookupMs = System.currentTimeMillis() - t;

        System.out.println("==================================================");
        System.out.printf("DRIVER PRINTER BENCHMARK (%s)%n",
                IS_WINDOWS ? "Windows nativo" : "javax.print + CUPS");
        System.out.printf("Total printers : %d%n", printers.length);
        System.out.printf("Lookup time    : %d ms%n", lookupMs);
        System.out.println("==================================================");

        long sumAttrs = 0;
        int count = 0;
        for (final DriverPrinter printer : printers) {
            // Prints the separator between printers but not before the first one.
            if (count++ > 0) {
                System.out.println("--");
            }
            t = System.currentTimeMillis();
            System.out.print(printer);
            long attrsMs = System.currentTimeMillis() - t;
            sumAttrs += attrsMs;
            System.out.printf("Attribute load time: %d ms%n", attrsMs);
        }

        // Measured from before the lookup, so it includes the console output as well.
        final long totalMs = System.currentTimeMillis() - globalStart;
        System.out.println();
        System.out.println("==================================================");
        System.out.println("TOTALS");
        System.out.printf("  Lookup                : %d ms%n", lookupMs);
        System.out.printf("  Attributes (all, sum)  : %d ms%n", sumAttrs);
        System.out.printf("  GRAND TOTAL             : %d ms%n", totalMs);
        System.out.println("==================================================");
    }
}
