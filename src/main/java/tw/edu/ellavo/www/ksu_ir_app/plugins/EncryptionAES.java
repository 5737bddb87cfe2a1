/*
 * Holds one static hashing helper that needs no instance or state.
 */
package tw.edu.ellavo.www.ksu_ir_app.plugins;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptionAES {

    /**
     * Lowercase hex of the SHA-1 of the text's UTF-8 bytes.
     */
    public static String SHA1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // "%02x" keeps two digits per byte, so 0x0a gives "0a" and -1 gives "ff"; the 20
                // digest bytes make 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required JDK algorithm, so this only turns the checked exception into an
            // unchecked one.
            throw new RuntimeException(e);
        }
    }
}
