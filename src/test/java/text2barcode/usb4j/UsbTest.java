package text2barcode.usb4j;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UsbTest {

	/** The Usb main lists devices (none here); a lookup that finds nothing gives null, so callers fall back. */
	@Test
	void listsDevicesAndFindsNoUnknownPrinter() {
		assertDoesNotThrow(() -> Usb.main(new String[0]));
		assertNull(UsbPrinter.findBySerialNumber("no-such-serial-0000"));
	}
}
