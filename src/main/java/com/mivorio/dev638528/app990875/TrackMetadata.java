package com.mivorio.dev638528.app990875;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the start of an audio file says about the track: the TrackInfo read from its ID3v2 tag, or
 * null when it has none.
 */
final class TrackMetadata {
	final TrackInfo trackInfo;

	TrackMetadata(TrackInfo trackInfo) {
		this.trackInfo = trackInfo;
	}

	/**
	 * Reads an ID3v2.3 or v2.4 tag at the start of the stream: TPE1 artist, TALB album, TYER or
	 * TDRC year.
	 */
	static TrackMetadata read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[10];
		try {
			in.readFully(header);
		} catch (java.io.EOFException e) {
			return new TrackMetadata(null);
		}
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return new TrackMetadata(null);
		}
		int version = header[3];
		byte[] tag = new byte[syncsafe(header, 6)];
		in.readFully(tag);
		String artist = "";
		String album = "";
		String year = "";
		int position = 0;
		if ((header[5] & 0x40) != 0) {
			// An extended header comes first: its size is syncsafe and counts itself in v2.4.
			position = version == 4 ? syncsafe(tag, 0) : 4 + bigEndian(tag, 0);
		}
		while (version >= 3 && position + 10 <= tag.length && tag[position] != 0) {
			String id = new String(tag, position, 4, "ISO-8859-1");
			int size = version == 4 ? syncsafe(tag, position + 4) : bigEndian(tag, position + 4);
			position += 10;
			if (size < 0 || position + size > tag.length) {
				break;
			}
			if (id.equals("TPE1")) {
				artist = text(tag, position, size);
			} else if (id.equals("TALB")) {
				album = text(tag, position, size);
			} else if (id.equals("TYER") || id.equals("TDRC")) {
				year = text(tag, position, size);
			}
			position += size;
		}
		return new TrackMetadata(new TrackInfo(artist, album, year));
	}

	private static int syncsafe(byte[] bytes, int offset) {
		return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14
				| (bytes[offset + 2] & 0x7f) << 7 | (bytes[offset + 3] & 0x7f);
	}

	private static int bigEndian(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
				| (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
	}

	/**
	 * A text frame: one encoding byte (0 ISO-8859-1, 1 UTF-16 with a byte order mark, 2 UTF-16BE,
	 * 3 UTF-8), then the text, which may end in zeros.
	 */
	private static String text(byte[] bytes, int offset, int size) throws IOException {
		if (size < 1) {
			return "";
		}
		String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
		int encoding = bytes[offset];
		String charset = encoding >= 0 && encoding < charsets.length ? charsets[encoding] : charsets[0];
		String text = new String(bytes, offset + 1, size - 1, charset);
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == 0) {
			end--;
		}
		return text.substring(0, end);
	}
}
