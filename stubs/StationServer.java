/*
 * StationServer: a stand-in for the radio stations' servers, which can't be had here.
 *
 * Run: java stubs/StationServer.java <port> [folder]
 * (port 0 picks a free port; the port taken is printed on the first line; folder defaults to
 * stubs/files). It listens on localhost only and serves:
 *   /files/<name>  the files of the folder with their content types (404 for what is missing):
 *                  audio files for downloads, tags and ringtones, feeds that playlist expansion reads
 *   /stream        a live stream: the bytes of the folder's first .wav file, repeated at its byte
 *                  rate to each listener while it stays connected (503 when MAX_LISTENERS listen)
 *   /7.html        the stream's status page, as a Shoutcast v1 server writes it (what MetadataTask
 *                  reads): <html><body>current,status,peak,max,unique,bitrate,title</body></html>
 *                  status is 1 while there is a file to stream, else 0; current, peak and unique
 *                  (distinct addresses among the current listeners) count /stream connections;
 *                  bitrate in kbit/s and title (the file's INAM tag, or its name) are those of the
 *                  streamed file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class StationServer {
	static final int MAX_LISTENERS = 32;
	static final Map<String, String> TYPES = Map.of("wav", "audio/x-wav", "mp3", "audio/mpeg", "ogg", "audio/ogg",
	        "m4a", "audio/mp4", "xml", "application/rss+xml", "rss", "application/rss+xml", "html", "text/html",
	        "m3u", "audio/x-mpegurl", "pls", "audio/x-scpls", "txt", "text/plain");

	final File folder;
	final List<String> listeners = new ArrayList<String>();
	int peak;

	StationServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		StationServer station = new StationServer(new File((args.length > 1) ? args[1] : "stubs/files"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/files/", station::serveFile);
		server.createContext("/stream", station::serveStream);
		server.createContext("/7.html", station::serveStatus);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("StationServer on http://localhost:" + server.getAddress().getPort() + "/ serving " + station.folder);
		System.out.flush();
	}

	void serveFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		File file = new File(this.folder, name);
		if (name.isEmpty() || name.contains("..") || !file.isFile()) {
			send(ex, 404, "text/plain", "Not found: " + name);
			return;
		}
		send(ex, 200, type(name), Files.readAllBytes(file.toPath()));
	}

	void serveStream(HttpExchange ex) throws IOException {
		File file = streamFile();
		if (file == null) {
			send(ex, 404, "text/plain", "No stream");
			return;
		}
		byte[] audio = Files.readAllBytes(file.toPath());
		String address = ex.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			if (this.listeners.size() >= MAX_LISTENERS) {
				send(ex, 503, "text/plain", "Server full");
				return;
			}
			this.listeners.add(address);
			this.peak = Math.max(this.peak, this.listeners.size());
		}
		try {
			// Real Shoutcast v1 servers answer a listener with an "ICY 200 OK" status line and,
			// when the client sends Icy-MetaData: 1, interleave titles every icy-metaint bytes;
			// this stub sends an ordinary HTTP 200 response, ignores that request header and sends
			// no icy-metaint, so the title is only ever seen in icy-name and on /7.html.
			ex.getResponseHeaders().set("Content-Type", type(file.getName()));
			ex.getResponseHeaders().set("icy-name", title(audio, file));
			ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate(audio)));
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(200, -1);
				return;
			}
			ex.sendResponseHeaders(200, 0);
			// A tenth of a second of audio at a time, at the file's own byte rate, so the stream runs
			// in real time
			int chunk = Math.max(1, bitrate(audio) * 1000 / 8 / 10);
			OutputStream out = ex.getResponseBody();
			for (int pos = 0;; pos = (pos + chunk) % audio.length) {
				out.write(audio, pos, Math.min(chunk, audio.length - pos));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away
		} finally {
			synchronized (this) {
				this.listeners.remove(address);
			}
			ex.close();
		}
	}

	void serveStatus(HttpExchange ex) throws IOException {
		File file = streamFile();
		byte[] audio = (file != null) ? Files.readAllBytes(file.toPath()) : null;
		String line;
		synchronized (this) {
			line = this.listeners.size() + "," + ((file != null) ? 1 : 0) + "," + this.peak + "," + MAX_LISTENERS + ","
			        + new HashSet<String>(this.listeners).size() + "," + ((audio != null) ? bitrate(audio) : 0) + ","
			        + ((audio != null) ? title(audio, file) : "");
		}
		send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
	}

	File streamFile() {
		String[] names = this.folder.list();
		if (names == null) {
			return null;
		}
		Arrays.sort(names);
		for (String name : names) {
			if (name.toLowerCase(Locale.ROOT).endsWith(".wav")) {
				return new File(this.folder, name);
			}
		}
		return null;
	}

	// Byte rate of the WAV "fmt " chunk (offset 28), in kbit/s
	static int bitrate(byte[] wav) {
		return (wav.length < 32) ? 0 : le(wav, 28) * 8 / 1000;
	}

	// The INAM entry of the WAV's LIST/INFO chunk, or the file's name without its extension
	static String title(byte[] wav, File file) {
		int pos = 12;
		while (pos + 8 <= wav.length) {
			String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
			int size = le(wav, pos + 4);
			if (id.equals("INAM")) {
				return new String(wav, pos + 8, size, StandardCharsets.UTF_8).replace("\0", "");
			}
			// A LIST chunk is stepped into, past its "INFO" word; any other chunk is skipped
			pos += id.equals("LIST") ? 12 : 8 + ((size + 1) & ~1);
		}
		String name = file.getName();
		return name.substring(0, name.lastIndexOf('.'));
	}

	static int le(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		return TYPES.getOrDefault(ext, "application/octet-stream");
	}

	static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		ex.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}
}
