/*
 * Holds fixed service accounts, each an email paired with an AES-encrypted password. The plain
 * password is produced only when getPassword is called and is never kept in a field.
 */
package text2barcode.api;

import text2barcode.utils.Crypto;

final class Credentials {
    public static Credentials PORTAL = new Credentials("no-reply@vendor.example", "ERvLlFiaxfzI9pt0BEcdiA==");
    public static Credentials TEMPLATES = new Credentials("templates@vendor.example", "iRry6Uv6LufkAFKmkapt+A==");
    public static Credentials PAYMENTS = new Credentials("no-reply@vendor.example", "TJEksYj9J0drBTwNoVGMnw==");

    private final String email;
    private final String encryptedPassword;

    public Credentials(String email, String encryptedPassword) {
        this.email = email;
        this.encryptedPassword = encryptedPassword;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Creates a new AES Crypto on every call and passes on any exception thrown by decryption.
     */
    public String getPassword() throws Exception {
        Crypto crypto = Crypto.createAES();
        return crypto.decrypt(encryptedPassword);
    }
}
