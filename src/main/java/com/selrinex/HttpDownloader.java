/*
 * Static helpers for fetching a file over HTTP: connect opens and checks a GET, isUnacceptable
 * tests the answer's content type against a list, and download streams the body into a file. The
 * caller passes the connection from connect on to download, which always disconnects it and leaves
 * either a complete file or none. A ProgressListener first hears the total length, when the server
 * gives one, then the running byte count after each block, and can stop the download by returning
 * true.
 */
package com.selrinex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** HttpDownloader opens HTTP connections and saves their content to files */
public final class HttpDownloader {

	/** Told of the length to expect and of each block saved; onProgress returns true to cancel */
	public interface ProgressListener {
		void addBytes(long bytes);
		boolean onProgress(long progressBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Opens a GET connection with the given Accept header, User-Agent (when not null) and time-outs
	 * in milliseconds. A connection that fails or gets no success answer throws.
	 */
	public static HttpURLConnection connect(String url, String acceptHeader, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP address: " + url);
		}
		HttpURLConnection urlConnection = (HttpURLConnection) connection;
		urlConnection.setConnectTimeout(connectTimeout);
		urlConnection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			urlConnection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			urlConnection.setRequestProperty("User-Agent", userAgent);
		}
		// getResponseCode sends the request, so the time-outs and headers must be set before this
		// line.
		int code = urlConnection.getResponseCode();
		// Only 2xx passes; a 304 or a 404 disconnects and throws, so the caller never holds a
		// failed connection.
		if (code < 200 || code >= 300) {
			urlConnection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return urlConnection;
	}

	/** True when the answer's content type, without its parameters, is one of the types given */
	public static boolean isUnacceptable(HttpURLConnection urlConnection, Collection<String> mimeTypes) {
		String contentType = urlConnection.getContentType();
		if (contentType == null) {
			return false;
		}
		// Parameters are cut off before comparing, so "text/html; charset=UTF-8" becomes
		// "text/html" and matches "TEXT/HTML" in the list.
		int end = contentType.indexOf(';');
		if (end >= 0) {
			contentType = contentType.substring(0, end);
		}
		contentType = contentType.trim();
		for (String mimeType : mimeTypes) {
			if (contentType.equalsIgnoreCase(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the answer's body to the target file. A cancel or a failure deletes the part already
	 * written, so a later download does not take it for a finished file.
	 */
	public static void download(HttpURLConnection urlConnection, File target, ProgressListener listener)
			throws IOException {
		boolean done = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			// The value is -1 when the server sends no length; the listener then gets no total,
			// only running counts.
			int length = urlConnection.getContentLength();
			if (length > 0 && listener != null) {
				listener.addBytes(length);
			}
			in = urlConnection.getInputStream();
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			long progress = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				progress += count;
				// progress is the total written so far, not the size of this block: three full
				// blocks report 8192, 16384, then 24576.
				if (listener != null && listener.onProgress(progress)) {
					// Returning here leaves done false, so the finally block deletes the part
					// already written.
					return;
				}
			}
			// Closed here, so a failed write of the last block still throws.
			out.close();
			out = null;
			done = true;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			// Runs on every path, after both streams are closed, so the partial file is deleted
			// only once nothing holds it open.
			urlConnection.disconnect();
			if (!done) {
				target.delete();
			}
		}
	}
}
