/*
 * Small working replacement for the app's web servers (content, batch, registration), which are
 * not part of this project. GET (and any other POST) serves the files of a folder with
 * Last-Modified and Cache-Control max-age, and answers 304 to an If-Modified-Since that is not
 * older than the file. POST to /batch answers a JMGS batch request entry by entry. POST to
 * /ogame/login.jsp prints the form fields it gets and answers 200.
 * Run: java -cp target/classes:target/test-classes stub.StubServer PORT FOLDER [MAXAGE]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zennobex.android.galaxy.JMGSInputBuf;
import com.zennobex.android.galaxy.JMGSOutputBuf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StubServer implements HttpHandler {
	private final File oFolder;
	private final int iMaxAge;
	private final HttpServer oServer;

	public StubServer(int port, File folder, int maxAge) throws IOException {
		oFolder = folder;
		iMaxAge = maxAge;
		oServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		oServer.createContext("/", this);
		oServer.start();
	}

	public void stop() {
		oServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new StubServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 60);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] answer = new byte[0];
		int code = 200;
		if ("POST".equals(ex.getRequestMethod()) && path.equals("/ogame/login.jsp")) {
			System.out.println("server: register " + URLDecoder.decode(new String(body, "UTF-8"), "UTF-8"));
		} else if ("POST".equals(ex.getRequestMethod()) && path.equals("/batch")) {
			answer = batch(body);
		} else {
			File file = new File(oFolder, path);
			if (!file.isFile()) {
				code = 404;
			} else {
				ex.getResponseHeaders().set("Cache-Control", "max-age=" + iMaxAge);
				if (notModified(ex.getRequestHeaders().getFirst("If-Modified-Since"), file)) {
					code = 304;
				} else {
					ex.getResponseHeaders().set("Content-Type", contentType(file));
					ex.getResponseHeaders().set("Last-Modified", new Date(file.lastModified()).toString());
					answer = Files.readAllBytes(file.toPath());
				}
			}
		}
		ex.sendResponseHeaders(code, answer.length > 0 ? answer.length : -1);
		OutputStream os = ex.getResponseBody();
		os.write(answer);
		os.close();
	}

	// entries of (url, date) in, entries of (code, type, max-age, size, bytes) out
	private byte[] batch(byte[] request) throws IOException {
		JMGSInputBuf in = new JMGSInputBuf();
		in.SetBuf(request);
		JMGSOutputBuf out = new JMGSOutputBuf();
		int n = in.ReadInt();
		System.out.println("server: batch of " + n);
		for (int i = 0; i < n; i++) {
			File file = new File(oFolder, URI.create(in.ReadUTF8()).getPath());
			String since = in.ReadUTF8();
			byte[] data = new byte[0];
			if (!file.isFile()) {
				out.WriteInt(404);
			} else if (notModified(since, file)) {
				out.WriteInt(304);
			} else {
				out.WriteInt(200);
				data = Files.readAllBytes(file.toPath());
			}
			out.WriteUTF8(data.length > 0 ? contentType(file) : "");
			out.WriteInt(iMaxAge);
			out.WriteInt(data.length);
			out.Write(data);
		}
		return out.ToByteArray();
	}

	// the app sends Date.toString() without its zone, in its own time zone
	private static boolean notModified(String since, File file) {
		try {
			Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).parse(since);
			return date.getTime() >= file.lastModified() / 1000 * 1000;
		} catch (Exception e) {
			return false;
		}
	}

	private static String contentType(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type != null ? type : "application/octet-stream";
	}
}
