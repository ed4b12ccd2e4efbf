/*
 * Reads one length-prefixed encrypted frame from a stream, decrypts it into memory, then hands out
 * little-endian ints, shorts, strings and raw byte runs through a single forward-moving cursor.
 * Each read checks bounds against the decrypted buffer and advances the cursor, so callers must
 * read fields in exactly the order the sender wrote them.
 */
package de.welbetec.android.wpsmo2;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class NetIS {
	private final static boolean LOG = false;

	protected final static String TAG = "NetIS";

	/**
	 * Decrypted payload; all reads and bounds checks use this array's length, not the length
	 * received on the wire.
	 */
	private byte[] buffer;

	/**
	 * Read cursor into buffer; starts at 0 and only ever moves forward.
	 */
	private int offset;

	public NetIS(DataInputStream dis, byte[] key)
			throws IOException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
		// the length prefix arrives in little-endian order
		int length = CryptConnect.swap_endian(dis.readInt());
		byte[] netdata = new byte[length];
		int off = 0;
		int rd = 0;
		// A single read may return fewer bytes than asked, so keep reading until the whole frame
		// is in; a negative count means the stream ended early.
		while (off < length) {
			rd = dis.read(netdata, off, length - off);
			if (rd < 0)
				throw new EOFException("NetIS");
			off += rd;
		}
		// From here on only the decrypted bytes are kept; the raw frame is dropped.
		buffer = CryptConnect.decrypt(netdata, length, key);
	}

	public int read_int() {
		if ((offset + 4) > buffer.length) {
			throw new IndexOutOfBoundsException("NetIS_read_int");
		}
		// Masks strip the sign extension Java applies when promoting bytes, e.g. bytes 0x01 0x02
		// 0x00 0x00 give 0x0201 = 513.
		int value = (buffer[offset + 0] & 0xff)
			| ((buffer[offset + 1] << 8) & 0xff00)
			| ((buffer[offset + 2] << 16) & 0xff0000)
			| ((buffer[offset + 3] << 24) & 0xff000000);
		offset += 4;
		return value;
	}

	public short read_short() {
		if ((offset + 2) > buffer.length) {
			throw new IndexOutOfBoundsException("NetIS_read_short");
		}
		// The cast keeps the sign of the high byte, so bytes 0xFF 0xFF give -1.
		short value = (short) ((buffer[offset + 0] & 0xff)
			| ((buffer[offset + 1] << 8) & 0xff00));
		offset += 2;
		return value;
	}

	public String read_string() throws UnsupportedEncodingException {
		if ((offset + 4) > buffer.length) {
			throw new IndexOutOfBoundsException("NetIS_read_string_length");
		}
		// Same little-endian decoding as read_int, inlined for the string's length prefix.
		int len = (buffer[offset + 0] & 0xff)
			| ((buffer[offset + 1] << 8) & 0xff00)
			| ((buffer[offset + 2] << 16) & 0xff0000)
			| ((buffer[offset + 3] << 24) & 0xff000000);
		offset += 4;
		if ((offset + len) > buffer.length) {
			throw new IndexOutOfBoundsException("NetIS_read_string");
		}
		// the stored length includes a trailing terminator byte
		String s = new String(buffer, offset, len - 1, "UTF-8");
		// The cursor advances by the full stored length, so the terminator byte is skipped as
		// well.
		offset += len;
		return s;
	}

	/**
	 * Copies len bytes from the cursor to o without closing or flushing it; the bounds check fails
	 * before anything is written.
	 */
	public void read_to_file(OutputStream o, int len) throws IOException {
		if ((offset + len) > buffer.length) {
			throw new IndexOutOfBoundsException("NetIS_read_to_file_length");
		}
		o.write(buffer, offset, len);
		offset += len;
	}

}
