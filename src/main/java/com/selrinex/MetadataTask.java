/*
 * Fetches a stream server's status page off the main thread and turns its one comma-separated line
 * into a ShoutcastInfo for the listener on the main thread. Any failure on the way — a connection
 * error, a status other than 200, too few fields or a field that is not a number — gives
 * ShoutcastInfo.empty() instead of an exception.
 */
package com.selrinex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the status page of the server it comes from: /7.html on the
 * stream's host and port, whose body is one line
 * "current,status,peak,max,unique,bitrate,song title".
 */
class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

	/**
	 * Receives the stream's status on the main thread: ShoutcastInfo.empty() when the status page
	 * could not be read.
	 */
	interface MetadataListener {
		void onMetadata(ShoutcastInfo info);
	}

	private static final int TIMEOUT_MILLIS = 10000;

	private final MetadataListener listener;

	MetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... streamUris) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUris[0]);
			// Only the protocol, host and port of the stream are kept; a stream URL with no port
			// gives -1, which makes the status URL use the protocol's default port.
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers answer anything but a browser with the stream itself
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ShoutcastInfo.empty();
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
			// The stream is closed only after a full read; an exception on the way leaves the
			// disconnect in the finally block to release the connection.
			in.close();

			// The song title is last, and may itself hold commas
			String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				return ShoutcastInfo.empty();
			}
			// The six numbers are parsed in order; any that isn't an integer throws
			// NumberFormatException, handled below.
			return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
			        Integer.parseInt(fields[1].trim()),
			        Integer.parseInt(fields[2].trim()),
			        Integer.parseInt(fields[3].trim()),
			        Integer.parseInt(fields[4].trim()),
			        Integer.parseInt(fields[5].trim()),
			        fields[6]);
		} catch (IOException e) {
			e.printStackTrace();
			return ShoutcastInfo.empty();
		} catch (NumberFormatException e) {
			// Not a status page
			return ShoutcastInfo.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// Called on the main thread with whatever doInBackground returned, never null since every
		// path returns an info.
		this.listener.onMetadata(info);
	}
}
