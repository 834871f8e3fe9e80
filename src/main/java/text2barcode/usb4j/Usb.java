package text2barcode.usb4j;

import java.util.ArrayList;
import java.util.List;

import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

/**
 * Static access to one lazily created libusb context, which every lookup shares.
 */
public final class Usb {

    /**
     * Guarded by the class lock through context() and close(). It is null until first use and
     * again after close().
     */
    private static Context context;

    static {
        // Ensure libusb is destroyed on jvm exit
        Runtime.getRuntime().addShutdownHook(new Thread(Usb::close));

    }

    private Usb() {
        super();
    }

    /**
     * Gets the USB context.
     * <p>
     * If not initialized yet then the context is initialized.
     *
     * @return The USB context. Never null.
     * @throws LibUsbException When LibUsb could not be initialized.
     */
    static synchronized Context context() {
        // After close(), the next call creates a fresh context, so lookups keep working after an
        // explicit close. A context that failed to initialize is not kept, so the next call tries
        // again.
        if (context == null) {
            final Context created = new Context();
            final int r = LibUsb.init(created);
            if (r < 0) {
                throw new LibUsbException("Unable to initialize libusb", r);
            }
            context = created;
        }

        return context;
    }

    /**
     * Destroys the USB context. All remaining devices are released.
     */
    public static synchronized void close() {
        // Calling this again does nothing, which covers both an explicit close and the shutdown
        // hook.
        if (context != null) {
            LibUsb.exit(context);
            context = null;
        }
    }

    /**
     * Returns the first device matching vendor and product ID.
     *
     * @param vendorId  vendorId of the device to search.
     * @param productId productId of the device to search.
     * @return The the first device or {@code null} if not found.
     */
    public static UsbDevice find(int vendorId, int productId) {
        final DeviceList list = deviceList();

        try {
            for (final Device d : list) {
                final DeviceDescriptor desc = new DeviceDescriptor();

                // A device whose descriptor cannot be read is skipped instead of failing the whole
                // search.
                if (LibUsb.getDeviceDescriptor(d, desc) != LibUsb.SUCCESS) {
                    continue;
                }

                // Both sides are compared as shorts. An id such as 0x8086, passed as an int,
                // becomes the same negative short the descriptor returns.
                if (desc.idVendor() == (short) vendorId && desc.idProduct() == (short) productId) {
                    return new UsbDevice(d, desc);
                }
            }

            return null;
        } finally {
            // Freeing with unref=true drops the list's reference on every device. A returned
            // UsbDevice survives because its constructor took its own reference.
            LibUsb.freeDeviceList(list, true);
        }
    }

    public static UsbDevice findByPort(int port) {
        final DeviceList list = deviceList();

        try {
            for (Device d : list) {
                // Only the port number is compared. The first device in list order with that port
                // wins, whatever its bus.
                if (LibUsb.getPortNumber(d) != port) {
                    continue;
                }
                DeviceDescriptor desc = new DeviceDescriptor();
                LibUsb.getDeviceDescriptor(d, desc);
                return new UsbDevice(d, desc);
            }

            return null;
        } finally {
            LibUsb.freeDeviceList(list, true);
        }
    }

    public static UsbDevice findBySerialNumber(String serialNumber) {
        if (serialNumber == null) return null;

        final DeviceList list = deviceList();
        try {
            for (final Device d : list) {
                final DeviceDescriptor desc = new DeviceDescriptor();
                if (LibUsb.getDeviceDescriptor(d, desc) != LibUsb.SUCCESS) {
                    continue;
                }

                // Building a UsbDevice opens the device to read its strings. If the open fails,
                // serialNumber stays null and never matches.
                UsbDevice result = new UsbDevice(d, desc);

                if (serialNumber.equals(result.serialNumber)) {
                    return result;
                }

                // A non-matching candidate releases the reference its constructor took.
                result.unref();
            }
            return null;
        } finally {
            LibUsb.freeDeviceList(list, true);
        }
    }

    public static List<UsbDevice> findAll() {
        DeviceList list = deviceList();
        List<UsbDevice> result = new ArrayList<>();

        try {
            for (final Device d : list) {
                final DeviceDescriptor desc = new DeviceDescriptor();
                if (LibUsb.getDeviceDescriptor(d, desc) != LibUsb.SUCCESS) continue;

                // Each returned UsbDevice holds its own libusb reference, which unref() releases.
                result.add(new UsbDevice(d, desc));
            }

        } finally {
            LibUsb.freeDeviceList(list, true);
        }

        return result;
    }

    public static List<UsbDevice> findAllByClass(byte interfaceClass) {
        List<UsbDevice> all = findAll();
        List<UsbDevice> result = new ArrayList<>();

        for (UsbDevice d : all) {
            // Only interface 0 is inspected. A device whose config cannot be read reports class 0,
            // so it matches only when interfaceClass is 0.
            if (d.getInterfaceClass(0) == interfaceClass) {
                result.add(d);
            } else {
                // Rejected devices drop the reference that findAll took; kept ones stay
                // referenced.
                d.unref();
            }
        }

        return result;
    }

    public static List<UsbDevice> findAll(int vendorId, int productId) {
        final DeviceList list = deviceList();
        List<UsbDevice> result = new ArrayList<>();

        try {
            for (final Device d : list) {
                final DeviceDescriptor desc = new DeviceDescriptor();

                if (LibUsb.getDeviceDescriptor(d, desc) != LibUsb.SUCCESS) {
                    continue;
                }

                if (desc.idVendor() == (short) vendorId && desc.idProduct() == (short) productId) {
                    result.add(new UsbDevice(d, desc));
                }
            }
        } finally {
            LibUsb.freeDeviceList(list, true);
        }

        return result;
    }

    /**
     * Helper method to obtain a device list.
     * <p>
     * Initializes context if necessary.
     *
     * @return The device list. Never null.
     */
    private static DeviceList deviceList() {
        final DeviceList list = new DeviceList();
        // context() may itself throw LibUsbException when libusb cannot be started.
        final int r = LibUsb.getDeviceList(context(), list);
        if (r < 0) {
            throw new LibUsbException("Unable to get device list", r);
        }
        return list;
    }

    /**
     * Prints every device whose descriptor can be read to stdout.
     */
    public static void main(String[] args) throws InterruptedException {
        List<UsbDevice> all = Usb.findAll();

        for (UsbDevice d : all) {
            System.out.println(UsbDevice.dump(d));
            System.out.println("\n------------------------------------------");
        }
    }

}
