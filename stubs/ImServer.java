/*
 * Stand-in for the IM server that the SDK talks to; it is not the real server. JDK only.
 * HTTP: GET /ClientAPI/gettime, POST /ClientAPI/checkuserpwd, POST /ClientAPI/uploadfile (with the
 * login's session cookie), GET /files/<name>. MQTT 3.1/3.1.1 subset: CONNECT checked against the
 * user's current session id (CONNACK 4 otherwise), takeover of an older connection with the same
 * client id, server-side subscriptions to u/m/<prefix><identification>/# and g/m/<group>/#,
 * PUBLISH (PUBACK for QoS 1) forwarded to the other matching connections, PINGREQ, DISCONNECT.
 *
 * java stubs/ImServer.java [httpPort 8080] [mqttPort 1883] [usersFile stubs/users.txt] [filesDir]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ImServer {
	static class User {
		String account, password, identification, userid, prefix, firstname;
		int state;
		List<String> groups = new ArrayList<>();
		volatile String sessionId;
	}

	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Connection> connections = new ConcurrentHashMap<>();
	private final Path filesDir;
	private final HttpServer http;
	private final ServerSocket mqtt;
	private final SecureRandom random = new SecureRandom();

	public ImServer(int httpPort, int mqttPort, Path usersFile, Path filesDir) throws IOException {
		for (String line : Files.readAllLines(usersFile)) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 8 || f[0].startsWith("#")) {
				continue;
			}
			User u = new User();
			u.account = f[0];
			u.password = f[1];
			u.identification = f[2];
			u.userid = f[3];
			u.prefix = f[4];
			u.firstname = f[5];
			u.state = Integer.parseInt(f[6]);
			for (String g : f[7].split(",")) {
				if (!g.equals("-")) {
					u.groups.add(g);
				}
			}
			users.put(u.account.toLowerCase(), u);
		}
		this.filesDir = Files.createDirectories(filesDir);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/ClientAPI/gettime", ex -> reply(ex, 200, "{\"result\":0,\"time\":" + System.currentTimeMillis() / 1000 + "}"));
		http.createContext("/ClientAPI/checkuserpwd", this::checkUserPwd);
		http.createContext("/ClientAPI/uploadfile", this::uploadFile);
		http.createContext("/files/", this::serveFile);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		mqtt = new ServerSocket();
		mqtt.bind(new InetSocketAddress("127.0.0.1", mqttPort));
	}

	public void start() {
		http.start();
		Thread accept = new Thread(() -> {
			while (!mqtt.isClosed()) {
				try {
					Socket s = mqtt.accept();
					Thread t = new Thread(() -> new Connection(s).run(), "mqtt-connection");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "mqtt-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException {
		http.stop(0);
		mqtt.close();
		for (Connection c : connections.values()) {
			c.close();
		}
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int mqttPort() {
		return mqtt.getLocalPort();
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private void checkUserPwd(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String account = form.getOrDefault("account", "");
		User u = users.get(account.toLowerCase());
		int result = u == null ? 6
				: !md5(md5(u.password) + md5(account.toLowerCase())).equals(form.get("userpwd")) ? 5
				: u.state == 1 ? 1 : u.state == 2 ? 2 : 0;
		if (result != 0) {
			reply(ex, 200, "{\"result\":" + result + "}");
			return;
		}
		byte[] id = new byte[16];
		random.nextBytes(id);
		StringBuilder session = new StringBuilder();
		for (byte b : id) {
			session.append(String.format("%02x", b & 0xff));
		}
		u.sessionId = session.toString();
		ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + u.sessionId + "; Path=/");
		reply(ex, 200, "{\"result\":0,\"identification\":" + quote(u.identification) + ",\"userid\":" + u.userid
				+ ",\"prefix\":" + quote(u.prefix) + ",\"firstname\":" + quote(u.firstname) + ",\"sessionid\":" + quote(u.sessionId) + "}");
	}

	private boolean hasSession(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String cookie : header.split(";")) {
				String c = cookie.trim();
				if (c.startsWith("sessionid=")) {
					String sid = c.substring("sessionid=".length());
					for (User u : users.values()) {
						if (sid.equals(u.sessionId)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void uploadFile(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		if (!hasSession(ex)) {
			reply(ex, 200, "-2");
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			reply(ex, 200, "0");
			return;
		}
		byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delim = new String(delimiter, StandardCharsets.ISO_8859_1);
		for (int start = text.indexOf(delim); start >= 0; ) {
			int next = text.indexOf(delim, start + delim.length());
			if (next < 0) {
				break;
			}
			String part = text.substring(start + delim.length(), next);
			int headersEnd = part.indexOf("\r\n\r\n");
			String headers = headersEnd < 0 ? "" : part.substring(0, headersEnd);
			if (headers.contains("name=\"file\"")) {
				String content = part.substring(headersEnd + 4, part.length() - 2);
				String original = "file";
				int fn = headers.indexOf("filename=\"");
				if (fn >= 0) {
					original = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
				}
				String stored = UUID.randomUUID() + "_" + Paths.get(original).getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
				try {
					Files.write(filesDir.resolve(stored), content.getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
					reply(ex, 200, "0");
					return;
				}
				reply(ex, 200, "/files/" + stored);
				return;
			}
			start = next;
		}
		reply(ex, 200, "0");
	}

	private void serveFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		Path file = filesDir.resolve(name).normalize();
		if (name.isEmpty() || name.contains("/") || !file.startsWith(filesDir) || !Files.isRegularFile(file)) {
			reply(ex, 404, "");
			return;
		}
		reply(ex, 200, Files.readAllBytes(file));
	}

	static boolean matches(String filter, String topic) {
		String[] f = filter.split("/", -1), t = topic.split("/", -1);
		for (int i = 0; i < f.length; i++) {
			if (f[i].equals("#")) {
				return true;
			}
			if (i >= t.length || !(f[i].equals("+") || f[i].equals(t[i]))) {
				return false;
			}
		}
		return f.length == t.length;
	}

	/** One MQTT client connection. */
	class Connection {
		private final Socket socket;
		private OutputStream out;
		private String clientId;
		private final List<String> subscriptions = new ArrayList<>();

		Connection(Socket socket) {
			this.socket = socket;
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		synchronized void send(int header, byte[] body) throws IOException {
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			packet.write(header);
			int len = body.length;
			do {
				int digit = len % 128;
				len /= 128;
				packet.write(len > 0 ? digit | 0x80 : digit);
			} while (len > 0);
			packet.write(body);
			out.write(packet.toByteArray());
			out.flush();
		}

		void run() {
			try (Socket s = socket) {
				out = s.getOutputStream();
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					int header = in.read();
					if (header < 0) {
						return;
					}
					int len = 0;
					for (int mult = 1, digit; ; mult *= 128) {
						digit = in.readUnsignedByte();
						len += (digit & 0x7f) * mult;
						if ((digit & 0x80) == 0) {
							break;
						}
					}
					byte[] body = new byte[len];
					in.readFully(body);
					DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(body));
					int type = header >> 4;
					if (clientId == null && type != 1) {
						return;
					}
					// Only CONNECT, PUBLISH, PINGREQ and DISCONNECT are acted on. SUBSCRIBE,
					// UNSUBSCRIBE and any PUBACK from the client are read and dropped with no
					// reply, unlike an MQTT broker, which must answer SUBSCRIBE with SUBACK and
					// UNSUBSCRIBE with UNSUBACK.
					if (type == 1 && !connect(p)) {
						return;
					} else if (type == 3) {
						publish(header, body, p);
					} else if (type == 12) {
						send(0xD0, new byte[0]);
					} else if (type == 14) {
						return;
					}
				}
			} catch (IOException ignored) {
			} finally {
				if (clientId != null) {
					connections.remove(clientId, this);
				}
			}
		}

		private boolean connect(DataInputStream p) throws IOException {
			// The protocol name and level are read but not checked, and the keep-alive is ignored.
			// An MQTT broker, by contrast, refuses an unsupported level and drops a client that
			// stays silent for one and a half keep-alive periods.
			p.readUTF();
			p.readUnsignedByte();
			int flags = p.readUnsignedByte();
			p.readUnsignedShort();
			String id = p.readUTF();
			// A will message is read past and discarded, whereas a broker would publish it when
			// the connection ends without a DISCONNECT.
			if ((flags & 0x04) != 0) {
				p.readUTF();
				p.readFully(new byte[p.readUnsignedShort()]);
			}
			String name = (flags & 0x80) != 0 ? p.readUTF() : null;
			String password = null;
			if ((flags & 0x40) != 0) {
				byte[] bytes = new byte[p.readUnsignedShort()];
				p.readFully(bytes);
				password = new String(bytes, StandardCharsets.UTF_8);
			}
			User user = null;
			for (User u : users.values()) {
				if (u.identification.equals(name) && u.identification.equals(id)) {
					user = u;
				}
			}
			if (user == null || user.sessionId == null || !user.sessionId.equals(password)) {
				send(0x20, new byte[] {0, 4});
				return false;
			}
			clientId = id;
			subscriptions.add("u/m/" + user.prefix + user.identification + "/#");
			for (String g : user.groups) {
				subscriptions.add("g/m/" + g + "/#");
			}
			Connection older = connections.put(id, this);
			if (older != null) {
				older.close();
			}
			send(0x20, new byte[] {0, 0});
			return true;
		}

		private void publish(int header, byte[] body, DataInputStream p) throws IOException {
			int qos = (header >> 1) & 3;
			String topic = p.readUTF();
			int topicEnd = 2 + topic.getBytes(StandardCharsets.UTF_8).length;
			int payloadStart = topicEnd;
			if (qos > 0) {
				int packetId = p.readUnsignedShort();
				payloadStart += 2;
				send(0x40, new byte[] {(byte) (packetId >> 8), (byte) packetId});
			}
			ByteArrayOutputStream forward = new ByteArrayOutputStream();
			forward.write(body, 0, topicEnd);
			forward.write(body, payloadStart, body.length - payloadStart);
			for (Connection c : connections.values()) {
				if (c == this) {
					continue;
				}
				for (String filter : c.subscriptions) {
					if (matches(filter, topic)) {
						try {
							// Every copy goes out at QoS 0, with the retain flag clear and no
							// packet id, whatever QoS the publisher used. A broker instead
							// delivers at the publish QoS, capped by the subscription's.
							c.send(0x30, forward.toByteArray());
						} catch (IOException e) {
							c.close();
						}
						break;
					}
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int mqttPort = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
		Path usersFile = Paths.get(args.length > 2 ? args[2] : "stubs/users.txt");
		Path filesDir = Paths.get(args.length > 3 ? args[3] : System.getProperty("java.io.tmpdir"), args.length > 3 ? "" : "imserver-files");
		ImServer server = new ImServer(httpPort, mqttPort, usersFile, filesDir.toAbsolutePath());
		server.start();
		System.out.println("IM server stand-in: http://127.0.0.1:" + server.httpPort() + " mqtt 127.0.0.1:" + server.mqttPort());
	}
}
