package text2barcode.models;

import java.util.List;

/** A find/replace pair that a template applies to the text it prints. */
public class T2bReplacement {
  public String find;
  public String replace;

  public static String applyAllReplacements(String data, List<T2bReplacement> replacements) {
    for(T2bReplacement r : replacements) {
      if(r.find != null && !r.find.isEmpty()) {
        data = data.replace(r.find, r.replace == null ? "" : r.replace);
      }
    }
    return data;
  }
}
