/*
 * Each PrintJob listener event forwards its argument plus the shared context map to the script
 * function of the same name, through PrintHandler.call. That call yields None when the script
 * lacks the function, so undefined hooks are skipped.
 */
package text2barcode.python;

import com.dalvitro.sdk.printer.PrinterSocket;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.python.core.Py;
import org.python.core.PyObject;

import text2barcode.print.PrintJob;
import text2barcode.print.PrintListener;

/**
 * Hands a print job's events to the script's functions, with a context dict-like naming the
 * source ("fileScan" or "lanShare") and its fields. on_start returning a false value (not None)
 * cancels the job and calls the cancel listener.
 */
public class PythonPrintHandler implements PrintListener {
  private final PrintHandler handler;
  /**
   * Each handler gets one map, filled by the factory and passed on every call, so the script sees
   * the same keys for start, printed and error events. LinkedHashMap keeps the keys in insertion
   * order.
   */
  private final Map<String, Object> context = new LinkedHashMap<>();
  private Runnable cancelListener;

  private PythonPrintHandler(PrintHandler handler, String source) {
    this.handler = handler;
    context.put("source", source);
  }

  public static PythonPrintHandler createFromFileScan(PrintHandler handler, String path, File fileDetected,
      File currentFile, int currentIndex, int totalFiles) {
    PythonPrintHandler h = new PythonPrintHandler(handler, "fileScan");
    h.context.put("path", path);
    h.context.put("fileDetected", fileDetected.getPath());
    h.context.put("currentFile", currentFile.getPath());
    h.context.put("currentIndex", currentIndex);
    h.context.put("totalFiles", totalFiles);
    return h;
  }

  public static PythonPrintHandler createFromLanShare(PrintHandler handler, String ip, int port) {
    PythonPrintHandler h = new PythonPrintHandler(handler, "lanShare");
    h.context.put("ip", ip);
    h.context.put("port", port);
    return h;
  }

  public void setCancelListener(Runnable cancelListener) {
    this.cancelListener = cancelListener;
  }

  @Override
  public boolean onStart(PrintJob job) {
    PyObject result = handler.call("on_start", job, context);
    // A missing on_start, or one returning None, lets the job run. Only a value Python treats as
    // false cancels it. For example, a return of 0 makes __nonzero__ false, so the cancel listener
    // runs and execute returns without sending.
    if(result == Py.None || result.__nonzero__()) {
      return true;
    }
    if(cancelListener != null) {
      cancelListener.run();
    }
    return false;
  }

  @Override
  public void onPrinted(PrinterSocket printer) {
    handler.call("on_printed", printer, context);
  }

  @Override
  public void onError(Exception e) {
    handler.call("on_error", e, context);
  }
}
