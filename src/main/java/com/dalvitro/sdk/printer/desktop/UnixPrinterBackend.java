/*
 * Carries out the printer backend on top of `javax.print`, resolving a `PrintService` by name when
 * it is first needed. Every attribute getter passes that service to a `PrinterAttributes` cache,
 * which fetches and keeps each value. `open` creates an output stream bound to a new print job.
 * `close` records the processor and then closes the stream, and the bytes are printed during that
 * close by `doPrint`. Depending on the recorded processor, the bytes go out as a raw `javax.print`
 * document, as an input-stream document, or through CUPS command-line tools using a temporary
 * file.
 */
package com.dalvitro.sdk.printer.desktop;

import com.dalvitro.sdk.printer.FlushOutputStream;
import com.dalvitro.sdk.util.IOUtils;
import com.dalvitro.sdk.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Locale;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.PrinterResolution;

final class UnixPrinterBackend implements PrinterBackend {

    /**
     * Used for the service lookup and as the `lpr` destination when the name is empty.
     */
    private final String printerId;
    private final Object initLock = new Object();
    private final PrinterAttributes attrs;
    /**
     * Volatile so that the unlocked first read in `getPrintService` sees a service published under
     * the lock.
     */
    private volatile PrintService printService;
    /**
     * A non-null stream is what `isConnected` reports as connected.
     */
    private UnixOutputStream out;
    /**
     * Set in `close` and read in `doPrint`.
     */
    private DriverPrinter.PrintProcessor activeProcessor;

    /** Lazy init via printer name — PrintService resolved on first use. */
    UnixPrinterBackend(String pPrinterId) {
        printerId = pPrinterId;
        attrs = new PrinterAttributes(pPrinterId);
    }

    /** Eager init with an already known PrintService. */
    UnixPrinterBackend(PrintService pService) {
        printerId = pService.getName();
        attrs = new PrinterAttributes(printerId);
        printService = pService;
    }

    /** Returns the cached PrintService, resolving on first access via PrintServiceUtils. */
    @Override
    public PrintService getPrintService() {
        PrintService local = printService;
        if (local != null) {
            return local;
        }
        // Double-checked locking; a null result is not stored, so a printer that appears after
        // construction can still be found later.
        synchronized (initLock) {
            local = printService;
            if (local == null) {
                local = PrintServiceUtils.findByName(printerId);
                if (local != null) {
                    printService = local;
                }
            }
        }
        return local;
    }

    /** Reassigns this backend to a different PrintService, resetting cached attributes. */
    @Override
    public void setPrintService(PrintService pService) {
        synchronized (initLock) {
            // Done under the same lock as the lookup, and the cache is cleared so values read from
            // the old service are not returned.
            printService = pService;
            attrs.reset();
        }
    }

    @Override
    public String getName() {
        return attrs.getName(getPrintService());
    }

    @Override
    public String getInfo() {
        return attrs.getInfo(getPrintService());
    }

    @Override
    public String getDriver() {
        return attrs.getDriver(getPrintService());
    }

    @Override
    public String getConnection() {
        return attrs.getConnection(getPrintService());
    }

    @Override
    public String getManufacturer() {
        return attrs.getManufacturer(getPrintService());
    }

    @Override
    public PrinterResolution getResolution() {
        return attrs.getResolution(getPrintService());
    }

    @Override
    public Media[] getSupportedMedia() {
        return attrs.getMedia(getPrintService());
    }

    @Override
    public boolean isDefault() {
        final PrintService ps = getPrintService();
        // Compared with the current default on every call; the result is not cached.
        return ps != null && ps.equals(PrintServiceUtils.lookupDefault());
    }

    @Override
    public void open(DriverPrinter.PrintProcessor pPrintProcessor) throws IOException {
        final PrintService ps = getPrintService();
        if (ps == null) {
            throw new IOException("Printer not found: " + printerId);
        }
        // The processor argument is not used here; any existing stream is overwritten without
        // being closed.
        out = new UnixOutputStream(ps);
    }

    @Override
    public boolean isConnected() {
        return out != null;
    }

    @Override
    public void writeByte(int pByte) throws IOException {
        if (out == null) {
            throw new IOException("Printer output is not open");
        }
        out.write(pByte);
    }

    @Override
    public void close(DriverPrinter.PrintProcessor pPrintProcessor) {
        // Recorded before the stream is closed, because doPrint switches on it and closing may
        // write out buffered data. A job that fails to print there reaches the caller.
        this.activeProcessor = pPrintProcessor;
        try {
            if (out != null) out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        } finally {
            // Cleared even when closing fails, so the backend always ends up disconnected; the
            // `IOException` is wrapped because `close` declares no checked exception.
            out = null;
        }
    }

    /**
     * Each stream owns one `DocPrintJob`, and `writeTo` receives the collected bytes for printing.
     */
    private class UnixOutputStream extends FlushOutputStream {

        final DocPrintJob docPrintJob;

        UnixOutputStream(PrintService pPrintService) {
            docPrintJob = pPrintService.createPrintJob();
        }

        @Override
        public void writeTo(byte[] pData) throws IOException {
            doPrint(docPrintJob, pData);
        }
    }

    private void doPrint(DocPrintJob pDocPrintJob, byte[] pData) throws IOException {
        switch (activeProcessor) {
            case PRINT_DIRECT:
                printDirect(pDocPrintJob, new ByteArrayInputStream(pData));
                break;
            case PRINT_ALT_CUPS:
                printAltCups(pData);
                break;
            // Covers `PRINT_RAW` and any other value.
            default:
                printRaw(pDocPrintJob, pData);
        }
    }

    private void printRaw(DocPrintJob pDocPrintJob, byte[] pData) throws IOException {
        try {
            // The `AUTOSENSE` flavor leaves the service to detect the data format; the job name
            // uses the default locale.
            Doc doc = new SimpleDoc(pData, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);

            HashPrintRequestAttributeSet reqAttrs = new HashPrintRequestAttributeSet();
            reqAttrs.add(new JobName("Raw Print", Locale.getDefault()));

            pDocPrintJob.print(doc, reqAttrs);
        } catch (PrintException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void printDirect(DocPrintJob pDocPrintJob, InputStream pInputStream) throws IOException {

        try {
            Doc doc = new SimpleDoc(pInputStream, DocFlavor.INPUT_STREAM.AUTOSENSE, null);

            HashPrintRequestAttributeSet reqAttrs = new HashPrintRequestAttributeSet();
            reqAttrs.add(new JobName("Direct Print", Locale.getDefault()));

            pDocPrintJob.print(doc, reqAttrs);
        } catch (PrintException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void printAltCups(byte[] pData) throws IOException {
        final String name = getName();
        // Prints to the resolved printer name, or to `printerId` when that name is empty.
        final String destination = !Utils.isEmpty(name) ? name : printerId;

        // Enables the CUPS queue before printing; the result of this command is ignored.
        ShellUtils.execute("cupsenable", destination);

        // `lpr` needs a file path, so the bytes are written to a temporary file.
        File tmpFile = File.createTempFile("Dalvitro_Sdk_Alt_Cups_", ".prn");
        try {
            IOUtils.writeByteArray(tmpFile, pData);

            // The "raw" option asks CUPS to send the bytes unfiltered.
            String[] cmd = {"lpr", "-P", destination, "-o", "raw", tmpFile.getAbsolutePath()};

            if (!ShellUtils.execute(cmd)) {
                throw new IOException("Printing failed: " + Arrays.toString(cmd));
            }
        } finally {

            // Deleted whether printing succeeds or fails.
            tmpFile.delete();
        }
    }
}
