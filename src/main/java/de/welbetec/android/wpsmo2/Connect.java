/*
 * Performs one request over a TCP socket as a Runnable and posts the outcome to the activity's
 * handler. run raises the shared busy count and sends the app id, the stored UUID and the command
 * as little-endian length-prefixed fields; command 203 also sends three strings. It then reads a
 * status and a text through NetIS with the stored key and maps them to a handler message. Any
 * exception becomes SHOW_ERROR, and the busy count is lowered before the message is sent.
 */
package de.welbetec.android.wpsmo2;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

/** One request of the CCMS service; its answer or failure goes to WpsMO2.mHandler. */
public class Connect implements Runnable {

	private final WpsMO2 act;

	private final int cmd;

	/**
	 * Read only for command 203; a null value there ends in the connection error message.
	 */
	public String comp, name, email;

	public Connect(WpsMO2 act, int cmd) {
		this.act = act;
		this.cmd = cmd;
	}

	@Override
	public void run() {
		Message msg;
		WpsMO2.hourglass.busy(true);
		// try-with-resources closes the socket on every path, failures included.
		try (Socket sock = new Socket()) {
			SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(act);
			// The same TIMEOUT bounds both the connect and each later blocking read.
			sock.connect(new InetSocketAddress(WpsMO2.URL, WpsMO2.PORT), WpsMO2.TIMEOUT);
			sock.setSoTimeout(WpsMO2.TIMEOUT);
			DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
			dos.writeInt(CryptConnect.swap_endian(WpsMO2.CCMS_APPID_WPS));
			write_string(dos, shp.getString("UUID", CryptConnect.null_uuid));
			dos.writeInt(CryptConnect.swap_endian(cmd));
			if (cmd == 203) {
				write_string(dos, comp);
				write_string(dos, name);
				write_string(dos, email);
			}
			NetIS nis = new NetIS(new DataInputStream(sock.getInputStream()),
					CryptConnect.hexToBytes(shp.getString("RSAKEY", "")));
			int status = nis.read_int();
			String text = nis.read_string();
			// A nonzero status shows the returned text as the error. Command 200 expects a JSON
			// array and 202 a JSON object; a parse failure falls into the catch below.
			if (status != 0)
				msg = act.mHandler.obtainMessage(WpsMO2.SHOW_ERROR, text);
			else if (cmd == 200)
				msg = act.mHandler.obtainMessage(WpsMO2.UPDATE_CUSTOMER, new JSONArray(text));
			else if (cmd == 202)
				msg = act.mHandler.obtainMessage(WpsMO2.UPDATE_BLOCKS, new JSONObject(text));
			else
				msg = act.mHandler.obtainMessage(WpsMO2.SHOW_SUCCESS);
		} catch (Exception e) {
			msg = act.mHandler.obtainMessage(WpsMO2.SHOW_ERROR, act.getString(R.string.connerr, e.toString()));
		}
		// Lowered after the try, so the dialog's count stays balanced whether the request
		// succeeded or threw.
		WpsMO2.hourglass.busy(false);
		act.mHandler.sendMessage(msg);
	}

	/**
	 * Writes the UTF-8 length plus one, then the bytes and a terminating zero. Example: "abc"
	 * sends the length 4, then three bytes and a 0.
	 */
	private static void write_string(DataOutputStream dos, String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		dos.writeInt(CryptConnect.swap_endian(b.length + 1));
		dos.write(b);
		dos.write(0);
	}
}
