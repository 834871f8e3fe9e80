// Stand-in for the juno library's Lists (juno is not served by any registry here).
package juno.util;

import java.util.List;

public class Lists {
    public static <T> T getLast(List<T> list) {return list.isEmpty() ? null : list.get(list.size() - 1);}
}
