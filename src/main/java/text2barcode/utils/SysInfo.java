/*
 * Works out a machine serial once, on the first get(), and keeps it in a single shared instance
 * that later calls return.
 */
package text2barcode.utils;

import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.StringJoiner;

/** The machine's identity. */
public class SysInfo {
  private static SysInfo instance;

  /** The first non-loopback network interface's hardware address ("AB:CD:EF:…"), else /etc/machine-id. */
  public String serialnumber;

  /**
   * Being synchronized, concurrent first calls build one instance and compute the serial once.
   */
  public static synchronized SysInfo get() throws Exception {
    if(instance == null) {
      instance = new SysInfo();
      instance.serialnumber = serial();
    }
    return instance;
  }

  private static String serial() throws Exception {
    for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      // Loopback interfaces are skipped, and a null or empty hardware address is passed over; the
      // first interface in enumeration order that has one wins.
      byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
      if(mac != null && mac.length > 0) {
        StringJoiner hex = new StringJoiner(":");
        for(byte b : mac) {
          // Each byte becomes two upper-case hex digits, and a negative byte prints as unsigned,
          // e.g. (byte) 0xAB gives AB.
          hex.add(String.format("%02X", b));
        }
        return hex.toString();
      }
    }
    Path id = Path.of("/etc/machine-id");
    // When neither source is available, the serial is the empty string.
    return Files.isReadable(id) ? Files.readString(id).trim().toUpperCase() : "";
  }

  /** A short machine label, e.g. "(Linux amd64)". */
  public String label() {
    return "(" + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ")";
  }
}
