/*
 * Immutable holder for the update details that UpdateChecker reads from the manifest's platform
 * entry; its package-private constructor limits creation to code in this package.
 */
package text2barcode.update;

public class UpdateInfo {

    public final String  latestVersion;
    public final String  minSupported;
    public final boolean forceUpdate;
    public final String  title;
    public final String  message;
    public final String  downloadUrl;
    /**
     * Null when the manifest entry has no releaseNotesUrl.
     */
    public final String  releaseNotesUrl;
    public final String  publishedAt;

    UpdateInfo(
        String  latestVersion,
        String  minSupported,
        boolean forceUpdate,
        String  title,
        String  message,
        String  downloadUrl,
        String  releaseNotesUrl,
        String  publishedAt
    ) {
        this.latestVersion   = latestVersion;
        this.minSupported    = minSupported;
        this.forceUpdate     = forceUpdate;
        this.title           = title;
        this.message         = message;
        this.downloadUrl     = downloadUrl;
        this.releaseNotesUrl = releaseNotesUrl;
        this.publishedAt     = publishedAt;
    }

    @Override
    public String toString() {
        // Title, message, release notes URL and publication time are left out of this text.
        return "UpdateInfo{latestVersion='" + latestVersion
            + "', minSupported='" + minSupported
            + "', forceUpdate=" + forceUpdate
            + ", downloadUrl='" + downloadUrl + "'}";
    }
}
