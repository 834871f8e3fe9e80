// Stand-in for the juno library's Headers: its HTTP header list.
package juno.http;

import java.util.ArrayList;
import java.util.List;

/** Name/value pairs in insertion order; names are looked up ignoring case. */
public class Headers {
    private final List<String[]> list = new ArrayList<>();

    public static Headers of(String... namesAndValues) {
        Headers headers = new Headers();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) headers.add(namesAndValues[i], namesAndValues[i + 1]);
        return headers;
    }

    public Headers add(String name, String value) {
        list.add(new String[] {name, value});
        return this;
    }

    /** Adds a "Name: value" line. */
    public Headers add(String line) {
        int colon = line.indexOf(':');
        return add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }

    public int size() {return list.size();}

    public String getName(int index) {return list.get(index)[0];}

    public String getValue(int index) {return list.get(index)[1];}

    public String getValue(String name) {return getValue(name, null);}

    public String getValue(String name, String defaultValue) {
        for (String[] h : list) if (h[0].equalsIgnoreCase(name)) return h[1];
        return defaultValue;
    }

    /** -1 when absent. */
    public long getContentLength() {
        String value = getValue("Content-Length");
        return value == null ? -1 : Long.parseLong(value);
    }

    public String getContentType() {return getValue("Content-Type");}

    public String getContentDisposition() {return getValue("Content-Disposition");}

    /** One "Name: value" line per header. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String[] h : list) sb.append(h[0]).append(": ").append(h[1]).append('\n');
        return sb.toString();
    }
}
