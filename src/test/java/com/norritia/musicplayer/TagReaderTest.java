/*
 * Tests TagReader on files written into a temporary folder and opened through RemoteProvider's
 * local entry. Helpers build the tags byte by byte: id3v24 gives a v2.4 tag with UTF-8 text frames
 * and a cover picture, while TestFiles gives v2.3 and v1 tags and bare MPEG frames. The tests
 * check which tag supplies each field and where the duration comes from, either a Xing count or
 * the audio length. They also check files without tags and an extension the reader does not know.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norritia.remote.RemoteProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/** TagReader on files read through the local RemoteEntry, as the scan reads them. */
@RunWith(RobolectricTestRunner.class)
public class TagReaderTest {
	static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An ID3v2.4 tag (syncsafe frame sizes) with UTF-8 text frames and a PNG front cover. */
	static byte[] id3v24(String title, String artist, String album) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The values are id and text pairs. The genre is the ID3 numeric reference form, which the
		// test expects the reader to turn into Pop.
		String[] text = { "TIT2", title, "TPE1", artist, "TALB", album, "TRCK", "3/12", "TDRC", "2004-05-01",
				"TCON", "(13)" };
		for (int i = 0; i < text.length; i += 2)
			frame(body, text[i], concat(new byte[] { 3 }, text[i + 1].getBytes(StandardCharsets.UTF_8)));
		// The APIC body is an encoding byte, the NUL-ended MIME type, the picture type byte, a
		// NUL-ended description, and then the image bytes.
		frame(body, "APIC", concat("\0image/png\0\3cover\0".getBytes(StandardCharsets.ISO_8859_1), PNG));
		// The header is "ID3", version 4.0 and no flags, followed by the syncsafe size. The size
		// counts only the frames, not these ten header bytes.
		return concat(new byte[] { 'I', 'D', '3', 4, 0, 0 }, syncSafe(body.size()), body.toByteArray());
	}

	@After
	public void tearDown() throws Exception {
		new ServiceHost().destroy();
	}

	@Test
	public void id3v24WithPictureAndXingLength() throws Exception {
		// a Xing frame that counts 3828 frames of 1152 samples at 44.1 kHz: 100 s, whatever the file's size
		byte[] xing = new byte[TestFiles.FRAME_SIZE];
		// The Xing block must sit inside a real frame, so one frame header is copied in first.
		// Offset 36 is the 4-byte header plus the 32 bytes of MPEG-1 stereo side information.
		System.arraycopy(TestFiles.frames(1), 0, xing, 0, 4);
		System.arraycopy(concat("Xing".getBytes(StandardCharsets.ISO_8859_1), new byte[] { 0, 0, 0, 1, 0, 0, 0x0E,
				(byte) 0xF4 }), 0, xing, 36, 12);
		// The file holds the tag, the Xing frame and about one second of plain frames. The
		// expected 100 s can only come from the Xing count, not from the byte length.
		TagReader reader = open("a.mp3", id3v24("Über", "Sting", "Album Y"), xing, TestFiles.frames(1));
		assertTrue(reader.hasTags());
		assertEquals("Über", reader.title());
		assertEquals("Sting", reader.artist());
		assertEquals("Album Y", reader.album());
		assertEquals("Pop", reader.genre());
		assertEquals(3, reader.trackNumber());
		assertEquals(2004, reader.year());
		assertEquals(100, reader.duration());
		assertEquals("image/png", reader.albumImage().first);
		assertArrayEquals(PNG, reader.albumImage().second);
		reader.release();
	}

	@Test
	public void id3v1FillsWhatId3v2LeftEmpty() throws Exception {
		// The v2 tag holds only a title. The title must come from v2, and every other field must
		// fall back to the ID3v1 tag at the end of the file.
		TagReader reader = open("b.mp3", TestFiles.id3v2("TIT2", "V2 Title"),
				TestFiles.frames(4), TestFiles.id3v1("V1 Title", "V1 Artist", "V1 Album", "1999", 7));
		assertEquals("V2 Title", reader.title());
		assertEquals("V1 Artist", reader.artist());
		assertEquals("V1 Album", reader.album());
		assertEquals(1999, reader.year());
		assertEquals(7, reader.trackNumber());
		// The duration comes from the audio: frames(4) writes 149 frames, and 149 × 1152 samples
		// at 44.1 kHz is about 3.9 s, expected as 4.
		assertEquals(4, reader.duration());
		assertNull(reader.albumImage());

		// With no ID3v2 tag at all, the ID3v1 tag alone supplies the title.
		reader = open("c.mp3", TestFiles.frames(2), TestFiles.id3v1("Only", "V1", "", "", 0));
		assertEquals("Only", reader.title());
		assertEquals(2, reader.duration());
	}

	@Test
	public void filesWithoutTags() throws Exception {
		TagReader reader = open("d.mp3", TestFiles.frames(3));
		assertFalse(reader.hasTags());
		// A tagless file of bare frames is still valid, and its length comes from the frames.
		// frames(3) writes 115 frames of 417 bytes, and 115 × 1152 / 44100 is about 3.004 s,
		// giving 3.
		assertTrue(reader.isValid());
		assertEquals(3, reader.duration());
		assertFalse(open("e.mp3", "not an mp3 file at all".getBytes()).isValid());
		// For .wma, ten zero bytes count as valid, so the content does not decide validity for
		// that extension.
		reader = open("f.wma", new byte[10]);
		assertFalse(reader.hasTags());
		assertTrue(reader.isValid());
		// An extension TagReader does not know gives null rather than a reader.
		assertNull(open("g.xyz", new byte[10]));
	}

	private TagReader open(String name, byte[]... parts) throws Exception {
		TestFiles.write(new File(tmp.getRoot(), name), parts);
		// The extension passed keeps its dot, such as ".mp3". The provider is rooted at the
		// temporary folder, so "/" plus the name is the file just written.
		return TagReader.open(name.substring(name.lastIndexOf('.')),
				RemoteProvider.create(tmp.getRoot().getPath()).getEntry("/" + name));
	}

	private static void frame(ByteArrayOutputStream out, String id, byte[] data) {
		// The frame header is the four-letter id, the syncsafe data size and two zero flag bytes.
		// ID3v2.4 frame sizes are syncsafe, unlike the plain 32-bit sizes of the v2.3 tags
		// TestFiles writes.
		byte[] header = concat(id.getBytes(StandardCharsets.ISO_8859_1), syncSafe(data.length), new byte[2]);
		out.write(header, 0, header.length);
		out.write(data, 0, data.length);
	}

	private static byte[] syncSafe(int n) {
		// Each byte carries seven bits with its top bit clear. For example, 200 gives 0, 0, 1, 72,
		// because 200 >> 7 is 1 and 200 & 0x7F is 72.
		return new byte[] { (byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F) };
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
