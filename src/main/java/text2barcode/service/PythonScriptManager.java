package text2barcode.service;

import java.io.File;

import text2barcode.python.PythonScriptHandler;
import text2barcode.utils.FileManager;

/** The templates' Python scripts: userDataDir/scripts/<template uuid>.py. */
public class PythonScriptManager {
  private static final PythonScriptManager INSTANCE = new PythonScriptManager();

  public static PythonScriptManager getInstance() {
    return INSTANCE;
  }

  /** The template's script, read afresh; null when it has none. */
  public PythonScriptHandler getScript(String templateUuid) {
    File script = FileManager.file(FileManager.userDataDir, "scripts", templateUuid + ".py");
    return script.isFile() ? new PythonScriptHandler(script) : null;
  }
}
