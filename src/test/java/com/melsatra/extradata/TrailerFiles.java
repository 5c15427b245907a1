/*
 * Builds the test inputs: files of MEDIA bytes followed by a version 2 or version 3 extra data
 * trailer, fixed-size gyro, exposure, time-lapse and GPS records for trailer blocks, and a shared
 * ExtraMetadata builder. version3 and version2 assemble the trailer in memory and pass it to write
 * after MEDIA, and block frames each payload for version3. serve runs a local HTTP server for
 * ranged reads.
 */
package com.melsatra.extradata;

import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okio.ByteString;

/** Builds media files with version 2 and version 3 extra data trailers, as the camera leaves them. */
public final class TrailerFiles {

    /**
     * Written ahead of every trailer; tests use its length to see how far blocks move or how much
     * a file grows.
     */
    static final byte[] MEDIA = "not really a video, only bytes before the trailer".getBytes();
    /**
     * metadata() stores this as both offset and original_offset, so getOffset returns it unless a
     * conversion applies.
     */
    static final String OFFSET = "2_700.0_750.0_760.0_0.0_0.0_90.0_700.0_2250.0_760.0_0.0_0.0_-90.0_3040_1520_2";

    private TrailerFiles() {
    }

    static byte[] le(int v) {
        return Utils.IntToByteArray(v);
    }

    /** Little-endian records: each row is a long followed by doubles. */
    static byte[] records(double[]... rows) {
        // The buffer is sized from the first row at 8 bytes per value: gyro's 7-value rows take 56
        // bytes each, so two rows make 112.
        ByteBuffer b = ByteBuffer.allocate(rows.length * rows[0].length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double[] row : rows) {
            b.putLong((long) row[0]);
            for (int i = 1; i < row.length; i++) b.putDouble(row[i]);
        }
        return b.array();
    }

    static byte[] gyro() {
        return records(new double[]{1000, 0, 0, 1, 0.1, 0.2, 0.3}, new double[]{1010, 0, 0.5, 1, -0.1, 0, 0.3});
    }

    static byte[] exposure() {
        return records(new double[]{1000, 0.002}, new double[]{1033, 0.004});
    }

    static byte[] timeLapse() {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        return b.putLong(500).putLong(1500).array();
    }

    static byte[] gps() {
        ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(2000).putLong(1700000000000L).putDouble(22.5).putDouble(114.1).putDouble(30);
        b.putLong(3000).putLong(1700000001000L).putDouble(22.6).putDouble(114.2).putDouble(31);
        return b.array();
    }

    /**
     * Callers chain more setters, such as window_crop_info or frame_rate, before build; the gps
     * field holds bytes 8 to 32 of a one-row record, which are the three doubles without the
     * leading long.
     */
    static ExtraMetadata.Builder metadata(String cameraType) {
        return new ExtraMetadata.Builder()
                .camera_type(cameraType)
                .serial_number("SN42")
                .file_type("video")
                .offset(OFFSET)
                .original_offset(OFFSET)
                .first_frame_timestamp(1000L)
                .frame_rate(30)
                .dimension(new ExtraMetadata.Vector2.Builder().x(3040).y(1520).build())
                .image_translate(new ExtraMetadata.Vector2.Builder().x(12).y(-7).build())
                .gps(ByteString.of(records(new double[]{0, 22.5, 114.1, 30}), 8, 24))
                .orientation(ByteString.encodeUtf8("orientation"))
                .gyro(ByteString.of(gyro(), 0, 56))
                .user_options(new ExtraMetadata.ExtraUserOptions.Builder()
                        .filter("warm").euler(new Euler().toByteString()).gyro_calibrate_mode(2).build());
    }

    static byte[] block(byte[] payload, int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(payload, 0, payload.length);
        // After the payload come a byte that is 1 only for the metadata block, then the type byte,
        // then the payload length, so each block's header trails its data.
        out.write(type == ARObject.TYPE_META_DATA ? 1 : 0);
        out.write(type);
        out.write(le(payload.length), 0, 4);
        return out.toByteArray();
    }

    /** blocks: type, payload, type, payload... The metadata block goes last. */
    static File version3(File file, ExtraMetadata metadata, Object... blocks) throws IOException {
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        // Arguments are taken in pairs; an odd count, or a pair that is not an Integer and a
        // byte[], throws.
        for (int i = 0; i < blocks.length; i += 2) {
            extra.write(block((byte[]) blocks[i + 1], (Integer) blocks[i]));
        }
        extra.write(block(ExtraMetadata.ADAPTER.encode(metadata), ARObject.TYPE_META_DATA));
        extra.write(new byte[32]);
        // Taken after the 32 zero bytes, so the stored total covers every block, the metadata
        // block and the padding, plus a fixed 40.
        int total = extra.size() + 40;
        extra.write(le(total));
        extra.write(ExtraDataConstant.VER3);
        extra.write(ExtraDataConstant.UUID.getBytes());
        return write(file, MEDIA, extra.toByteArray());
    }

    /** A version 2 trailer: an optional gyro protobuf block, then the json. */
    static File version2(File file, String json, byte[] gyroPb) throws IOException {
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        // Without gyroPb, the gyro payload, its length, the 8 zero bytes and the UUID2 marker are
        // all left out.
        if (gyroPb != null) {
            extra.write(gyroPb);
            extra.write(le(gyroPb.length));
            extra.write(new byte[8]);
            extra.write(ExtraDataConstant.UUID2.getBytes());
        }
        extra.write(json.getBytes());
        extra.write(le(json.getBytes().length));
        extra.write(ExtraDataConstant.VER);
        extra.write(ExtraDataConstant.UUID.getBytes());
        return write(file, MEDIA, extra.toByteArray());
    }

    static File write(File file, byte[]... parts) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // FileOutputStream truncates, so the file holds just these parts, in order.
            for (byte[] part : parts) out.write(part);
        }
        return file;
    }

    /** Serves body at every path on a free local port, with ranged reads ("bytes=from-[to]"). */
    public static HttpServer serve(byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0, to = body.length - 1;
            if (range != null) {
                // split drops the empty piece after a trailing dash, so "bytes=4-" keeps to at the
                // last byte; "bytes=4-100" on a 14-byte body gives from 4 and to 13, so 10 bytes
                // are sent.
                String[] ends = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(ends[0]);
                if (ends.length > 1) to = Math.min(to, Integer.parseInt(ends[1]));
            }
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            exchange.getResponseBody().write(body, from, to - from + 1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Drops the cached object, whose file may have changed within the same millisecond. */
    static ARObject reopen(File file) {
        // The first create only fetches the instance held for the path, so destroy can drop it
        // before the fresh create.
        ARObject.destroy(ARObject.create(file.getPath()));
        return ARObject.create(file.getPath());
    }
}
