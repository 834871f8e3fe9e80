package text2barcode.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import text2barcode.models.T2bTemplate;
import text2barcode.print.strategy.PrintContext;
import text2barcode.service.PythonScriptManager;
import text2barcode.utils.FileManager;

// Reached past the licence check, as FileWatcher and WebPrintServer attach it when canTry().
class PythonPrintHandlerTest {

  @Test
  void scriptSeesTheJobLogsAndCancels(@TempDir Path dir) throws Exception {
    File script = FileManager.file(FileManager.userDataDir, "scripts", "py-test.py");
    script.getParentFile().mkdirs();
    Files.writeString(script.toPath(), String.join("\n",
        "import sys",
        "def on_start(job, context):",
        "    print('start %s %d' % (context['source'], len(job.printers)))",
        "    return context['source'] == 'lanShare'",
        "def on_printed(printer, context):",
        "    sys.stderr.write('printed %s:%d\\n' % (context['ip'], context['port']))",
        "def on_error(error, context):",
        "    print('error %s' % context['source'])", ""));
    T2bTemplate template = new T2bTemplate();
    template.printerType = 3;
    template.printerPath = dir.resolve("out.prn").toString();
    List<String> lines = new ArrayList<>();
    try {
      assertNull(PythonScriptManager.getInstance().getScript("no-script"));
      PythonScriptHandler scriptHandler = PythonScriptManager.getInstance().getScript("py-test");
      scriptHandler.setOutputListener((line, isError) -> lines.add(isError + " " + line));
      PrintHandler handler = scriptHandler.getPrintHandler();

      new PrintContext(template, PythonPrintHandler.createFromLanShare(handler, "127.0.0.1", 9100)).printRaw("HELLO");
      assertEquals(List.of("false start lanShare 1", "true printed 127.0.0.1:9100"), lines);
      assertEquals("HELLO", Files.readString(dir.resolve("out.prn")));

      File file = dir.resolve("in.txt").toFile();
      PythonPrintHandler fileScan = PythonPrintHandler.createFromFileScan(handler, dir.toString(), file, file, 0, 1);
      boolean[] cancelled = {false};
      fileScan.setCancelListener(() -> cancelled[0] = true);
      new PrintContext(template, fileScan).printRaw("AGAIN");
      assertTrue(cancelled[0]);
      assertEquals(1, dir.toFile().list().length);

      template.printerPath = dir.resolve("missing/out.prn").toString();
      PythonPrintHandler failing = PythonPrintHandler.createFromLanShare(handler, "127.0.0.1", 9100);
      assertThrows(Exception.class, () -> new PrintContext(template, failing).printRaw("X"));
      assertEquals("false error lanShare", lines.get(lines.size() - 1));
    }
    finally {
      Files.delete(script.toPath());
    }
  }
}
