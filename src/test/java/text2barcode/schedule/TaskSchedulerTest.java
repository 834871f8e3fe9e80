package text2barcode.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;

import text2barcode.VendorStandIn;
import text2barcode.events.Events;
import text2barcode.storage.AppData;
import text2barcode.utils.Crypto;
import text2barcode.utils.FileManager;
import zaldetra.config.AppConfigs;
import zaldetra.model.Advertising;
import zaldetra.schedule.AdvertisingTask;

class TaskSchedulerTest {

  @Test
  void runsTheLicenseAdvertisingAndUpdateTasks() throws Exception {
    VendorStandIn.start();
    AppData data = AppData.get();
    String deviceId = data.deviceId;
    // A trial that has ended: LicenseTask requests none (a request would print the refusal).
    data.deviceId = "DEVICE1";
    data.encryptedTrial = Crypto.createAES().encrypt("DEVICE1|" + (System.currentTimeMillis() - 86_400_000L));
    AppConfigs.printLimitForFreeVersion = AppConfigs.templatesLimitForFreeVersion = AppConfigs.secsWaitingHideAds = 0;
    File cache = new File(AppConfigs.ADVERTISING_DIRECTORY, "cache-ads.json");
    FileManager.delete(cache);
    Advertising.dao.deleteAll();
    Queue<Object> messages = new ConcurrentLinkedQueue<>();
    Events.addListener((type, value) -> {
      if(type == Events.Type.MESSAGE) {
        messages.add(value);
      }
    });

    PrintStream err = System.err;
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    System.setErr(new PrintStream(errors, true));
    TaskScheduler scheduler = new TaskScheduler();
    try {
      scheduler.start();
      for(long end = System.currentTimeMillis() + 30_000; !(cache.length() > 0 && AppConfigs.secsWaitingHideAds == 15
          && messages.contains("Nueva versión disponible: 5.4.0")); Thread.sleep(100)) {
        assertTrue(System.currentTimeMillis() < end, "The scheduled tasks did not all run: " + errors);
      }
    }
    finally {
      scheduler.cancel();
      System.setErr(err);
      data.deviceId = deviceId;
      data.encryptedTrial = null;
    }
    // No trial was requested: its refusal would have been printed.
    assertFalse(errors.toString().contains("grants no trial"), errors.toString());
    assertEquals(50, AppConfigs.printLimitForFreeVersion);
    assertEquals(20, AppConfigs.templatesLimitForFreeVersion);
    List<Advertising> ads = Advertising.dao.all();
    assertEquals(1, ads.size());
    assertEquals(new File(AppConfigs.ADVERTISING_DIRECTORY, "banners").getCanonicalFile(),
        new File(ads.get(0).bannerPath).getCanonicalFile().getParentFile());
    assertTrue(new File(ads.get(0).bannerPath).length() > 0);

    // The same ads again: nothing is rebuilt, so a stray file in the banner folder stays.
    File stray = new File(AppConfigs.ADVERTISING_DIRECTORY, "banners/stray");
    Files.writeString(stray.toPath(), "x");
    ads.get(0).wasShown = true;
    Advertising.dao.save(ads);
    new AdvertisingTask().run();
    assertTrue(stray.exists());
    // Other ads than the cached ones: rebuilt, and a banner keeps its shown flag.
    Files.writeString(cache.toPath(), "{}");
    new AdvertisingTask().run();
    assertFalse(stray.exists());
    assertTrue(Advertising.dao.all().get(0).wasShown);
  }
}
