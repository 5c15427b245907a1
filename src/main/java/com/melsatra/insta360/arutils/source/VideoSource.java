package com.melsatra.insta360.arutils.source;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * A video file. Its size, duration and frame rate come from the MP4 header (the moov box): the
 * movie header gives the duration, and the first video track its size (track header) and its
 * frame rate (sample count over the time the samples span).
 */
public class VideoSource extends BaseSource {
    private static final int MOOV = 0x6d6f6f76, MVHD = 0x6d766864, TRAK = 0x7472616b, TKHD = 0x746b6864,
            MDIA = 0x6d646961, MDHD = 0x6d646864, HDLR = 0x68646c72, MINF = 0x6d696e66, STBL = 0x7374626c,
            STTS = 0x73747473, VIDE = 0x76696465;

    private long duration;
    private double fps;

    VideoSource(String offset, String comment) {
        this.offset = offset;
        this.comment = comment;
    }

    @Override
    public SOURCE_TYPE getType() {
        return SOURCE_TYPE.VIDEO;
    }

    /**
     * Duration in milliseconds.
     */
    public long getDuration() {
        return duration;
    }

    public double getFps() {
        return fps;
    }

    /**
     * Whether the file starts with an MP4 file type box.
     */
    static boolean isMp4(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            return f.length() >= 8 && f.readInt() >= 8 && f.readInt() == 0x66747970;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the top-level boxes up to moov and takes size, duration and frame rate from it.
     * Returns false when the file has no readable moov box.
     */
    boolean readHeader(String path) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            long pos = 0;
            long len = f.length();
            while (pos + 8 <= len) {
                f.seek(pos);
                long size = f.readInt() & 0xffffffffL;
                int type = f.readInt();
                int header = 8;
                if (size == 1) {
                    size = f.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = len - pos;
                }
                if (size < header || pos + size > len) {
                    return false;
                }
                if (type == MOOV) {
                    byte[] moov = new byte[(int) (size - header)];
                    f.readFully(moov);
                    try {
                        walk(ByteBuffer.wrap(moov), 0, moov.length, new long[6]);
                    } catch (IndexOutOfBoundsException e) {
                        throw new IOException("truncated box in moov", e);
                    }
                    return true;
                }
                pos += size;
            }
        }
        return false;
    }

    /**
     * Walks the boxes in [start, end). track holds, for the trak being read: handler type,
     * width, height, media time scale, sample count and the media time the samples span.
     */
    private void walk(ByteBuffer b, int start, int end, long[] track) {
        while (start + 8 <= end) {
            int size = b.getInt(start);
            int type = b.getInt(start + 4);
            if (size < 8 || start + size > end) {
                return;
            }
            int body = start + 8;
            int version = size > 8 ? b.get(body) : 0;
            switch (type) {
                case MVHD:
                    long scale = b.getInt(body + (version == 1 ? 20 : 12)) & 0xffffffffL;
                    long d = version == 1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                    duration = scale > 0 ? d * 1000 / scale : 0;
                    break;
                case TRAK:
                    long[] t = new long[6];
                    walk(b, body, start + size, t);
                    if (t[0] == VIDE && width == 0) {
                        width = (int) t[1];
                        height = (int) t[2];
                        fps = t[5] > 0 ? (double) t[4] * t[3] / t[5] : 0;
                    }
                    break;
                case MDIA:
                case MINF:
                case STBL:
                    walk(b, body, start + size, track);
                    break;
                case TKHD:
                    int at = body + (version == 1 ? 88 : 76);
                    track[1] = b.getInt(at) >>> 16;
                    track[2] = b.getInt(at + 4) >>> 16;
                    break;
                case MDHD:
                    track[3] = b.getInt(body + (version == 1 ? 20 : 12)) & 0xffffffffL;
                    break;
                case HDLR:
                    track[0] = b.getInt(body + 8);
                    break;
                case STTS:
                    int entries = b.getInt(body + 4);
                    for (int i = 0; i < entries && body + 16 + i * 8 <= start + size; i++) {
                        long count = b.getInt(body + 8 + i * 8) & 0xffffffffL;
                        track[4] += count;
                        track[5] += count * (b.getInt(body + 12 + i * 8) & 0xffffffffL);
                    }
                    break;
                default:
                    break;
            }
            start += size;
        }
    }
}
