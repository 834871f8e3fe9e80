/*
 * A printer connection over USB, built on the printer SDK's socket type. Instances come from
 * lookups by port number or by serial number, which return null when no device matches. open must
 * run before read or write, because those use the connection it creates.
 */
package text2barcode.usb4j;

import com.dalvitro.sdk.printer.PrinterSocket;

/** A USB printer written to over interface 0's bulk endpoints. */
public class UsbPrinter extends PrinterSocket {

    /** Timeout of each bulk transfer, in milliseconds. */
    private static final long TRANSFER_TIMEOUT_MS = 10000;

    public final UsbDevice device;
    private UsbConnection connection;

    UsbPrinter(UsbDevice device) {
        this.device = device;
    }

    public static UsbPrinter findByPort(int port) {
        UsbDevice d = Usb.findByPort(port);
        return d != null ? new UsbPrinter(d) : null;
    }

    public static UsbPrinter findBySerialNumber(String serialNumber) {
        UsbDevice d = Usb.findBySerialNumber(serialNumber);
        return d != null ? new UsbPrinter(d) : null;
    }

    @Override
    public void open(long openDelayMs) {
        close();
        // Opens interface 0 with the 10-second timeout. The close() call just before drops any
        // earlier connection, so reopening does not leave one behind.
        connection = device.open(0, TRANSFER_TIMEOUT_MS);
    }

    @Override
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    @Override
    public void close() {
        if (connection != null) connection.close();
        connection = null;
    }

    @Override
    public String getId() {
        // Identifies the printer by its USB port number: port 3 gives "usb:3".
        return "usb:" + device.portNumber;
    }

    @Override
    public int read(byte[] buf, int ofs, int cnt) {
        // Throws if open has not been called or close has run, since connection is then null.
        return connection.read(buf, ofs, cnt);
    }

    @Override
    public void writeByte(int b) {
        connection.writeByte(b);
    }

    @Override
    protected void write(byte[] data) {
        connection.write(data);
    }

    @Override
    public String toString() {
        return device.toString();
    }
}
