/*
 * Stand-in for the vendor's servers, which can't be had here: the update server (UpdateUtils,
 * WebViewActivity.downFile), the statistics server (WebViewActivity.analyticToServerAsyn) and the
 * location service (LocationUtils). Plain JDK. A hosts file given to the JVM points their host
 * names at 127.0.0.1. It serves from the folder named on its command line:
 * - GET or POST of any other path answers with the file at that path under the folder (update
 *   info, APK);
 * - POST of the statistics path appends the received row to stats.csv in the folder;
 * - GET of the location path answers the caller's location from location.csv in the folder
 *   (lines "ip,country,area,city,isp").
 * Run: java stubs/server/vendor/VendorServer.java stubs/vendor [port, 80 by default]
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

public class VendorServer {
	public static final String STATS_PATH = "/frelative/api/android20140922/insert/ipInfo";
	public static final String LOCATION_PATH = "/service/getIpInfo.php";
	public static final String[] STATS_FIELDS = { "uid", "country", "area", "city", "ip", "isp" };

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath();
				if (path.equals(STATS_PATH)) {
					stats(exchange, folder);
				} else if (path.equals(LOCATION_PATH)) {
					location(exchange, folder);
				} else {
					File file = new File(folder, path);
					if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
						answer(exchange, 200, Files.readAllBytes(file.toPath()));
					} else {
						answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
					}
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void stats(HttpExchange exchange, File folder) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		StringBuilder row = new StringBuilder();
		for (String field : STATS_FIELDS) {
			row.append(row.length() > 0 ? "," : "").append(form.getOrDefault(field, ""));
		}
		synchronized (VendorServer.class) {
			Files.write(new File(folder, "stats.csv").toPath(), (row + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		answer(exchange, 200, "1".getBytes(StandardCharsets.UTF_8));
	}

	private static void location(HttpExchange exchange, File folder) throws IOException {
		String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
		String json = "{\"code\":1,\"data\":\"unknown address\"}";
		File table = new File(folder, "location.csv");
		if (table.isFile()) {
			for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split(",");
				if (f.length == 5 && f[0].trim().equals(caller)) {
					json = "{\"code\":0,\"data\":{\"country\":\"" + f[1] + "\",\"area\":\"" + f[2] + "\",\"city\":\""
							+ f[3] + "\",\"ip\":\"" + caller + "\",\"isp\":\"" + f[4] + "\"}}";
				}
			}
		}
		answer(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/vendor");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		start(port, folder);
		System.out.println("vendor stand-in serving " + folder + " on 127.0.0.1:" + port);
	}
}
