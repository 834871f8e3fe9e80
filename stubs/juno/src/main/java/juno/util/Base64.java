// Stand-in for the juno library's Base64: its Base64 encoder (java.util.Base64).
package juno.util;

public class Base64 {
    public static java.util.Base64.Encoder getEncoder() {return java.util.Base64.getEncoder();}
}
