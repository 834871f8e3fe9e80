package text2barcode.print;

import com.dalvitro.sdk.printer.PrinterSocket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Content blocks, in the order added, sent as one job to each of the printers. */
public class PrintJob {
  public final List<PrinterSocket> printers;
  public final byte[] content;
  public final PrintListener listener;

  private PrintJob(Builder builder) {
    this.printers = new ArrayList<>(builder.printers);
    this.content = builder.content.toByteArray();
    this.listener = builder.listener;
  }

  /**
   * Sends the content to every printer in turn (open, write, close). The listener may cancel
   * the job before anything is sent; the first failure stops the job and is thrown.
   */
  public void execute() throws Exception {
    if(listener != null && !listener.onStart(this)) {
      return;
    }
    for(PrinterSocket printer : printers) {
      try {
        printer.sendPrintJob(content);
      }
      catch(Exception e) {
        if(listener != null) {
          listener.onError(e);
        }
        throw e;
      }
      if(listener != null) {
        listener.onPrinted(printer);
      }
    }
  }

  public static class Builder {
    private final List<PrinterSocket> printers = new ArrayList<>();
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private PrintListener listener;

    public Builder addPrinter(PrinterSocket printer) {
      printers.add(printer);
      return this;
    }

    public Builder addPrinters(Collection<PrinterSocket> printers) {
      this.printers.addAll(printers);
      return this;
    }

    public Builder listener(PrintListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder addContent(byte[] data) {
      content.writeBytes(data);
      return this;
    }

    public Builder addContent(String text, Charset charset) {
      return addContent(text.getBytes(charset));
    }

    public Builder addContent(String text, String charsetName) {
      return addContent(text, Charset.forName(charsetName));
    }

    public PrintJob build() {
      return new PrintJob(this);
    }
  }
}
