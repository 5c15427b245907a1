/*
 * Reads a remote file by issuing one HTTP request per read. open sends a plain GET only to learn
 * the content length, then closes the body; seek just stores the position. Every read or readFully
 * closes the previous request and opens a new one whose Range header covers buffer.length bytes
 * from that position. The buffer is then filled until it is full or the stream ends. Reads never
 * advance the position, so callers must seek before each read or they get the same bytes again.
 */
package com.melsatra.extradata;

import android.text.TextUtils;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Read-only access to a remote file over HTTP. The write and setLength methods only log. length()
 * is 0 until open has run.
 */
class HttpDataAccessor implements ByteAccessor {

    private String url;
    private InputStream inputStream;
    private long position = 0;
    private int retryCount = 0;
    private long fileSize;
    private Call call;
    private ResponseBody responseBody;

    public HttpDataAccessor(String url) {
        this.url = url;
    }

    private void openStream(long pos, long contentLength) throws IOException {
        if (TextUtils.isEmpty(url)) {
            Log.e("HttpAccessor", "open failed ! mUrl is null");
            return;
        }
        Log.i("HttpAccessor", "open;pos:" + pos + ";size:" + contentLength);
        Request request = new Request.Builder()
                .addHeader("RANGE", "bytes=" + pos + "-" + (pos + contentLength - 1))
                .url(url)
                .build();
        Log.i("wwww", "position:" + pos + " mFileSize:" + fileSize);
        call = new OkHttpClient().newCall(request);
        Response response = call.execute();
        // On failure inputStream stays null, since closeStreams cleared it, and fill then returns
        // 0.
        if (response != null && response.isSuccessful()) {
            responseBody = response.body();
            inputStream = responseBody.byteStream();
        } else {
            Log.e("wwww", "http open error:" + response.code());
        }
    }

    /**
     * Closes the stream, then the body, then cancels the call, nulling each one so a second call
     * does nothing.
     */
    private void closeStreams() throws IOException {
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
        if (responseBody != null) {
            responseBody.close();
            responseBody = null;
        }
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    @Override
    public long length() {
        return fileSize;
    }

    @Override
    public void writeByte(int singleByte) {
        Log.w("HttpAccessor", "can't writeByte!!");
    }

    @Override
    public void seek(long loc) {
        position = loc;
        Log.i("HttpAccessor", "seek:" + loc);
    }

    @Override
    public void open(String mode) throws IOException {
        if (TextUtils.isEmpty(url)) {
            Log.e("HttpAccessor", "open failed ! mUrl is null");
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call sizeCall = new OkHttpClient().newCall(request);
        Response response = sizeCall.execute();
        if (response != null && response.isSuccessful()) {
            ResponseBody body = response.body();
            // fileSize stays 0 if the request fails. OkHttp reports -1 when the server sends no
            // length, and length() passes that value through.
            fileSize = body.contentLength();
            // Closed without reading, since only the size is wanted.
            body.close();
        } else {
            Log.e("wwww", "http open error:" + response.code());
        }
        if (sizeCall != null) {
            sizeCall.cancel();
        }
    }

    @Override
    public void write(byte[] data) {
        Log.w("HttpAccessor", "can't writeBytes!!");
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int contentLength = buffer.length;
        // Only an empty buffer reaches this branch; it returns 0 without sending a request.
        if (contentLength <= 0) {
            Log.e("HttpAccessor", "readBuffer failed! buffer length is illegal");
            return 0;
        }
        // May return fewer than buffer.length bytes. For example, asking for 16 bytes when 8
        // remain before the end returns 8.
        return fill(buffer);
    }

    @Override
    public void readFully(byte[] buffer) throws IOException {
        // An empty buffer skips the request entirely. Any short fill throws, reporting the current
        // position.
        if (buffer.length > 0 && fill(buffer) < buffer.length) {
            throw new EOFException("short read at " + position + " of " + url);
        }
    }

    /**
     * Returns the number of bytes actually read.
     */
    private int fill(byte[] buffer) throws IOException {
        int contentLength = buffer.length;
        int total = 0;
        Log.i("HttpAccessor", "read bunch buffer,size:" + contentLength);
        // Any earlier request is torn down first, so at most one response is open at a time.
        closeStreams();
        openStream(position, contentLength);
        // inputStream is null when the URL is empty or the request failed, so the result is 0.
        if (inputStream != null) {
            while (total < buffer.length) {
                int read = inputStream.read(buffer, total, buffer.length - total);
                // stop at end of stream instead of looping forever
                if (read < 0) {
                    break;
                }
                total += read;
            }
        }
        return total;
    }

    @Override
    public void close() throws IOException {
        closeStreams();
    }

    @Override
    public void setLength(long newLength) {
        Log.w("HttpAccessor", "can't truncate!!");
    }

    @Override
    public void writeString(String string) {
        Log.w("HttpAccessor", "can't writeBytes!!");
    }
}
