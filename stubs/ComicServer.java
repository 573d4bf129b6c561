/*
 * Stand-in for the comic server that ShowPage names, which cannot be reached from here.
 * Run as `java stubs/ComicServer.java PORT DIR`: it answers a GET with the bytes of the file
 * under DIR at the request's path, also when the request line holds the whole URL as a proxy
 * receives it, and 404 when there is none. The app reaches it through -Dhttp.proxyHost=127.0.0.1
 * and -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Prints each request's method, URI as received and status to standard output; main returns after
 * start while the server keeps serving.
 */
public class ComicServer {
	public static void main(String[] args) throws Exception {
		Path root = Path.of(args[1]);
		HttpServer server = HttpServer.create(
				new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			// getPath() drops the scheme and host of a proxy's whole URL.
			Path file = root.resolve("." + exchange.getRequestURI().getPath());
			boolean found = Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : new byte[0];
			System.out.println(exchange.getRequestMethod() + " "
					+ exchange.getRequestURI() + " " + (found ? 200 : 404));
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Serving " + root + " on 127.0.0.1:" + args[0]);
	}
}
