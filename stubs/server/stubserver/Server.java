// Stand-in for the vendor's server (not the real one) and for the two internet probes the app makes
// (telegram.org, google.com). JDK only: com.sun.net.httpserver over HTTP and HTTPS on 127.0.0.1.
// Every answer comes from the data files (stubs/server/data, -Dstubs.data) and from what the server
// stored in its state dir (target/server-state, -Dstubs.state, or the argument of start); the HTTPS
// certificate is read from -Dstubs.keystore (default target/stubs.jks, password changeit, made by stubs/certs).
// Alone: java -cp <classes> stubserver.Server [http-port https-port]   (defaults 80 443)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
	private static final Charset CP1251 = Charset.forName("windows-1251");
	private static HttpServer http, https;
	private static ExecutorService pool;
	private static File data, state;

	private Server() {
	}

	public static void main(String[] args) throws Exception {
		int h = args.length > 0 ? Integer.parseInt(args[0]) : 80, s = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		start(h, s, new File(System.getProperty("stubs.state", "target/server-state")));
		System.out.println("Server stand-in: http 127.0.0.1:" + h + ", https 127.0.0.1:" + s + ", data " + data + ", state " + state);
	}

	/** Starts both listeners on 127.0.0.1 (a port of 0 or less leaves that one off). */
	public static synchronized void start(int httpPort, int httpsPort, File stateDir) throws Exception {
		stop();
		data = new File(System.getProperty("stubs.data", "stubs/server/data")).getAbsoluteFile();
		state = stateDir.getAbsoluteFile();
		state.mkdirs();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "server-stand-in");
			t.setDaemon(true);
			return t;
		});
		if (httpPort > 0) {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
			http.createContext("/", Server::handle);
			http.setExecutor(pool);
			http.start();
		}
		if (httpsPort > 0) {
			File ks = new File(System.getProperty("stubs.keystore", "target/stubs.jks"));
			char[] pass = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(ks, pass), pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer srv = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
			srv.setHttpsConfigurator(new HttpsConfigurator(ssl));
			srv.createContext("/", Server::handle);
			srv.setExecutor(pool);
			srv.start();
			https = srv;
		}
	}

	public static synchronized void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (pool != null) pool.shutdownNow();
		http = https = null;
		pool = null;
	}

	/** Queues a message for im.php (device code, or * for every device). */
	public static synchronized void queueMessage(String code, String text) throws IOException {
		Csv.append(new File(state, "messages.csv"), code, Csv.now(), text);
	}

	/** The lines the server stored in state/NAME.csv (coords, gps, errors, licence, firebase, documents...). */
	public static synchronized List<String[]> records(String name) throws IOException {
		return Csv.read(new File(state, name + ".csv"));
	}

	/** The server's stock of a product over all warehouses, after the documents it received. */
	public static synchronized double stock(String tcod) throws IOException {
		double sum = 0;
		for (double q : new Sync(data, state).stock().getOrDefault(tcod, Map.of()).values()) sum += q;
		return sum;
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			Object[] reply;
			synchronized (Server.class) {
				reply = route(ex, method, path, form(ex, body), body);
			}
			code = (Integer) reply[0];
			String type = (String) reply[1];
			byte[] out = reply[2] instanceof byte[] ? (byte[]) reply[2] : ((String) reply[2]).getBytes(type.endsWith("1251") ? CP1251 : StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			if (method.equals("HEAD")) {
				if (out.length > 0) ex.getResponseHeaders().set("Content-Length", String.valueOf(out.length));
				ex.sendResponseHeaders(code, -1);
			} else {
				ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
			}
		} catch (Throwable t) { // a fault of the server's own data: HTTP 500 with its message
			code = 500;
			byte[] msg = ("Ошибка сервера: " + t).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(500, msg.length);
			ex.getResponseBody().write(msg);
		} finally {
			ex.close();
			try {
				Csv.append(new File(state, "access.csv"), Csv.now(), ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Host"),
						ex.getRequestURI(), code);
			} catch (IOException ignored) {
			}
		}
	}

	/** {status, content type, String or byte[]}. */
	private static Object[] route(HttpExchange ex, String method, String path, Map<String, String> f, byte[] body) throws Exception {
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(new File(data, "server.properties").toPath())) {
			props.load(in);
		}
		String code = f.getOrDefault("code", "");
		boolean post = method.equals("POST");
		if (path.startsWith("/ex/images/") || path.equals("/ex/viewimage.php")) {
			String db = path.equals("/ex/viewimage.php") ? f.getOrDefault("db", "1") : path.split("/")[3];
			String name = path.equals("/ex/viewimage.php") ? f.getOrDefault("tcod", "") + ".jpg" : path.substring(path.lastIndexOf('/') + 1);
			byte[] img = image(db, name);
			return img == null ? reply(404, "Нет изображения") : new Object[] {200, "image/jpeg", img};
		}
		if (path.equals("/files/grismobileagent.apk")) return new Object[] {200, "application/vnd.android.package-archive", apk(props)};
		if (method.equals("HEAD")) return reply(200, ""); // reachability probes: every path of every host
		if (post && (path.equals("/android_clients/") || path.equals("/android_clients"))) {
			// licence check: this stand-in never registers anyone; line 2 is the newest version
			Csv.append(new File(state, "licence.csv"), Csv.now(), code, f.get("imei"), f.get("ver"));
			return reply(200, "unregistered\n" + props.getProperty("version", ""));
		}
		if (post && (path.endsWith("/request.php") || path.equals("/android_clients/exchange/index.php") || path.startsWith("/cgi-bin/"))) {
			String req = f.get("data");
			if (req == null || !req.contains("[sys_const]")) return reply(400, "Нет данных синхронизации");
			return new Object[] {200, "text/plain; charset=windows-1251", new Sync(data, state).handle(req)};
		}
		if (path.equals("/android_clients/coords.php")) {
			for (String line : f.getOrDefault("coords", "").split("\r?\n"))
				if (!line.trim().isEmpty()) Csv.append(new File(state, "coords.csv"), Csv.now(), code, line.trim());
			return reply(200, "OK");
		}
		if (path.equals("/android_clients/im.php")) return reply(200, messages(code));
		if (path.equals("/android_clients/exchange/target.php"))
			return reply(200, new Targets(data, state, props).handle(f.getOrDefault("a", ""), code, f.getOrDefault("data", "")));
		if (path.equals("/ex/getip.php")) return reply(200, props.getProperty("sync_host", ""));
		if (path.equals("/ex/check.php")) return reply(200, "OK");
		if (path.equals("/ex/getimagelist.php")) {
			String db = f.getOrDefault("db", "1"), base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
			StringBuilder sb = new StringBuilder();
			for (String name : images(db))
				sb.append(base).append("/ex/images/").append(db).append('/').append(name).append(db.equals("1") ? "" : ";p=__db-" + db + "__").append('\n');
			return reply(200, sb.toString());
		}
		if (post && path.equals("/ex/putimage.php")) {
			String name = f.getOrDefault("name", ""), db = f.getOrDefault("path", "").replaceAll("\\D", "");
			if (!name.matches("[\\w.-]+\\.jpg")) return reply(400, "0");
			File to = new File(state, "images/" + (db.isEmpty() ? "1" : db) + "/" + name);
			to.getParentFile().mkdirs();
			Files.write(to.toPath(), body);
			Csv.append(new File(state, "uploads.csv"), Csv.now(), code, to.getParentFile().getName(), name, body.length);
			return reply(200, "1");
		}
		if (post && path.equals("/control/set.php")) {
			Csv.append(new File(state, "gps.csv"), Csv.now(), code, f.get("lat"), f.get("lon"), f.get("speed"), f.get("provider"),
					f.get("acc"), f.get("date"), f.get("dop_info"));
			return reply(200, "OK");
		}
		if (post && path.contains("error")) { // error reports (ExceptionHandler.sendError)
			List<Object> row = new ArrayList<>(List.of(Csv.now(), path));
			for (Map.Entry<String, String> e : f.entrySet()) row.add(e.getKey() + "=" + e.getValue());
			Csv.append(new File(state, "errors.csv"), row.toArray());
			return reply(200, "OK");
		}
		return reply(404, "Не найдено: " + path);
	}

	private static Object[] reply(int code, String text) {
		return new Object[] {code, "text/plain; charset=UTF-8", text};
	}

	/** "OK^date|text^..." of the messages not yet given to this device; "" when there are none. */
	private static String messages(String code) throws IOException {
		File sent = new File(state, "messages-sent.csv");
		Set<String> done = new HashSet<>();
		for (String[] r : Csv.read(sent)) done.add(r[0] + "|" + r[1]);
		List<String[]> all = new ArrayList<>(Csv.data(data, "messages.csv"));
		int fromData = all.size();
		all.addAll(Csv.read(new File(state, "messages.csv")));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < all.size(); i++) {
			String[] m = all.get(i);
			String id = (i < fromData ? "data:" : "queue:") + (i < fromData ? i : i - fromData);
			if (!(m[0].equals("*") || m[0].equals(code)) || done.contains(code + "|" + id)) continue;
			sb.append('^').append(m[1]).append('|').append(m[2].replace('^', ' ').replace('|', '/').replace('\n', ' '));
			Csv.append(sent, code, id, Csv.now());
		}
		return sb.length() == 0 ? "" : "OK" + sb;
	}

	/** The pictures of a base: uploaded ones and the data's (drawn as small solid JPEGs). */
	private static List<String> images(String db) throws IOException {
		Set<String> names = new TreeSet<>();
		for (String[] r : Csv.data(data, "images.csv")) names.add(r[0] + ".jpg");
		String[] up = new File(state, "images/" + db).list();
		if (up != null) names.addAll(List.of(up));
		return new ArrayList<>(names);
	}

	private static byte[] image(String db, String name) throws IOException {
		if (!db.matches("\\d+") || !name.matches("[\\w.-]+")) return null;
		File up = new File(state, "images/" + db + "/" + name);
		if (up.isFile()) return Files.readAllBytes(up.toPath());
		for (String[] r : Csv.data(data, "images.csv")) {
			if (!(r[0] + ".jpg").equals(name)) continue;
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			Color c = new Color(Integer.parseInt(r[1], 16));
			g.setColor(c);
			g.fillRect(0, 0, 64, 64);
			g.setColor(c.darker());
			g.fillRect(16, 16, 32, 32);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		}
		return null;
	}

	/** The "update": a small archive naming the newest version. */
	private static byte[] apk(Properties props) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			ZipEntry e = new ZipEntry("version.txt");
			e.setTime(0);
			zip.putNextEntry(e);
			zip.write(("grismobileagent " + props.getProperty("version", "") + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	/** Query string plus the form fields (multipart/form-data, each part in its own charset, or urlencoded). */
	static Map<String, String> form(HttpExchange ex, byte[] body) {
		Map<String, String> f = new LinkedHashMap<>();
		urlencoded(ex.getRequestURI().getRawQuery(), f);
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (ct.startsWith("multipart/form-data") && b.find()) {
			byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			byte[] all = new byte[body.length + 2];
			all[0] = '\r';
			all[1] = '\n';
			System.arraycopy(body, 0, all, 2, body.length);
			int at = indexOf(all, delim, 0);
			while (at >= 0 && at + delim.length < all.length && all[at + delim.length] != '-') {
				int head = at + delim.length + 2, sep = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
				int end = sep < 0 ? -1 : indexOf(all, delim, sep + 4);
				if (end < 0) break;
				String h = new String(all, head, sep - head, StandardCharsets.ISO_8859_1);
				Matcher n = Pattern.compile("(?i)name=\"([^\"]*)\"").matcher(h), cs = Pattern.compile("(?i)charset=\"?([\\w-]+)").matcher(h);
				if (n.find()) f.put(n.group(1), new String(all, sep + 4, end - sep - 4, cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8));
				at = end;
			}
		} else if (ct.startsWith("application/x-www-form-urlencoded")) {
			urlencoded(new String(body, StandardCharsets.ISO_8859_1), f);
		}
		return f;
	}

	private static void urlencoded(String s, Map<String, String> f) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			String[] p = kv.split("=", 2);
			if (!p[0].isEmpty()) f.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static int indexOf(byte[] a, byte[] x, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= a.length - x.length; i++) {
			for (int j = 0; j < x.length; j++) if (a[i + j] != x[j]) continue outer;
			return i;
		}
		return -1;
	}
}
