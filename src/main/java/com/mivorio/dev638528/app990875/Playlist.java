package com.mivorio.dev638528.app990875;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in the app's private files as JSON, and
 * PlaylistExpander builds one from string-array resources.
 */
public class Playlist {
	String id;
	String name;
	String description;
	String artist;
	String album;
	String artwork;
	String genre;
	List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Loads a playlist file, or saves the playlist it was made with. state is written from the main
	 * thread by a cancel while load runs on a worker thread.
	 */
	static class PlaylistLoader {
		enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		volatile LoaderState state = LoaderState.PENDING;
		/** The loaded file's modification time. */
		long lastModified;
		private Playlist playlist;
		private JSONObject json;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that is not a playlist
		 * leaves the loader failed.
		 */
		void load(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			String text;
			try (InputStream in = context.openFileInput(filename)) {
				lastModified = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
					bytes.write(buffer, 0, count);
				}
				text = new String(bytes.toByteArray(), "UTF-8");
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
			try {
				json = new JSONObject(text);
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
			}
		}

		void save(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject object = new JSONObject()
						.put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("artist", playlist.artist)
						.put("album", playlist.album).put("artwork", playlist.artwork)
						.put("genre", playlist.genre);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType));
				}
				out.write(object.put("tracks", tracks).toString().getBytes("UTF-8"));
				finish(LoaderState.DONE);
			} catch (JSONException | IOException e) {
				finish(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/**
		 * The playlist that load read, or null before a load has succeeded.
		 */
		Playlist createPlaylist(Context context) {
			if (json == null) {
				return null;
			}
			Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
			result.description = json.optString("description", null);
			result.artist = json.optString("artist", null);
			result.album = json.optString("album", null);
			result.artwork = json.optString("artwork", null);
			result.genre = json.optString("genre", null);
			JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				result.tracks.add(new AudioItem(track.optString("file", null), track.optString("title", null),
						track.optString("description", null), track.optString("trackType", null)));
			}
			return result;
		}

		private synchronized boolean start() {
			if (state != LoaderState.PENDING) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish(LoaderState result) {
			if (state != LoaderState.CANCELLED) {
				state = result;
			}
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a playlist with the given id and name, the fields copied from a base playlist and the
	 * tracks added from resources. cancel() stops it between tracks.
	 */
	static class PlaylistExpander {
		private final String id;
		private final String name;
		String description;
		String artist;
		String album;
		String artwork;
		String genre;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Entry i of the four arrays makes track i.
		 */
		synchronized PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == PlaylistLoader.LoaderState.PENDING) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		synchronized Playlist build() {
			Playlist playlist = new Playlist(id, name);
			playlist.description = description;
			playlist.artist = artist;
			playlist.album = album;
			playlist.artwork = artwork;
			playlist.genre = genre;
			playlist.tracks = new ArrayList<>(tracks);
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return playlist;
		}

		void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
