/*
 * Builds the ByteAccessor that create picks from a DataSourceType and adapts several backing
 * stores to the same seek, read and write calls. Callers open an accessor with a mode before use
 * and close it after. FileAccessor hands calls straight to RandomAccessFile, UriAccessor keeps its
 * own offset for positional channel reads and writes, and AssetAccessor is read-only and emulates
 * seeking on a forward-only stream. URL sources get HttpDataAccessor.
 */
package com.melsatra.extradata;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Gives the ByteAccessor for a source: a local file, a content Uri, an app asset or an HTTP URL.
 */
public class DataSourceFactory {

    public enum DataSourceType {
        FILE(0), URI(1), URL(2), ASSERT(3);

        private final int value;

        DataSourceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A linear search over the constants: an unknown code gives null, and create turns null
         * into a FileAccessor because null matches none of its branches.
         */
        public static DataSourceType fromValue(int value) {
            for (DataSourceType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Any type other than URL, URI or ASSERT, null included, is treated as a local path. Nothing
     * is opened here; that waits for open.
     */
    public static ByteAccessor create(Context context, String url, DataSourceType type) {
        if (type == DataSourceType.URL) {
            return new HttpDataAccessor(url);
        } else if (type == DataSourceType.URI) {
            return new UriAccessor(context, Uri.parse(url));
        } else if (type == DataSourceType.ASSERT) {
            return new AssetAccessor(context, url);
        }
        return new FileAccessor(url);
    }

    /** Writes the low byte of each char, like RandomAccessFile.writeBytes. */
    private static byte[] lowBytes(String string) {
        // Each char is cast to byte, keeping its low 8 bits: 'A' (0x41) stays 0x41, and a char
        // such as 0x263A becomes 0x3A.
        byte[] bytes = new byte[string.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) string.charAt(i);
        }
        return bytes;
    }

    private static class FileAccessor implements ByteAccessor {
        private final String path;
        private RandomAccessFile file;

        FileAccessor(String path) {
            this.path = path;
        }

        @Override
        public void open(String mode) throws IOException {
            // The mode goes to RandomAccessFile unchanged: "r" needs an existing file, "rw"
            // creates a missing one, and an unknown mode throws IllegalArgumentException.
            file = new RandomAccessFile(path, mode);
        }

        @Override
        public void close() throws IOException {
            if (file != null) {
                file.close();
                file = null;
            }
        }

        @Override
        public long length() throws IOException {
            return file.length();
        }

        @Override
        public void seek(long position) throws IOException {
            file.seek(position);
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return file.read(buffer);
        }

        @Override
        public void readFully(byte[] buffer) throws IOException {
            file.readFully(buffer);
        }

        @Override
        public void write(byte[] data) throws IOException {
            file.write(data);
        }

        @Override
        public void writeByte(int singleByte) throws IOException {
            file.writeByte(singleByte);
        }

        @Override
        public void writeString(String string) throws IOException {
            file.writeBytes(string);
        }

        @Override
        public void setLength(long newLength) throws IOException {
            file.setLength(newLength);
        }
    }

    /**
     * A content Uri, through one descriptor: positional reads and writes on its channels.
     */
    private static class UriAccessor implements ByteAccessor {
        private final Context context;
        private final Uri uri;
        private ParcelFileDescriptor descriptor;
        private FileChannel in;
        private FileChannel out;
        /**
         * The next read or write offset. Both channels take it as an explicit position, so their
         * own positions are not used.
         */
        private long position;

        UriAccessor(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public void open(String mode) throws IOException {
            // A null descriptor becomes an IOException, so a successful open always leaves a
            // descriptor and an input channel.
            descriptor = context.getContentResolver().openFileDescriptor(uri, mode);
            if (descriptor == null) {
                throw new IOException("can't open " + uri);
            }
            in = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
            // The output channel exists only for modes containing w; write and setLength refuse
            // without it.
            if (mode.contains("w")) {
                out = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
            }
            position = 0;
        }

        @Override
        public void close() throws IOException {
            if (descriptor != null) {
                descriptor.close();
                descriptor = null;
                in = null;
                out = null;
            }
        }

        @Override
        public long length() throws IOException {
            return in.size();
        }

        @Override
        public void seek(long position) {
            // Only the stored offset moves, with no check against the length; a later read past
            // the end returns -1.
            this.position = position;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            ByteBuffer target = ByteBuffer.wrap(buffer);
            // Reads at position plus the bytes already filled and repeats until the buffer is full
            // or the channel reports end of file.
            while (target.hasRemaining()) {
                if (in.read(target, position + target.position()) < 0) {
                    break;
                }
            }
            int count = target.position();
            position += count;
            // Example: with a 10-byte file, position 6 and an 8-byte buffer, 4 bytes are read,
            // position becomes 10 and 4 is returned; the next call returns -1. An empty buffer
            // returns 0.
            return count == 0 && buffer.length > 0 ? -1 : count;
        }

        @Override
        public void readFully(byte[] buffer) throws IOException {
            // A short read has already advanced position by the bytes it got before the
            // EOFException.
            if (read(buffer) < buffer.length) {
                throw new EOFException("short read in " + uri);
            }
        }

        @Override
        public void write(byte[] data) throws IOException {
            if (out == null) {
                throw new IOException(uri + " is not open for writing");
            }
            ByteBuffer source = ByteBuffer.wrap(data);
            // A channel write may take only part of the buffer, so it repeats at the advanced
            // offset until all of data is written.
            while (source.hasRemaining()) {
                out.write(source, position + source.position());
            }
            position += data.length;
        }

        @Override
        public void writeByte(int singleByte) throws IOException {
            // Only the low 8 bits of singleByte are written: 0x1FF writes 0xFF.
            write(new byte[]{(byte) singleByte});
        }

        @Override
        public void writeString(String string) throws IOException {
            write(lowBytes(string));
        }

        @Override
        public void setLength(long newLength) throws IOException {
            if (out == null) {
                throw new IOException(uri + " is not open for writing");
            }
            out.truncate(newLength);
        }
    }

    /**
     * A read-only app asset, named "asset:///dir/name" or "assets/dir/name". A seek backwards
     * reopens the stream.
     */
    private static class AssetAccessor implements ByteAccessor {
        private final Context context;
        private final String name;
        private InputStream stream;
        /**
         * streamPosition is where the open stream really is and position is where the next read
         * starts; read closes the gap by skipping forward or reopening.
         */
        private long streamPosition;
        private long position;
        private long length;

        AssetAccessor(Context context, String url) {
            this.context = context;
            this.name = url.replaceFirst("^(?i)assets?(:/*|/)", "");
        }

        private void reopen() throws IOException {
            close();
            stream = context.getAssets().open(name, AssetManager.ACCESS_RANDOM);
            streamPosition = 0;
        }

        @Override
        public void open(String mode) throws IOException {
            if (mode.contains("w")) {
                throw new IOException("asset " + name + " is read-only");
            }
            reopen();
            length = stream.available();
            position = 0;
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public void seek(long position) {
            this.position = position;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // The stream only moves forward, so a missing stream, or one past the target, is
            // reopened. Example: after reading bytes 0..99, seek(10) leaves streamPosition 100 >
            // 10, so the asset reopens and 10 bytes are skipped.
            if (stream == null || streamPosition > position) {
                reopen();
            }
            while (streamPosition < position) {
                // skip may move less than asked, so it repeats; a skip of 0 or less counts as end
                // of asset and returns -1 with position unchanged.
                long skipped = stream.skip(position - streamPosition);
                if (skipped <= 0) {
                    return -1;
                }
                streamPosition += skipped;
            }
            int total = 0;
            // Reads until the buffer is full or the stream ends, so a short count only happens at
            // the end.
            while (total < buffer.length) {
                int count = stream.read(buffer, total, buffer.length - total);
                if (count < 0) {
                    break;
                }
                total += count;
            }
            streamPosition += total;
            position += total;
            return total == 0 && buffer.length > 0 ? -1 : total;
        }

        @Override
        public void readFully(byte[] buffer) throws IOException {
            if (read(buffer) < buffer.length) {
                throw new EOFException("short read in asset " + name);
            }
        }

        @Override
        public void write(byte[] data) throws IOException {
            throw new IOException("asset " + name + " is read-only");
        }

        @Override
        public void writeByte(int singleByte) throws IOException {
            throw new IOException("asset " + name + " is read-only");
        }

        @Override
        public void writeString(String string) throws IOException {
            throw new IOException("asset " + name + " is read-only");
        }

        @Override
        public void setLength(long newLength) throws IOException {
            throw new IOException("asset " + name + " is read-only");
        }
    }
}
