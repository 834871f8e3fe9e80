// Stand-in for the juno library's Lists: its list helpers (the last element).
package juno.util;

import java.util.List;

public class Lists {
    public static <T> T getLast(List<T> list) {return list.isEmpty() ? null : list.get(list.size() - 1);}
}
