/*
 * Stand-in for the web sites the app's remote tracks live on (a file host, a playlist host and a
 * SHOUTcast-style radio server), which can't be reached here. It serves:
 *   /media/NAME    the files of a folder (stubs/media by default), typed by extension;
 *   /playlist.m3u  an M3U playlist listing the folder's WAV files at this server's address;
 *   /stream        a live stream: the folder's WAV files back to back, looped, in real time;
 *   /7.html        the stream's statistics in SHOUTcast's 7.html form
 *                  (CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 *                  BITRATE,SONGTITLE), computed from the stream's own listeners and position.
 * Port: the first argument, else the system property media.port, else 8000. Folder: the system
 * property media.dir, else stubs/media. The WAV files are expected to share one PCM format.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
	/** Listeners the stream takes at once; more are refused. */
	public static final int MAX_LISTENERS = 32;
	private static final int WAV_HEADER = 44;

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final long startedMillis = System.currentTimeMillis();
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;
	private volatile boolean stopped;

	public MediaServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/media/", this::serveFile);
		server.createContext("/playlist.m3u", this::servePlaylist);
		server.createContext("/stream", this::serveStream);
		server.createContext("/7.html", this::serveStatistics);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("media.port", 8000);
		start(port);
		System.out.println("Media server on http://localhost:" + port + "/");
	}

	/** Starts a server on the given port, serving the folder named by media.dir. */
	public static MediaServer start(int port) throws IOException {
		MediaServer media = new MediaServer(port, new File(System.getProperty("media.dir", "stubs/media")));
		media.server.start();
		return media;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		stopped = true;
		server.stop(0);
		executor.shutdownNow();
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/media/".length());
		File file = new File(folder, name);
		if (name.contains("/") || !file.isFile()) {
			send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
	}

	private void servePlaylist(HttpExchange exchange) throws IOException {
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/";
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (File file : wavFiles()) {
			byte[] wav = Files.readAllBytes(file.toPath());
			long seconds = (wav.length - WAV_HEADER) / Math.max(1, byteRate(wav));
			m3u.append("#EXTINF:").append(seconds).append(',').append(title(file)).append('\n');
			m3u.append(base).append(file.getName()).append('\n');
		}
		send(exchange, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void serveStream(HttpExchange exchange) throws IOException {
		Station station = station();
		if (station == null || !addListener(exchange)) {
			send(exchange, 503, "text/html", "<html><body>Unavailable</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-br", Integer.toString(station.bitrate()));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] header = Arrays.copyOf(station.header, WAV_HEADER);
			ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -1);
			out.write(header);
			long position = station.position();
			int chunk = Math.max(1, station.byteRate / 10);
			while (!stopped) {
				for (int i = 0; i < chunk; i++) {
					out.write(station.data[(int) (position++ % station.data.length)]);
				}
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away or the server stopped.
		} finally {
			removeListener();
			exchange.close();
		}
	}

	private void serveStatistics(HttpExchange exchange) throws IOException {
		Station station = station();
		String body;
		synchronized (this) {
			body = currentListeners + "," + (station != null ? 1 : 0) + "," + peakListeners + ","
					+ MAX_LISTENERS + "," + uniqueListeners.size() + ","
					+ (station != null ? station.bitrate() : 0) + ","
					+ (station != null ? station.title(station.position()) : "");
		}
		send(exchange, 200, "text/html",
				("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private synchronized boolean addListener(HttpExchange exchange) {
		if (currentListeners >= MAX_LISTENERS) {
			return false;
		}
		currentListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
		uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		return true;
	}

	private synchronized void removeListener() {
		currentListeners--;
	}

	/** The WAV files played on the stream, one after the other. */
	private Station station() throws IOException {
		List<File> files = wavFiles();
		if (files.isEmpty()) {
			return null;
		}
		Station station = new Station();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (File file : files) {
			byte[] wav = Files.readAllBytes(file.toPath());
			if (station.header == null) {
				station.header = wav;
				station.byteRate = byteRate(wav);
			}
			station.starts.add((long) data.size());
			station.titles.add(title(file));
			data.write(wav, WAV_HEADER, wav.length - WAV_HEADER);
		}
		station.data = data.toByteArray();
		return station;
	}

	private final class Station {
		byte[] header;
		byte[] data;
		int byteRate;
		final List<Long> starts = new ArrayList<Long>();
		final List<String> titles = new ArrayList<String>();

		/** Where the stream is now, in bytes since the server started. */
		long position() {
			return (System.currentTimeMillis() - startedMillis) * byteRate / 1000;
		}

		int bitrate() {
			return byteRate * 8 / 1000;
		}

		String title(long position) {
			long offset = position % data.length;
			int track = 0;
			while (track + 1 < starts.size() && starts.get(track + 1) <= offset) {
				track++;
			}
			return titles.get(track);
		}
	}

	private List<File> wavFiles() {
		List<File> files = new ArrayList<File>();
		File[] all = folder.listFiles();
		if (all != null) {
			for (File file : all) {
				if (file.getName().endsWith(".wav")) {
					files.add(file);
				}
			}
		}
		files.sort(null);
		return files;
	}

	private static int byteRate(byte[] wav) {
		return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
	}

	private static String title(File file) {
		return file.getName().replaceFirst("\\.[^.]*$", "");
	}

	private static String contentType(String name) {
		if (name.endsWith(".wav")) {
			return "audio/wav";
		}
		if (name.endsWith(".html")) {
			return "text/html";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
