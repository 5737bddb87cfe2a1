package org.ralmeza.magiccrypt.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstract class for encrypting or decrypting data.
 * 
 * 用以加密或解密資料的抽像類別。
 * 
 */
abstract public class Crypt {

	/**
	 * Each read moves at most this many bytes. For example, 10000 input bytes take three reads:
	 * 4096, 4096 and 1808.
	 */
	public static final int BUFFER_SIZE = 4096;
	
	/**
	 * In CipherCrpyt, onStarted is called once before any data is read. onRunning is called after
	 * every read, including zero-byte reads. onFinished is called once, after both streams are
	 * closed. All three run on the caller's thread.
	 */
	public static interface CryptListener {
		
		/**
		 * When the process has started, the method will run and goes the input length.
		 * 
		 * 當執行開始時，會執行此方法，並傳入輸入資料的長度。
		 * 
		 * @param inputLength
		 *            The input data length.<br/>
		 *            輸入資料的長度。
		 */
		void onStarted(long inputLength);
		
		/**
		 * When the program is running, the method will run and go the current process and the input length.
		 * <p>
		 * If you don't know the input length, it will be -1.
		 * </p>
		 * <p>
		 * Return true to continue, and return false to break.
		 * </p>
		 * 
		 * <p>
		 * 當執行進行中，會執行此方法，並傳入已經過的資料長度和輸入資料的長度。
		 * </p>
		 * <p>
		 * 若不知道輸入資料的長度，其長度會以-1傳入。
		 * </p>
		 * <p>
		 * 回傳true表示繼續，回傳false表示中斷。
		 * </p>
		 * 
		 * @param currentProcessLength
		 *            The current process data length.<br/>
		 *            已經過的資料長度。
		 * @param inputLength
		 *            The input data length.<br/>
		 *            輸入資料的長度。
		 * @return true is continue, and false is to break.<br/>
		 *         true表示繼續，回傳false表示中斷。
		 */
		boolean onRunning(long currentProcessLength, long inputLength);
		
		/**
		 * When the program is end, the method will run and go the current process and the input length.
		 * 
		 * 當執行結束，會執行此方法，並傳入已經過的資料長度和輸入資料的長度。
		 * 
		 * @param currentProcessLength
		 *            The current process data length.<br/>
		 *            已經過的資料長度。
		 * @param inputLength
		 *            The input data length.<br/>
		 *            輸入資料的長度。
		 */
		void onFinished(long currentProcessLength, long inputLength);
	}
	
	/**
	 * Encrypt bytes.
	 * 
	 * 加密位元組資料。
	 * 
	 * @param data
	 *            Bytes.<br/>
	 *            位元組資料。
	 * @return Encrypted bytes.<br/>
	 *         加密後的位元組資料。
	 */
	public byte[] encrypt(final byte[] data) {
		// A null listener means no progress is reported.
		return encrypt(data, null);
	}

	/**
	 * Encrypt bytes.
	 * 
	 * 加密位元組資料。
	 * 
	 * @param data
	 *            Bytes.<br/>
	 *            位元組資料。
	 * @param listener
	 *            Processing status update.<br/>
	 *            執行進度回報。
	 * @return Encrypted bytes.<br/>
	 *         加密後的位元組資料。
	 */
	public byte[] encrypt(final byte[] data, final CryptListener listener) {
		// The byte-array form wraps the stream form. out is read only after the stream form
		// returns, and by then the final cipher block has been written. Every exception is
		// rewrapped as a RuntimeException that carries only the message. A null data array also
		// ends this way, because ByteArrayInputStream rejects null.
		try (final ByteArrayInputStream in = new ByteArrayInputStream(data); final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			encrypt(in, out, listener);
			return out.toByteArray();
		} catch (final Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Decrypt bytes.
	 * 
	 * 解密位元組資料。
	 * 
	 * @param data
	 *            Bytes.<br/>
	 *            位元組資料。
	 * @return Decrypted bytes.<br/>
	 *         解密後的位元組資料。
	 */
	public byte[] decrypt(final byte[] data) {
		return decrypt(data, null);
	}

	/**
	 * Decrypt bytes.
	 * 
	 * 解密位元組資料。
	 * 
	 * @param data
	 *            Bytes.<br/>
	 *            位元組資料。
	 * @param listener
	 *            Processing status update.<br/>
	 *            執行進度回報。
	 * @return Decrypted bytes.<br/>
	 *         解密後的位元組資料。
	 */
	public byte[] decrypt(final byte[] data, final CryptListener listener) {
		// This mirrors encrypt. An empty array gives an available() of 0, so the listener sees an
		// input length of 0.
		try (final ByteArrayInputStream in = new ByteArrayInputStream(data); final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			decrypt(in, out, listener);
			return out.toByteArray();
		} catch (final Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Encrypt data of an InputStream.
	 * 
	 * 加密InputStream的資料。
	 * 
	 * @param inputData
	 *            InputStream.<br/>
	 *            InputStream.
	 * @param outputData
	 *            Encrypted data from an InputStream will be output to this OutputStream.<br/>
	 *            Encrypted資料將從此OutputStream輸出。
	 * @throws IOException
	 */
	public void encrypt(final InputStream inputData, final OutputStream outputData) throws IOException {
		// Same as the three-argument form with no progress reporting. Both streams end up closed
		// by the implementation in CipherCrpyt.
		encrypt(inputData, outputData, null);
	}

	/**
	 * Decrypt data of an InputStream
	 * 
	 * 解密InputStream的資料。
	 * 
	 * @param inputData
	 *            InputStream.<br/>
	 *            InputStream.
	 * @param outputData
	 *            Decrypted data from an InputStream will be output to this OutputStream.<br/>
	 *            Decrypted資料將從此OutputStream輸出。
	 * @throws IOException
	 */
	public void decrypt(final InputStream inputData, final OutputStream outputData) throws IOException {
		// Same as the three-argument form with no progress reporting.
		decrypt(inputData, outputData, null);
	}

	/**
	 * Encrypt data of an InputStream.
	 * 
	 * 加密InputStream的資料。
	 * 
	 * @param inputData
	 *            InputStream.<br/>
	 *            InputStream.
	 * @param outputData
	 *            Encrypted data from an InputStream will be output to this OutputStream.<br/>
	 *            Encrypted資料將從此OutputStream輸出。
	 * @param listener
	 *            Processing status update.<br/>
	 *            執行進度回報。
	 * @throws IOException
	 */
	abstract public void encrypt(final InputStream inputData, final OutputStream outputData, final CryptListener listener) throws IOException;

	/**
	 * Decrypt data of an InputStream.
	 * 
	 * 解密InputStream的資料。
	 * 
	 * @param inputData
	 *            InputStream.<br/>
	 *            InputStream.
	 * @param outputData
	 *            Decrypted data from an InputStream will be output to this OutputStream.<br/>
	 *            Decrypted資料將從此OutputStream輸出。
	 * @param listener
	 *            Processing status update.<br/>
	 *            執行進度回報。
	 * @throws IOException
	 */
	abstract public void decrypt(final InputStream inputData, final OutputStream outputData, final CryptListener listener) throws IOException;
}
