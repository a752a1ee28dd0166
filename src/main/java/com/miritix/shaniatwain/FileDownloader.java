package com.miritix.shaniatwain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the file at FROM_URI to TO_PATH, one request (an intent with no action) after
 * another. A request is reported by DOWNLOADING, PROGRESS as the bytes come, then exactly one of
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); every report carries the request's extras.
 * The request's ACCEPT_HEADER goes out as the Accept header, and a response of one of its
 * UNACCEPTABLE_MIME_TYPES is an error. The bytes go to a ".part" file renamed to TO_PATH when
 * complete, so a file at TO_PATH is a whole download: it is kept unless OVERWRITE is set.
 * A CANCEL request stops the downloads of its FROM_URI, running or queued, requested before it.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.miritix.shaniatwain.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.miritix.shaniatwain.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.miritix.shaniatwain.extra.";
	private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

	/** The TIMESTAMP of the latest cancel request of each address. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is taken here, on the main thread, because onHandleIntent would only see it
		// after the downloads queued before it. It still reaches onHandleIntent, which ignores it.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Written here on the main thread and read on the worker thread, hence the concurrent
			// map. A newer cancel of the same address replaces the older one.
			cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only a request with no action downloads; a cancel intent that arrives here is dropped.
		if (intent.getAction() == null) {
			Intent result;
			try {
				result = report(intent, download(intent));
			} catch (IOException e) {
				result = report(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		}
	}

	/**
	 * @return "DOWNLOADED" or "CANCELLED".
	 * @throws IOException when the download fails; its message says why.
	 */
	private String download(Intent request) throws IOException {
		String from = request.getStringExtra(EXTRA_FROM_URI);
		long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		// Checked before DOWNLOADING is sent, so a request cancelled while queued reports only
		// CANCELLED.
		if (isCancelled(from, timestamp)) {
			return "CANCELLED";
		}
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
		broadcaster.sendBroadcast(report(request, "DOWNLOADING"));

		File to = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		// Only a complete .part file is ever renamed to TO_PATH, so an existing file there counts
		// as downloaded and no connection is made.
		if (to.exists() && !request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
			return "DOWNLOADED";
		}
		File part = new File(to.getPath() + ".part");
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try {
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + from);
			}
			String type = connection.getContentType();
			// Parameters are cut and the case folded: "Text/HTML; charset=UTF-8" becomes
			// "text/html". No type gives "".
			type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			List<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				throw new IOException("Unacceptable type " + type + " for " + from);
			}

			// getContentLength is -1 when the size is unknown. The 0 then selects the 64 KiB
			// steps.
			long total = Math.max(0, connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				// Progress is reported at each new percent, or each 64 KiB when the size is unknown.
				long step = -1;
				for (int n; (n = in.read(buffer)) != -1; ) {
					if (isCancelled(from, timestamp)) {
						// The finally blocks still close the streams and delete the .part file on
						// this return.
						return "CANCELLED";
					}
					out.write(buffer, 0, n);
					bytes += n;
					// For example, 250000 of 1000000 bytes is step 25; with no size, 200000 >> 16
					// is step 3. bytes is a long, so bytes * 100 does not overflow on large files.
					long newStep = (total > 0) ? bytes * 100 / total : bytes >> 16;
					if (newStep != step) {
						step = newStep;
						broadcaster.sendBroadcast(report(request, "PROGRESS")
								.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes)
								.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
					}
				}
			} finally {
				in.close();
				out.close();
			}
			if (!part.renameTo(to)) {
				throw new IOException("Cannot write " + to);
			}
			return "DOWNLOADED";
		} finally {
			// Runs on every exit. After the rename there is nothing left to delete; after a cancel
			// or failure it removes the partial bytes.
			part.delete();
			connection.disconnect();
		}
	}

	private boolean isCancelled(String from, long timestamp) {
		Long cancelled = cancels.get(from);
		// A cancel covers requests stamped at or before it; a request stamped later still runs.
		return cancelled != null && cancelled >= timestamp;
	}

	private static Intent report(Intent request, String event) {
		return new Intent(BROADCAST_PREFIX + event).putExtras(request);
	}
}
