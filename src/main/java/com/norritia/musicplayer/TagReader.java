package com.norritia.musicplayer;

import android.util.Base64;
import android.util.Pair;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads the tags and the length of a music file through its RemoteEntry, so files on a server are
 * read the same way as local ones: ID3v2/ID3v1 and the MPEG frames of MP3 files, the Vorbis
 * comments of FLAC and Ogg (Vorbis, Opus) files, the atoms of MP4/M4A files and the chunks of WAV
 * files, ID3v2 in front of AAC (ADTS) files. Other playable types get a reader that has no tags but
 * is valid.
 */
public class TagReader {
    /** Playable types without a parser here: kept, and named from the file name. */
    private static final String PLAIN_TYPES = "/.wma/.asf/.amr/.awb/.mka/.mkv/.webm/.aif/.aiff/.midi/.xmf/.mxmf/.rtttl/.rtx/.ota/.imy/";
    private static final String[] PARSED_TYPES = {
            "/.mp3/.mp2/.mp1/.mpga/", "/.flac/", "/.ogg/.oga/.opus/", "/.m4a/.mp4/.m4b/.m4p/.3gp/.3ga/", "/.wav/", "/.aac/"};
    /** Tag keys of ID3v2.3/2.4, ID3v2.2, Vorbis comments, MP4 atoms and WAV INFO for each field. */
    private static final String[][] KEYS = {
            {"TIT2", "TT2", "TITLE", "\u00a9nam", "INAM"},
            {"TPE1", "TP1", "ARTIST", "\u00a9ART", "IART"},
            {"TALB", "TAL", "ALBUM", "\u00a9alb", "IPRD"},
            {"TCON", "TCO", "GENRE", "\u00a9gen", "IGNR"},
            {"TPE2", "TP2", "ALBUMARTIST", "ALBUM ARTIST", "aART"},
            {"TCOM", "TCM", "COMPOSER", "\u00a9wrt"},
            {"TRCK", "TRK", "TRACKNUMBER", "ITRK"},
            {"TYER", "TYE", "TDRC", "DATE", "YEAR", "\u00a9day", "ICRD"}};
    /** The ID3v1 genres, also used by "(13)" references and the MP4 "gnre" atom. */
    private static final String[] GENRES = ("Blues|Classic Rock|Country|Dance|Disco|Funk|Grunge|Hip-Hop|Jazz|Metal|"
            + "New Age|Oldies|Other|Pop|R&B|Rap|Reggae|Rock|Techno|Industrial|Alternative|Ska|Death Metal|Pranks|"
            + "Soundtrack|Euro-Techno|Ambient|Trip-Hop|Vocal|Jazz+Funk|Fusion|Trance|Classical|Instrumental|Acid|"
            + "House|Game|Sound Clip|Gospel|Noise|AlternRock|Bass|Soul|Punk|Space|Meditative|Instrumental Pop|"
            + "Instrumental Rock|Ethnic|Gothic|Darkwave|Techno-Industrial|Electronic|Pop-Folk|Eurodance|Dream|"
            + "Southern Rock|Comedy|Cult|Gangsta|Top 40|Christian Rap|Pop/Funk|Jungle|Native American|Cabaret|"
            + "New Wave|Psychadelic|Rave|Showtunes|Trailer|Lo-Fi|Tribal|Acid Punk|Acid Jazz|Polka|Retro|Musical|"
            + "Rock & Roll|Hard Rock").split("\\|");
    /** Bit rates in kbit/s: MPEG-1 layer I, II, III; MPEG-2/2.5 layer I; MPEG-2/2.5 layer II and III. */
    private static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset[] ID3_CHARSETS = {LATIN1, Charset.forName("UTF-16"), Charset.forName("UTF-16BE"), UTF8};

    private RemoteInputStream in;
    private long size;
    private final String[] fields = {"", "", "", "", "", ""};
    private int trackNumber;
    private int duration;
    private int bitRate;
    private int year;
    private String imageMime;
    private byte[] imageData;
    private int imageKind;
    private boolean tagged;
    private boolean valid;

    /**
     * Returns null when no reader handles the type (".mp3", lower case with the dot). Throws
     * IOException when the file cannot be read; a damaged tag keeps what was read before it.
     */
    public static TagReader open(String fileType, RemoteEntry file) throws IOException {
        TagReader reader = new TagReader();
        String type = "/" + fileType + "/";
        if (PLAIN_TYPES.contains(type)) {
            reader.valid = true;
            return reader;
        }
        int kind = 0;
        while (kind < PARSED_TYPES.length && !PARSED_TYPES[kind].contains(type))
            kind++;
        if (kind == PARSED_TYPES.length)
            return null;

        reader.in = file.openStream();
        if (reader.in == null || !reader.in.isOpen()) {
            reader.release();
            throw new IOException("Cannot open " + file.getPath());
        }
        reader.size = file.getSize() > 0 ? file.getSize() : reader.in.getSize();
        try {
            switch (kind) {
                case 0: reader.readMpeg(); break;
                case 1: reader.readFlac(); break;
                case 2: reader.readOgg(); break;
                case 3: reader.readMp4(); break;
                case 4: reader.readWav(); break;
                default:
                    // ADTS frames, maybe after an ID3v2 tag
                    reader.valid = true;
                    reader.readId3v2();
                    break;
            }
        } catch (RuntimeException e) {
            // damaged tag data: what was read so far is kept
        } catch (IOException e) {
            reader.release();
            throw e;
        }
        return reader;
    }

    public boolean hasTags() {
        return tagged;
    }

    /** True when the file looks like the type its extension names. */
    public boolean isValid() {
        return valid || tagged;
    }

    public String title() {
        return fields[0];
    }

    public String artist() {
        return fields[1];
    }

    public String album() {
        return fields[2];
    }

    public String genre() {
        return fields[3];
    }

    public String albumArtist() {
        return fields[4];
    }

    public String composer() {
        return fields[5];
    }

    public int trackNumber() {
        return trackNumber;
    }

    /** Length in seconds, 0 when unknown. */
    public int duration() {
        return duration;
    }

    /** Bit rate in kbit/s of the first MPEG audio frame, 0 when unknown. */
    public int bitRate() {
        return bitRate;
    }

    /** 0 when unknown. */
    public int year() {
        return year;
    }

    /** MIME type ("image/jpeg") and bytes of the embedded picture, the front cover when there are several; null if none. */
    public Pair<String, byte[]> albumImage() {
        return imageData != null ? Pair.create(imageMime, imageData) : null;
    }

    /** Closes the stream of the file. */
    public void release() {
        if (in != null)
            in.close();
        in = null;
    }

    // region MP3

    private void readMpeg() throws IOException {
        long audio = readId3v2();
        byte[] b = read(audio, 65536);
        int[] f = null;
        int i = 0;
        // the first frame header that is followed by another one
        while (f == null && i + 4 <= b.length) {
            f = frameHeader(b, i);
            if (f == null || (i + f[0] + 4 <= b.length && frameHeader(b, i + f[0]) == null)) {
                f = null;
                i++;
            }
        }
        long frames = 0;
        if (f != null) {
            valid = true;
            bitRate = f[3];
            int x = i + 4 + f[4];
            if (x + 12 <= b.length && ascii(b, x, 4).matches("Xing|Info") && (b[x + 7] & 1) != 0)
                frames = num(b, x + 8, 4, false);
            else if (i + 54 <= b.length && ascii(b, i + 36, 4).equals("VBRI"))
                frames = num(b, i + 50, 4, false);
        }

        long end = size;
        byte[] v1 = size >= 128 ? read(size - 128, 128) : new byte[0];
        if (v1.length == 128 && ascii(v1, 0, 3).equals("TAG")) {
            end -= 128;
            // ID3v1 only fills what ID3v2 left empty
            put("TIT2", text(v1, 3, 33, 0));
            put("TPE1", text(v1, 33, 63, 0));
            put("TALB", text(v1, 63, 93, 0));
            put("TYER", text(v1, 93, 97, 0));
            if (v1[125] == 0 && v1[126] != 0)
                put("TRCK", String.valueOf(v1[126] & 0xFF));
            if ((v1[127] & 0xFF) < GENRES.length)
                put("TCON", GENRES[v1[127] & 0xFF]);
        }
        // Xing/Info or VBRI frame count, else a constant bit rate over the audio bytes
        if (frames > 0)
            duration = (int) ((frames * f[1] + f[2] / 2) / f[2]);
        else if (f != null)
            duration = (int) (((end - audio - i) * 8 + f[3] * 500L) / (f[3] * 1000L));
    }

    /** Decodes an MPEG audio frame header: {frame length, samples, sample rate, kbit/s, side info length}, or null. */
    private static int[] frameHeader(byte[] b, int i) {
        if (i + 4 > b.length || (b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE0) != 0xE0)
            return null;
        int version = (b[i + 1] >> 3) & 3, layer = (b[i + 1] >> 1) & 3;
        int rateIndex = (b[i + 2] >> 4) & 15, sampleIndex = (b[i + 2] >> 2) & 3;
        if (version == 1 || layer == 0 || rateIndex == 0 || rateIndex == 15 || sampleIndex == 3)
            return null;
        boolean mpeg1 = version == 3, mono = ((b[i + 3] >> 6) & 3) == 3;
        int kbps = BITRATES[mpeg1 ? 3 - layer : (layer == 3 ? 3 : 4)][rateIndex - 1];
        int rate = new int[]{44100, 48000, 32000}[sampleIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
        int padding = (b[i + 2] >> 1) & 1;
        int samples = layer == 3 ? 384 : (layer == 1 && !mpeg1) ? 576 : 1152;
        int length = layer == 3 ? (12000 * kbps / rate + padding) * 4 : samples / 8 * 1000 * kbps / rate + padding;
        return new int[]{length, samples, rate, kbps, mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17)};
    }

    /** Reads an ID3v2 tag at the start of the file; returns the offset after it (0 without tag). */
    private long readId3v2() throws IOException {
        byte[] h = read(0, 10);
        if (h.length < 10 || !ascii(h, 0, 3).equals("ID3"))
            return 0;
        int version = h[3], flags = h[5] & 0xFF, length = syncSafe(h, 6);
        long end = 10L + length + ((flags & 0x10) != 0 ? 10 : 0);
        if (version < 2 || version > 4)
            return end;
        byte[] t = read(10, length);
        if ((flags & 0x80) != 0 && version < 4)
            t = unsync(t, 0, t.length);
        int p = 0;
        if ((flags & 0x40) != 0 && version > 2)
            p = version == 3 ? (int) num(t, 0, 4, false) + 4 : syncSafe(t, 0);
        int header = version == 2 ? 6 : 10;
        while (p >= 0 && p + header <= t.length && t[p] != 0) {
            String id = ascii(t, p, version == 2 ? 3 : 4);
            int frameLength, frameFlags = version == 2 ? 0 : t[p + 9] & 0xFF;
            if (version == 2)
                frameLength = (int) num(t, p + 3, 3, false);
            else if (version == 3 || ((t[p + 4] | t[p + 5] | t[p + 6] | t[p + 7]) & 0x80) != 0)
                frameLength = (int) num(t, p + 4, 4, false);    // some writers put plain sizes in 2.4
            else
                frameLength = syncSafe(t, p + 4);
            int start = p + header;
            p = start + frameLength;
            if (frameLength < 0 || p > t.length)
                break;
            if ((version == 3 && (frameFlags & 0xC0) != 0) || (version == 4 && (frameFlags & 0x0C) != 0))
                continue;   // compressed or encrypted
            if ((version == 3 && (frameFlags & 0x20) != 0) || (version == 4 && (frameFlags & 0x40) != 0))
                start++;    // group id
            if (version == 4 && (frameFlags & 0x01) != 0)
                start += 4; // data length indicator
            if (start >= p)
                continue;
            byte[] d = version == 4 && (frameFlags & 0x02) != 0 ? unsync(t, start, p) : Arrays.copyOfRange(t, start, p);
            if (id.equals("APIC") || id.equals("PIC")) {
                int enc = d[0] & 3, q;
                String mime;
                if (id.equals("PIC")) {
                    mime = ascii(d, 1, 3).toLowerCase(Locale.US);
                    q = 4;
                } else {
                    q = 1;
                    while (q < d.length && d[q] != 0)
                        q++;
                    mime = ascii(d, 1, q - 1);
                    q++;
                }
                int pictureKind = d[q++] & 0xFF;
                // skip the description and its terminator (two bytes, aligned, for UTF-16)
                if (enc == 1 || enc == 2) {
                    while (q + 1 < d.length && (d[q] != 0 || d[q + 1] != 0))
                        q += 2;
                    q += 2;
                } else {
                    while (q < d.length && d[q] != 0)
                        q++;
                    q++;
                }
                if (!mime.equals("-->") && q < d.length)
                    picture(mime, pictureKind, Arrays.copyOfRange(d, q, d.length));
            } else if (id.charAt(0) == 'T') {
                put(id, text(d, 1, d.length, d[0] & 3));
            }
        }
        return end;
    }

    private static int syncSafe(byte[] b, int p) {
        return (b[p] & 0x7F) << 21 | (b[p + 1] & 0x7F) << 14 | (b[p + 2] & 0x7F) << 7 | (b[p + 3] & 0x7F);
    }

    /** Undoes ID3 unsynchronisation: 0xFF 0x00 becomes 0xFF. */
    private static byte[] unsync(byte[] b, int start, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(end - start);
        for (int i = start; i < end; i++) {
            out.write(b[i]);
            if ((b[i] & 0xFF) == 0xFF && i + 1 < end && b[i + 1] == 0)
                i++;
        }
        return out.toByteArray();
    }

    // endregion

    // region FLAC and Ogg

    private void readFlac() throws IOException {
        long p = readId3v2();
        if (!ascii(read(p, 4), 0, 4).equals("fLaC"))
            return;
        valid = true;
        p += 4;
        boolean last = false;
        while (!last && p + 4 <= size) {
            byte[] h = read(p, 4);
            if (h.length < 4)
                break;
            last = (h[0] & 0x80) != 0;
            int type = h[0] & 0x7F, length = (int) num(h, 1, 3, false);
            p += 4;
            if (type == 0 || type == 4 || type == 6) {
                byte[] d = read(p, length);
                if (type == 0 && d.length >= 18) {
                    // STREAMINFO: 20 bits sample rate, 36 bits total samples
                    long rate = num(d, 10, 3, false) >> 4;
                    long samples = (d[13] & 0x0FL) << 32 | num(d, 14, 4, false);
                    if (rate > 0)
                        duration = (int) ((samples + rate / 2) / rate);
                } else if (type == 4) {
                    vorbisComments(d, 0);
                } else {
                    flacPicture(d);
                }
            }
            p += length;
        }
    }

    private void readOgg() throws IOException {
        byte[][] packets = new byte[2][];
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int count = 0;
        long p = 0;
        // the first two packets: identification header and comment header
        while (count < 2) {
            byte[] h = read(p, 27);
            if (h.length < 27 || !ascii(h, 0, 4).equals("OggS"))
                break;
            int segments = h[26] & 0xFF, length = 0;
            byte[] lacing = read(p + 27, segments);
            for (byte l : lacing)
                length += l & 0xFF;
            byte[] body = read(p + 27 + segments, length);
            p += 27 + segments + length;
            for (int i = 0, q = 0; i < lacing.length && count < 2 && q <= body.length; i++) {
                int l = Math.min(lacing[i] & 0xFF, body.length - q);
                packet.write(body, q, l);
                q += l;
                if ((lacing[i] & 0xFF) < 255) {
                    packets[count++] = packet.toByteArray();
                    packet.reset();
                }
            }
        }
        if (count == 0)
            return;
        valid = true;
        long rate = 0, preSkip = 0;
        int comments = -1;
        byte[] id = packets[0];
        if (ascii(id, 1, 6).equals("vorbis") && id.length >= 16) {
            rate = num(id, 12, 4, true);
            if (count == 2 && ascii(packets[1], 0, 7).equals("\u0003vorbis"))
                comments = 7;
        } else if (ascii(id, 0, 8).equals("OpusHead") && id.length >= 12) {
            rate = 48000;
            preSkip = num(id, 10, 2, true);
            if (count == 2 && ascii(packets[1], 0, 8).equals("OpusTags"))
                comments = 8;
        }
        if (comments > 0)
            vorbisComments(packets[1], comments);
        if (rate > 0) {
            // the granule position of the last page is the number of samples
            long start = Math.max(0, size - 65536);
            byte[] t = read(start, (int) (size - start));
            for (int i = t.length - 27; i >= 0; i--) {
                if (t[i] == 'O' && ascii(t, i, 4).equals("OggS") && num(t, i + 6, 8, true) > 0) {
                    duration = (int) ((num(t, i + 6, 8, true) - preSkip + rate / 2) / rate);
                    break;
                }
            }
        }
    }

    private void vorbisComments(byte[] d, int p) {
        p += 4 + (int) num(d, p, 4, true);
        long count = num(d, p, 4, true);
        p += 4;
        for (long i = 0; i < count && p + 4 <= d.length; i++) {
            int length = (int) num(d, p, 4, true);
            p += 4;
            if (length < 0 || p + length > d.length)
                break;
            String comment = new String(d, p, length, UTF8);
            p += length;
            int n = comment.indexOf('=');
            if (n <= 0)
                continue;
            String key = comment.substring(0, n).toUpperCase(Locale.US);
            if (key.equals("METADATA_BLOCK_PICTURE"))
                flacPicture(Base64.decode(comment.substring(n + 1), Base64.DEFAULT));
            else
                put(key, comment.substring(n + 1));
        }
    }

    private void flacPicture(byte[] d) {
        int mimeLength = (int) num(d, 4, 4, false);
        int p = 8 + mimeLength;
        p += 4 + (int) num(d, p, 4, false) + 16;
        int length = (int) num(d, p, 4, false);
        picture(ascii(d, 8, mimeLength), (int) num(d, 0, 4, false), Arrays.copyOfRange(d, p + 4, p + 4 + length));
    }

    // endregion

    // region MP4 and WAV

    private void readMp4() throws IOException {
        long p = 0;
        while (p + 8 <= size) {
            byte[] h = read(p, 16);
            if (h.length < 8)
                break;
            long length = num(h, 0, 4, false);
            int header = 8;
            String type = ascii(h, 4, 4);
            if (length == 1 && h.length == 16) {
                length = num(h, 8, 8, false);
                header = 16;
            } else if (length == 0) {
                length = size - p;
            }
            if (length < header)
                break;
            if (type.equals("ftyp")) {
                valid = true;
            } else if (type.equals("moov")) {
                byte[] moov = read(p + header, (int) (length - header));
                mp4Boxes(moov, 0, moov.length, type);
                valid = true;
            }
            p += length;
        }
    }

    private void mp4Boxes(byte[] b, int p, int end, String parent) {
        while (p + 8 <= end) {
            int length = (int) num(b, p, 4, false);
            String type = ascii(b, p + 4, 4);
            if (length == 0)
                length = end - p;
            if (length < 8 || p + length > end)
                break;
            int s = p + 8, e = p + length;
            if (type.equals("moov") || type.equals("udta") || type.equals("ilst")) {
                mp4Boxes(b, s, e, type);
            } else if (type.equals("meta")) {
                // a full box in MP4 files, a plain one in QuickTime files
                mp4Boxes(b, num(b, s, 4, false) == 0 ? s + 4 : s, e, type);
            } else if (type.equals("mvhd")) {
                boolean v1 = b[s] == 1;
                long scale = num(b, s + (v1 ? 20 : 12), 4, false);
                long units = num(b, s + (v1 ? 24 : 16), v1 ? 8 : 4, false);
                if (scale > 0)
                    duration = (int) ((units + scale / 2) / scale);
            } else if (parent.equals("ilst") && s + 16 <= e && ascii(b, s + 4, 4).equals("data")) {
                int dataType = (int) num(b, s + 9, 3, false);
                int v = s + 16, ve = Math.min(e, s + (int) num(b, s, 4, false));
                if (type.equals("covr"))
                    picture(dataType == 14 ? "image/png" : dataType == 13 ? "image/jpeg" : "", 3, Arrays.copyOfRange(b, v, ve));
                else if (type.equals("trkn") && ve - v >= 4)
                    put("TRCK", String.valueOf(num(b, v + 2, 2, false)));
                else if (type.equals("gnre") && ve - v >= 2)
                    put("TCON", "(" + (num(b, v, 2, false) - 1) + ")");
                else if (ve > v)
                    put(type, new String(b, v, ve - v, UTF8));
            }
            p = e;
        }
    }

    private void readWav() throws IOException {
        byte[] h = read(0, 12);
        if (h.length < 12 || !ascii(h, 0, 4).equals("RIFF") || !ascii(h, 8, 4).equals("WAVE"))
            return;
        valid = true;
        long p = 12, byteRate = 0;
        while (p + 8 <= size) {
            byte[] c = read(p, 8);
            if (c.length < 8)
                break;
            String id = ascii(c, 0, 4);
            long length = num(c, 4, 4, true);
            p += 8;
            if (id.equals("fmt ")) {
                byte[] f = read(p, 16);
                byteRate = f.length >= 12 ? num(f, 8, 4, true) : 0;
            } else if (id.equals("data") && byteRate > 0) {
                duration = (int) (Math.min(length, size - p) / byteRate);
            } else if (id.equals("LIST")) {
                byte[] d = read(p, (int) Math.min(length, 1 << 20));
                for (int q = 4; ascii(d, 0, 4).equals("INFO") && q + 8 <= d.length; ) {
                    String key = ascii(d, q, 4);
                    int l = (int) num(d, q + 4, 4, true);
                    q += 8;
                    if (l < 0 || q + l > d.length)
                        break;
                    put(key, text(d, q, q + l, 3));
                    q += l + (l & 1);
                }
            }
            p += length + (length & 1);
        }
    }

    // endregion

    // region Helpers

    /** Stores a tag value under its key; a field keeps the first value found for it. */
    private void put(String key, String value) {
        int i = 0;
        while (i < KEYS.length && !Arrays.asList(KEYS[i]).contains(key))
            i++;
        int n = value.indexOf('\u0000');
        value = (n != -1 ? value.substring(0, n) : value).trim();
        if (i == KEYS.length || value.length() == 0)
            return;
        tagged = true;
        if (i == 3 && value.startsWith("(") && value.indexOf(')') > 1) {
            // "(13)" refers to an ID3v1 genre, "(13)Pop" adds its own text
            n = value.indexOf(')');
            value = n + 1 < value.length() ? value.substring(n + 1) : value.substring(1, n);
        }
        if (i == 3 && value.matches("\\d{1,3}") && Integer.parseInt(value) < GENRES.length)
            value = GENRES[Integer.parseInt(value)];
        if (i < 6 && fields[i].length() == 0)
            fields[i] = value;
        else if (i == 6 && trackNumber == 0)
            trackNumber = leadingNumber(value);
        else if (i == 7 && year == 0)
            year = leadingNumber(value);
    }

    /** "3/12" gives 3, "2004-05-01" gives 2004. */
    private static int leadingNumber(String s) {
        int v = 0;
        for (int i = 0; i < s.length() && i < 9 && Character.isDigit(s.charAt(i)); i++)
            v = v * 10 + (s.charAt(i) - '0');
        return v;
    }

    /** Keeps the first picture, or the first front cover (kind 3). */
    private void picture(String mime, int kind, byte[] data) {
        if (data.length == 0 || (imageData != null && (imageKind == 3 || kind != 3)))
            return;
        if (mime.indexOf('/') == -1) {
            if ((data[0] & 0xFF) == 0xFF && data.length > 1 && (data[1] & 0xFF) == 0xD8)
                mime = "image/jpeg";
            else if (ascii(data, 1, 3).equals("PNG"))
                mime = "image/png";
            else
                mime = "image/" + (mime.length() > 0 ? mime.toLowerCase(Locale.US) : "jpeg");
        }
        imageMime = mime;
        imageData = data;
        imageKind = kind;
    }

    private static String text(byte[] b, int start, int end, int encoding) {
        return end > start ? new String(b, start, end - start, ID3_CHARSETS[encoding]) : "";
    }

    private static String ascii(byte[] b, int start, int length) {
        return start >= 0 && length >= 0 && start + length <= b.length ? new String(b, start, length, LATIN1) : "";
    }

    private static long num(byte[] b, int p, int n, boolean littleEndian) {
        long v = 0;
        for (int i = 0; i < n; i++)
            v = v << 8 | (b[p + (littleEndian ? n - 1 - i : i)] & 0xFF);
        return v;
    }

    /** Reads up to length bytes at pos; near gaps ahead are read over instead of seeking. */
    private byte[] read(long pos, int length) throws IOException {
        if (pos < 0 || pos >= size || length <= 0)
            return new byte[0];
        length = (int) Math.min(length, size - pos);
        long current = in.getPosition();
        if (pos > current && pos - current <= 65536)
            fill(new byte[(int) (pos - current)]);
        else if (pos != current)
            in.seek(pos);
        byte[] b = new byte[length];
        int n = fill(b);
        return n < length ? Arrays.copyOf(b, n) : b;
    }

    private int fill(byte[] b) throws IOException {
        int n = 0;
        while (n < b.length) {
            int r = in.read(b, n, b.length - n);
            if (r <= 0)
                break;
            n += r;
        }
        return n;
    }

    // endregion
}
