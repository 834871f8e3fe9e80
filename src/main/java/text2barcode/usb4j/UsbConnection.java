package text2barcode.usb4j;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.usb4java.BufferUtils;
import org.usb4java.ConfigDescriptor;
import org.usb4java.Device;
import org.usb4java.DeviceHandle;
import org.usb4java.EndpointDescriptor;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

/**
 * Canal de comunicación bidireccional con un dispositivo USB.
 * <p>
 * Encapsula el {@link DeviceHandle} reclamado, la interfaz asignada
 * y los endpoints bulk (OUT y IN) resueltos automáticamente.
 * <pre>
 * UsbConnection conn = mica.open(0, 2000);
 *
 * conn.write(new byte[]{ 0x11, 0x01 });
 * conn.write(line.getBytes());
 *
 * int bytes = conn.read(buffer, 0, buffer.length);
 *
 * conn.close();  // libera interfaz y cierra el handle
 * </pre>
 */
public class UsbConnection implements Closeable {

    private final Device       device;
    private final DeviceHandle handle;
    public  final int interfaceIndex;
    /**
     * Public and mutable. A new value applies from the next transfer, and libusb treats 0 as no
     * timeout.
     */
    public        long timeout;

    /** Dirección del bulk OUT endpoint. */
    private final Byte outEndpoint;
    /** Dirección del bulk IN  endpoint, o {@code null} si no existe. */
    private final Byte inEndpoint;
    private boolean closed = false;
    /**
     * Endpoints are resolved once, here. No bulk OUT on this interface makes construction throw;
     * no bulk IN only disables read().
     */
    UsbConnection(Device device, DeviceHandle handle, int interfaceIndex, long timeout) {
        this.device         = device;
        this.handle         = handle;
        this.interfaceIndex = interfaceIndex;
        this.timeout        = timeout;
        this.outEndpoint    = resolveEndpoint(false);
        this.inEndpoint     = resolveEndpoint(true);
    }

    public boolean isConnected(){
        return !this.closed;
    }

    // -------------------------------------------------------------------------
    // Cierre
    // -------------------------------------------------------------------------

    @Override
    public void close() {
        // Repeated calls do nothing, so the interface is released and the handle closed exactly
        // once.
        if(closed) return;
        closed = true;
        // The interface is released while the handle is still open.
        LibUsb.releaseInterface(handle, interfaceIndex);
        LibUsb.close(handle);
    }

    public void writeByte(int b) {
        // Only the low 8 bits are sent; for example, 0x141 goes out as 0x41.
        write(new byte[]{(byte) b});
    }

    /**
     * @return bytes written
     */
    public int write(byte[] data) {
        return write(data, 0, data.length);
    }

    public int write(byte[] data, int offset, int length) {
        // The transfer takes a direct buffer, so the array slice is copied into one of exactly
        // length bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(length);
        buf.put(data, offset, length);
        // flip sets position 0 and limit length, so the whole slice is sent.
        buf.flip();
        return bulkWrite(buf);
    }

    /**
     * The caller's buffer is passed as is, so it must already be direct.
     */
    public int write(ByteBuffer buf) {
        return bulkWrite(buf);
    }

    /**
     * Read bytes from device.
     *
     * @return bytes read
     */
    public int read(byte[] buffer, int offset, int length) {

        if (inEndpoint == null) {
            throw new UnsupportedOperationException(
                    "Device has no bulk IN endpoint");
        }

        ByteBuffer buf        = ByteBuffer.allocateDirect(length);
        IntBuffer  transferred = BufferUtils.allocateIntBuffer();

        // Blocks for up to timeout ms. A timeout surfaces as a LibUsbException, not as a short
        // count.
        int r = LibUsb.bulkTransfer(handle, inEndpoint, buf, transferred, timeout);
        if (r != LibUsb.SUCCESS) {
            throw new LibUsbException("Read failed [" + LibUsb.errorName(r) + "]", r);
        }

        // n may be less than length. Only n bytes are copied into buffer at offset; the rest of
        // buffer is left untouched.
        int n = transferred.get();
        // Reads from the start of the direct buffer, whatever position the transfer left it at.
        buf.rewind();
        if (n > 0) {
            buf.get(buffer, offset, n);
        }

        return n;
    }

    // -------------------------------------------------------------------------
    // Helpers internos
    // -------------------------------------------------------------------------

    private int bulkWrite(ByteBuffer buf) {
        if (outEndpoint == null) {
            throw new UnsupportedOperationException(
                    "Device has no bulk OUT endpoint");
        }
        IntBuffer transferred = BufferUtils.allocateIntBuffer();
        int r = LibUsb.bulkTransfer(handle, outEndpoint, buf, transferred, timeout);
        if (r != LibUsb.SUCCESS) {
            throw new LibUsbException("Write failed [" + LibUsb.errorName(r) + "]", r);
        }
        // The count returned can be less than the bytes offered.
        return transferred.get();
    }

    /**
     * Recorre las interfaces/endpoints del dispositivo y devuelve la dirección
     * del primer endpoint bulk que coincida con {@code dirIn}.
     *
     * @param dirIn {@code true} → busca IN; {@code false} → busca OUT.
     * @return Dirección del endpoint, o {@code null} si no se encontró uno IN.
     * @throws RuntimeException si no se encontró un endpoint OUT.
     */
    private Byte resolveEndpoint(boolean dirIn) {
        ConfigDescriptor config = new ConfigDescriptor();
        if (LibUsb.getConfigDescriptor(device, (byte) 0, config) != LibUsb.SUCCESS) {
            throw new RuntimeException("Cannot read config descriptor");
        }
        try {
            Interface[] ifaces = config.iface();
            if (interfaceIndex < 0 || interfaceIndex >= ifaces.length) {
                throw new RuntimeException(
                        "Interface index " + interfaceIndex + " out of range " +
                        "(device has " + ifaces.length + ")");
            }
            Interface iface = ifaces[interfaceIndex];

            // All alternate settings are searched in order. The first matching bulk endpoint wins,
            // even one in a setting that is not active.
            for (InterfaceDescriptor s : iface.altsetting()) {
                for (EndpointDescriptor ep : s.endpoint()) {

                    // Bit 7 of the address marks IN: 0x81 is IN endpoint 1, and 0x01 is OUT
                    // endpoint 1.
                    boolean isIn   = (ep.bEndpointAddress() & LibUsb.ENDPOINT_IN) != 0;
                    // The low two bits of bmAttributes give the transfer type; only bulk is
                    // accepted.
                    boolean isBulk = (ep.bmAttributes() & LibUsb.TRANSFER_TYPE_MASK)
                                     == LibUsb.TRANSFER_TYPE_BULK;

                    if (isBulk && isIn == dirIn) {
                        return ep.bEndpointAddress();
                    }
                }
            }
        } finally {
            // Freed on every path, including the range-check throw.
            LibUsb.freeConfigDescriptor(config);
        }
        // Reached only when no endpoint matched. A missing OUT is fatal; a missing IN is reported
        // as null.
        if (!dirIn) {
            throw new RuntimeException("No bulk OUT endpoint found");
        }
        return null;
    }
}
