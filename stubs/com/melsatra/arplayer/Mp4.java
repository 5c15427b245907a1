// Stand-in for the MP4 demuxer and muxer (ffmpeg) inside the native editor and previewer libraries.
// It reads the tracks, sample tables and edit lists of an MP4 file and writes chosen samples back as
// a plain MP4 (one chunk per sample) with their edit lists. Samples are copied, never re-encoded.
package com.melsatra.arplayer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an MP4 file wholly into memory, and each trak box directly under moov becomes a Track. Its
 * samples get decode times from stts and composition offsets from ctts, and they are all marked as
 * key frames unless an stss box names which ones are. Their bytes are found through stsc together
 * with stco or co64, and edit durations are rescaled from the movie timescale to the track's.
 * Writing lays out ftyp, then one mdat holding every track's samples in track order, then moov.
 * Each trak gets one sample per chunk and 32-bit chunk offsets. It gets a ctts only when some
 * composition offset is nonzero, and an stss only when some sample is not a key frame. Edit
 * durations are written in milliseconds, to match the movie timescale of 1000.
 */
public final class Mp4 {

    public static final class Sample {
        public long dts;      // in track time units
        public int duration;  // in track time units
        public boolean sync;
        public int cto;       // composition offset (pts - dts), in track time units
        public byte[] data;
    }

    public static final class Track {
        public String handler = "vide";   // "vide", "soun", ...
        public int timescale = 1000;
        public int width, height;
        public byte[] stsd;                // the whole stsd box, copied as it is
        public final List<Sample> samples = new ArrayList<>();
        // the edit list: {media time (-1: nothing), duration} in track time units, shown one after another;
        // empty: each sample at its own composition time (dts + cto)
        public final List<long[]> edits = new ArrayList<>();

        public long durationMs() {
            if (!edits.isEmpty()) return toMs(edits.stream().mapToLong(e -> e[1]).sum());
            if (samples.isEmpty()) return 0;
            Sample last = samples.get(samples.size() - 1);
            return toMs(last.dts + last.duration);
        }

        public long toMs(long ticks) {
            return Math.round(ticks * 1000.0 / timescale);
        }

        public long toTicks(long ms) {
            return ms * timescale / 1000;
        }

        /** A track of the same kind with no samples. */
        public Track emptyCopy() {
            Track t = new Track();
            t.handler = handler;
            t.timescale = timescale;
            t.width = width;
            t.height = height;
            t.stsd = stsd;
            return t;
        }

        /** The end of the last sample in composition time, in track time units. */
        public long ctsEnd() {
            long end = 0;
            for (Sample s : samples) end = Math.max(end, s.dts + s.cto + s.duration);
            return end;
        }

        /** The time (track time units) at which media time t is shown, by the edit list; -1 if it is not. */
        public long shownAt(long t) {
            long at = 0;
            for (long[] e : edits) {
                if (e[0] >= 0 && t >= e[0] && t < e[0] + e[1]) return at + t - e[0];
                at += e[1];
            }
            return edits.isEmpty() ? t : -1;
        }

        /** The index of the sample shown at ms (the last one starting at or before it). */
        public int indexAt(long ms) {
            long t = toTicks(ms);
            int i = 0;
            while (i + 1 < samples.size() && samples.get(i + 1).dts <= t) i++;
            return i;
        }
    }

    public static long durationMs(List<Track> tracks) {
        long d = 0;
        for (Track t : tracks) d = Math.max(d, t.durationMs());
        return d;
    }

    public static Track find(List<Track> tracks, String handler) {
        for (Track t : tracks) if (t.handler.equals(handler)) return t;
        return null;
    }

    // ---------------------------------------------------------------- reading

    public static List<Track> read(String path) throws IOException {
        byte[] b = Files.readAllBytes(new File(path).toPath());
        int[] moov = child(b, 0, b.length, "moov");
        if (moov == null) throw new IOException("not an mp4 file: " + path);
        int[] mvhd = need(b, moov[0], moov[1], "mvhd");
        int movieScale = ByteBuffer.wrap(b).getInt(mvhd[0] + (b[mvhd[0]] == 1 ? 20 : 12));
        List<Track> tracks = new ArrayList<>();
        for (int p = moov[0]; p + 8 <= moov[1]; ) {
            int[] box = box(b, p, moov[1]);
            if (type(b, p).equals("trak")) tracks.add(readTrak(b, box[0], box[1], movieScale));
            p = box[1];
        }
        return tracks;
    }

    private static Track readTrak(byte[] b, int start, int end, int movieScale) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b);
        Track t = new Track();
        int[] tkhd = need(b, start, end, "tkhd");
        int wp = tkhd[0] + (b[tkhd[0]] == 1 ? 88 : 76);
        t.width = bb.getInt(wp) >>> 16;
        t.height = bb.getInt(wp + 4) >>> 16;
        int[] mdia = need(b, start, end, "mdia");
        int[] mdhd = need(b, mdia[0], mdia[1], "mdhd");
        t.timescale = bb.getInt(mdhd[0] + (b[mdhd[0]] == 1 ? 20 : 12));
        int[] edts = child(b, start, end, "edts");
        int[] elst = edts == null ? null : child(b, edts[0], edts[1], "elst");
        for (int e = 0, v1 = elst == null ? 0 : b[elst[0]]; elst != null && e < bb.getInt(elst[0] + 4); e++) {
            int p = elst[0] + 8 + e * (v1 == 1 ? 20 : 12);
            long duration = v1 == 1 ? bb.getLong(p) : bb.getInt(p) & 0xffffffffL;
            t.edits.add(new long[] {v1 == 1 ? bb.getLong(p + 8) : bb.getInt(p + 4), duration * t.timescale / movieScale});
        }
        int[] hdlr = need(b, mdia[0], mdia[1], "hdlr");
        t.handler = new String(b, hdlr[0] + 8, 4, StandardCharsets.US_ASCII);
        int[] minf = need(b, mdia[0], mdia[1], "minf");
        int[] stbl = need(b, minf[0], minf[1], "stbl");
        int[] stsd = need(b, stbl[0], stbl[1], "stsd");
        t.stsd = java.util.Arrays.copyOfRange(b, stsd[0] - 8, stsd[1]);

        int[] stsz = need(b, stbl[0], stbl[1], "stsz");
        int fixed = bb.getInt(stsz[0] + 4);
        int count = bb.getInt(stsz[0] + 8);
        long dts = 0;
        int[] stts = need(b, stbl[0], stbl[1], "stts");
        int sttsLeft = 0, sttsEntry = 0, delta = 0;
        for (int i = 0; i < count; i++) {
            while (sttsLeft == 0 && sttsEntry < bb.getInt(stts[0] + 4)) {
                sttsLeft = bb.getInt(stts[0] + 8 + sttsEntry * 8);
                delta = bb.getInt(stts[0] + 12 + sttsEntry * 8);
                sttsEntry++;
            }
            sttsLeft--;
            Sample s = new Sample();
            s.dts = dts;
            s.duration = delta;
            s.sync = true;
            int size = fixed != 0 ? fixed : bb.getInt(stsz[0] + 12 + i * 4);
            s.data = new byte[size];
            t.samples.add(s);
            dts += delta;
        }
        int[] ctts = child(b, stbl[0], stbl[1], "ctts");
        for (int e = 0, i = 0; ctts != null && e < bb.getInt(ctts[0] + 4); e++) {
            for (int k = 0; k < bb.getInt(ctts[0] + 8 + e * 8) && i < count; k++) {
                t.samples.get(i++).cto = bb.getInt(ctts[0] + 12 + e * 8);
            }
        }
        int[] stss = child(b, stbl[0], stbl[1], "stss");
        if (stss != null) {
            for (Sample s : t.samples) s.sync = false;
            for (int i = 0; i < bb.getInt(stss[0] + 4); i++) {
                t.samples.get(bb.getInt(stss[0] + 8 + i * 4) - 1).sync = true;
            }
        }
        // chunk offsets and samples-per-chunk runs place each sample's bytes in the file
        int[] stco = child(b, stbl[0], stbl[1], "stco");
        boolean co64 = stco == null;
        if (co64) stco = need(b, stbl[0], stbl[1], "co64");
        int[] stsc = need(b, stbl[0], stbl[1], "stsc");
        int runs = bb.getInt(stsc[0] + 4), chunks = bb.getInt(stco[0] + 4), sample = 0;
        for (int c = 0; c < chunks && sample < count; c++) {
            int per = 0;
            for (int r = 0; r < runs && bb.getInt(stsc[0] + 8 + r * 12) <= c + 1; r++) {
                per = bb.getInt(stsc[0] + 12 + r * 12);
            }
            long off = co64 ? bb.getLong(stco[0] + 8 + c * 8) : bb.getInt(stco[0] + 8 + c * 4) & 0xffffffffL;
            for (int k = 0; k < per && sample < count; k++) {
                byte[] d = t.samples.get(sample++).data;
                if (off + d.length > b.length) throw new IOException("sample past end of file");
                System.arraycopy(b, (int) off, d, 0, d.length);
                off += d.length;
            }
        }
        return t;
    }

    private static String type(byte[] b, int p) {
        return new String(b, p + 4, 4, StandardCharsets.US_ASCII);
    }

    /** {payload start, box end} of the box at p. */
    private static int[] box(byte[] b, int p, int end) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b);
        long size = bb.getInt(p) & 0xffffffffL;
        int header = 8;
        if (size == 1) {
            size = bb.getLong(p + 8);
            header = 16;
        } else if (size == 0) {
            size = end - p;
        }
        if (size < header || p + size > end) throw new IOException("bad mp4 box at " + p);
        return new int[] {p + header, (int) (p + size)};
    }

    private static int[] child(byte[] b, int start, int end, String type) throws IOException {
        for (int p = start; p + 8 <= end; ) {
            int[] box = box(b, p, end);
            if (type(b, p).equals(type)) return box;
            p = box[1];
        }
        return null;
    }

    private static int[] need(byte[] b, int start, int end, String type) throws IOException {
        int[] box = child(b, start, end, type);
        if (box == null) throw new IOException("mp4 box missing: " + type);
        return box;
    }

    // ---------------------------------------------------------------- writing

    public static void write(String path, List<Track> tracks) throws IOException {
        byte[] ftyp = box("ftyp", ascii("isom"), ints(512), ascii("isomiso2mp41"));
        long dataSize = 0;
        for (Track t : tracks) for (Sample s : t.samples) dataSize += s.data.length;
        long offset = ftyp.length + 8;
        List<byte[]> traks = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            traks.add(trak(tracks.get(i), i + 1, offset));
            for (Sample s : tracks.get(i).samples) offset += s.data.length;
        }
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, (int) durationMs(tracks), 0x10000, 0x01000000, 0, 0),
                ints(matrix), ints(0, 0, 0, 0, 0, 0, tracks.size() + 1));
        traks.add(0, mvhd);
        byte[] moov = box("moov", traks.toArray(new byte[0][]));
        try (java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(path))) {
            out.write(ftyp);
            out.write(ints((int) (dataSize + 8)));
            out.write(ascii("mdat"));
            for (Track t : tracks) for (Sample s : t.samples) out.write(s.data);
            out.write(moov);
        }
    }

    private static byte[] trak(Track t, int id, long offset) {
        int n = t.samples.size();
        boolean video = t.handler.equals("vide");
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] tkhd = box("tkhd", ints(3, 0, 0, id, 0, (int) t.durationMs(), 0, 0, 0, video ? 0 : 0x01000000),
                ints(matrix), ints(t.width << 16, t.height << 16));
        long ticks = n == 0 ? 0 : t.samples.get(n - 1).dts + t.samples.get(n - 1).duration;
        byte[] mdhd = box("mdhd", ints(0, 0, 0, t.timescale, (int) ticks, 0x55c40000));
        byte[] hdlr = box("hdlr", ints(0, 0), ascii(t.handler), ints(0, 0, 0), new byte[1]);
        byte[] mhd = video ? box("vmhd", ints(1, 0, 0)) : t.handler.equals("soun")
                ? box("smhd", ints(0, 0)) : box("nmhd", ints(0));
        byte[] dinf = box("dinf", box("dref", ints(0, 1), box("url ", ints(1))));

        List<Integer> stts = new ArrayList<>();
        List<Integer> stss = new ArrayList<>();
        List<Integer> ctts = new ArrayList<>();
        int[] sizes = new int[n + 3];
        int[] offsets = new int[n + 2];
        sizes[2] = n;
        offsets[1] = n;
        for (int i = 0; i < n; i++) {
            Sample s = t.samples.get(i);
            int last = stts.size() - 1;
            if (last > 0 && stts.get(last) == s.duration) {
                stts.set(last - 1, stts.get(last - 1) + 1);
            } else {
                stts.add(1);
                stts.add(s.duration);
            }
            if (s.sync) stss.add(i + 1);
            ctts.add(1);
            ctts.add(s.cto);
            sizes[i + 3] = s.data.length;
            offsets[i + 2] = (int) offset;
            offset += s.data.length;
        }
        List<byte[]> stbl = new ArrayList<>();
        stbl.add(t.stsd);
        stbl.add(box("stts", ints(0, stts.size() / 2), ints(toArray(stts))));
        if (stss.size() < n) stbl.add(box("stss", ints(0, stss.size()), ints(toArray(stss))));
        if (t.samples.stream().anyMatch(s -> s.cto != 0)) stbl.add(box("ctts", ints(0, n), ints(toArray(ctts))));
        stbl.add(box("stsc", ints(0, 1, 1, 1, 1)));
        stbl.add(box("stsz", ints(sizes)));
        stbl.add(box("stco", ints(offsets)));
        byte[] minf = box("minf", mhd, dinf, box("stbl", stbl.toArray(new byte[0][])));
        int[] elst = new int[t.edits.size() * 3];
        for (int i = 0; i < t.edits.size(); i++) {
            elst[i * 3] = (int) t.toMs(t.edits.get(i)[1]);
            elst[i * 3 + 1] = (int) t.edits.get(i)[0];
            elst[i * 3 + 2] = 0x10000;
        }
        byte[] edts = elst.length == 0 ? new byte[0] : box("edts", box("elst", ints(0, t.edits.size()), ints(elst)));
        return box("trak", tkhd, edts, box("mdia", mdhd, hdlr, minf));
    }

    /** An stsd box holding one visual sample entry of the given format, e.g. "jpeg" or "avc1". */
    public static byte[] videoSampleEntry(String format, int width, int height) {
        ByteBuffer e = ByteBuffer.allocate(78);
        e.putInt(0).putInt(1).position(24);
        e.putInt(width << 16 | height).putInt(0x480000).putInt(0x480000).putInt(0).putShort((short) 1);
        e.position(74);
        e.putInt(0x0018ffff);
        return box("stsd", ints(0, 1), box(format, e.array()));
    }

    private static int[] toArray(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] ints(int... v) {
        ByteBuffer o = ByteBuffer.allocate(v.length * 4);
        for (int x : v) o.putInt(x);
        return o.array();
    }

    private static byte[] box(String type, byte[]... parts) {
        int n = 8;
        for (byte[] p : parts) n += p.length;
        ByteBuffer o = ByteBuffer.allocate(n);
        o.putInt(n).put(ascii(type));
        for (byte[] p : parts) o.put(p);
        return o.array();
    }

    private Mp4() {
    }
}
