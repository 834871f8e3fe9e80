package text2barcode.utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A template's file-name criteria: comma-separated terms, case ignored. A term with * or ? is a
 * wildcard pattern for the whole name ("label_*.txt"); any other term must appear in the name.
 */
public class SearchCriteria {
  private final List<String> terms;

  private SearchCriteria(String criteria) {
    terms = Arrays.stream(Objects.toString(criteria, "").toLowerCase().split(","))
        .map(String::trim).filter(s -> !s.isEmpty()).toList();
  }

  public static SearchCriteria get(String criteria) {
    return new SearchCriteria(criteria);
  }

  public boolean matches(String fileName) {
    String name = new File(fileName).getName().toLowerCase();
    for(String term : terms) {
      if(term.contains("*") || term.contains("?")
          ? name.matches(Pattern.quote(term).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"))
          : name.contains(term)) {
        return true;
      }
    }
    return false;
  }
}
