package com.melsatra.extradata;

import java.io.IOException;

/**
 * Random access to the bytes of a media file, wherever it lives (file, content Uri, asset, URL).
 * Opened with "r" or "rw", like RandomAccessFile.
 */
public interface ByteAccessor {

    void open(String mode) throws IOException;

    void close() throws IOException;

    long length() throws IOException;

    void seek(long position) throws IOException;

    int read(byte[] buffer) throws IOException;

    /**
     * Fills the whole buffer or throws EOFException.
     */
    void readFully(byte[] buffer) throws IOException;

    void write(byte[] data) throws IOException;

    void writeByte(int singleByte) throws IOException;

    /**
     * Writes the low byte of each char, like RandomAccessFile.writeBytes.
     */
    void writeString(String string) throws IOException;

    void setLength(long newLength) throws IOException;
}
