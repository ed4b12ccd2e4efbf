/*
 * Holds the device identity and key that the app shares, and converts between wire and stored
 * forms. swap_endian turns the big-endian ints of DataOutputStream into little-endian ones.
 * decrypt takes the IV from the first 16 bytes of a buffer. key_store saves device_uuid and
 * secret_key, as hex, to the default preferences that Connect later reads.
 */
package de.welbetec.android.wpsmo2;

import android.content.Context;
import android.preference.PreferenceManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptConnect {

	public static final String null_uuid = "00000000-0000-0000-0000-000000000000";

	public static String device_uuid = null_uuid;

	public static byte[] secret_key = new byte[0];

	public static int swap_endian(int i) {
		return Integer.reverseBytes(i);
	}

	public static byte[] decrypt(byte[] data, int length, byte[] key)
			throws NoSuchPaddingException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
			InvalidKeyException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(data, 0, 16));
		// length counts the IV too, so the ciphertext runs from byte 16 up to length.
		return cipher.doFinal(data, 16, length - 16);
	}

	public static byte[] hexToBytes(String hex) {
		// An odd trailing character is dropped, and a non-hex pair throws NumberFormatException.
		// Example: "0aff" gives bytes 10 and -1.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static void key_store(Context context) {
		StringBuilder hex = new StringBuilder();
		// Negative bytes still format as two digits, so the string reads back correctly through
		// hexToBytes.
		for (byte b : secret_key)
			hex.append(String.format("%02x", b));
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("UUID", device_uuid).putString("RSAKEY", hex.toString()).apply();
	}
}
