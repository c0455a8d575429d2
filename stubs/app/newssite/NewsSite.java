package app.newssite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the news sites the feeds come from: serves a folder (stubs/feeds) over HTTP on localhost,
 * with Last-Modified and 304 answers to If-Modified-Since.
 */
public class NewsSite {

	private final HttpServer server;

	/**
	 * Starts serving; port 0 takes a free port.
	 */
	public NewsSite(File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> serve(exchange, new File(folder, exchange.getRequestURI().getPath())));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void serve(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		String modified = http.format(new Date(file.lastModified()));
		exchange.getResponseHeaders().set("Last-Modified", modified);
		// A 304 is sent only when If-Modified-Since matches the Last-Modified text exactly. HTTP
		// also allows a 304 when the client sends any date at or after the file's time.
		if (modified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/xml"
				: name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".png") ? "image/png" : "application/octet-stream");
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
