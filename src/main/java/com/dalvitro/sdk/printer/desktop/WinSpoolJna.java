/*
 * Binds the Windows spooler functions through JNA, with wide-char strings and raw pointer handles.
 * In the Win32 spooler API a raw job goes OpenPrinterW, StartDocPrinterW, StartPagePrinter,
 * WritePrinter, EndPagePrinter, EndDocPrinter, ClosePrinter. EnumPrintersW fills a caller buffer
 * with records laid out as PRINTER_INFO_2.
 */
package com.dalvitro.sdk.printer.desktop;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

/** The winspool.drv functions WindowsPrinterBackend calls (wide-char forms, raw handles). */
interface WinSpoolJna extends StdCallLibrary {

    /**
     * The library loads when the interface is first initialised; where winspool.drv is absent,
     * Native.load throws UnsatisfiedLinkError.
     */
    WinSpoolJna INSTANCE = Native.load("winspool.drv", WinSpoolJna.class);

    /**
     * Win32 contract: a call with too small a buffer fails and sets pcbNeeded to the bytes
     * required, and pcReturned gives the number of records written.
     */
    boolean EnumPrintersW(int flags, WString name, int level, Pointer pPrinterEnum, int cbBuf,
            IntByReference pcbNeeded, IntByReference pcReturned);

    /**
     * pcchBuffer is in characters, including the terminator, and is set to the needed size when
     * the buffer is too small.
     */
    boolean GetDefaultPrinterW(char[] pszBuffer, IntByReference pcchBuffer);

    /**
     * On success the printer handle comes back in phPrinter; it is later passed to the other calls
     * and released by ClosePrinter.
     */
    boolean OpenPrinterW(WString pPrinterName, PointerByReference phPrinter, Pointer pDefault);

    /**
     * Returns the spooler job id, or 0 on failure.
     */
    int StartDocPrinterW(Pointer hPrinter, int level, DOC_INFO_1 pDocInfo);

    boolean StartPagePrinter(Pointer hPrinter);

    /**
     * pcWritten receives the number of bytes accepted, which can be fewer than cbBuf.
     */
    boolean WritePrinter(Pointer hPrinter, byte[] pBuf, int cbBuf, IntByReference pcWritten);

    boolean EndPagePrinter(Pointer hPrinter);

    boolean EndDocPrinter(Pointer hPrinter);

    boolean ClosePrinter(Pointer hPrinter);

    /** PRINTER_INFO_2W, all 21 fields, so records can be stepped through at size(). */
    @Structure.FieldOrder({"pServerName", "pPrinterName", "pShareName", "pPortName", "pDriverName",
            "pComment", "pLocation", "pDevMode", "pSepFile", "pPrintProcessor", "pDatatype",
            "pParameters", "pSecurityDescriptor", "Attributes", "Priority", "DefaultPriority",
            "StartTime", "UntilTime", "Status", "cJobs", "AveragePPM"})
    class PRINTER_INFO_2 extends Structure {
        public WString pServerName, pPrinterName, pShareName, pPortName, pDriverName, pComment, pLocation;
        public Pointer pDevMode;
        public WString pSepFile, pPrintProcessor, pDatatype, pParameters;
        public Pointer pSecurityDescriptor;
        public int Attributes, Priority, DefaultPriority, StartTime, UntilTime, Status, cJobs, AveragePPM;

        public PRINTER_INFO_2() {
        }

        // Maps the structure onto native memory at p, and read() copies that memory into the
        // fields at once.
        public PRINTER_INFO_2(Pointer p) {
            super(p);
            read();
        }
    }

    @Structure.FieldOrder({"pDocName", "pOutputFile", "pDatatype"})
    class DOC_INFO_1 extends Structure {
        public WString pDocName, pOutputFile, pDatatype;
    }
}
