/*
 * Captures one USB device as libusb sees it and opens bulk channels to it. The constructor takes a
 * libusb reference on the Device and copies the descriptor values into final fields. It also reads
 * the manufacturer, product and serial strings through a short-lived handle. open claims an
 * interface and passes its handle to a UsbConnection, which owns it from then on. The remaining
 * methods read the first configuration descriptor (index 0) to report interface classes or build
 * text dumps, and each frees the descriptor it reads.
 */
package text2barcode.usb4j;

import org.usb4java.ConfigDescriptor;
import org.usb4java.DescriptorUtils;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.EndpointDescriptor;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

/**
 * Information about an USB device.
 */
public class UsbDevice {
    /**
     * Holds one libusb reference, taken in the constructor and given back by unref.
     */
    final  Device           device;
    public final  DeviceDescriptor deviceDescriptor;
    /**
     * Stored as the signed Java types of the descriptor, so IDs from 0x8000 up are negative; Usb
     * casts the requested IDs to short before comparing for this reason.
     */
    public final short vendorId;
    public final short productId;
    public final byte deviceClass;
    public final byte deviceSubClass;
    public final byte deviceProtocol;
    public final short bcdUSB;
    public final short bcdDevice;
    public final byte maxPacketSize0;
    public final byte numConfigurations;
    /**
     * Read from libusb once at construction; speed is libusb's numeric speed code, not a name.
     */
    public final int busNumber;
    public final int portNumber;
    public final int deviceAddress;
    public final int speed;

    /**
     * Filled by getInfo; they stay null if the device cannot be opened.
     */
    public String manufacturer;
    public String product;
    public String serialNumber;

    /**
     * The descriptor object is kept as given and also unpacked into the fields below.
     */
    UsbDevice(Device device, DeviceDescriptor deviceDescriptor) {
        LibUsb.refDevice(device); // Keep the device referenced after the device list is freed
        this.device           = device;
        this.deviceDescriptor = deviceDescriptor;
        this.vendorId         = deviceDescriptor.idVendor();
        this.productId        = deviceDescriptor.idProduct();
        this.deviceClass      = deviceDescriptor.bDeviceClass();
        this.deviceSubClass   = deviceDescriptor.bDeviceSubClass();
        this.deviceProtocol   = deviceDescriptor.bDeviceProtocol();
        this.bcdUSB           = deviceDescriptor.bcdUSB();
        this.bcdDevice        = deviceDescriptor.bcdDevice();
        this.maxPacketSize0   = deviceDescriptor.bMaxPacketSize0();
        this.numConfigurations = deviceDescriptor.bNumConfigurations();

        this.busNumber     = LibUsb.getBusNumber(device);
        this.portNumber    = LibUsb.getPortNumber(device);
        this.deviceAddress = LibUsb.getDeviceAddress(device);
        this.speed         = LibUsb.getDeviceSpeed(device);

        // Each UsbDevice built during a Usb lookup opens the device once here; for
        // findBySerialNumber this is what supplies the serial to compare.
        this.getInfo();

    }

    /**
     * Can be called again to refresh the strings; a failed open leaves the previous values
     * untouched.
     */
    public final void getInfo(){
        final DeviceHandle handle = new DeviceHandle();
        if (LibUsb.open(device, handle) == LibUsb.SUCCESS) {
            this.manufacturer = LibUsb.getStringDescriptor(handle, deviceDescriptor.iManufacturer());
            this.product = LibUsb.getStringDescriptor(handle, deviceDescriptor.iProduct());
            this.serialNumber = LibUsb.getStringDescriptor(handle, deviceDescriptor.iSerialNumber());
            LibUsb.close(handle);
        }
    }

    // -------------------------------------------------------------------------
    // Apertura y cierre del canal de comunicación
    // -------------------------------------------------------------------------

    /**
     * Abre el dispositivo, selecciona la configuración 1, desconecta el driver
     * del kernel si está activo, reclama la interfaz y devuelve una
     * {@link UsbConnection} lista para usar con bulk transfers.
     *
     * @param interfaceIndex Índice de la interfaz a reclamar (normalmente 0 o 1).
     * @param timeout        Timeout en milisegundos para cada bulk transfer.
     * @return Conexión abierta. Debe cerrarse con {@link UsbConnection#close()}.
     */
    public UsbConnection open(int interfaceIndex, long timeout) {
        DeviceHandle handle = new DeviceHandle();
        // Each call opens a new handle. Every failure below closes it before throwing, and on
        // success ownership passes to the returned connection.
        int result = LibUsb.open(device, handle);
        if (result != LibUsb.SUCCESS) {
            throw new LibUsbException("Cannot open device", result);
        }

        // Not supported / busy are tolerated: the configuration may already be active
        result = LibUsb.setConfiguration(handle, 1);
        if (result != LibUsb.SUCCESS && result != LibUsb.ERROR_NOT_SUPPORTED
                                     && result != LibUsb.ERROR_BUSY) {
            LibUsb.close(handle);
            throw new LibUsbException("Cannot set configuration", result);
        }

        // Only a return of 1 means a driver is bound; 0 and negative error codes both skip
        // detaching, and the detach result is not checked.
        if (LibUsb.kernelDriverActive(handle, interfaceIndex) == 1) {
            LibUsb.detachKernelDriver(handle, interfaceIndex);
        }

        // The interface must be claimed before bulk transfers; if claiming fails, for example
        // because the interface is busy, the handle is closed.
        result = LibUsb.claimInterface(handle, interfaceIndex);
        if (result != LibUsb.SUCCESS) {
            LibUsb.close(handle);
            throw new LibUsbException("Cannot claim interface " + interfaceIndex, result);
        }

        // UsbConnection resolves bulk endpoints from the first configuration when it is built, so
        // an interface with no bulk OUT endpoint fails here with a RuntimeException.
        return new UsbConnection(device, handle, interfaceIndex, timeout);
    }

    // -------------------------------------------------------------------------
    // Utilidades de clase USB
    // -------------------------------------------------------------------------

    void unref(){
        // Gives back the reference taken in the constructor; Usb calls it for devices it discards,
        // and the device must not be used afterwards.
        LibUsb.unrefDevice(device);
    }

    /**
     * Lee el bInterfaceClass de la interfaz {@code interfaceIndex}.
     *
     * @param interfaceIndex Índice de la interfaz.
     * @return bInterfaceClass byte value, or 0 if not readable.
     */
    public byte getInterfaceClass(int interfaceIndex) {
        // Only the first alternate setting is consulted. Because 0 is also a real class value
        // (PER_INTERFACE), a 0 result does not tell a read failure apart from that class.
        ConfigDescriptor config = new ConfigDescriptor();
        if (LibUsb.getConfigDescriptor(device, (byte) 0, config) != LibUsb.SUCCESS) {
            return 0;
        }
        try {
            Interface[] ifaces = config.iface();
            // An index past the last interface returns 0 instead of throwing.
            if (interfaceIndex >= ifaces.length) return 0;
            InterfaceDescriptor[] settings = ifaces[interfaceIndex].altsetting();
            if (settings == null || settings.length == 0) return 0;
            return settings[0].bInterfaceClass();
        } finally {
            LibUsb.freeConfigDescriptor(config);
        }
    }

    /**
     * Returns a human-readable name for a bInterfaceClass byte value.
     *
     * @param cls bInterfaceClass byte value.
     * @return Human-readable class name.
     */
    public static String usbClassName(byte cls) {
        // Masking turns the signed byte into 0..255 so the hex cases match; byte -1 becomes 0xFF
        // and maps to VENDOR_SPEC.
        switch (cls & 0xFF) {
            case 0x00: return "PER_INTERFACE";
            case 0x01: return "AUDIO";
            case 0x02: return "COMM";
            case 0x03: return "HID";
            case 0x05: return "PHYSICAL";
            case 0x06: return "STILL_IMAGE";
            case 0x07: return "PRINTER";
            case 0x08: return "MASS_STORAGE";
            case 0x09: return "HUB";
            case 0x0A: return "DATA";
            case 0x0B: return "SMART_CARD";
            case 0x0D: return "CONTENT_SECURITY";
            case 0x0E: return "VIDEO";
            case 0x0F: return "PERSONAL_HEALTHCARE";
            case 0xDC: return "DIAGNOSTIC_DEVICE";
            case 0xE0: return "WIRELESS";
            case 0xFE: return "APPLICATION";
            case 0xFF: return "VENDOR_SPEC";
            default:   return "UNKNOWN";
        }
    }

    // -------------------------------------------------------------------------
    // Utilidades de dump / descripción
    // -------------------------------------------------------------------------

    /**
     * Returns a multi-line description of the device, suitable for a detail panel.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Bus and address are zero-padded to three digits, so bus 1, address 5 prints Device
        // 001/005.
        sb.append(String.format("Device %03d/%03d", busNumber, deviceAddress));
        // libusb reports port 0 when the port number is not available, so that line is skipped.
        if (portNumber != 0) {
            sb.append("\nConnected to port: ").append(portNumber);
        }
        // Speed is read again from libusb here and shown as a name, unlike the stored numeric
        // field.
        sb.append("\nSpeed: ").append(DescriptorUtils.getSpeedName(LibUsb.getDeviceSpeed(device)));

        // Try to open handle
        DeviceHandle handle = null;
        DeviceHandle temp   = new DeviceHandle();
        // When open fails, handle stays null and is passed to dump as null.
        if (LibUsb.open(device, temp) == LibUsb.SUCCESS) {
            handle = temp;
        } else {
            sb.append("\nUnable to open device. Continuing without device handle.");
        }

        sb.append("\n-").append(deviceDescriptor.dump(handle));

        ConfigDescriptor config = new ConfigDescriptor();
        if (LibUsb.getConfigDescriptor(device, (byte) 0, config) == LibUsb.SUCCESS) {
            // The regex prefixes every line of the config dump with two spaces, nesting it under
            // the device.
            sb.append("\n-").append(config.dump().replaceAll("(?m)^", "  "));
            LibUsb.freeConfigDescriptor(config);
        } else {
            sb.append("\nUnable to read config descriptor.");
        }

        // The handle is closed only after both dumps, because the device descriptor dump uses it.
        if (handle != null) {
            LibUsb.close(handle);
        }

        return sb.toString();
    }

    public static String dump(UsbDevice d){

        // Unlike toString, this uses the fields captured at construction plus a fresh read of the
        // config descriptor, so it never opens the device.
        StringBuilder sb = new StringBuilder();

        sb.append("- Vendor ID:    ").append(d.vendorId)
                .append(" (0x").append(String.format("%04X", d.vendorId)).append(")\n");
        sb.append("- Product ID:   ").append(d.productId)
                .append(" (0x").append(String.format("%04X", d.productId)).append(")\n");
        sb.append(String.format("- Port:         %03d%n", d.portNumber));
        sb.append(String.format("- Device:       %03d/%03d%n", d.busNumber, d.deviceAddress));
        // usbClassName masks the raw byte itself, and the hex text masks it again so byte -1
        // prints FF.
        sb.append("- Dev class:    ").append(usbClassName(d.deviceClass))
                .append(" (0x").append(String.format("%02X", d.deviceClass & 0xFF)).append(")\n");
        sb.append("- Dev subclass: 0x").append(String.format("%02X", d.deviceSubClass & 0xFF)).append("\n");
        sb.append("- Dev protocol: 0x").append(String.format("%02X", d.deviceProtocol & 0xFF)).append("\n");
        // Printed as libusb's numeric speed code, while toString prints its name.
        sb.append("- Speed:        ").append(d.speed).append("\n");
        sb.append("- BCD USB:      ").append(String.format("%04X", d.bcdUSB & 0xFFFF)).append("\n");
        sb.append("- BCD Device:   ").append(String.format("%04X", d.bcdDevice & 0xFFFF)).append("\n");
        sb.append("- Max pkt ep0:  ").append(d.maxPacketSize0 & 0xFF).append("\n");
        sb.append("- Num configs:  ").append(d.numConfigurations & 0xFF).append("\n");

        sb.append("- Info:\n");
        // Strings that getInfo could not read print as null.
        sb.append("    - Manufacturer: ").append(d.manufacturer).append("\n");
        sb.append("    - Product:      ").append(d.product).append("\n");
        sb.append("    - Serial:       ").append(d.serialNumber).append("\n");

        sb.append(dumpInterfaces(d));
        return sb.toString();
    }

    /**
     * Returns a multi-line text dump of all USB interfaces and their endpoints.
     *
     * <p>Iterates the config descriptor, shows every interface with alt-settings,
     * endpoints with direction, type and max packet size.</p>
     */
    public static String dumpInterfaces(UsbDevice ud) {
        StringBuilder sb = new StringBuilder();
        ConfigDescriptor config = new ConfigDescriptor();
        // If the descriptor cannot be read, the dump is a single fixed line instead of an
        // exception.
        if (LibUsb.getConfigDescriptor(ud.device, (byte) 0, config) != LibUsb.SUCCESS) {
            return "- [No se pudo leer ConfigDescriptor]\n";
        }
        try {
            Interface[] ifaces = config.iface();
            sb.append("- Interfaces: ").append(ifaces.length).append("\n");
            for (int i = 0; i < ifaces.length; i++) {
                InterfaceDescriptor[] settings = ifaces[i].altsetting();
                sb.append("  [Interface ").append(i)
                        .append("] alt-settings: ").append(settings.length).append("\n");
                for (InterfaceDescriptor s : settings) {
                    sb.append("    - AltSetting: ").append(s.bAlternateSetting() & 0xFF).append("\n");
                    sb.append("      Class:      ").append(usbClassName(s.bInterfaceClass()))
                            .append(" (0x").append(String.format("%02X", s.bInterfaceClass() & 0xFF)).append(")\n");
                    sb.append("      SubClass:   0x").append(String.format("%02X", s.bInterfaceSubClass() & 0xFF)).append("\n");
                    sb.append("      Protocol:   0x").append(String.format("%02X", s.bInterfaceProtocol() & 0xFF)).append("\n");
                    EndpointDescriptor[] eps = s.endpoint();
                    sb.append("      Endpoints:  ").append(eps.length).append("\n");
                    for (EndpointDescriptor ep : eps) {
                        byte addr = ep.bEndpointAddress();
                        // Bit 7 of the address gives the direction: 0x81 is IN endpoint 1, while
                        // 0x01 is OUT.
                        boolean isIn = (addr & LibUsb.ENDPOINT_IN) != 0;
                        // The low two bits of bmAttributes give the transfer type, so a value of
                        // 0x02 is bulk.
                        int type = ep.bmAttributes() & LibUsb.TRANSFER_TYPE_MASK;
                        sb.append("        EP 0x").append(String.format("%02X", addr & 0xFF))
                                .append("  dir=").append(isIn ? "IN " : "OUT")
                                .append("  type=").append(epTypeName(type))
                                .append("  maxPkt=").append(ep.wMaxPacketSize() & 0xFFFF)
                                .append("  interval=").append(ep.bInterval() & 0xFF).append("\n");
                    }
                }
            }
        } finally {
            LibUsb.freeConfigDescriptor(config);
        }
        return sb.toString();
    }

    /**
     * Names are padded to nine characters so the columns after type= line up in dumpInterfaces.
     */
    public static String epTypeName(int type) {
        switch (type) {
            case LibUsb.TRANSFER_TYPE_CONTROL:     return "CONTROL  ";
            case LibUsb.TRANSFER_TYPE_ISOCHRONOUS: return "ISO      ";
            case LibUsb.TRANSFER_TYPE_BULK:        return "BULK     ";
            case LibUsb.TRANSFER_TYPE_INTERRUPT:   return "INTERRUPT";
            default:                               return "UNKNOWN  ";
        }
    }
}
