/* Stand-in for the CCMS service: answers requests 200, 202 and 203 as ../shared/DESIGN.md sets out,
 * from ccms.txt. Run from the project's root: java stubs/CcmsServer.java */
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;

public class CcmsServer {
	static final Map<String, List<String[]>> data = new HashMap<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Path.of("stubs/ccms.txt"))) {
			String[] f = line.split("\\|", -1);
			if (!line.startsWith("#"))
				data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
		}
		try (ServerSocket server = new ServerSocket(9505, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("CCMS stand-in listening on port 9505");
			while (true)
				try (Socket sock = server.accept()) {
					answer(new DataInputStream(sock.getInputStream()), new DataOutputStream(sock.getOutputStream()));
				} catch (Exception e) {
					System.out.println("request failed: " + e);
				}
		}
	}

	static void answer(DataInputStream in, DataOutputStream out) throws Exception {
		int app = readInt(in);
		String uuid = readString(in), text = "";
		int cmd = readInt(in), status = 0;
		String[] dev = data.get("device").stream().filter(d -> d[1].equals(uuid)).findAny().orElse(null);
		if (app != 0x10200 || dev == null) {
			System.out.println("unknown device " + uuid + ": socket closed");
			return;
		}
		if (cmd == 203) {
			System.out.println("application from " + uuid + ": " + readString(in) + ", " + readString(in) + ", " + readString(in));
		} else if (dev[3].isEmpty()) {
			status = 1;
			text = "No customers are released for this device.";
		} else {
			StringJoiner list = new StringJoiner(",", "[", "]");
			for (String cust : dev[3].split(","))
				list.add(cmd == 200 ? quote(cust) : "{\"customer\":" + quote(cust) + ",\"devices\":" + devices(cust) + "}");
			text = cmd == 200 ? list.toString() : "{\"mv4\":" + list + "}";
		}
		byte[] str = text.getBytes("UTF-8"), iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(dev[2]), "AES"), new IvParameterSpec(iv));
		byte[] crypt = cipher.doFinal(ByteBuffer.allocate(9 + str.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(status).putInt(str.length + 1).put(str).array());
		out.writeInt(Integer.reverseBytes(16 + crypt.length));
		out.write(iv);
		out.write(crypt);
	}

	static String devices(String cust) {
		StringJoiner devs = new StringJoiner(",", "[", "]");
		data.getOrDefault(cust, List.of()).forEach(d -> devs.add(device(d)));
		return devs.toString();
	}

	static String device(String[] d) {
		int calls = 0, errors = 0;
		StringJoiner days = new StringJoiner(",", "[", "]");
		for (String day : d[2].split(" ")) {
			String[] ce = day.split("/");
			int c = Integer.parseInt(ce[0]), e = Integer.parseInt(ce[1]);
			calls += c;
			errors += e;
			days.add(e > 0 ? "2" : c > 0 ? "1" : "0");
		}
		return "{\"name\":" + quote(d[1]) + ",\"calls\":" + calls + ",\"errors\":" + errors + ",\"days\":" + days + "}";
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static int readInt(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[readInt(in)];
		in.readFully(b);
		return new String(b, 0, b.length - 1, "UTF-8");
	}
}
