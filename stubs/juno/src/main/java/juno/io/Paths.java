// Stand-in for the juno library's Paths: its path joining.
package juno.io;

import java.io.File;

public class Paths {
    public static String join(String parent, String child) {return new File(parent, child).getPath();}
}
