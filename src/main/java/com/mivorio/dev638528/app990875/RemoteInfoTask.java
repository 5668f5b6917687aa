package com.mivorio.dev638528.app990875;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's address on a background thread and reads the metadata at the start of the
 * answer. Errors go to onError, with -1 for an HTML page instead of audio, -3 for the same after
 * a redirect (with the page's address), -2 when it could not connect or read, or else the HTTP
 * status of the failed request; onInfoReceived(null) follows each error.
 */
final class RemoteInfoTask implements Runnable {
	interface Listener {
		void onInfoReceived(TrackMetadata metadata);

		void onError(String location, int status);
	}

	private final String location;
	private final Listener listener;

	RemoteInfoTask(String location, Listener listener) {
		this.location = location;
		this.listener = listener;
	}

	void execute() {
		new Thread(this, "RemoteInfoTask").start();
	}

	@Override
	public void run() {
		TrackMetadata metadata = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
			try {
				int status = connection.getResponseCode();
				String type = connection.getContentType();
				String finalLocation = connection.getURL().toString();
				if (status < 200 || status > 299) {
					listener.onError(location, status);
				} else if (type != null && type.toLowerCase().startsWith("text/html")) {
					boolean redirected = !finalLocation.equals(location);
					listener.onError(finalLocation, redirected ? -3 : -1);
				} else {
					try (InputStream in = connection.getInputStream()) {
						metadata = TrackMetadata.read(in);
					}
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			listener.onError(location, -2);
		}
		listener.onInfoReceived(metadata);
	}
}
