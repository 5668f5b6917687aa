/*
 * Checks that TrackMetadata.read takes artist, album and year out of ID3v2.3 and v2.4 tags built
 * by TestServer.id3, and returns no TrackInfo for untagged input. It also checks that
 * RemoteInfoTask reports error codes, then null metadata, for TestServer's HTML, redirect and 404
 * answers and for a refused connection. In each lookup, the task runs on the calling thread and
 * its listener calls are collected in order.
 */
package com.mivorio.dev638528.app990875;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static TrackInfo read(byte[] bytes) throws IOException {
		return TrackMetadata.read(new ByteArrayInputStream(bytes)).trackInfo;
	}

	@Test
	public void readsTheFramesOfAnId3v23Tag() throws IOException {
		// TIT2 is present but not checked; only artist, album and year are compared.
		TrackInfo info = read(TestServer.id3(3, "TIT2", "Skipped", "TPE1", "Artist", "TALB", "Album", "TYER", "1999"));
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void readsSyncsafeSizesAndUnicodeTextOfAnId3v24Tag() throws IOException {
		// A 200-byte TALB frame has a syncsafe size of 0x00 0x00 0x01 0x48.
		String album = new String(new char[199]).replace('\0', 'a');
		byte[] tag = TestServer.id3(4, "TALB", album, "TDRC", "2004");
		ByteArrayOutputStream utf = new ByteArrayOutputStream();
		byte[] artist = "\uFEFFAnn\u00e9".getBytes(StandardCharsets.UTF_16BE);
		utf.write(tag, 0, 10);
		// Encoding byte 1 marks the text as UTF-16 with a byte-order mark. The BOM plus four chars
		// is 10 bytes, so the size is 11, which fits in the last byte.
		utf.write(new byte[] {'T', 'P', 'E', '1', 0, 0, 0, (byte) (artist.length + 1), 0, 0, 1}, 0, 11);
		utf.write(artist, 0, artist.length);
		utf.write(tag, 10, tag.length - 10);
		byte[] bytes = utf.toByteArray();
		int size = bytes.length - 10 - TestServer.PLAIN.length;
		for (int i = 0; i < 4; i++) {
			bytes[9 - i] = (byte) ((size >> (7 * i)) & 0x7f);
		}
		TrackInfo info = read(bytes);
		assertEquals("Ann\u00e9", info.artist);
		assertEquals(album, info.album);
		assertEquals("2004", info.year);
	}

	@Test
	public void aFileWithoutTagHasNoTrackInfo() throws IOException {
		assertNull(read(TestServer.PLAIN));
		// Two bytes are too short for a tag header, and the result is still no TrackInfo rather
		// than an exception.
		assertNull(read(new byte[] {'I', 'D'}));
	}

	@Test
	public void lookupErrorsGiveTheirCodesAndThenNoMetadata() throws IOException {
		int closedPort;
		// Binding then closing the socket leaves a port that refuses connections, which gives the
		// -2 case.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try (TestServer server = new TestServer()) {
			// The codes: -1 for the HTML page, -3 for the redirect reported at its target /page,
			// and the HTTP status 404 for /missing. Each error is followed by a null metadata
			// call.
			assertArrayEquals(new Object[] {server.url("/page"), -1, null}, lookup(server.url("/page")));
			assertArrayEquals(new Object[] {server.url("/page"), -3, null}, lookup(server.url("/moved")));
			assertArrayEquals(new Object[] {server.url("/missing"), 404, null}, lookup(server.url("/missing")));
			String refused = "http://127.0.0.1:" + closedPort + "/a.mp3";
			assertArrayEquals(new Object[] {refused, -2, null}, lookup(refused));
			assertEquals("The Album", ((TrackMetadata) lookup(server.url("/tagged.mp3"))[0]).trackInfo.album);
		}
	}

	/** The listener's calls in order: onError's location and status, then onInfoReceived's metadata. */
	private static Object[] lookup(String location) {
		final List<Object> calls = new ArrayList<>();
		new RemoteInfoTask(location, new RemoteInfoTask.Listener() {
			@Override
			public void onInfoReceived(TrackMetadata metadata) {
				calls.add(metadata);
			}

			@Override
			public void onError(String errorLocation, int status) {
				calls.add(errorLocation);
				calls.add(status);
			}
		}).run();
		return calls.toArray();
	}
}
