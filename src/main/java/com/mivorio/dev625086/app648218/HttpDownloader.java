/*
 * Downloads an HTTP response body to a local file in two calls. open() connects and turns any
 * answer outside 2xx into an exception, and the caller may then test the content type on that same
 * connection with isUnacceptableContentType(). download() then streams the body through a
 * ProgressCallback into a temporary file beside the target. download() always disconnects the
 * connection it is given, while a connection taken from open() and never passed to download()
 * stays open until the caller disconnects it.
 */
package com.mivorio.dev625086.app648218;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP into a local file, reporting its progress.
 */
final class HttpDownloader {

	/**
	 * Follows a transfer. onProgress is called when the transfer starts, after each
	 * getBufferSize() bytes and at its end; returning true from it stops the transfer.
	 */
	interface ProgressCallback {
		void setTotalBytes(long totalBytes);

		int getBufferSize();

		boolean onProgress(long progressBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Connects to url and reads the response status. An answer other than 2xx throws a
	 * FileNotFoundException naming the status.
	 */
	static HttpURLConnection open(String url, String acceptHeader, String userAgent, int connectTimeout,
			int readTimeout) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(connectTimeout);
		con.setReadTimeout(readTimeout);
		con.setInstanceFollowRedirects(true);
		if (acceptHeader != null) con.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null) con.setRequestProperty("User-Agent", userAgent);
		// getResponseCode() sends the request, with redirects followed, so code is the status of
		// the final answer; e.g. 404, and also 304, fall outside 200..299 and throw.
		int code = con.getResponseCode();
		if (code < 200 || code >= 300) {
			// The caller never receives this connection, so it is closed here before throwing.
			con.disconnect();
			throw new FileNotFoundException("HTTP " + code + " " + url);
		}
		return con;
	}

	/**
	 * Whether the response's content type (without its parameters) is one of types.
	 */
	static boolean isUnacceptableContentType(HttpURLConnection con, Collection<String> types) {
		String contentType = con.getContentType();
		if (contentType == null) return false;
		// The parameters are cut off, e.g. "Text/HTML; charset=UTF-8" becomes "text/html"; entries
		// in types are compared lower-cased, null entries are skipped, and a response with no
		// content type gives false.
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
		contentType = contentType.trim().toLowerCase(Locale.US);
		for (String type : types) {
			if (type != null && contentType.equals(type.toLowerCase(Locale.US))) return true;
		}
		return false;
	}

	/**
	 * Writes the response body to file. The body goes to a ".part" file beside it that is renamed
	 * when complete, so file exists only whole; a stopped or failed transfer leaves no file.
	 */
	static void download(HttpURLConnection con, File file, ProgressCallback callback) throws IOException {
		File part = new File(file.getPath() + ".part");
		boolean complete = false;
		try {
			// -1 when the server sends no length; the callback receives that -1 unchanged.
			long total = con.getContentLengthLong();
			callback.setTotalBytes(total);
			// Stopping here returns before the part file is created; the finally block still
			// disconnects.
			if (callback.onProgress(0)) return;
			// Reports fall due once step bytes have arrived since the last one: with a step of
			// 65536 and full 16 KiB reads, that is after every fourth read, and a step of 0 or
			// less reports after every read.
			long step = callback.getBufferSize();
			long done = 0;
			long reported = 0;
			byte[] buffer = new byte[16 * 1024];
			try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					done += count;
					if (done - reported >= step) {
						reported = done;
						if (callback.onProgress(done)) return;
					}
				}
			}
			// Skipped when the length is unknown (-1); a body that ends early, e.g. 900 of 1000
			// bytes, throws, and the finally block deletes the part file.
			if (total >= 0 && done < total) {
				throw new IOException("Transfer ended at " + done + " of " + total + " bytes");
			}
			// The final report carries the full count and is a last chance to stop; stopping here
			// discards the finished part file.
			if (callback.onProgress(done)) return;
			if (!part.renameTo(file)) throw new IOException("Unable to write " + file);
			complete = true;
		} finally {
			con.disconnect();
			// complete is set only after the rename, so every early return and every exception
			// ends with the part file removed.
			if (!complete) part.delete();
		}
	}
}
