/*
 * Drives DownloadManager against a loopback HTTP server and checks the error codes its listener
 * reports. setUp starts the server and FileDownloader, download() runs one transfer and pumps the
 * main looper through WorksHost until the listener answers, and tearDown stops the server before
 * closing the host.
 */
package com.zaltatix.androidInterface.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.liulishuo.filedownloader.FileDownloader;
import com.sun.net.httpserver.HttpServer;
import com.zaltatix.androidInterface.download.DownloadManager;
import com.zaltatix.androidInterface.download.DownloadParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** DownloadManager's two failures: the transfer fails, or the finished file cannot be moved. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFailuresTest {
    private WorksHost host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new WorksHost();
        FileDownloader.setup(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which download() reads back; backlog 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/a.bin");
            // Only /a.bin exists and gets a 200 with a three-byte length; any other path gets a
            // 404, where -1 means no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 3 : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? new byte[]{1, 2, 3} : new byte[0]);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.close();
    }

    private int download(String path, File target) throws Exception {
        DownloadParams params = new DownloadParams();
        params.mUri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
        params.mFilePath = target.getPath();
        params.mCachePath = new File(WorksHost.worksFolder(), "cache").getPath();
        // A one-element array that the anonymous listener can write. 0 means no answer yet, which
        // is why completed stores 1 instead of leaving it unchanged.
        int[] error = {0};
        DownloadManager.getInstance().startDownload(params, new DownloadManager.OnDownloadListener() {
            @Override
            public void progress(int id, long processed, long total) {
            }

            @Override
            public void completed(int id) {
                error[0] = 1;
            }

            @Override
            public void error(int id, int code) {
                error[0] = code;
            }
        });
        // Fails the test if neither callback arrives within 20 s.
        host.waitFor(() -> error[0] != 0, 20000);
        return error[0];
    }

    @Test
    public void aFailedTransferAndAFailedMoveGiveTheirOwnCodes() throws Exception {
        File folder = WorksHost.worksFolder();
        assertEquals(-2, download("/missing.bin", new File(folder, "missing.bin")));
        // The failed transfer also leaves no partial file in the cache folder.
        assertFalse(new File(folder, "cache/missing.bin").exists());
        // The target's folder is a file, so the finished download cannot move there.
        File blocker = new File(folder, "blocker");
        blocker.createNewFile();
        // The transfer itself succeeds, so -3 comes from the move into a path under a plain file.
        assertEquals(-3, download("/a.bin", new File(blocker, "a.bin")));
    }
}
