package text2barcode.print.strategy;

import com.dalvitro.sdk.printer.NetPrinter;
import com.dalvitro.sdk.printer.PrinterSocket;
import com.dalvitro.sdk.printer.desktop.DriverPrinter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

import text2barcode.usb4j.UsbPrinter;
import text2barcode.utils.Log;

/**
 * Utility class for working with OS printer drivers and hardware detection.
 * </p>
 * This class centralizes all driver printer creation logic, including:
 * <ul>
 *   <li>Creating {@link DriverPrinter} instances with platform-appropriate settings</li>
 *   <li>Hardware acceleration support detection and configuration</li>
 *   <li>Automatic upgrade from driver printer to direct access printers</li>
 *   <li>USB VID/PID extraction on Windows via registry queries</li>
 *   <li>IP address extraction from printer connection URLs</li>
 * </ul>
 * <p><b>Hardware Acceleration:</b> Platform-specific hardware acceleration is available
 * on macOS and Linux. When enabled, the class attempts to upgrade driver printers
 * to direct access printers (UsbPrinter or NetPrinter).
 * </p>
 */
public class DriverPrinterUtils {

  /**
   * This is a public, mutable static. It starts true only on macOS and Linux.
   */
  public static boolean hardware_acceleration_support = SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_LINUX;

  /**
   * Creates a {@link DriverPrinter} instance configured for the current platform.
   * </p>
   * Platform-specific configuration:
   * <ul>
   *   <li><b>Unix (Linux/macOS):</b> Uses PRINT_ALT_CUPS processor for CUPS integration</li>
   *   <li><b>Windows:</b> Uses PRINT_RAW processor for raw data transmission</li>
   * </ul>
   *
   * @param printerName The printer name as shown in the OS printer settings
   * @return A configured DriverPrinter instance
   */
  private static DriverPrinter createDriverPrinter(String printerName) {
    // Unix systems get the CUPS print processor. All other systems get raw.
    DriverPrinter driverPrinter = new DriverPrinter(printerName);

    // On Unix (Linux/macOS), use CUPS print processor
    if(SystemUtils.IS_OS_UNIX) {
      driverPrinter.printProcessor = DriverPrinter.PrintProcessor.PRINT_ALT_CUPS;
    }
    // Otherwise use raw
    else {
      driverPrinter.printProcessor = DriverPrinter.PrintProcessor.PRINT_RAW;
    }

    // The USB and network printers created below get the same timeout, so every socket this class
    // returns is configured alike.
    driverPrinter.disconnectionTimeout = 0;

    Log.d("DriverPrinterUtils.createDriverPrinter:\n" + driverPrinter);

    return driverPrinter;
  }

  /**
   * Creates a PrinterSocket for the given driver printer, optionally attempting hardware acceleration.
   * </p>
   * When hardware acceleration is enabled:
   * <ul>
   *   <li><b>Unix (macOS/Linux):</b> Attempts to find USB device by serial number and create UsbPrinter.
   *       Falls back to NetPrinter if IP is detected.</li>
   *   <li><b>Windows:</b> Hardware acceleration is not supported, returns DriverPrinter</li>
   * </ul>
   * The method implements a fallback strategy:
   * direct access printers are preferred but DriverPrinter is always available as fallback.
   * </p>
   *
   * @param printerName The printer name as shown in the OS printer settings
   * @param accelerate Whether to attempt hardware acceleration upgrade
   * @return PrinterSocket instance (DriverPrinter or upgraded direct access printer)
   * @throws Exception if printer creation fails
   */
  public static PrinterSocket createSocketForDriverPrinter(String printerName, boolean accelerate) throws Exception {
    // Create DriverPrinter first to get connection URL
    DriverPrinter driverPrinter = createDriverPrinter(printerName);

    // If hardware acceleration is not requested, return the DriverPrinter
    if(!accelerate) {
      return driverPrinter;
    }

    // Check if hardware acceleration is supported for this platform
    if(!hardware_acceleration_support) {
      Log.d("DriverPrinterUtils hardware acceleration not support");
      return driverPrinter;
    }

    // The connection URL is read only when acceleration is both requested and supported.
    String connectionUrl = driverPrinter.getPrinterConnection();
    Log.d("DriverPrinterUtils (accelerate) connectionUrl:" + connectionUrl);

    // Unix (Linux/macOS): Try USB finding by serial number first
    if(SystemUtils.IS_OS_UNIX) {
      String serialNumber = extractUsbSerialNumber(connectionUrl);
      if(serialNumber != null) {
        Log.d("DriverPrinterUtils (Unix) findBySerialNumber:" + serialNumber);
        // Any Throwable from the USB lookup is logged and swallowed, so the network attempt still
        // runs.
        try {
          UsbPrinter usbPrinter = UsbPrinter.findBySerialNumber(serialNumber);
          if(usbPrinter != null) {
            Log.d("DriverPrinterUtils (Unix) UsbPrinter:\n" + usbPrinter.toString());
            usbPrinter.disconnectionTimeout = 0;
            return usbPrinter;
          }
        }
        catch(Throwable e) {
          Log.d("UsbPrinter: USB direct access failed (" + e.getMessage() + "), falling back to CUPS");
        }
      }
      // Fallback to Net printer
      String ip = extractPrinterIpAddress(connectionUrl);
      if(ip != null) {
        Log.d("DriverPrinterUtils.createNetPrinter:" + ip);
        NetPrinter netPrinter = new NetPrinter(ip);
        netPrinter.disconnectionTimeout = 0;
        return netPrinter;
      }
    }

    // Non-Unix systems, and URLs with neither a serial nor a valid IPv4 host, keep the driver
    // printer.
    return driverPrinter;
  }

  /**
   * Extracts the USB serial number from a DriverPrinter connection URL (usb:// format).
   * </p>
   * Expected URL format: {@code usb://VID/PID?serial=<serialnumber>}
   * </p>
   *
   * @param connectionUrl The connection URL from DriverPrinter.getPrinterConnection()
   * @return The USB serial number, or null if not found or invalid format
   */
  private static String extractUsbSerialNumber(String connectionUrl) {
    if(connectionUrl == null || !connectionUrl.startsWith("usb://")) {
      return null;
    }

    // Extract serial number from URL (format: usb://VID/PID?serial=<serialnumber>)
    int serialIndex = connectionUrl.indexOf("?serial=");
    if(serialIndex < 0) {
      return null;
    }

    String serial = connectionUrl.substring(serialIndex + 8);
    int ampIndex = serial.indexOf('&');
    return ampIndex >= 0 ? serial.substring(0, ampIndex) : serial;
  }

  /**
   * Extracts the Windows USB port number from a printer connection URL.
   * </p>
   * On Windows, printers connected via USB appear in the printer queue with a port
   * name of the form "USBnn", for example "USB001", "USB002", and so on.
   * This method detects that pattern and returns the numeric port index.
   * </p>
   *
   * @param connectionUrl The connection URL or port name from the printer queue
   * @return The USB port number (for example, 1 for "USB001"),
   *         or null if the URL is not a USB-based connection
   */
  private static Integer extractWindowsUsbPortNumber(String connectionUrl) {
    // Extract port number from USB connection (format: USBnn)
    if(connectionUrl != null && connectionUrl.matches("USB\\d+")) {
      // Skips "USB", so "USB001" gives 1. A digit run too long for an int gives null.
      try {
        return Integer.parseInt(connectionUrl.substring(3));
      }
      catch(NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Reads the USB printing configuration from the Windows registry
   * for the given port (for example, "USB001"), extracting
   * the vendor and product IDs from the port data.
   *
   * @return int[]{vid, pid} or {@code null} if not available.
   */
  @SuppressWarnings("UnusedDeclaration")
  private static int[] extractWindowsVidPidFromUsbPort(String portName) {
    Log.d("DriverPrinterUtils (Windows) extractWindowsVidPidFromUsbPort:" + portName);

    String regKey =
        "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Print\\Monitors\\USB Monitor\\Ports\\" + portName;

    try {
      Process p = Runtime.getRuntime().exec(new String[]{"reg", "query", regKey});
      // Stdout is read to the end before waitFor, so a full output pipe cannot stall the child
      // process. The platform default charset decodes the output.
      String result = new String(IOUtils.toByteArray(p.getInputStream()));

      p.waitFor();

      Log.d("DriverPrinterUtils (Windows) registry output:\n" + result);

      // The first vid/pid pair found wins. The hex digits are parsed base 16, so "vid_1A2B" gives
      // 6699.
      Matcher m = Pattern.compile(
          "vid_([0-9a-fA-F]{4})&pid_([0-9a-fA-F]{4})",
          Pattern.CASE_INSENSITIVE).matcher(result);

      if(!m.find()) {
        return null;
      }

      int vid = Integer.parseInt(m.group(1), 16);
      int pid = Integer.parseInt(m.group(2), 16);

      return new int[]{vid, pid};
    }
    catch(Exception e) {
      Log.d("DriverPrinterUtils: failed to read registry for port " + portName + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Extracts the IP address from a printer connection URL.
   * Supports ipp:, lpd:, socket://, and pure IPv4 URLs.
   */
  private static String extractPrinterIpAddress(String connectionUrl) {
    if(connectionUrl == null) {
      return null;
    }

    // Pure IPv4 -> return as is
    if(isValidIpAddress(connectionUrl)) {
      return connectionUrl;
    }

    // Remove scheme prefix
    String raw = null;
    if(connectionUrl.startsWith("ipp://")) {
      raw = connectionUrl.substring("ipp://".length());
    }
    else if(connectionUrl.startsWith("lpd://")) {
      raw = connectionUrl.substring("lpd://".length());
    }
    else if(connectionUrl.startsWith("socket://")) {
      raw = connectionUrl.substring("socket://".length());
    }
    if(raw == null) {
      return null;
    }

    // take until first '/' or ':' (a port, as in socket://10.0.0.5:9100)
    String ip = raw.split("[/:]", 2)[0];

    return isValidIpAddress(ip) ? ip : null;
  }

  /**
   * Validates whether a string is a valid IPv4 address.
   *
   * @param ip The string to validate
   * @return {@code true} if the string is a valid IPv4 address
   */
  private static boolean isValidIpAddress(String ip) {
    if(ip == null) {
      return false;
    }
    final String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
    return ip.matches(PATTERN);
  }
}
