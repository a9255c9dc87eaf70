// Stand-in for the market server behind Config.APP_URL, a small working one for this machine.
// It answers /Interface.php with the catalogue in its folder (catalogue.json), wrapped the way
// AddAppsActivity reads it ({"data":{"data":"<the JSON array as a string>"}}), with each app_icon
// and downurl turned into a URL on its own host, and it serves the files of that folder.
// Start: java stubs/market/MarketServer.java stubs/market (port 80; hosts points the name here).
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;

public class MarketServer {

	public static void main(String[] args) throws IOException {
		final Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				Path file = folder.resolve(path.substring(1)).normalize();
				byte[] body = null;
				if (path.equals("/Interface.php")) {
					body = catalogue(folder, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
				} else if (file.startsWith(folder) && Files.isRegularFile(file)) {
					body = Files.readAllBytes(file);
				}
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
	}

	private static byte[] catalogue(Path folder, String base) throws IOException {
		String apps = new String(Files.readAllBytes(folder.resolve("catalogue.json")), StandardCharsets.UTF_8)
				.replaceAll("(\"(app_icon|downurl)\"\\s*:\\s*\")", "$1" + Matcher.quoteReplacement(base))
				.replaceAll("\\s*[\r\n]\\s*", " ");
		String quoted = apps.replace("\\", "\\\\").replace("\"", "\\\"");
		return ("{\"data\":{\"data\":\"" + quoted + "\"}}").getBytes(StandardCharsets.UTF_8);
	}
}
