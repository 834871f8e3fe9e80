/*
 * Process-wide settings that other code reads through public static fields; the setters replace
 * the built-in defaults of 5 prints, 3 templates and 10 seconds.
 */
package zaldetra.config;

import java.io.File;

import text2barcode.utils.FileManager;

/** The ads folder, and the free-version limits that LicenseTask loads from the vendor's free.json. */
public class AppConfigs {
    /**
     * Resolved once, when the class loads, from whatever FileManager.userDataDir holds at that
     * moment.
     */
    public static final String ADVERTISING_DIRECTORY = new File(FileManager.userDataDir, "advertising").getPath();

    public static int printLimitForFreeVersion = 5;
    public static int templatesLimitForFreeVersion = 3;
    public static int secsWaitingHideAds = 10;

    public static void setPrintLimitForFreeVersion(int limit) {printLimitForFreeVersion = limit;}

    public static void setTemplatesLimitForFreeVersion(int limit) {templatesLimitForFreeVersion = limit;}

    public static void setSecsWaitingHideAds(int secs) {secsWaitingHideAds = secs;}
}
