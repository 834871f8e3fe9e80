/*
 * Checks a remote JSON manifest for a newer release and hands the outcome back through an
 * asynchronous Task. check builds an AsyncTask whose body downloads the manifest and picks the
 * entry for the running operating system and package format. It then compares that entry's latest
 * version with the version fixed in the code. An UpdateInfo is built from the entry only when the
 * remote version is strictly newer. A missing platform entry, an empty latest field, or an equal
 * or older version each yield null. Versions are compared numerically part by part, so 5.10.0
 * counts as newer than 5.9.9.
 */
package text2barcode.update;

import java.io.File;
import java.util.Locale;

import juno.concurrent.AsyncTask;
import juno.concurrent.Task;
import juno.http.HttpRequest;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;

public final class UpdateChecker {

    private UpdateChecker() {}

    /**
     * Consulta el manifest remoto y retorna un {@link Task} que, al completarse,
     * entrega un {@link UpdateInfo} si hay una versión más nueva disponible,
     * o {@code null} si ya se tiene la última versión.
     * Si hay error de red lanza una excepción que el caller puede ignorar.
     */
    public static Task<UpdateInfo> check(String manifestUrl) {
        // check only builds the task; the manifest request, the platform lookup and the comparison
        // all happen inside its body.
        return new AsyncTask<>(() -> {
            JSONObject manifest = fetchManifest(manifestUrl);
            JSONObject platform = getPlatformNode(manifest);
            // Without a platforms object or an entry for this system's key, no update is offered.
            if (platform == null) return null;

            String latest = platform.optString("latest", "");
            String current = "5.3.2";
            // A missing latest field gives the empty string, which counts as no update. Example:
            // latest 5.3.10 against 5.3.2 is equal at 5 and 3, then 10 > 2 at the third part, so
            // an UpdateInfo is returned.
            if (latest.isEmpty() || !isNewer(latest, current)) return null;

            // Optional fields fall back to defaults; releaseNotesUrl and publishedAt default to
            // null, and encodeUrl passes a null through unchanged.
            return new UpdateInfo(
                latest,
                platform.optString("minSupported", "5.3.2"),
                platform.optBoolean("forceUpdate", false),
                platform.optString("title",      "Nueva versión disponible"),
                platform.optString("message",    ""),
                encodeUrl(platform.optString("downloadUrl", "")),
                encodeUrl(platform.optString("releaseNotesUrl", null)),
                platform.optString("publishedAt", null)
            );
        });
    }

    /** Sobrecarga con la URL por defecto. */
    public static Task<UpdateInfo> check() {
        return check("https://updates.example/downloads/text2barcode/release/manifest.json");
    }

    // -------------------------------------------------------------------------

    private static JSONObject fetchManifest(String url) throws Exception {
        // The request gives up after 8000 milliseconds, and the response data is requested
        // directly as a JSONObject.
        HttpRequest req = new HttpRequest("GET", url).setTimeoutMs(8000);
        return req.execute(JSONObject.class).data;
    }

    private static JSONObject getPlatformNode(JSONObject manifest) {
        // The manifest is expected to hold a platforms object whose keys name an OS plus
        // architecture or package type, each holding the fields that check reads.
        JSONObject platforms = manifest.optJSONObject("platforms");
        if (platforms == null) return null;

        String key;
        if (SystemUtils.IS_OS_WINDOWS) {
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            // Any architecture string containing 64, such as amd64 or x86_64, maps to windows-x64;
            // anything else, such as x86, maps to windows-x86.
            key = arch.contains("64") ? "windows-x64" : "windows-x86";

        } else if (SystemUtils.IS_OS_MAC) {
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            // Only the exact value aarch64 selects the ARM entry; every other Mac architecture
            // uses mac-x64.
            key = arch.equals("aarch64") ? "mac-aarch64" : "mac-x64";

        } else if (SystemUtils.IS_OS_LINUX) {
            key = detectLinuxPackageKey();

        } else {
            return null;
        }
        return platforms.optJSONObject(key);
    }

    /**
     * The package format is inferred from which package manager binary exists. dpkg is checked
     * first, so a system with both gets the deb entry, and a system with neither also falls back
     * to deb.
     */
    private static String detectLinuxPackageKey() {
        if (new File("/usr/bin/dpkg").exists()) {
            return "linux-deb-x64";
        }
        if (new File("/usr/bin/rpm").exists()) {
            return "linux-rpm-x64";
        }
        return "linux-deb-x64";
    }

    /**
     * Compara dos versiones en formato semver simplificado (major.minor.patch).
     * Retorna {@code true} si {@code candidate} es estrictamente más nueva que {@code current}.
     */
    static boolean isNewer(String candidate, String current) {
        int[] c = parseParts(candidate);
        int[] v = parseParts(current);
        // The shorter version is padded with zeros, so 1.2 and 1.2.0 compare equal and the result
        // is false.
        int len = Math.max(c.length, v.length);
        for (int i = 0; i < len; i++) {
            int cp = i < c.length ? c[i] : 0;
            int vp = i < v.length ? v[i] : 0;
            // The first differing part decides: 2.0.0 against 1.9.9 stops at index 0 because 2 >
            // 1.
            if (cp != vp) return cp > vp;
        }
        return false;
    }

    private static String encodeUrl(String url) {
        if (url == null) return null;
        // Only spaces are percent-encoded; every other character is kept as is.
        return url.replace(" ", "%20");
    }

    private static int[] parseParts(String version) {
        String[] parts = version.trim().split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                result[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                // A non-numeric part counts as 0, so 5.3.2-beta splits into 5, 3 and 2-beta and
                // parses as 5, 3, 0.
                result[i] = 0;
            }
        }
        return result;
    }
}
