package text2barcode.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import text2barcode.storage.AppData;
import text2barcode.storage.AppTrial;
import text2barcode.utils.Crypto;

class LicenseManagerTest {
  private final AppData data = AppData.get();
  private final LicenseManager license = LicenseManager.get();
  private final String deviceId = data.deviceId;

  @AfterEach
  void clear() {
    data.deviceId = deviceId;
    data.encryptedKey = null;
    data.encryptedTrial = null;
  }

  // Records that must not count: the check's branches, not a way to make a key.
  @Test
  void storedRecordsThatAreNotActive() throws Exception {
    Crypto aes = Crypto.createAES();
    long now = System.currentTimeMillis(), day = 86_400_000L;
    data.deviceId = "DEVICE1";
    // FREE here: no key, no trial, and errors() says why.
    assertFalse(license.canTry());
    assertEquals("No licence key is activated. There is no valid trial.", license.errors());
    data.encryptedKey = aes.encrypt("KEY|DEVICE2|" + (now + day));
    assertEquals("The licence key was activated on another device. There is no valid trial.", license.errors());
    data.encryptedKey = aes.encrypt("KEY|DEVICE1|" + (now - day));
    assertTrue(license.errors().startsWith("The licence key expired on "));
    data.encryptedKey = aes.encrypt("DEVICE1|" + (now + day)); // a trial record is no key
    assertTrue(license.errors().startsWith("The stored licence key cannot be read."));
    data.encryptedTrial = aes.encrypt("DEVICE1|" + (now - day));
    assertTrue(AppTrial.get().isDemoActive);
    assertFalse(AppTrial.get().isTrialValid());
    assertFalse(license.isActiveKey() || license.isLifetimeLicense() || license.canTry());
  }
}
