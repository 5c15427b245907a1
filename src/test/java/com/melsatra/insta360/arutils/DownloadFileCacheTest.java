/*
 * Checks DownloadFileCache and FileDownloader against a local HTTP server started for each test on
 * a free port. The server records each request path and serves BODY for paths under /media/ and a
 * bodiless 404 otherwise. This lets tests count requests and see how a failed download is handled.
 */
package com.melsatra.insta360.arutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.melsatra.insta360.arutils.utils.DownloadFileCache;
import com.melsatra.insta360.arutils.utils.FileDownloader;
import com.melsatra.insta360.arutils.utils.Md5FileNameGenerator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileCacheTest {
    private static final byte[] BODY = "panorama bytes".getBytes();
    private HttpServer server;
    /**
     * Filled on the server's thread, hence the synchronized add; the test thread reads it after
     * its calls return.
     */
    private final List<String> requests = new ArrayList<>();
    private String base;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path);
            }
            boolean found = path.startsWith("/media/");
            // A length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(BODY);
                }
            }
        });
        server.start();
        // Port 0 above lets the system pick a free port, and the URL base uses the port actually
        // bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsUrlIntoCacheOnceAndDestroyDeletesIt() throws Exception {
        DownloadFileCache cache = DownloadFileCache.getInstance();
        String url = base + "/media/a.jpg";
        File file = cache.download(context, url);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(context.getExternalCacheDir(), file.getParentFile());
        // The cache file sits in the external cache dir and is named by the Md5FileNameGenerator
        // hash of the URL followed by an underscore.
        assertTrue(file.getName().startsWith(new Md5FileNameGenerator().generate(url) + "_"));

        assertEquals(file, cache.download(context, url));
        // The second download returned the cached file without another request.
        assertEquals(1, requests.size());

        CountDownLatch done = new CountDownLatch(1);
        // The callback may run on another thread, so the latch waits up to 10 s for it.
        cache.downloadAndCallback(context, base + "/media/b.jpg", done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Asking for the temp file of the same URL finds the file that the callback download left.
        File second = cache.createTempFile(context, base + "/media/b.jpg");
        assertTrue(second.exists());

        cache.destroy();
        assertFalse(file.exists());
        assertFalse(second.exists());
    }

    @Test
    public void createTempFileWithoutExternalCacheDirIsNull() {
        DownloadFileCache cache = DownloadFileCache.getInstance();
        // cacheDir is cleared by reflection so the cache has to ask the context again, and the old
        // value is restored in finally so later tests see the cache as it was.
        File cacheDir = ReflectionHelpers.getField(cache, "cacheDir");
        ReflectionHelpers.setField(cache, "cacheDir", null);
        try {
            Context noExternal = new ContextWrapper(context) {
                @Override
                public File getExternalCacheDir() {
                    return null;
                }
            };
            assertNull(cache.createTempFile(noExternal, base + "/media/a.jpg"));
        } finally {
            ReflectionHelpers.setField(cache, "cacheDir", cacheDir);
        }
    }

    @Test
    public void encodesSpacesAndNonAsciiInTheUrl() throws Exception {
        File local = new File(context.getCacheDir(), "x.jpg");
        assertEquals(local, new FileDownloader().download(context, base + "/media/été 1.jpg", local));
        // URI.getPath decodes the request path, so getting back the raw text shows the space and é
        // were encoded on the wire and arrived intact.
        assertEquals("/media/été 1.jpg", requests.get(0));
    }

    @Test
    public void failedDownloadLeavesNoFile() {
        File local = new File(context.getCacheDir(), "missing.jpg");
        assertNull(new FileDownloader().download(context, base + "/gone.jpg", local));
        assertFalse(local.exists());
        // There is one request only, because the 404 is not retried.
        assertEquals(1, requests.size());
    }
}
