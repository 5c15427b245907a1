/*
 * Runs ExportManager end to end on small JPEGs. setUp starts the manager on its own HandlerThread.
 * Each test enqueues Request objects built like a thumbnail request, and a CompletableFuture,
 * completed by the listener's final callback, lets the test wait with a timeout. The tests check
 * output size and format, the error path for a missing input or an unwritable output, the render
 * model and effect strategy BatchTaskImp picks for each request type, and the EXIF, XMP and extra
 * data written into the result. Photos given a camera type carry extra data holding OFFSET; those
 * without one serve as already stitched inputs.
 */
package com.melsatra.insta360.export.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.HandlerThread;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.Gps;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.*;
import com.melsatra.insta360.sdk.render.renderer.strategy.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.rajawali3d.math.Matrix4;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportManagerTest {
    /** Two lenses of a ONE side by side in a 6080x3040 frame. */
    private static final String OFFSET = "2_1490.5_1520.25_1505.0_0.5_-0.25_90.0_1480.0_4560.0_1500.0_179.5_0.75_-90.0_6080_3040_269";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private ExportManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        HandlerThread thread = new HandlerThread("export");
        thread.start();
        manager = new ExportManager(context, new Handler(thread.getLooper()));
        // Runs before each test, so every enqueue comes after register.
        manager.register();
    }

    /** A width x height JPEG; with a camera type, it carries extra data with the lens offset. */
    private String photo(String name, int width, int height, String cameraType, ExtraMetadata.EvoStatusMode mode) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (cameraType != null) {
            byte[] meta = new ExtraMetadata.Builder().camera_type(cameraType).serial_number("SN7").offset(OFFSET)
                    .evo_status_mode(mode).build().encode();
            // The extra data carries the camera type, serial number and OFFSET; the last test
            // reads the serial back from the export.
            ARObject.write(file.getPath(), meta, null, null, 3);
        }
        return file.getPath();
    }

    /** The request ThumbnailManager builds for a photo. */
    private Request thumbRequest(String input) {
        // Sets up a 512x256 JPEG at quality 100 with zero placeholders for make, model and time
        // and no GPS; tests override only the fields they need.
        Request request = new Request(100);
        request.setInput(input);
        request.setOutput(new File(tmp.getRoot(), "thumb-" + new File(input).getName()).getPath());
        request.setHeight(256);
        request.setWidth(512);
        request.setForegroundTask(false);
        request.setFragmentFormat(false);
        request.setFov(100.0);
        request.setDistance(1044.0);
        request.setQuality(100);
        request.setBatchProcesses(true);
        request.setNeedPanoInfo(false);
        request.setMetadata("Make", "0");
        request.setMetadata("Model", "0");
        request.setMetadata("GPS", null);
        request.setMetadata("CreateTime", "0");
        request.setGyroInputMode(0);
        request.setOffset(OFFSET);
        // Identity matrices, so neither pre nor post transform changes the view.
        request.setPreMatrix(new Matrix4());
        request.setPostMatrix(new Matrix4());
        return request;
    }

    /** Enqueues the request; completes with "complete:", "cancel:" or "error<code>:" and the output path. */
    private CompletableFuture<String> export(Request request) {
        // Only the first complete call on a CompletableFuture takes effect, so a later callback
        // cannot overwrite the reported end state.
        CompletableFuture<String> result = new CompletableFuture<>();
        manager.enqueue(request, new OnExportListener() {
            // Progress and size updates are ignored; these tests look only at how the export ends.
            public void onProgress(String outputPath, int progress) {
            }

            public void onFileSizeChanged(String incompleteFilePath, String outputPath, long fileSize) {
            }

            public void onComplete(String outputPath) {
                result.complete("complete:" + outputPath);
            }

            public void onCancel(String outputPath) {
                result.complete("cancel:" + outputPath);
            }

            public void onError(String outputPath, int errorCode) {
                // The code sits between "error" and the colon, so tests can match the prefix and
                // the output path suffix without knowing the code.
                result.complete("error" + errorCode + ":" + outputPath);
            }
        });
        return result;
    }

    private static void assertJpeg(String path, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: outMimeType, outWidth and outHeight are filled in without
        // decoding pixels.
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        assertEquals(path, "image/jpeg", options.outMimeType);
        // Width and height are compared as one "WxH" string, so a failure shows both.
        assertEquals(path, width + "x" + height, options.outWidth + "x" + options.outHeight);
    }

    private static String text(String path) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the binary JPEG can be searched for XMP text
        // without decoding errors.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void thumbnailOfA360PhotoIsA512x256Jpeg() throws Exception {
        // The input is 128x64, yet the output must be the 512x256 the request asks for.
        Request request = thumbRequest(photo("one.jpg", 128, 64, "Insta360 ONE", null));
        assertEquals("complete:" + request.getOutput(), export(request).get(20, TimeUnit.SECONDS));
        assertJpeg(request.getOutput(), 512, 256);
    }

    @Test
    public void eachRequestTypeGivesItsOutputFile() throws Exception {
        String dualFisheye = photo("dual.jpg", 128, 64, "Insta360 ONE", null);
        // The planar row uses a photo without extra data and a null offset; the other rows share
        // the dual-fisheye photo or the EVO photo.
        Object[][] cases = {
                // name, type, input, offset
                {"planar 2:1", 100, photo("stitched.jpg", 128, 64, null, null), null},
                {"sphere", 103, dualFisheye, OFFSET},
                {"little star", 101, dualFisheye, OFFSET},
                {"cylinder", 108, dualFisheye, OFFSET},
                {"perspective plane", 109, dualFisheye, OFFSET},
                {"3D", 113, photo("evo.jpg", 128, 64, "Insta360 EVO", ExtraMetadata.EvoStatusMode.DEGREE180), OFFSET},
        };
        CompletableFuture<?>[] results = new CompletableFuture<?>[cases.length];
        Request[] requests = new Request[cases.length];
        // All requests are enqueued before any result is awaited, so the manager holds several at
        // once; each writes its own out<i>.jpg.
        for (int i = 0; i < cases.length; i++) {
            requests[i] = thumbRequest((String) cases[i][2]);
            requests[i].setType((Integer) cases[i][1]);
            requests[i].setOffset((String) cases[i][3]);
            requests[i].setOutput(new File(tmp.getRoot(), "out" + i + ".jpg").getPath());
            requests[i].setWidth(200);
            requests[i].setHeight(100);
            results[i] = export(requests[i]);
        }
        for (int i = 0; i < cases.length; i++) {
            // The case name is the message, so a failing row names itself.
            assertEquals((String) cases[i][0], "complete:" + requests[i].getOutput(), results[i].get(20, TimeUnit.SECONDS));
            assertJpeg(requests[i].getOutput(), 200, 100);
        }
        // An already stitched 2:1 picture drawn flat at 2:1 is marked as a panorama; a view is not.
        assertTrue(text(requests[0].getOutput()).contains("GPano:ProjectionType=\"equirectangular\""));
        // The sphere view (type 103) gets no GPano projection type.
        assertTrue(!text(requests[1].getOutput()).contains("GPano:ProjectionType"));
    }

    @Test
    public void missingInputEndsInOnError() throws Exception {
        // The input file is never created.
        Request request = thumbRequest(new File(tmp.getRoot(), "gone.jpg").getPath());
        String result = export(request).get(20, TimeUnit.SECONDS);
        assertTrue(result, result.startsWith("error") && result.endsWith(":" + request.getOutput()));
        // The error leaves no output file behind.
        assertTrue(!new File(request.getOutput()).exists());
    }

    @Test
    public void unwritableOutputEndsInOnError() throws Exception {
        Request request = thumbRequest(photo("one.jpg", 128, 64, "Insta360 ONE", null));
        // The no/dir folders do not exist, so the output cannot be created.
        request.setOutput(new File(tmp.getRoot(), "no/dir/out.jpg").getPath());
        String result = export(request).get(20, TimeUnit.SECONDS);
        assertTrue(result, result.startsWith("error"));
    }

    @Test
    public void eachTypePicksItsModelAndStrategy() throws Exception {
        String dual = photo("dual.jpg", 128, 64, "Insta360 ONE", null);
        String stitched = photo("stitched.jpg", 128, 64, null, null);
        String evo3d = photo("evo3d.jpg", 128, 64, "Insta360 EVO", ExtraMetadata.EvoStatusMode.DEGREE180);
        // Height stays 256 from thumbRequest, so width 512 makes a 2:1 viewport and 256 a square
        // one. For type 100 with the dual-fisheye photo, that alone switches PlanarStitchModel to
        // PlanarParallaxModel.
        Object[][] cases = {
                // type, input, offset, viewport width, model, strategy
                {100, dual, OFFSET, 512, PlanarStitchModel.class, FishEyeStrategy.class},
                {100, dual, OFFSET, 256, PlanarParallaxModel.class, FishEyeStrategy.class},
                {100, stitched, null, 512, PlanarModel.class, FishEyeStrategy.class},
                {113, evo3d, OFFSET, 512, VR180_3DDualLenModel.class, FishEyeStrategy.class},
                {101, dual, OFFSET, 512, SphericalStitchModel.class, LittleStarStrategy.class},
                {103, dual, OFFSET, 512, SphericalStitchModel.class, MagicBallStrategy.class},
                {108, dual, OFFSET, 512, CylinderRenderModel.class, BaseRenderEffectStrategy.class},
                {109, dual, OFFSET, 512, PerPlanarRenderModel.class, BaseRenderEffectStrategy.class},
                {114, dual, OFFSET, 512, VR180SingleSphericalStitchModel.class, FishEyeStrategy.class},
                {116, dual, OFFSET, 512, VR180SphericalStitchModel.class, FishEyeStrategy.class},
                {102, evo3d, OFFSET, 512, VR180SingleSphericalStitchModel.class, FishEyeStrategy.class},
                {102, stitched, null, 512, SphericalModel.class, FishEyeStrategy.class},
        };
        for (Object[] c : cases) {
            Request request = thumbRequest((String) c[1]);
            request.setType((Integer) c[0]);
            request.setOffset((String) c[2]);
            request.setWidth((Integer) c[3]);
            // The task is built directly, with null as its second argument, so model and strategy
            // are checked without running an export.
            BatchTaskImp task = new BatchTaskImp(context, null, request);
            String name = c[0] + " " + new File((String) c[1]).getName() + " " + c[3];
            assertEquals(name, c[4], task.createRenderModel(new Insta360PanoRenderer(context)).getClass());
            IRenderEffectStrategy strategy = task.createRenderEffectStrategy();
            // A strategy may be an anonymous subclass; its superclass is then compared, which is
            // why several rows name a base class.
            Class<?> type = strategy.getClass().isAnonymousClass() ? strategy.getClass().getSuperclass() : strategy.getClass();
            assertEquals(name, c[5], type);
        }
    }

    @Test
    public void writesExifGpsAndExtraDataOfTheSource() throws Exception {
        Request request = thumbRequest(photo("one.jpg", 128, 64, "Insta360 ONE", null));
        request.setMetadata("Make", "Maker");
        request.setMetadata("Model", "M1");
        request.setMetadata("CreateTime", "2026:12:17 10:00:00");
        // 24 bytes of three little-endian doubles, read back below as latitude 22.5, longitude
        // -114.25 and altitude 30.
        ByteBuffer gps = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putDouble(22.5).putDouble(-114.25).putDouble(30);
        request.setMetadata("GPS", Gps.create(ByteString.of(gps.array())));
        assertEquals("complete:" + request.getOutput(), export(request).get(20, TimeUnit.SECONDS));

        ExifInterface exif = new ExifInterface(request.getOutput());
        assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("M1", exif.getAttribute(ExifInterface.TAG_MODEL));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(22.5, latLong[0], 1e-4);
        assertEquals(-114.25, latLong[1], 1e-4);
        assertEquals(30, exif.getAltitude(0), 1e-3);
        String xmp = text(request.getOutput());
        // The CreateTime metadata appears in the XMP as SourceImageCreateTime.
        assertTrue(xmp.contains("GPano:SourceImageCreateTime=\"2026:12:17 10:00:00\""));
        // A dual-fisheye source stitched flat at 2:1 is marked as a panorama.
        assertTrue(xmp.contains("GPano:ProjectionType=\"equirectangular\""));

        ARObject output = ARObject.create(request.getOutput());
        // syncParse reads the output's extra data before its fields are checked.
        output.syncParse();
        // The output is marked as a stitch file, keeps the source's serial number and has a
        // non-zero export time.
        assertEquals("stitch", output.getFileType());
        assertEquals("SN7", output.getSerialNumber());
        assertNotEquals(0, output.getExportTime());
    }
}
