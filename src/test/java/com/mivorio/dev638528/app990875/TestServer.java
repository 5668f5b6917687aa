/*
 * Serves fixed answers over a local HTTP server so download and lookup tests need no network.
 * /tagged.mp3 returns an ID3 tag followed by PLAIN, and every other 200 answer returns PLAIN
 * alone. /moved, /missing and /slow get a redirect, a 404 and a held response. id3 builds the tag
 * bytes that both the server and TrackInfoTest use.
 */
package com.mivorio.dev638528.app990875;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * A local HTTP server standing in for the network: /tagged.mp3 (an ID3v2.3 tag), /plain.mp3 (no
 * tag), /page (an HTML page), /moved (a redirect to /page), /missing (404), and /slow, which sends
 * a first part and the rest only after release.
 */
final class TestServer implements AutoCloseable {
	static final byte[] PLAIN = "not a tag, just audio frames".getBytes(StandardCharsets.ISO_8859_1);

	private final HttpServer server;
	final CountDownLatch release = new CountDownLatch(1);

	TestServer() throws IOException {
		// Port 0 lets the system pick a free port; url reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/tagged.mp3") ? id3(3, "TPE1", "The Artist", "TALB", "The Album", "TYER", "1999") : PLAIN;
			String type = path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg";
			if (path.equals("/moved")) {
				exchange.getResponseHeaders().add("Location", url("/page"));
				exchange.sendResponseHeaders(302, -1);
			} else if (path.equals("/missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().add("Content-Type", type);
				// In HttpServer, length 0 means chunked transfer, which /slow needs because its
				// length is left open; -1 elsewhere means no body.
				exchange.sendResponseHeaders(200, path.equals("/slow") ? 0 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
					if (path.equals("/slow")) {
						out.flush();
						// Holds this handler until a test, or close, counts the latch down; then
						// the body is sent a second time.
						release.await();
						out.write(body);
					}
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			exchange.close();
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** An ID3v2 tag of the version with text frames (id, text, ...) in ISO-8859-1. */
	static byte[] id3(int version, String... frames) {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
			tag.write(frames[i].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
			// Each frame size covers the text plus one encoding byte. Version 4 writes it
			// syncsafe, other versions as a plain 32-bit number.
			writeSize(tag, text.length + 1, version == 4);
			// Two zero flag bytes, then encoding 0, which marks the text as ISO-8859-1.
			tag.write(0);
			tag.write(0);
			tag.write(0);
			tag.write(text, 0, text.length);
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, 0, 6);
		// The tag header size is always syncsafe and counts only the frames, not the 10-byte
		// header or the trailing PLAIN.
		writeSize(file, tag.size(), true);
		file.write(tag.toByteArray(), 0, tag.size());
		file.write(PLAIN, 0, PLAIN.length);
		return file.toByteArray();
	}

	/**
	 * Writes four bytes, most significant first. Size 200 becomes 0,0,1,0x48 when syncsafe
	 * (1*128+72) and 0,0,0,0xC8 otherwise.
	 */
	private static void writeSize(ByteArrayOutputStream out, int size, boolean syncsafe) {
		int shift = syncsafe ? 7 : 8;
		int mask = syncsafe ? 0x7f : 0xff;
		for (int i = 3; i >= 0; i--) {
			out.write((size >> (shift * i)) & mask);
		}
	}

	@Override
	public void close() {
		// Counting down first lets a handler held on /slow finish before the server stops.
		release.countDown();
		server.stop(0);
	}
}
