package text2barcode.storage;

import java.util.Date;

import juno.util.Dates;
import juno.util.Strings;

import org.json.JSONObject;

import text2barcode.utils.Crypto;
import zaldetra.api.PaymentsApi;

/** The trial granted by the payments server, kept in AppData.encryptedTrial. */
public class AppTrial {
  /** A trial was granted to this device (it may have ended since). */
  public boolean isDemoActive;
  /** The trial's end, epoch milliseconds; 0 without a trial. */
  public long endDate;

  public static AppTrial get() {
    AppTrial trial = new AppTrial();
    AppData data = AppData.get();
    try {
      String[] record = Strings.isEmpty(data.encryptedTrial) ? new String[0]
          : Crypto.createAES().decrypt(data.encryptedTrial).split("\\|");
      if(record.length == 2 && record[0].equals(data.deviceId)) {
        trial.isDemoActive = true;
        trial.endDate = Long.parseLong(record[1]);
      }
    }
    catch(Exception e) {
      // Unreadable: no trial.
    }
    return trial;
  }

  public boolean isTrialValid() {
    return isDemoActive && endDate > System.currentTimeMillis();
  }

  /**
   * Asks the payments server (api/validar-demo) for a trial from today. Only a success that
   * carries an end date ("vigencia", yyyy-MM-dd) is stored; anything else throws with the
   * server's message.
   */
  public void requestTrial() throws Exception {
    JSONObject result = PaymentsApi.get().prueba(new Date()).sync();
    Date end = Dates.parseDate(result.optString("vigencia"), "yyyy-MM-dd");
    if(!result.optBoolean("success") || end == null) {
      throw new Exception(result.optString("message", "The trial was not granted."));
    }
    AppData data = AppData.get();
    isDemoActive = true;
    endDate = end.getTime();
    data.encryptedTrial = Crypto.createAES().encrypt(data.deviceId + "|" + endDate);
    data.saveOrFail();
  }
}
