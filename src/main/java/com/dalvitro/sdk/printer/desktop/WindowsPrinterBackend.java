package com.dalvitro.sdk.printer.desktop;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Winspool;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.print.attribute.standard.PrinterResolution;

/**
 * {@link PrinterBackend} for a locally-installed Windows printer, enumerated via {@code winspool}
 * (PRINTER_INFO_2) and printed to by sending {@code RAW} spool data directly.
 *
 * <p>Every factory below re-enumerates the installed queues with {@code EnumPrintersW}; each instance
 * then exposes the fields captured at enumeration time.
 *
 * <p>The manufacturer (PnPData\Manufacturer) is only in the registry, so it is read at enumeration via
 * {@code WinRegJna.readString}.
 *
 * <p>{@link #open} stages bytes in memory; {@link #close} hands them to the spooler as a RAW job.
 */
final class WindowsPrinterBackend implements PrinterBackend {

    /* PRINTER_INFO_2.Status bitmask values */
    private static final int PRINTER_STATUS_PAUSED       = 0x0001;
    private static final int PRINTER_STATUS_ERROR        = 0x0002;
    private static final int PRINTER_STATUS_OFFLINE      = 0x0080;
    private static final int PRINTER_STATUS_PRINTING     = 0x0400;

    /* DEVMODEW byte offsets. */
    /** dmFields bit set when dmPrintQuality is valid. */
    private static final int DM_PRINTQUALITY         = 0x00000400;
    /**
     * Offset 72 comes after the 64-byte dmDeviceName (32 WCHARs) and four 2-byte version and size
     * fields.
     */
    private static final int DEVMODE_OFFSET_FIELDS   = 72;   // dmFields (DWORD)
    /**
     * dmDefaultSource sits at offset 88 and dmPrintQuality is the next SHORT, so this read lands
     * at byte 90 of DEVMODEW.
     */
    private static final int DEVMODE_OFFSET_PRINTQUALITY = 88 + 2; // dmPrintQuality (SHORT)

    /** Registry subkey enumerating installed printers (manufacturer lives under it\PnPData). */
    private static final String REG_PRINTERS = "SYSTEM\\CurrentControlSet\\Control\\Print\\Printers\\";

    /* fixed at construction */
    private final String name, info, driver, connection, manufacturer, statusText;
    private final boolean isDefault;
    private final int queuedJobs;
    private final int resolutionDpi;            // 0 = no resolution available
    /** Whether this queue exists in the enumerated snapshot; {@link #open} fails when it does not. */
    private final boolean found;

    /** Open-job buffer: {@code null} while the port is closed, a (possibly empty) byte buffer while open. */
    private volatile byte[] pending;

    private WindowsPrinterBackend(String name, String info, String port, String driver, String manufacturer,
                                  boolean isDefault, String statusText, int queuedJobs, int resolutionDpi,
                                  boolean found) {
        // nvl turns null native strings into "", so every text getter except getInfo always
        // returns a non-null value.
        this.found = found;
        this.name = nvl(name);
        this.info = nvl(info);
        this.connection = nvl(port);
        this.driver = nvl(driver);
        this.manufacturer = nvl(manufacturer);
        this.isDefault = isDefault;
        this.statusText = nvl(statusText);
        this.queuedJobs = queuedJobs;
        this.resolutionDpi = resolutionDpi;
    }

    /* ── factories (all read a fresh EnumPrintersW snapshot) ────────────────────────────────────── */

    /** Enumerate every installed local+network printer. Never throws. */
    static List<WindowsPrinterBackend> enumerate() {
        try {
            final List<WindowsPrinterBackend> result = new ArrayList<WindowsPrinterBackend>();

            final int flags = Winspool.PRINTER_ENUM_LOCAL | Winspool.PRINTER_ENUM_CONNECTIONS;
            final IntByReference needed = new IntByReference();
            final IntByReference returned = new IntByReference();

            /* first call: probe required buffer size */
            WinSpoolJna.INSTANCE.EnumPrintersW(flags, null, 2, Pointer.NULL, 0, needed, returned);
            // The probe call is expected to fail with a zero-length buffer, and only the size it
            // writes to needed is used. A needed of 0 leaves nothing to enumerate and gives an
            // empty list.
            if (needed.getValue() == 0) return result;

            final Memory buf = new Memory(needed.getValue());
            // If queues are added between the two calls the buffer can be too small. This call
            // then fails and the result is an empty list, with no retry.
            if (!WinSpoolJna.INSTANCE.EnumPrintersW(flags, null, 2, buf, needed.getValue(), needed, returned)) {
                return result;
            }

            final String defaultName = defaultPrinterName();
            final int count = returned.getValue();
            final int structSize = new WinSpoolJna.PRINTER_INFO_2().size();

            for (int i = 0; i < count; i++) {
                // PRINTER_INFO_2 records lie back to back at the start of the buffer, and record i
                // begins at i * structSize. Their string and DEVMODE pointers point further into
                // the same buffer, so every field is copied out while buf is still in scope.
                final WinSpoolJna.PRINTER_INFO_2 info = new WinSpoolJna.PRINTER_INFO_2(buf.share((long) i * structSize));
                final String name = str(info.pPrinterName);
                result.add(new WindowsPrinterBackend(
                        name,
                        str(info.pComment),
                        str(info.pPortName),
                        str(info.pDriverName),
                        readManufacturer(name),   // registry read
                        name.equals(defaultName),
                        statusText(info.Status),
                        info.cJobs,
                        readResolutionDpi(info.pDevMode),
                        true));
            }
            return result;
        } catch (Throwable t) {
            // Catching Throwable also turns native linkage errors into an empty list, which keeps
            // the promise that this method never throws.
            System.err.println("WindowsPrinterBackend.enumerate: " + t.getMessage());
            return Collections.emptyList();
        }
    }

    /** @return the named printer, freshly enumerated, or {@code null}. */
    static WindowsPrinterBackend findByName(String name) {
        // Each lookup runs a full enumeration, including one registry read per queue. Matching is
        // exact and case-sensitive.
        for (WindowsPrinterBackend p : enumerate()) {
            if (p.name.equals(name)) return p;
        }
        return null;
    }

    /** @return the system default printer, or {@code null} if none is flagged. */
    static WindowsPrinterBackend findDefault() {
        for (WindowsPrinterBackend p : enumerate()) {
            if (p.isDefault) return p;
        }
        return null;
    }

    /**
     * Returns the backend for the queue named {@code printerId} when it is present in the snapshot;
     * otherwise an inert, not-found queue whose {@link #open} will fail.
     */
    static WindowsPrinterBackend forId(String printerId) {
        final WindowsPrinterBackend found = findByName(printerId);
        if (found != null) return found;
        // The placeholder keeps the requested id as its name. queuedJobs -1, status "unknown" and
        // found false mark it as absent.
        return new WindowsPrinterBackend(printerId, "", "", "", "", false, "unknown", -1, 0, false);
    }

    /* ── values read at enumeration ─────────────────────────────────────────────────────────────── */

    /**
     * Manufacturer is only in the registry (PnPData\Manufacturer), not in PRINTER_INFO_2 or the DEVMODE.
     *
     * @return the manufacturer, or "" if unavailable.
     */
    private static String readManufacturer(String printerName) {
        try {
            final String mfr = WinRegJna.readString(0x80000002 /* HKEY_LOCAL_MACHINE */,
                    REG_PRINTERS + printerName + "\\PnPData", "Manufacturer");
            // A missing key, a missing value and any failure all yield "", so one unreadable entry
            // never aborts enumeration.
            return mfr != null ? mfr : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Read dmPrintQuality from the DEVMODE blob pointed to by {@code PRINTER_INFO_2.pDevMode}.
     *
     * @param pDevMode base pointer from {@code PRINTER_INFO_2.pDevMode}; {@code null} when absent.
     * @return the DPI value, or {@code 0} if not available.
     */
    private static int readResolutionDpi(Pointer pDevMode) {
        if (pDevMode == null) return 0;
        try {
            final int dmFields = pDevMode.getInt(DEVMODE_OFFSET_FIELDS);
            // Without DM_PRINTQUALITY in dmFields the quality field holds no valid value, so the
            // resolution is reported as unavailable.
            if ((dmFields & DM_PRINTQUALITY) == 0) return 0;
            short xDpi = pDevMode.getShort(DEVMODE_OFFSET_PRINTQUALITY);
            // Negative dmPrintQuality values are the DMRES_* quality levels, not a DPI, so only
            // positive values count. A result of 0 makes getResolution return null.
            return xDpi > 0 ? xDpi : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Decode the PRINTER_INFO_2.Status bitmask into a short text token. */
    private static String statusText(int status) {
        if (status == 0)                                      return "idle";
        // The checks run in priority order, so a queue that is both printing and in error reports
        // "printing". Nonzero bits that include none of these four give "unknown".
        if ((status & PRINTER_STATUS_PRINTING) != 0)          return "printing";
        if ((status & PRINTER_STATUS_PAUSED) != 0)            return "paused";
        if ((status & PRINTER_STATUS_OFFLINE) != 0)           return "offline";
        if ((status & PRINTER_STATUS_ERROR) != 0)             return "error";
        return "unknown";
    }

    /** Default printer name, or "" if none is available. */
    private static String defaultPrinterName() {
        try {
            final char[] buf = new char[512];
            final IntByReference pcch = new IntByReference(buf.length);
            WinSpoolJna.INSTANCE.GetDefaultPrinterW(buf, pcch);
            // If the call fails the buffer stays zero-filled, the scan stops at once and the
            // result is "". The scan is bounded by the array length in case no terminator is
            // present.
            int len = 0;
            while (len < buf.length && buf[len] != '\0') len++;
            return new String(buf, 0, len);
        } catch (Throwable t) {
            return "";
        }
    }

    private static String str(WString ws) { return ws != null ? ws.toString() : ""; }

    private static String nvl(String s)   { return s != null ? s : ""; }

    /* ── PrinterBackend: captured metadata ───────────────────────────────────────────────────────── */

    @Override public String getName()          { return name; }
    /**
     * Unlike the other text getters, this reports an empty comment as null.
     */
    @Override public String getInfo()          { return info.isEmpty() ? null : info; }
    @Override public String getDriver()        { return driver; }
    @Override public String getConnection()    { return connection; }   // never null
    @Override public String getManufacturer()  { return manufacturer; }
    @Override public int getQueuedJobs()       { return queuedJobs; }   // -1 when not found in the snapshot
    @Override public String getStatusText()    { return statusText; }

    @Override public boolean isDefault() { return isDefault; }

    /* ── PrinterBackend: status ──────────────────────────────────────────────────────────────────── */

    @Override
    public PrinterResolution getResolution() {
        // Only one quality value is read, so both axes use it; for example, 203 gives 203x203 DPI.
        return resolutionDpi > 0 ? new PrinterResolution(resolutionDpi, resolutionDpi, PrinterResolution.DPI) : null;
    }

    /* ── PrinterBackend: transport ───────────────────────────────────────────────────────────────── */

    @Override
    public void open(DriverPrinter.PrintProcessor printProcessor) throws IOException {
        if (!found) throw new IOException("Printer not found: " + name);
        // Opening again discards any bytes staged since an earlier open.
        pending = new byte[0];
    }

    @Override
    public boolean isConnected() { return pending != null; }

    @Override
    public void writeByte(int b) throws IOException {
        // Working on one snapshot keeps the null check and the copy on the same array.
        final byte[] p = pending;
        if (p == null) throw new IOException("Printer not open: " + name);
        // Each call grows the buffer by exactly one byte and copies all earlier bytes, so pending
        // always holds exactly what was written since open.
        final byte[] next = new byte[p.length + 1];
        System.arraycopy(p, 0, next, 0, p.length);
        next[p.length] = (byte) b;
        pending = next;
    }

    @Override
    public void close(DriverPrinter.PrintProcessor printProcessor) {
        final byte[] data = pending;
        // The buffer is cleared before printing, so the backend reports disconnected even when the
        // spool job fails. Failures reach the caller, and an empty buffer submits no job.
        pending = null;
        if (data == null || data.length == 0) return;
        try { print(name, data); } catch (Exception e) {
            throw new UncheckedIOException(e.getMessage(), new IOException(e));
        }
    }

    /**
     * Send {@code data} to the named printer as a single {@code RAW} spool job.
     *
     * @throws Exception on any winspool failure.
     */
    private static void print(String printerName, byte[] data) throws Exception {
        final WinSpoolJna api = WinSpoolJna.INSTANCE;
        final PointerByReference hRef = new PointerByReference();

        if (!api.OpenPrinterW(new WString(printerName), hRef, Pointer.NULL)) {
            throw new Exception("OpenPrinterW failed for: " + printerName);
        }
        final Pointer handle = hRef.getValue();
        // The nested finally blocks undo only the steps that succeeded: EndPagePrinter after
        // StartPagePrinter, EndDocPrinter after StartDocPrinter, and ClosePrinter after
        // OpenPrinterW.
        try {
            final WinSpoolJna.DOC_INFO_1 doc = new WinSpoolJna.DOC_INFO_1();
            doc.pDocName = new WString("Dalvitro Raw Print");
            doc.pOutputFile = null;
            // RAW asks the spooler to pass the bytes to the port unchanged instead of rendering
            // them through the driver.
            doc.pDatatype = new WString("RAW");
            doc.write();   // sync Java fields → native memory before the call

            // Level 1 matches the DOC_INFO_1 structure, and a job id of 0 signals failure.
            final int jobId = api.StartDocPrinterW(handle, 1, doc);
            if (jobId == 0) throw new Exception("StartDocPrinterW failed");
            try {
                if (!api.StartPagePrinter(handle)) throw new Exception("StartPagePrinter failed");
                try {
                    final IntByReference written = new IntByReference();
                    if (!api.WritePrinter(handle, data, data.length, written)) {
                        throw new Exception("WritePrinter failed");
                    }
                } finally { api.EndPagePrinter(handle); }
            } finally { api.EndDocPrinter(handle); }
        } finally { api.ClosePrinter(handle); }
    }
}
