/*
 * Converts printer connections between three forms: live PrinterSocket objects, descriptive JSON
 * or ordered maps, and T2bTemplate settings. The describing methods inspect the socket's concrete
 * class and write a "connection" key of driver, network, usb, file or unknown plus type-specific
 * details. The building methods read that same "connection" key, or the template's numeric
 * printerType, to pick which socket to construct. getInfoMap and createFromMap form a round trip:
 * the keys getInfoMap writes for each connection type include every key createFromMap needs to
 * rebuild that socket, and the two list methods apply this pair element by element.
 */
package text2barcode.print.strategy;

import com.dalvitro.sdk.printer.FilePrinter;
import com.dalvitro.sdk.printer.NetPrinter;
import com.dalvitro.sdk.printer.PrinterSocket;
import com.dalvitro.sdk.printer.desktop.DriverPrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.print.attribute.standard.PrinterResolution;

import juno.util.Convert;

import org.json.JSONObject;

import text2barcode.models.T2bTemplate;
import text2barcode.storage.AppData;
import text2barcode.usb4j.UsbPrinter;
import text2barcode.utils.FileManager;
import text2barcode.utils.Log;

public class PrinterSocketFactory {

    /**
     * Describes a socket for JSON output. Both "uid" and "name" take the socket id, and every
     * socket gets deviceType "printer". The instanceof chain is checked in order and stops at the
     * first match, so only one connection block is written; any class not listed falls through to
     * "unknown".
     */
    public static JSONObject toJsonFromSocket(PrinterSocket socket) throws Exception {
        JSONObject printer = new JSONObject();
        printer.put("uid", socket.getId());
        printer.put("name", socket.getId());
        printer.put("deviceType", "printer");
        if (socket instanceof DriverPrinter) {
            DriverPrinter driverPrinter = (DriverPrinter) socket;
            printer.put("connection", "driver");
            printer.put("manufacturer", driverPrinter.getPrinterManufacturer());
            printer.put("driverConnection", driverPrinter.getPrinterConnection());

            // The resolution can be null, so "resolution" is omitted rather than written as null;
            // when present it is the feed-direction value in dots per inch.
            PrinterResolution pr = driverPrinter.getPrinterResolution();
            if (pr != null) {
                printer.put("resolution", pr.getFeedResolution(PrinterResolution.DPI));
            }

            printer.put("printProcessor", driverPrinter.printProcessor);
            printer.put("info", driverPrinter.getPrinterInfo());
            printer.put("isDefault", driverPrinter.isDefaultPrinter());
            printer.put("queuedJobs", driverPrinter.getQueuedJobs());
            printer.put("statusText", driverPrinter.getPrinterStatusText());
        } else if (socket instanceof NetPrinter) {
            NetPrinter netPrinter = (NetPrinter) socket;
            printer.put("connection", "network");
            printer.put("port", netPrinter.socketAddress.getPort());
        } else if (socket instanceof UsbPrinter) {
            UsbPrinter usbPrinter = (UsbPrinter) socket;
            printer.put("connection", "usb");
            printer.put("deviceAddress", usbPrinter.device.deviceAddress);
            printer.put("busNumber", usbPrinter.device.busNumber);
            printer.put("portNumber", usbPrinter.device.portNumber);
            printer.put("serialNumber", usbPrinter.device.serialNumber);
            printer.put("manufacturerName", usbPrinter.device.manufacturer);
            printer.put("productId", usbPrinter.device.productId);
            printer.put("productName", usbPrinter.device.product);
            printer.put("vendorId", usbPrinter.device.vendorId);
        } else if (socket instanceof FilePrinter) {
            FilePrinter filePrinter = (FilePrinter) socket;
            printer.put("connection", "file");
            printer.put("charset", filePrinter.getCharset());
        } else {
            printer.put("connection", "unknown");
        }
        return printer;
    }

    /**
     * Describes a template as if it were a device, using the template's uuid and name, so callers
     * can list templates next to real printers; the fixed "ttb" connection and "template" device
     * type tell the two apart.
     */
    public static JSONObject toJsonFromTemplate(T2bTemplate t) throws Exception {
        JSONObject printer = new JSONObject();
        printer.put("connection", "ttb");
        printer.put("uid", t.uuid);
        printer.put("name", t.name);
        printer.put("manufacturer", "Acme Barcode Works");
        printer.put("deviceType", "template");
        return printer;
    }

    /**
     * Creates a PrinterSocket instance based on the specified connection type.
     *
     * @param address    The address of the printer (e.g., printer name or IP address).
     * @param connection The type of connection (driver, network, usb, bluetooth).
     * @return A PrinterSocket instance for the specified printer.
     * @throws Exception If an unsupported connection type is provided.
     */
    public static PrinterSocket createByUid(String address, String connection) throws Exception {
        // A null connection throws NullPointerException here because switching on a String
        // dereferences it. Only "driver" and "network" yield a socket; "usb" and "bluetooth" are
        // rejected with a message, and any other value throws as well.
        switch (connection) {
            case "driver": {
                // The hardware acceleration choice for driver printers comes from the shared
                // application settings, not from the caller.
                AppData appData = AppData.get();
                return createSocketForDriverPrinter(address, appData.webIsPrintHardwareAcceleration);
            }
            case "network":
                return new NetPrinter(address);
            case "usb":
                throw new Exception("USB connection not support, only android");
            case "bluetooth":
                throw new Exception("Bluetooth connection not support, only android");
            default:
                throw new Exception(connection + " connection not support");
        }
    }

    /**
     * Same detection as toJsonFromSocket, but into a LinkedHashMap so keys keep insertion order,
     * without deviceType and with fewer driver fields. Its output is what createFromMap reads
     * back.
     */
    public static Map<String, Object> getInfoMap(PrinterSocket socket) {
        Map<String, Object> printer = new LinkedHashMap<>();
        printer.put("uid", socket.getId());
        printer.put("name", socket.getId());
        if (socket instanceof DriverPrinter) {
            DriverPrinter driverPrinter = (DriverPrinter) socket;
            printer.put("connection", "driver");
            printer.put("manufacturer", driverPrinter.getPrinterManufacturer());
            printer.put("driverConnection", driverPrinter.getPrinterConnection());
            PrinterResolution pr = driverPrinter.getPrinterResolution();
            if (pr != null) {
                printer.put("resolution", pr.getFeedResolution(PrinterResolution.DPI));
            }
            // Stored as the enum value itself; createFromMap later turns it into text and back
            // with valueOf, so its string form must be a constant name.
            printer.put("printProcessor", driverPrinter.printProcessor);
            printer.put("info", driverPrinter.getPrinterInfo());
        } else if (socket instanceof NetPrinter) {
            NetPrinter netPrinter = (NetPrinter) socket;
            printer.put("connection", "network");
            printer.put("port", netPrinter.socketAddress.getPort());
        } else if (socket instanceof UsbPrinter) {
            UsbPrinter usbPrinter = (UsbPrinter) socket;
            printer.put("connection", "usb");
            printer.put("deviceAddress", usbPrinter.device.deviceAddress);
            printer.put("busNumber", usbPrinter.device.busNumber);
            printer.put("portNumber", usbPrinter.device.portNumber);
            printer.put("serialNumber", usbPrinter.device.serialNumber);
            printer.put("manufacturerName", usbPrinter.device.manufacturer);
            printer.put("productId", usbPrinter.device.productId);
            printer.put("productName", usbPrinter.device.product);
            printer.put("vendorId", usbPrinter.device.vendorId);
        } else if (socket instanceof FilePrinter) {
            FilePrinter filePrinter = (FilePrinter) socket;
            printer.put("connection", "file");
            printer.put("charset", filePrinter.getCharset());
        } else {
            printer.put("connection", "unknown");
        }
        return printer;
    }

    public static PrinterSocket createFromMap(Map<String, Object> props) throws Exception {
        // Every key read below goes through requireNonNull, so a missing key fails immediately
        // with NullPointerException carrying the given message instead of building a
        // half-configured socket.
        String connection = Objects.requireNonNull(props.get("connection"), "The value for 'connection' must not be null").toString();
        switch (connection) {
            case "driver": {
                return createDriverPrinterSocket(props);
            }
            case "network": {
                String uid = Objects.requireNonNull(props.get("uid"), "The value for 'uuid' must not be null").toString();
                int port = Convert.toInt(Objects.requireNonNull(props.get("port"), "The value for 'port' must not be null"));
                NetPrinter netPrinter = new NetPrinter(uid, port);
                // Network, file and driver sockets built from maps all get a disconnectionTimeout
                // of 0.
                netPrinter.disconnectionTimeout = 0;
                return netPrinter;
            }
            case "usb": {
                int portNumber = Convert.toInt(Objects.requireNonNull(props.get("portNumber"), "The value for 'portNumber' must not be null"));
                // findByPort returns null when no connected device matches, which requireNonNull
                // turns into an exception naming the port.
                return Objects.requireNonNull(UsbPrinter.findByPort(portNumber), "No USB printer was found on port '" + portNumber + "'. Verify that the printer is connected and the port number is correct.");
            }
            case "file": {
                String uid = Objects.requireNonNull(props.get("uid"), "The value for 'uuid' must not be null").toString();
                String charset = Objects.requireNonNull(props.get("charset"), "The value for 'charset' must not be null").toString();
                return createFilePrinterSocket(uid, charset);
            }
        }
        // Reached only when no case returned, meaning the connection string is not one of the four
        // handled values.
        throw new RuntimeException("Printer Type: " + connection + " not support");
    }

    /**
     * Creates a PrinterSocket instance based on the specified printer template.
     *
     * @param template The printer template containing the printer type and related information.
     * @return A PrinterSocket instance for the specified printer.
     * @throws Exception If an unsupported printer type is provided.
     */
    public static PrinterSocket createFromTemplate(T2bTemplate template) throws Exception {
        Log.d("PrinterSocketFactory.createFromTemplate:");
        // Only types 0, 1 and 3 are handled; any other value, including 2, falls out of the switch
        // to the exception below.
        switch (template.printerType) {
            case 0: // driver
                return createSocketForDriverPrinter(template.printerName, template.isHardwareAcceleration);
            case 1: // network
                // The single-argument NetPrinter receives only the template's printerUid, so any
                // port must come from that string or the class's own default.
                return new NetPrinter(template.printerUid);
            case 3: // file
                // The template's codepage is passed as the file's character set.
                return createFilePrinterSocket(template.printerPath, template.codepage);
        }
        throw new RuntimeException("Printer Type: " + template.printerType + " not support");
    }

    private static PrinterSocket createFilePrinterSocket(String path, String charset) throws Exception {
        File file = new File(path);
        // The configured path is only a starting point: the actual file name comes from
        // generateUniqueFile in the same parent directory, so the returned socket may write to a
        // different name than the one requested.
        file = FileManager.generateUniqueFile(file.getParent(), file.getName());
        FilePrinter filePrinter = new FilePrinter(file, charset);
        filePrinter.disconnectionTimeout = 0;
        return filePrinter;
    }

    private static DriverPrinter createDriverPrinterSocket(Map<String, Object> props) throws Exception {
        String uid = Objects.requireNonNull(props.get("uid"),
                "The value for 'uid' must not be null").toString();
        String printProcessor = Objects.requireNonNull(props.get("printProcessor"),
                "The value for 'printProcessor' must not be null").toString();
        DriverPrinter driverPrinter = new DriverPrinter(uid);
        // valueOf throws IllegalArgumentException when the text matches no PrintProcessor
        // constant, so an unknown processor name aborts creation.
        driverPrinter.printProcessor = DriverPrinter.PrintProcessor.valueOf(printProcessor);
        driverPrinter.disconnectionTimeout = 0;
        return driverPrinter;
    }

    /**
     * Thin public entry point that delegates to DriverPrinterUtils, shared by createByUid and
     * createFromTemplate.
     */
    public static PrinterSocket createSocketForDriverPrinter(String printerName, boolean isHardwareAcceleration) throws Exception {
        return DriverPrinterUtils.createSocketForDriverPrinter(printerName, isHardwareAcceleration);
    }

    /**
     * Output order matches the input array; an empty array gives an empty list.
     */
    public static List<Map<String, Object>> createPrintersFromSockets(PrinterSocket[] sockets) {
        List<Map<String, Object>> printers = new ArrayList<>();
        for (PrinterSocket socket : sockets) {
            printers.add(getInfoMap(socket));
        }
        return printers;
    }

    /**
     * Stops at the first entry createFromMap rejects, so one bad map makes the whole call throw
     * and no partial list is returned.
     */
    public static List<PrinterSocket> createSocketsFromPrinters(List<Map<String, Object>> printerInfoList) throws Exception {
        List<PrinterSocket> sockets = new ArrayList<>();
        for (Map<String, Object> printerInfo : printerInfoList) {
            sockets.add(PrinterSocketFactory.createFromMap(printerInfo));
        }
        return sockets;
    }

}
