package com.dalvitro.sdk.printer.desktop;

import java.io.IOException;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.PrinterResolution;

/**
 * Backend interface for printer I/O operations and printer attribute queries.
 */
interface PrinterBackend {

    String getName();

    String getInfo();

    String getDriver();

    String getConnection();

    String getManufacturer();

    PrinterResolution getResolution();

    /**
     * Reads the number of jobs currently in the printer's queue.
     *
     * @return number of queued jobs, or {@code -1} when unknown
     */
    default int getQueuedJobs() {
        // Kept by backends that cannot count queued jobs.
        return -1;
    }

    /**
     * Human-readable printer status where available.
     *
     * @return status text, or {@code null} when unavailable
     */
    default String getStatusText() {
        return null;
    }

    /**
     * Never null; a backend without media data reports none.
     */
    default Media[] getSupportedMedia() {
        return new Media[0];
    }

    boolean isDefault();

    default PrintService getPrintService() {
        return null;
    }

    /**
     * Reassigns this backend to a different {@link PrintService}.
     *
     * @param pPrintService the new print service; may be {@code null}
     */
    default void setPrintService(PrintService pPrintService) {
    }

    /**
     * The processor is passed to both open and close, and a backend may take it from either.
     */
    void open(DriverPrinter.PrintProcessor printProcessor) throws IOException;

    boolean isConnected();

    void writeByte(int pByte) throws IOException;

    void close(DriverPrinter.PrintProcessor printProcessor);
}
