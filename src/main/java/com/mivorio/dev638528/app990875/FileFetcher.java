package com.mivorio.dev638528.app990875;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches an address with an HTTP GET into a file, reporting progress after each chunk.
 */
final class FileFetcher {
	interface ProgressListener {
		void setTotalBytes(long totalBytes);

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progress);

		int computeChunkSize();
	}

	private FileFetcher() {
	}

	/**
	 * A failed status or an answer of an unacceptable type is an IOException that says so, and
	 * leaves no file; so does a download that the listener stops.
	 */
	static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + uri);
			}
			String type = connection.getContentType();
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
			}
			listener.setTotalBytes(connection.getContentLength());
			int chunkSize = listener.computeChunkSize();
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long total = 0;
				long unreported = 0;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					unreported += count;
					if (unreported >= chunkSize) {
						unreported = 0;
						stopped = listener.onProgress(total);
					}
				}
				if (!stopped && unreported > 0) {
					stopped = listener.onProgress(total);
				}
			} catch (IOException e) {
				file.delete();
				throw e;
			}
			if (stopped) {
				file.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
