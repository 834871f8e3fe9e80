/*
 * Timer task that, when no active key is present, refreshes the free-version limits from a remote
 * JSON file and asks for the trial again while it is still valid. Exceptions are printed instead
 * of propagated, so a failure does not end the Timer thread.
 */
package zaldetra.schedule;

import java.util.TimerTask;

import juno.http.HttpRequest;

import org.json.JSONObject;

import zaldetra.config.AppConfigs;
import text2barcode.storage.AppTrial;
import text2barcode.license.LicenseManager;

public class LicenseTask extends TimerTask {

    @Override
    public void run() {
        try{
            updateFreeVersionLimits();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void updateFreeVersionLimits() throws Exception{
        if (LicenseManager.get().isActiveKey()) {
            return;
        }

        // Load limits from a remote JSON file
        try{
            String urlString = "https://vendor.example/zaldetra/free.json";
            HttpRequest request = new HttpRequest("GET", urlString);
            JSONObject json = request.send(JSONObject.class);
            AppConfigs.setPrintLimitForFreeVersion(json.optInt("printLimit", 5));
            AppConfigs.setTemplatesLimitForFreeVersion(json.optInt("templatesLimit", 3));
            AppConfigs.setSecsWaitingHideAds(json.optInt("secsWaitingHideAds", 10));
        }catch(Exception e){
            e.printStackTrace();
        }

        // Request the trial again while it is still valid
        AppTrial appDemo = AppTrial.get();
        if (appDemo.isTrialValid()) {
            appDemo.requestTrial();
        }
    }
}
