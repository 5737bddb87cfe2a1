package org.ralmeza.magiccrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ralmeza.magiccrypt.lib.CipherCrpyt;

/**
 * AES/CBC/PKCS5Padding over CipherCrpyt. The key is the first bit/8 bytes of the SHA-256 of the
 * key text (UTF-8), and the IV is 16 zero bytes, so both sides of a web API call can share it.
 */
public class MagicCrypt extends CipherCrpyt {

    public MagicCrypt(final String key, final int bit) {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(Arrays.copyOf(hash, bit / 8), "AES");
            this.iv = new IvParameterSpec(new byte[16]);
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (final GeneralSecurityException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the text and gives them as standard Base64 with padding.
     */
    public String encrypt(final String data) {
        return Base64.getEncoder().encodeToString(encrypt(data.getBytes(StandardCharsets.UTF_8)));
    }
}
