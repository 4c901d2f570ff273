// Stand-in for the app's server, which can't be had here (the JDK's com.sun.net.httpserver).
// It answers the app's four calls from the files in stubs/data: documents doc/NAME (a library's doc/LIB/NAME),
// images img/NAME.png, pictures pic/PATH and scripts rq/NAME. The app keeps its server address; it reaches this
// stand-in as its HTTP proxy. main starts it, points the JVM's http.proxyHost/http.proxyPort at it and hands the
// arguments on to MicroEmulator's window (org.microemu.app.Main). Each request is printed on standard output.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {
	static final File DATA = new File("stubs/data");

	/** The queries received, in order. */
	public static final Vector<String> requests = new Vector<String>();

	/** Milliseconds to wait before each answer (-Dserver.delay), so that the progress footer can be watched. */
	public static int delay = Integer.getInteger("server.delay", 0);

	public static void main(String[] args) throws Exception {
		start(0);
		org.microemu.app.Main.main(args);
	}

	/** Starts the stand-in on 127.0.0.1 at port (0: a free one) and makes it the JVM's HTTP proxy. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", Server::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return server;
	}

	static void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println("SERVER " + query);
		requests.add(query);
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			q.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		byte[] body = null;
		try {
			Thread.sleep(delay);
			String c = q.get("c");
			if ("gd".equals(c)) {
				body = q.containsKey("lib") ? read(new File(DATA, "doc/" + q.get("lib") + "/" + q.get("n"))) : null;
				if (body == null) {
					body = read(new File(DATA, "doc/" + q.get("n")));
				}
			} else if ("gr".equals(c)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				for (int i = 0; q.containsKey("i" + i); i++) {
					byte[] image = read(new File(DATA, "img/" + q.get("i" + i) + ".png"));
					int length = image == null ? 0 : image.length;
					out.write(new byte[] { (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length });
					if (image != null) {
						data.write(image);
					}
				}
				data.writeTo(out);
				body = out.toByteArray();
			} else if ("gp".equals(c)) {
				body = picture(new File(DATA, "pic/" + q.get("p")), q.get("w"), q.get("h"));
			} else if ("rq".equals(c)) {
				body = read(new File(DATA, "rq/" + q.get("n")));
			}
		} catch (InterruptedException e) {
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	static byte[] read(File file) throws IOException {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/** The picture as JPEG, scaled to fit w x h when both are given. */
	static byte[] picture(File file, String w, String h) throws IOException {
		if (!file.isFile()) {
			return null;
		}
		BufferedImage image = ImageIO.read(file);
		int width = image.getWidth();
		int height = image.getHeight();
		if (w != null && h != null) {
			double scale = Math.min(Double.parseDouble(w) / width, Double.parseDouble(h) / height);
			width = Math.max(1, (int) (width * scale));
			height = Math.max(1, (int) (height * scale));
		}
		BufferedImage jpeg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		jpeg.createGraphics().drawImage(image, 0, 0, width, height, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(jpeg, "jpg", out);
		return out.toByteArray();
	}
}
