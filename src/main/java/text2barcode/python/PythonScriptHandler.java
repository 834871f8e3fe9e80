package text2barcode.python;

import java.io.File;
import java.io.Writer;

import org.python.util.PythonInterpreter;

/** A template's Python script, run with Jython; its output lines go to the output listener. */
public class PythonScriptHandler {
  public interface OutputListener {
    void onLine(String line, boolean isError);
  }

  private final File script;
  private OutputListener outputListener = (line, isError) -> { };

  public PythonScriptHandler(File script) {
    this.script = script;
  }

  public void setOutputListener(OutputListener outputListener) {
    this.outputListener = outputListener;
  }

  /** Runs the script in a fresh interpreter and hands out the functions it defined. */
  public PrintHandler getPrintHandler() {
    PythonInterpreter py = new PythonInterpreter();
    py.setOut(new LineWriter(false));
    py.setErr(new LineWriter(true));
    py.execfile(script.getPath());
    return new PrintHandler(py);
  }

  /** Passes each complete line to the output listener. */
  private class LineWriter extends Writer {
    private final boolean isError;
    private final StringBuilder line = new StringBuilder();

    LineWriter(boolean isError) {
      this.isError = isError;
    }

    @Override
    public void write(char[] buf, int off, int len) {
      for(int i = off; i < off + len; i++) {
        if(buf[i] == '\n') {
          outputListener.onLine(line.toString(), isError);
          line.setLength(0);
        }
        else if(buf[i] != '\r') {
          line.append(buf[i]);
        }
      }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  }
}
