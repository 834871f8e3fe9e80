/*
 * Parses delimited text records from a file. Builder gathers the options, and open builds the
 * reader, which skips a byte order mark and reads the first record ahead, either as the header or
 * as pending data. next() hands out the pending record first and then parses further records on
 * demand. getValue and getString read the current row. parseRecord works character by character,
 * using mark and reset for one character of lookahead.
 */
package text2barcode.datasource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import text2barcode.utils.CharsetUtil;

/**
 * Reads CSV records (RFC 4180: quoted fields may hold delimiters, line breaks and doubled quotes).
 * Without a header row the columns are named "1", "2", ... in order.
 */
public class CsvReader implements AutoCloseable {

  public static class Builder {
    private boolean header;
    private char delimiter = ',';
    private boolean ignoreEmptyLines;
    private Charset charset = CharsetUtil.tryResolve(null);

    public Builder firstRecordAsHeader(boolean header) {
      this.header = header;
      return this;
    }

    /** The first character of the text is the delimiter; empty means a comma. */
    public Builder delimiter(String delimiter) {
      // Only the first character counts: ";" and ";;" both give a semicolon.
      this.delimiter = delimiter == null || delimiter.isEmpty() ? ',' : delimiter.charAt(0);
      return this;
    }

    public Builder ignoreEmptyLines(boolean ignoreEmptyLines) {
      this.ignoreEmptyLines = ignoreEmptyLines;
      return this;
    }

    public Builder charset(String charset) {
      this.charset = CharsetUtil.tryResolve(charset);
      return this;
    }

    public CsvReader open(File file) throws IOException {
      return new CsvReader(this, new BufferedReader(new InputStreamReader(new FileInputStream(file), charset)));
    }
  }

  private final BufferedReader in;
  private final char delimiter;
  private final boolean ignoreEmptyLines;
  private final String[] columns;
  private String[] pending;
  private String[] row;

  private CsvReader(Builder b, BufferedReader in) throws IOException {
    this.in = in;
    this.delimiter = b.delimiter;
    this.ignoreEmptyLines = b.ignoreEmptyLines;
    // mark(1) allows one character to be read and taken back, so a leading byte order mark is
    // consumed and any other first character is pushed back.
    in.mark(1);
    if(in.read() != '\uFEFF') { // byte order mark
      in.reset();
    }
    // The first record is read at construction, either as the header or to size the generated
    // column names; as data it waits in pending for the first next().
    pending = readRecord();
    if(b.header && pending != null) {
      columns = pending;
      pending = null;
    }
    else {
      // The column count comes from the first record: three fields give "1", "2", "3" and an empty
      // file gives none. Extra fields in longer later rows have no name and can only be read by
      // index.
      columns = new String[pending == null ? 0 : pending.length];
      Arrays.setAll(columns, i -> String.valueOf(i + 1));
    }
  }

  public String[] getColumnNames() {
    return columns;
  }

  public boolean next() throws IOException {
    // The first record is returned only once, because pending is cleared right after.
    row = pending != null ? pending : readRecord();
    pending = null;
    return row != null;
  }

  public boolean isCurrentRowEmpty() {
    // Needs a current row, so call it only after next() has returned true.
    return Arrays.stream(row).allMatch(String::isBlank);
  }

  /** A column the row is short of reads as empty. */
  public String getValue(int index) {
    // For a row of 2 fields, index 3 returns "".
    return index < row.length ? row[index] : "";
  }

  /** Null when there is no such column. */
  public String getString(String columnName) {
    // Linear search; with duplicate header names the first one wins.
    int i = Arrays.asList(columns).indexOf(columnName);
    return i < 0 ? null : getValue(i);
  }

  @Override
  public void close() throws IOException {
    in.close();
  }

  private String[] readRecord() throws IOException {
    String[] record;
    do {
      record = parseRecord();
    } while(record != null && ignoreEmptyLines && record.length == 1 && record[0].isEmpty());
    return record;
  }

  private String[] parseRecord() throws IOException {
    List<String> fields = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    boolean quoted = false;
    int c = in.read();
    // End of input at the start of a record ends the data. End of input partway through still
    // returns the record, so a last line without a line break is kept.
    if(c == -1) {
      return null;
    }
    for(; c != -1; c = in.read()) {
      if(quoted) {
        if(c != '"') {
          sb.append((char) c);
          continue;
        }
        // One character of lookahead: a doubled quote is a literal quote, so "a""b" gives a"b;
        // otherwise the quoting ends and the character is pushed back to be read as ordinary
        // input.
        in.mark(1);
        if(in.read() == '"') {
          sb.append('"');
        }
        else {
          in.reset();
          quoted = false;
        }
      }
      else if(c == '"') {
        // A quote opening partway through a field is honoured too: ab"c,d"e yields the single
        // field abc,de.
        quoted = true;
      }
      else if(c == delimiter) {
        fields.add(sb.toString());
        sb.setLength(0);
      }
      else if(c == '\n' || c == '\r') {
        in.mark(1);
        // CR LF is consumed as one line break, while a lone CR or a lone LF also ends the record.
        if(c == '\r' && in.read() != '\n') {
          in.reset();
        }
        break;
      }
      else {
        sb.append((char) c);
      }
    }
    // The last field has no delimiter after it, so it is added once the loop ends.
    fields.add(sb.toString());
    return fields.toArray(new String[0]);
  }
}
