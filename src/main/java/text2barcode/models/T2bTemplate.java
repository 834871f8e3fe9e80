package text2barcode.models;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import text2barcode.storage.JsonFields;

/**
 * A print template, kept in userDataDir/templates.json (an array of objects whose keys are these
 * field names).
 */
public class T2bTemplate implements Comparable<T2bTemplate> {

  public enum ServiceType { none, fileScan, lanShare }

  public enum FilePrintMode { RAW, PDF, IMAGE, CSV }

  public static final Dao dao = new Dao();

  public String uuid;
  public String name;
  /** Folder watched when serviceType is fileScan. */
  public String path;
  public ServiceType serviceType = ServiceType.none;
  public FilePrintMode filePrintMode = FilePrintMode.RAW;

  /** 0 driver (printerName), 1 network (printerUid), 3 file (printerPath). */
  public int printerType;
  public String printerName;
  public String printerUid;
  public String printerPath;
  public boolean isHardwareAcceleration;
  /** 0 generic, 1 ZPL, 2 ESC/POS, 3 TSPL. */
  public int printerMode;
  public String codepage = "UTF-8";
  public String prefix;
  public String suffix;
  public List<T2bReplacement> replacements = new ArrayList<>();
  /** Values for the @INPUT('key','prompt') placeholders, by key. */
  public Map<String, String> textInyection = new LinkedHashMap<>();

  /** 0 grayscale, 1 Floyd-Steinberg, 2 monochrome, other none. */
  public int imageFilterType = -1;
  public int imageThreshold;
  public float imageRotate;
  /** Label size and gap in mm. */
  public float w;
  public float h;
  public float gap;
  public int printerDpi = 203;
  /** 1 gap, 2 black line, other continuous. */
  public int mediaType;
  public boolean printMargin;

  public String formatUid;
  public boolean firstRecordAsHeader = true;
  public String fileDelimiter = ",";
  public String fileCharset = "UTF-8";
  public boolean shouldCropPdf;

  public String lookFileExt = "";
  public boolean isLookFileName;
  public String lookFileName;
  public boolean isUnzip;
  public boolean isUnzipToSameFolder;
  public boolean removeResiduesTheZip;
  /** 0 move to trash, 1 rename with postChangeExt, other leave. */
  public int postFileAction;
  public String postChangeExt;

  public File path() {
    return path == null || path.isBlank() ? null : new File(path);
  }

  /** The printer named for this template's printerType. */
  public String printername() {
    return switch(printerType) {
      case 1 -> printerUid;
      case 3 -> printerPath;
      default -> printerName;
    };
  }

  @Override
  public int compareTo(T2bTemplate o) {
    return String.valueOf(name).compareTo(String.valueOf(o.name));
  }

  public static class Dao {
    public List<T2bTemplate> all() {
      return JsonFields.readList("templates.json", T2bTemplate::new);
    }

    public T2bTemplate first() {
      List<T2bTemplate> all = all();
      return all.isEmpty() ? null : all.get(0);
    }

    public T2bTemplate find(String uuid) {
      return all().stream().filter(t -> Objects.equals(uuid, t.uuid)).findFirst().orElse(null);
    }
  }
}
