package text2barcode.license;

import java.util.Date;

import juno.util.Dates;
import juno.util.Strings;

import text2barcode.storage.AppData;
import text2barcode.storage.AppTrial;
import text2barcode.utils.Crypto;

/**
 * The licence state. An activation is kept in AppData.encryptedKey as Crypto text of
 * "licenseKey|deviceId|endMillis"; it is active on the device it names until its end date.
 */
public class LicenseManager {
  private static final LicenseManager INSTANCE = new LicenseManager();
  /** The end date saved for legacy keys without validity. */
  private static final String LIFETIME = "2099-12-31";

  public static LicenseManager get() {
    return INSTANCE;
  }

  /** An active key or a valid trial. */
  public boolean canTry() {
    return isActiveKey() || AppTrial.get().isTrialValid();
  }

  public boolean isActiveKey() {
    return keyError() == null;
  }

  public boolean isLifetimeLicense() {
    return isActiveKey() && LIFETIME.equals(Dates.dateFormat(Long.parseLong(record()[2])));
  }

  /** Why no licence is active; null when a key is. */
  public String errors() {
    String error = keyError();
    return error == null ? null : AppTrial.get().isTrialValid() ? error : error + " There is no valid trial.";
  }

  /** Stores the activation the server confirmed. */
  public void saveActivation(String code, String email, Date expireAt) {
    AppData data = AppData.get();
    try {
      data.licenseKey = code;
      data.emailCli = email;
      data.endDate = expireAt.getTime();
      data.encryptedKey = Crypto.createAES().encrypt(code + "|" + data.deviceId + "|" + data.endDate);
      data.saveOrFail();
    }
    catch(Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public void removeActivation() {
    AppData data = AppData.get();
    data.encryptedKey = null;
    data.endDate = 0;
    try {
      data.saveOrFail();
    }
    catch(Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Subscription keys have 24 characters (XXXX-XXXX-XXXX-XXXX-XXXX). */
  public static boolean validarLongitudSubscription(String code) {
    return code.length() == 24;
  }

  /** Legacy keys have 16 characters. */
  public static boolean validarLongitudLicense(String code) {
    return code.length() == 16;
  }

  private String keyError() {
    AppData data = AppData.get();
    if(Strings.isEmpty(data.encryptedKey)) {
      return "No licence key is activated.";
    }
    String[] record = record();
    if(record.length != 3) {
      return "The stored licence key cannot be read.";
    }
    if(!record[1].equals(data.deviceId)) {
      return "The licence key was activated on another device.";
    }
    if(Long.parseLong(record[2]) < System.currentTimeMillis()) {
      return "The licence key expired on " + Dates.dateFormat(Long.parseLong(record[2])) + ".";
    }
    return null;
  }

  private String[] record() {
    try {
      return Crypto.createAES().decrypt(AppData.get().encryptedKey).split("\\|");
    }
    catch(Exception e) {
      return new String[0];
    }
  }
}
