/*
 * Streams data through the javax.crypto Cipher held in the cipher, key and iv fields, which a
 * subclass must set before use. encrypt and decrypt each reinitialize that one Cipher in their own
 * mode. They then hand the streams to crypt, which copies the input into a CipherOutputStream in
 * BUFFER_SIZE chunks and reports progress to an optional listener.
 */
package org.ralmeza.magiccrypt.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

/**
 * Use <code>javax.crypto.Cipher</code> to encrypt or decrypt data. This class is for internal using.
 * 
 * 使用<code>javax.crypto.Cipher</code>進行加密和解密的工作。此類別為內部使用。
 * 
 */
abstract public class CipherCrpyt extends Crypt {
    protected Cipher cipher;
    protected Key key;
    protected IvParameterSpec iv;

    protected void crypt(final InputStream inputData, final OutputStream outputData, final CryptListener listener) throws IOException {
        // available() counts only the bytes readable without blocking, and that count is passed as
        // the expected total to every listener call.
        final int inputLength = inputData.available();
        if (listener != null) {
            listener.onStarted(inputLength);
        }
        long currentLength = 0;

        try (CipherOutputStream cipherOut = new CipherOutputStream(outputData, cipher)) {
            final byte[] buffer = new byte[BUFFER_SIZE];

            int byteCount;
            while ((byteCount = inputData.read(buffer)) >= 0) {
                cipherOut.write(buffer, 0, byteCount);
                if (byteCount > 0) {
                    currentLength += byteCount;
                }
                if (listener != null) {
                    // Once more bytes have been read than available() reported, the total is
                    // passed as -1. A false return stops the reading, and closing the stream still
                    // finishes the cipher on what was written.
                    if (!listener.onRunning(currentLength, currentLength > inputLength ? -1 : inputLength)) {
                        break;
                    }
                }
            }
            // The caller's input stream is closed here. The output stream is closed by the
            // try-with-resources, because closing a CipherOutputStream finishes the cipher and
            // closes the stream it wraps.
            inputData.close();
            cipherOut.flush();
        }

        if (listener != null) {
            listener.onFinished(currentLength, inputLength);
        }
    }

    @Override
    public void encrypt(final InputStream inputData, final OutputStream outputData, final CryptListener listener) throws IOException {
        try {
            // Each call resets the cipher in its mode, so encrypting and decrypting take turns on
            // the one Cipher object.
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            crypt(inputData, outputData, listener);
        } catch (final IOException e) {
            throw e;
        } catch (final Exception e) {
            // Checked exceptions other than IOException, such as a rejected key, come back
            // carrying only their message.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void decrypt(final InputStream inputData, final OutputStream outputData, final CryptListener listener) throws IOException {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            crypt(inputData, outputData, listener);
        } catch (final IOException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
