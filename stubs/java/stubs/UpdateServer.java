package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the vendor's web server: the app-update look-up (BaseActivity.http_url, setting galdarix.update.url,
 * path /oid) and the APK download, and the help pages under /web/ (WebViewActivity.HELP_URL, setting
 * galdarix.help.url). It serves the files it is given at the paths it is given them. The look-up answers with the
 * address of the APK it was given, written between single quotes as BaseActivity.httpGetRequest parses it (the text
 * between the first and the last quote); with no APK given it answers 404, like any path it has nothing for.
 */
public class UpdateServer {

	private final HttpServer server;
	private final Map<String, File> files = new ConcurrentHashMap<>();
	private volatile String apkPath;

	public UpdateServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** Serves the file at the path (for example a help page at /web/OperateGuidebook.html). */
	public void give(String path, File file) {
		files.put(path, file);
	}

	/** Serves the APK at /apk/<its name> and makes the look-up answer with its address. */
	public void apk(File file) {
		give("/apk/" + file.getName(), file);
		apkPath = "/apk/" + file.getName();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if ("/oid".equals(path) && apkPath != null) {
			String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + apkPath;
			body = ("location.href='" + address + "';").getBytes(StandardCharsets.UTF_8);
		} else if (files.containsKey(path)) {
			body = Files.readAllBytes(files.get(path).toPath());
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
