/*
 * Tests MagicCrypt's byte, stream and text paths: a seeded random payload is encrypted with a
 * listener that records each progress call, then decrypted and compared. The Recorder can end a
 * run early by answering false from onRunning, which lets a test check that the cipher is still
 * finalized on what was read. Each test builds its MagicCrypt from the same key text and size, so
 * the derived key and zero IV match across instances.
 */
package org.ralmeza.magiccrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.ralmeza.magiccrypt.lib.Crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

/** The crypt library. */
public class MagicCryptTest {

    /** Writes down each listener call; onRunning answers true until stopAfter calls. */
    private static class Recorder implements Crypt.CryptListener {
        /**
         * Every listener call in arrival order, "started" included, so the size also counts
         * onStarted.
         */
        final List<String> calls = new ArrayList<>();
        final int stopAfter;

        Recorder(int stopAfter) {
            this.stopAfter = stopAfter;
        }

        public void onStarted(long inputLength) {
            calls.add("started " + inputLength);
        }

        public boolean onRunning(long current, long inputLength) {
            calls.add("running " + current + "/" + inputLength);
            // The size is taken after this call is added: with stopAfter 1, "started" and the
            // first "running" make size 2, and 2 <= 1 is false, so reading stops after the first
            // chunk.
            return calls.size() <= stopAfter;
        }

        public void onFinished(long current, long inputLength) {
            calls.add("finished " + current + "/" + inputLength);
        }
    }

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        // The fixed seed 7 gives the same bytes on every call, so expected lists and lengths are
        // repeatable.
        new Random(7).nextBytes(data);
        return data;
    }

    @Test
    public void bytesAndStreamsMakeTheRoundTripWithProgressReported() throws Exception {
        MagicCrypt crypt = new MagicCrypt("private key", 256);
        byte[] plain = data(10000);
        Recorder recorder = new Recorder(Integer.MAX_VALUE);
        byte[] encrypted = crypt.encrypt(plain, recorder);
        // The test expects progress in 4096-byte steps: 4096, 8192, then the last 1808 bytes up to
        // 10000.
        assertEquals(Arrays.asList("started 10000", "running 4096/10000", "running 8192/10000",
                "running 10000/10000", "finished 10000/10000"), recorder.calls);
        // PKCS5 padding always adds 1 to 16 bytes; 10000 is 625 blocks of 16, so 10000 % 16 is 0
        // and a full extra block gives 10016.
        assertEquals(10000 + 16 - 10000 % 16, encrypted.length);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crypt.decrypt(new ByteArrayInputStream(encrypted), out);
        assertArrayEquals(plain, out.toByteArray());
        // A fresh instance decrypts the same bytes because its key is the SHA-256 of the same text
        // and its IV is all zeros.
        assertArrayEquals(plain, new MagicCrypt("private key", 256).decrypt(encrypted));
    }

    @Test
    public void encryptedTextIsStandardBase64ThatDecryptsBack() {
        MagicCrypt crypt = new MagicCrypt("private key", 256);
        String encrypted = crypt.encrypt("GetAttendStatus");
        // The text form is Base64 of the ciphertext, so it is decoded before the byte decrypt.
        assertEquals("GetAttendStatus", new String(crypt.decrypt(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));
    }

    @Test
    public void falseFromOnRunningStopsReadingButStillFinishesTheCipher() {
        MagicCrypt crypt = new MagicCrypt("private key", 256);
        byte[] plain = data(10000);
        Recorder recorder = new Recorder(1);
        byte[] encrypted = crypt.encrypt(plain, recorder);
        // After onRunning answers false no further chunk is read, yet onFinished still comes,
        // reporting 4096.
        assertEquals(Arrays.asList("started 10000", "running 4096/10000", "finished 4096/10000"), recorder.calls);
        // The cipher is still finished with padding, so the output is a complete ciphertext of
        // just the first 4096 bytes.
        assertArrayEquals(Arrays.copyOf(plain, 4096), crypt.decrypt(encrypted));
    }

    @Test
    public void nullDataEndsInARuntimeException() {
        // The casts pick the byte array overloads.
        assertThrows(RuntimeException.class, () -> new MagicCrypt("private key", 256).encrypt((byte[]) null));
        assertThrows(RuntimeException.class, () -> new MagicCrypt("private key", 256).decrypt((byte[]) null));
    }
}
