/*
 * Stand-in for the servers the three libraries talk to, served on 127.0.0.1 port 80 (stubs/hosts
 * maps their host names here):
 * - the tracking server (tracking.example, staging.tracking.example): BILib's track and GCM paths;
 * - the ad server (api.adserver.example): activation, process, impression and duration reports,
 *   ads for the ad units it serves, their images, pages and apk files;
 * - the notification-ad server (notify.example): HttpFetcher's encrypted POST, and images.
 * It records every request it receives.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StubServer {

	public static final String AD_SERVER = "http://api.adserver.example";

	public static final String NOTIFY_SERVER = "http://notify.example";

	/** One request as received: query parameters, and the form or decrypted body as "data". */
	public static final class Request {
		public final String host;
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final String developer;

		Request(String host, String method, String path, Map<String, String> params, String developer) {
			this.host = host;
			this.method = method;
			this.path = path;
			this.params = params;
			this.developer = developer;
		}

		@Override
		public String toString() {
			return method + " " + host + path + " " + params + (developer == null ? "" : " X-R2-Developer=" + developer);
		}
	}

	private static HttpServer server;

	private static final List<Request> received = new ArrayList<Request>();

	private static final Set<String> adUnits = new HashSet<String>();

	private static final Map<String, Integer> adsServed = new HashMap<String, Integer>();

	private StubServer() {
	}

	/** Starts the server once; the ad server serves ads for the ad units given. */
	public static synchronized void start(String... units) throws IOException {
		adUnits.addAll(java.util.Arrays.asList(units));
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", StubServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public static synchronized List<Request> received() {
		return new ArrayList<Request>(received);
	}

	/** Forgets the requests received and the ads served. */
	public static synchronized void clear() {
		received.clear();
		adsServed.clear();
	}

	/** Waits up to ten seconds for a request to the path, and returns the first one received. */
	public static synchronized Request await(String path) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			for (Request request : received) {
				if (request.path.equals(path)) {
					return request;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			StubServer.class.wait(left);
		}
	}

	/**
	 * A server on a port of its own for one request, whose connection drops partway: it answers
	 * 200 with a body of length bytes, sends only sent of them, then closes the connection or,
	 * once the client waits for the rest, resets it. Returns the url of the path on it.
	 */
	public static String dropping(String path, int length, int sent, boolean reset) throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket server = socket; Socket client = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				while (!in.readLine().isEmpty()) {
				}
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(new byte[sent]);
				out.flush();
				if (reset) {
					Thread.sleep(500);
					client.setSoLinger(true, 0);
				}
			} catch (Exception e) {
			}
		}).start();
		return "http://localhost:" + socket.getLocalPort() + path;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String data = new String(body, StandardCharsets.UTF_8);
		byte[] reply = new byte[0];
		int status = 200;
		Map<String, String> headers = new LinkedHashMap<String, String>();

		if (host.endsWith("tracking.example")) {
			status = path.equals("/v1/track/") || path.equals("/v1/gcm/") ? 200 : 404;

		} else if (host.equals("api.adserver.example")) {
			if (path.equals("/ad")) {
				reply = ad(params.get("unit"), headers);
				status = reply == null ? 204 : 200;
			} else if (path.startsWith("/img/")) {
				// Ad images come as data urls, ready to be put in the ad's html.
				reply = ("data:image/png;base64," + Base64.getEncoder().encodeToString(png(path))).getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/apk/")) {
				reply = new byte[150 * 1024];
				for (int i = 0; i < reply.length; i++) {
					reply[i] = (byte) (i * 31 + path.length());
				}
			} else if (path.startsWith("/page")) {
				reply = ("<html><body>Ad page " + params.get("ad") + "</body></html>").getBytes(StandardCharsets.UTF_8);
			} else {
				status = path.equals("/activate") || path.equals("/process") || path.equals("/impression") ? 200 : 404;
			}

		} else if (host.equals("notify.example")) {
			if (path.equals("/fetch")) {
				String appKey = exchange.getRequestHeaders().getFirst("appkey");
				data = new String(des(Cipher.DECRYPT_MODE, appKey, Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
				// An empty request gets an empty reply; any other an encrypted answer to it.
				if (!data.isEmpty()) {
					String answer = "{\"ok\":true,\"request\":\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
					reply = Base64.getMimeEncoder().encode(des(Cipher.ENCRYPT_MODE, appKey, answer.getBytes(StandardCharsets.UTF_8)));
				}
			} else if (path.startsWith("/img/")) {
				reply = png(path);
			} else {
				status = 404;
			}
		} else {
			status = 404;
		}

		if (body.length > 0) {
			params.put("data", data);
		}
		synchronized (StubServer.class) {
			received.add(new Request(host, exchange.getRequestMethod(), path, params, exchange.getRequestHeaders().getFirst("X-R2-Developer")));
			StubServer.class.notifyAll();
		}
		for (Map.Entry<String, String> header : headers.entrySet()) {
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		}
		exchange.sendResponseHeaders(status, reply == null || reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (reply != null) {
				out.write(reply);
			}
		}
	}

	/** The next ad for the unit, or null for a unit the server has no ads for. */
	private static byte[] ad(String unit, Map<String, String> headers) throws IOException {
		int number;
		synchronized (StubServer.class) {
			if (!adUnits.contains(unit)) {
				return null;
			}
			number = adsServed.merge(unit, 1, Integer::sum);
		}
		String id = unit + "-" + number;
		String query = "?ad=" + URLEncoder.encode(id, "UTF-8");
		headers.put("G-ObjID", id);
		headers.put("G-UpdateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		headers.put("G-FailUrl", AD_SERVER + "/fail" + query);
		headers.put("G-ImpInfoUrl", AD_SERVER + "/impression" + query);
		headers.put("G-ActID", "act-" + id);
		headers.put("G-PluType", "1");
		String click = URLEncoder.encode(AD_SERVER + "/page" + query, "UTF-8") + "/" + URLEncoder.encode(AD_SERVER + "/apk/" + unit + ".apk", "UTF-8");
		String html = "<html><body onload=\"external.shown()\">"
				+ "<img id=\"plugin\" src=\"[[[plugin_img]]]\"/>"
				+ "<img id=\"material\" src=\"[[[material_img]]]\" onclick=\"external.click('" + click + "')\"/>"
				+ "<img id=\"close\" src=\"[[[close_img]]]\" onclick=\"external.close()\"/>"
				+ "</body></html>";
		String imgs = "{\"plugin_img\":\"" + AD_SERVER + "/img/plugin" + query + "\",\"material_img\":\"" + AD_SERVER
				+ "/img/material" + query + "\",\"close_img\":\"" + AD_SERVER + "/img/close" + query + "\"}";
		return ("{\"html\":\"" + html.replace("\"", "\\\"") + "\",\"imgs\":" + imgs + "}").getBytes(StandardCharsets.UTF_8);
	}

	/** A 48 x 48 image of one colour, told apart by the image's name. */
	private static byte[] png(String path) throws IOException {
		Color color = path.contains("close") ? Color.DARK_GRAY : path.contains("plugin") ? new Color(0x1565C0) : new Color(0xE65100);
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** DES with the key HttpFetcher's clients make from their app key: its MD5 in hex, first eight characters. */
	private static byte[] des(int mode, String appKey, byte[] input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(appKey.getBytes(StandardCharsets.UTF_8));
			String key = String.format("%02x%02x%02x%02x", digest[0], digest[1], digest[2], digest[3]);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES"));
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}
}
