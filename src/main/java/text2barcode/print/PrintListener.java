package text2barcode.print;

import com.dalvitro.sdk.printer.PrinterSocket;

/** The events of PrintJob.execute. */
public interface PrintListener {
  /** Before anything is sent; false cancels the job. */
  boolean onStart(PrintJob job);

  /** After every content block went to this printer. */
  void onPrinted(PrinterSocket printer);

  /** A printer failed; execute then throws e. */
  void onError(Exception e);
}
