/*
 * Streams bytes pushed through put() to HTTP clients on the loopback interface. The constructor
 * binds a server socket and starts a thread running run(), which accepts connections and hands
 * each one to a small pool. Each client gets its own Reader over one shared BufferQueue that is
 * bounded by byte count, so each client receives whatever is still buffered and then the live
 * data. When the queue is over its limit, put() evicts the oldest buffers, and a slow reader
 * restarts from the oldest one left. putEOS() lets readers finish once they drain the queue;
 * stop() aborts waiting readers unless EOS was signalled, then closes the socket and shuts down
 * the pool.
 */
package com.melsatra.arplayer;

import android.text.TextUtils;

import com.melsatra.nativeutils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LiveHttpSource implements Runnable {

    public LiveHttpSource() {
        // Port 0 asks the system for any free port, so it is tried only when 12300 cannot be
        // bound.
        int[] ports = new int[] {12300, 0};

        IOException exception = null;
        for (int port: ports) {
            try {
                mServerSocket = new ServerSocket(port, 1024, InetAddress.getByName("127.0.0.1"));
                mPort = mServerSocket.getLocalPort();
                exception = null;
                break;
            } catch (IOException e) {
                exception = e;
            }
        }
        // mPort is still -1 only if both binds failed; exception then holds the last failure.
        if (mPort == -1) {
            throw new RuntimeException("Failed create server socket: " + exception);
        }

        mBufferQueue = new BufferQueue();

        // SynchronousQueue holds no tasks, so at most 5 clients are served at once and execute()
        // rejects a sixth, whose socket is closed.
        mExecutor = new ThreadPoolExecutor(1, 5, 0, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

        // The flag must be set before the thread starts, or run() would leave its loop at once.
        mIsRunning = true;
        new Thread(this).start();
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public void setFps(double fps) {
        mFps = fps;
    }

    public String getAddress() {
        String address = "private://http://127.0.0.1:" + mPort + "/ live=yes";
        if (mFormat != null) {
            address += " format=" + mFormat;
        }
        // An fps of 0 is treated as unset and is left out of the address.
        if (mFps != 0) {
            address += " fps=" + mFps;
        }
        return address;
    }

    /**
     * The array is stored by reference rather than copied, so the caller must not overwrite it
     * while clients may still be reading it.
     */
    public void put(byte buf[], int offset, int size) {
        Buffer buffer = new Buffer();
        buffer.buf = buf;
        buffer.offset = offset;
        buffer.size = size;

        mBufferQueue.put(buffer);
    }

    public void putEOS() {
        // Recording EOS lets stop() skip the abort, so clients can drain what is left in the
        // queue.
        mInputEOS = true;
        mBufferQueue.putEOS();
    }

    public void stop() {
        // Without EOS, readers blocked in get() would wait forever; abort() wakes them and makes
        // them return null.
        if (!mInputEOS) {
            Log.w(TAG, "stopping live http source, input not notified eos");
            mBufferQueue.abort();
        }

        try {
            // Clearing the flag before closing lets run() tell a deliberate close apart from a
            // real accept failure.
            mIsRunning = false;
            if (mServerSocket != null) {
                // Closing the socket makes the blocked accept() in run() throw, which ends the
                // accept thread.
                mServerSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing the server socket." + e);
        }

        // shutdown() lets running client tasks finish; each one ends when its reader returns null
        // or the peer closes.
        mExecutor.shutdown();
    }

    @Override
    protected void finalize() throws Throwable {
        if (mIsRunning)
            stop();
        super.finalize();
    }

    @Override
    public void run() {
        try {
            while (mIsRunning) {
                final Socket socket = mServerSocket.accept();
                try {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final int index;
                            final int total;
                            // Several pool threads run this at once, so the counters are updated
                            // under the instance lock.
                            synchronized (LiveHttpSource.this) {
                                index = ++mClientIndex;
                                total = ++mNumClients;
                            }
                            Log.i(TAG, "new client: " + index + ", total: " + total);

                            try {
                                handle(socket, index);
                                // The socket is closed here only when handle() returns normally; a
                                // SocketException is ignored and other IOExceptions are logged.
                                socket.close();
                            } catch(SocketException e) {

                            } catch(IOException e) {
                                Log.e(TAG, "Web server error." + e);
                            }

                            Log.i(TAG, "client " + index + " end");

                            synchronized (LiveHttpSource.this) {
                                --mNumClients;
                            }
                        }
                    });
                } catch (RejectedExecutionException e) {
                    socket.close();
                }
            }
        } catch (IOException e) {
            // After stop(), the exception from accept() is expected and is not logged.
            if (mIsRunning) {
                Log.e(TAG, "accept error: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads request lines until a blank line or end of stream and takes the path from the first
     * GET line. It then sends a 200 header and writes every buffer from a new reader until the
     * queue ends or the client goes away.
     */
    private void handle(Socket socket, int index) throws IOException {

        BufferedReader in = null;
        PrintStream output = null;
        try {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String route = null;
            String line;
            // TextUtils.isEmpty is true both for null, which means end of stream, and for the
            // blank line that ends the headers.
            while(!TextUtils.isEmpty(line = in.readLine())) {
                if (line.startsWith("GET /")) {
                    // For "GET /live.ts HTTP/1.1", start is 5 and end is 12, so route is
                    // "live.ts"; "GET / HTTP/1.1" gives an empty route.
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    route = line.substring(start, end);
                    break;
                }
            }

            output = new PrintStream(socket.getOutputStream());

            // A client that sent no GET line gets a 500 status and nothing else.
            if (route == null) {
                writeServerError(output);
                return;
            }

            Log.i(TAG, "route: " + route);

            output.println("HTTP/1.0 200 OK");
            // The route only chooses the Content-Type; every route receives the same live stream.
            String mimeType = detectMimeType(route);
            if (mimeType != null) {
                output.println("Content-Type: " + mimeType);
            }
            output.println();
            output.flush();

            // Each client has its own reader, so clients move through the shared queue
            // independently.
            BufferQueue.Reader reader = mBufferQueue.obtainReader();
            Buffer buffer;
            while ((buffer = reader.read()) != null) {
                output.write(buffer.buf, buffer.offset, buffer.size);
                output.flush();
                // PrintStream swallows IOExceptions, so checkError() is how a closed peer is
                // noticed here.
                if (output.checkError()) {
                    Log.i(TAG, "client " + index + " output peer closed");
                    break;
                }
            }

            output.flush();

            Log.i(TAG, "end");
        } finally {
            if (output != null)
                output.close();
            if (in != null)
                in.close();
        }
    }

    private void writeServerError(PrintStream output) {
        output.println("HTTP/1.0 500 Internal Server Error");
        output.flush();
    }

    private String detectMimeType(String filename) {

        // An empty route gets no Content-Type, and any suffix not listed is sent as binary.
        if (TextUtils.isEmpty(filename)) {
            return null;
        } else if (filename.endsWith(".html")) {
            return "text/html";
        } else if (filename.endsWith(".js")) {
            return "application/javascript";
        } else if (filename.endsWith(".css")) {
            return "text/css";
        } else {
            return "application/octet-stream";
        }
    }

    /**
     * Describes the slice buf[offset, offset + size) of the caller's array.
     */
    private static class Buffer {
        byte[] buf;
        int offset;
        int size;
    }

    /**
     * A circular doubly linked list with a sentinel head, bounded by total payload bytes. put()
     * appends and evicts, while readers walk the list without removing anything. An evicted
     * element has its links set to null, which is how a reader detects that it must restart.
     */
    private static class BufferQueue {

        private static class Element {
            Buffer buffer;
            Element prev;
            Element next;
            /**
             * Set when put() evicts the element, so a reader whose next element is gone knows to
             * restart.
             */
            boolean removed;

            /**
             * The sentinel links to itself, so head.next == head means the queue is empty.
             */
            static Element head() {
                Element element = new Element();
                element.prev = element.next = element;
                return element;
            }
        }

        /**
         * Tracks the last element this client returned; mCur starts at the sentinel, so the first
         * read yields the oldest buffered element.
         */
        private class Reader {
            private Element mCur;
            private boolean mEnd;

            Reader() {
                mCur = mQueueHead;
            }

            Buffer read() {
                if (mEnd) {
                    return null;
                }

                // A null link means mCur itself was evicted, so reading resumes from the oldest
                // element.
                if (mCur.next == null) {
                    mCur = mQueueHead;
                }

                mCur = get(mCur);

                // Once get() returns null, after EOS is drained or on abort, every later read
                // returns null at once.
                if (mCur == null) {
                    mEnd = true;
                    return null;
                }

                return mCur.buffer;
            }
        }

        BufferQueue() {
            mQueueHead = Element.head();
            // The default limit is 2 MiB, which is 2097152 bytes of payload across all elements.
            mMaxSize = 2 * 1024 * 1024;
            mNumBytes = 0;
        }

        BufferQueue(int maxSize) {
            mQueueHead = Element.head();
            mMaxSize = maxSize;
            mNumBytes = 0;
        }

        @Override
        protected void finalize() throws Throwable {
            abort();
            super.finalize();
        }

        /**
         * 取消等待队列数据
         */
        synchronized void abort() {
            // Wakes every waiter in get(); readers then return null even if buffers remain.
            mAbort = true;
            notifyAll();
        }

        /**
         * Returns the element after from. It blocks while from is the tail until put(), putEOS()
         * or abort() runs, and returns null on abort or at the tail after EOS.
         */
        synchronized Element get(Element from) {

            // The next element was dropped by put(), so restart from the head of the queue.
            if (from.next == null || (from.next != mQueueHead && from.next.removed)) {
                from = mQueueHead;
                Log.i(TAG, "read too slow");
            }


            // The wait runs in a loop so that a wakeup which leaves from still at the tail waits
            // again.
            while (from.next == mQueueHead && !mEOS && !mAbort) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // put() dropped from while this reader waited at the tail, so restart from the head.
            if (from.next == null) {
                from = mQueueHead;
            }

            // Abort takes priority over any remaining data, so aborted readers stop right away.
            if (mAbort) {
                Log.i(TAG, "Buffer queue aborted");
                return null;
            }

            // Reached only with EOS set and nothing after from.
            if (from.next == mQueueHead) {
                return null;
            }

            return from.next;
        }

        synchronized void put(Buffer buf) {
            // Evicts the oldest elements until the new buffer fits; e.g. with a 2 MiB limit, 1.9
            // MiB held and a 300 KiB put, old buffers go until the total plus 300 KiB is at most 2
            // MiB.
            while (mNumBytes + buf.size > mMaxSize) {
                Element first = removeFirst();
                // An empty queue ends eviction, so a single buffer larger than the limit is still
                // added.
                if (first == null) {
                    break;
                }

                first.removed = true;
                // get() and Reader.read() check these null links to detect an evicted position.
                first.prev = first.next = null;
                mNumBytes -= first.buffer.size;
            }

            addLast(buf);

            mNumBytes += buf.size;

            // Wakes readers that are waiting at the tail in get().
            notifyAll();
        }

        synchronized void putEOS() {
            mEOS = true;
            notifyAll();
        }

        Reader obtainReader() {
            return new Reader();
        }

        /**
         * Runs under the queue lock through put(); it links the new element between the old tail
         * and the sentinel.
         */
        private void addLast(Buffer buf) {
            Element element = new Element();
            mQueueHead.prev.next = element;
            element.buffer = buf;
            element.next = mQueueHead;
            element.prev = mQueueHead.prev;
            mQueueHead.prev = element;
        }

        private Element removeFirst() {
            if (mQueueHead.next == mQueueHead) {
                return null;
            }

            Element first = mQueueHead.next;
            mQueueHead.next = first.next;
            first.next.prev = mQueueHead;

            return first;
        }

        private Element mQueueHead;
        private int mMaxSize;
        private int mNumBytes;

        private boolean mEOS;
        private boolean mAbort;

    }

    private static final String TAG = "LiveHttpSource";

    /**
     * Set by putEOS(); tells stop() whether readers still need an abort.
     */
    private boolean mInputEOS;
    private BufferQueue mBufferQueue;
    private ServerSocket mServerSocket;
    /**
     * Volatile because stop(), which may run on another thread, clears it while the accept thread
     * reads it.
     */
    private volatile boolean mIsRunning;

    private int mPort = -1;
    private double mFps = 0;
    private String mFormat;

    private volatile int mNumClients = 0;
    private volatile int mClientIndex = 0;
    private ThreadPoolExecutor mExecutor;
}
