package com.norritia.musicplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Small music files that tests write: MPEG audio frames with an ID3v2.3 tag, an ID3v1 tag or none. */
final class TestFiles {
	/** One MPEG-1 Layer III frame header: 128 kbit/s, 44.1 kHz, no padding; a frame is 417 bytes, 26.12 ms. */
	private static final byte[] FRAME_HEADER = { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00 };
	static final int FRAME_SIZE = 417;

	/** Audio of about the given seconds (at 128 kbit/s). */
	static byte[] frames(int seconds) {
		int count = seconds * 128000 / 8 / FRAME_SIZE;
		byte[] audio = new byte[count * FRAME_SIZE];
		for (int i = 0; i < count; i++)
			System.arraycopy(FRAME_HEADER, 0, audio, i * FRAME_SIZE, 4);
		return audio;
	}

	/** An ID3v2.3 tag with the text frames given as id, value pairs (TIT2, TPE1, TALB, TRCK, TYER, TCON ...). */
	static byte[] id3v2(String... frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
			body.write(frames[i].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
			writeInt(body, text.length + 1);
			body.write(0);
			body.write(0);
			body.write(0);
			body.write(text, 0, text.length);
		}
		int size = body.size();
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		tag.write(new byte[] { 'I', 'D', '3', 3, 0, 0 }, 0, 6);
		for (int shift = 21; shift >= 0; shift -= 7)
			tag.write((size >> shift) & 0x7F);
		tag.write(body.toByteArray(), 0, size);
		return tag.toByteArray();
	}

	/** An ID3v1 tag (the last 128 bytes of a file). */
	static byte[] id3v1(String title, String artist, String album, String year, int track) {
		byte[] tag = new byte[128];
		put(tag, 0, "TAG", 3);
		put(tag, 3, title, 30);
		put(tag, 33, artist, 30);
		put(tag, 63, album, 30);
		put(tag, 93, year, 4);
		tag[126] = (byte) track;
		tag[127] = (byte) 255;
		return tag;
	}

	static File write(File file, byte[]... parts) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (byte[] part : parts)
				out.write(part);
		}
		return file;
	}

	/** An MP3 file with an ID3v2.3 tag: title, artist, album, track, year, about the given seconds long. */
	static File mp3(File file, String title, String artist, String album, int track, String year, int seconds)
			throws IOException {
		return write(file, id3v2("TIT2", title, "TPE1", artist, "TALB", album, "TRCK", String.valueOf(track),
				"TYER", year), frames(seconds));
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		for (int shift = 24; shift >= 0; shift -= 8)
			out.write((value >> shift) & 0xFF);
	}

	private static void put(byte[] tag, int offset, String text, int max) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, tag, offset, Math.min(max, bytes.length));
	}
}
