// Stand-in for the juno library's Base64 (juno is not served by any registry here).
package juno.util;

public class Base64 {
    public static java.util.Base64.Encoder getEncoder() {return java.util.Base64.getEncoder();}
}
