/*
 * Checks that gyro-driven anti-shake and rolling-shutter correction turn render models by a
 * synthetic video's own gyro data. Each test writes a temporary .insv file whose extra data holds
 * 5 ms gyro samples of a steady turn about z. It builds models with PanoRendererTest's render
 * helper and feeds the controller a frame time through a fake player's extras bundle. It then
 * reads back model orientations, per-vertex RSC matrices, or the picture point that the last
 * recorded draw shows at the screen centre. rightOfAhead and seen turn screen positions into
 * picture (u, v), so results are compared in picture pixels.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.offset;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.render;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.seen;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.work;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.Sources;
import com.melsatra.insta360.arutils.utils.BidirectionalGyroStabilizerDecoder;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.RecordingGLES20;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.rajawali3d.Geometry3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.util.ArrayUtils;
import org.rajawali3d.util.GLU;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.function.Function;

/**
 * The RecordingGLES20 shadow captures uniform values, including the uMVPMatrix that seen reads, in
 * place of real GL calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class AntiShakeControllerTest {
    /**
     * Both the gyro timestamps and the metadata's first_frame_timestamp start here, so sample i
     * lies i * 5 ms after the first frame. A frame time of 1000 ms therefore meets sample 200,
     * whose stamp is 2000.
     */
    private static final long FIRST_FRAME_MS = 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 30 fps video whose camera turns left (about z, its up) at the rate for 3 s from its first frame. */
    private String video(double degreesPerSecond) throws Exception {
        // Each sample is one long plus six doubles, 8 + 48 = 56 bytes. The 601 samples span 600
        // steps of 5 ms, which is 3000 ms.
        ByteBuffer gyro = ByteBuffer.allocate(601 * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i <= 600; i++) {
            // The first triple holds 9.8 on z only, and the second holds the turn rate about z
            // only, in radians per second. For example, 30 degrees/s becomes about 0.524.
            gyro.putLong(FIRST_FRAME_MS + i * 5).putDouble(0).putDouble(0).putDouble(9.8)
                    .putDouble(0).putDouble(0).putDouble(Math.toRadians(degreesPerSecond));
        }
        // ARObject.write takes the gyro block as a file path, so the block is written to its own
        // temporary file first.
        File gyroFile = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(gyroFile)) {
            out.write(gyro.array());
        }
        // tmp.newFile with a fixed name fails if that name already exists, so each test may call
        // video at most once.
        File video = tmp.newFile("VID.insv");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        // The encoded metadata carries lens offset version 1, a 30 fps frame rate and the first
        // frame stamp. The gyro file's path goes in the next argument and the other slots stay
        // null.
        ARObject.write(video.getPath(), ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                        .offset(offset(1)).camera_type("Insta360 Air").frame_rate(30)
                        .first_frame_timestamp(FIRST_FRAME_MS).build()),
                gyroFile.getPath(), null, null, null, null, 0);
        return video.getPath();
    }

    /** The picture's (u, v) that the last draw of the renderer put where the start showed what lay degrees to the right. */
    private static double[] rightOfAhead(Insta360PanoRenderer renderer, double degrees) {
        // Only the camera is used, not the model's orientation, so the direction is taken before
        // any anti-shake turn.
        Camera camera = renderer.getRenderModel().getCamera();
        // A point 800 units out, degrees to the right of straight ahead (-z). For 30 degrees this
        // is (400, 0, -692.8).
        double a = Math.toRadians(degrees);
        double[] ndc = new double[3];
        // The viewport {-1, -1, 2, 2} makes gluProject return normalised device coordinates,
        // -1..1, which is the range seen expects.
        GLU.gluProject(800 * Math.sin(a), 0, -800 * Math.cos(a), camera.getViewMatrix().getDoubleValues(), 0,
                camera.getProjectionMatrix().getDoubleValues(), 0, new int[]{-1, -1, 2, 2}, 0, ndc, 0);
        return seen(renderer.getRenderModel(), ndc[0], ndc[1]);
    }

    private static RenderModel model(Function<String, RenderModel> model) {
        // A video source with offset version 1 and no seamless blending, drawn once so the model
        // is built.
        return render(model, new FishEyeStrategy(), work(SOURCE_TYPE.VIDEO, offset(1)), false).getRenderModel();
    }

    /** A player at the frame shown srcTimeMs into the video. */
    private static ISurfacePlayer player(long srcTimeMs) {
        Bundle extras = new Bundle();
        // The key the anti-shake controller reads the shown frame's time from, in milliseconds.
        extras.putLong("frameSrcTime", srcTimeMs);
        return player(extras);
    }

    /** A player whose extras tell the frame shown. */
    private static ISurfacePlayer player(Bundle extras) {
        // readExtras is true and getExtra returns the same bundle each time. Values put into the
        // bundle after construction, as the first test does, therefore change the frame time read
        // on the next update.
        return new ISurfacePlayer() {
            public boolean useGLTarget() { return false; }
            public boolean readExtras() { return true; }
            public Bundle getExtra() { return extras; }
        };
    }

    private static float[] floats(FloatBuffer buffer) {
        // Copies the buffer's floats into a plain array so vertices and coordinates can be indexed
        // directly.
        return ArrayUtils.getFloatArrayFromBuffer(buffer);
    }

    @Test
    public void antiShakeKeepsShowingWhatWasAheadWhileTheCameraTurnsLeft() throws Exception {
        // Drawn before any controller exists, so its picture points at 30 and 60 degrees record
        // what lay there at the start.
        Insta360PanoRenderer sphere = render(SphericalStitchModel::new, new FishEyeStrategy(), work(SOURCE_TYPE.VIDEO, offset(1)), false);
        // What lay ahead at the start is seen further right the more the camera has turned left.
        double[][] expected = {rightOfAhead(sphere, 30), rightOfAhead(sphere, 60)};
        // The planar model is given to the controller alongside the sphere, but it is checked
        // against the sphere's expected points.
        Insta360PanoRenderer plane = render(PlanarStitchModel::new, new FishEyeStrategy(), work(SOURCE_TYPE.VIDEO, offset(1)), false);
        // A 2:1 video's export: RenderExportTextureFilter sets the decoder's matrix, transposed, as the post matrix.
        Insta360PanoRenderer export = render(SphericalModel::new, new FishEyeStrategy(), Sources.texture(2048, 1024, null, true), false);
        double[][] expectedOn2To1 = {rightOfAhead(export, 30), rightOfAhead(export, 60)};
        // At 30 degrees/s the camera has turned 30 degrees by 1 s and 60 degrees by 2 s, which
        // matches the two expected entries.
        String path = video(30);
        // Its time argument below is in microseconds, so s * 1_000_000 is the same instant as the
        // frame time s * 1000 ms.
        BidirectionalGyroStabilizerDecoder decoder = new BidirectionalGyroStabilizerDecoder(path, 0, false);
        Bundle extras = new Bundle();
        VideoAntiShakeController controller = new VideoAntiShakeController(path, player(extras),
                VideoAntiShakeController.AntiShakeMode.DEFAULT, VideoAntiShakeController.GYRO_INPUT_TYPE_DEFAULT, 0, 0, null);
        // Only the sphere and plane are held by the controller, so onUpdate turns those two and
        // leaves the export model alone.
        controller.setHolders(sphere.getRenderModel(), plane.getRenderModel());
        controller.setEnabled(true);
        for (int s = 1; s <= 2; s++) {
            // Changing the shared bundle moves the player to s seconds before the controller reads
            // it.
            extras.putLong("frameSrcTime", s * 1000L);
            controller.onUpdate(2);
            // The decoder's matrix is transposed before use as the post matrix, matching how the
            // export filter sets it.
            export.getRenderModel().setPostMatrix(new Matrix4(decoder.getMatrix(s * 1_000_000L, true)).transpose());
            for (Insta360PanoRenderer renderer : new Insta360PanoRenderer[]{sphere, plane, export}) {
                // Each renderer draws again so its uMVPMatrix is the one recorded last before seen
                // reads it.
                renderer.onRenderFrame(null);
                double[] centre = seen(renderer.getRenderModel(), 0, 0);
                // The export model is compared with its own 2:1 expectations; the sphere and plane
                // both use the sphere's.
                double[] ahead = renderer == export ? expectedOn2To1[s - 1] : expected[s - 1];
                String what = renderer.getRenderModel().getClass().getSimpleName() + " at " + s + " s";
                // within 2 degrees: 31 pixels of the 6080x3040 picture, where 30 degrees are 474
                assertEquals(what, 0, Math.hypot((centre[0] - ahead[0]) * 6080, (centre[1] - ahead[1]) * 3040), 31);
            }
        }
    }

    @Test
    public void aMatrixHandedInWinsOverTheDecoder() throws Exception {
        // Built over a video source so its geometry exists before the controller is given it.
        RenderModel sphere = model(SphericalStitchModel::new);
        // At 90 degrees/s and frame time 1000 ms, the gyro has turned a quarter turn by the frame
        // shown.
        VideoAntiShakeController controller = new VideoAntiShakeController(video(90), player(1000),
                VideoAntiShakeController.AntiShakeMode.DEFAULT, VideoAntiShakeController.GYRO_INPUT_TYPE_DEFAULT, 0, 0, null);
        controller.setHolders(sphere);
        controller.setEnabled(true);
        controller.onUpdate(2);
        // the decoder's quarter turn at 1 s, then the identity handed in
        assertEquals(0.707, Math.abs(new Quaternion().dot(sphere.getOrientation())), 0.01);
        // A row-major identity matrix handed to update replaces the decoder's turn, so the dot
        // with the identity becomes 1.
        controller.update(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        assertEquals(1, Math.abs(new Quaternion().dot(sphere.getOrientation())), 1e-9);
    }

    @Test
    public void rollingShutterGivesEachVertexTheTurnWhenItsRowWasRead() throws Exception {
        RenderModel sphere = model(SphericalStitchModel::new);
        // Same 90 degrees/s video. forceApply makes the decoder produce matrices for the holder
        // set next.
        RollingShutterGyroStabilizerDecoder decoder = new RollingShutterGyroStabilizerDecoder(video(90), 0, 0f, 0, false);
        decoder.forceApply(true);
        decoder.setHolder(sphere);

        // One 4x4 matrix per sphere vertex at 1 s, which the length check below confirms.
        float[] matrices = decoder.getRSCMatrices(1_000_000, false);
        Geometry3D geometry = sphere.getChildByTag("sphere").getGeometry();
        assertEquals(geometry.getNumVertices() * 16, matrices.length);
        // The first and the last row the left lens reads, within one 30 fps frame.
        float[] vertices = floats(geometry.getVertices());
        float[] uvs = floats(geometry.getTextureCoords());
        int first = -1;
        int last = -1;
        for (int i = 0; i < geometry.getNumVertices(); i++) {
            // Only vertices with x below -40 count toward the lens compared here.
            if (vertices[i * 3] < -40) {
                // Keeps the vertices with the smallest and largest v, which are the earliest and
                // latest rows read.
                first = first < 0 || uvs[i * 2 + 1] < uvs[first * 2 + 1] ? i : first;
                last = last < 0 || uvs[i * 2 + 1] > uvs[last * 2 + 1] ? i : last;
            }
        }
        // The sum skips entries 3 and 7, so it multiplies only the 3x3 rotation parts, elements
        // 0-2, 4-6 and 8-10. This sum is the trace of first-transposed times last, the rotation
        // between them. Two equal matrices give 3, which is 0 degrees.
        double trace = 0;
        for (int k = 0; k < 11; k++) {
            trace += k % 4 == 3 ? 0 : matrices[first * 16 + k] * matrices[last * 16 + k];
        }
        // A rotation of angle t has trace 1 + 2 cos t, so this recovers t. For example, a trace of
        // 2.998 gives about 2.3 degrees.
        double turned = Math.toDegrees(Math.acos((trace - 1) / 2));
        // One frame is 1/30 s, so at 90 degrees/s the full picture height spans 3 degrees of turn.
        // A v span of 0.5 then expects 1.5 degrees.
        assertEquals(90 * (uvs[last * 2 + 1] - uvs[first * 2 + 1]) / 30.0, turned, 0.05);
    }

    @Test
    public void rollingShutterModeCorrectsEveryHolder() throws Exception {
        RenderModel sphere = model(SphericalStitchModel::new);
        RenderModel plane = model(PlanarStitchModel::new);
        // ROLLING_SHUTTER mode at 1 s, on a 90 degrees/s video.
        VideoAntiShakeController controller = new VideoAntiShakeController(video(90), player(1000),
                VideoAntiShakeController.AntiShakeMode.ROLLING_SHUTTER, VideoAntiShakeController.GYRO_INPUT_TYPE_DEFAULT, 0, 0, null);
        controller.setHolders(sphere, plane);
        // update is called with no matrix and without setEnabled, and the RSC matrices are still
        // written to both holders.
        controller.update(null);

        Geometry3D onSphere = sphere.getChildByTag("sphere").getGeometry();
        Geometry3D onPlane = plane.getChildByTag("plane").getGeometry();
        // Sphere geometry carries one RSC matrix per vertex.
        assertEquals(onSphere.getNumVertices() * 16, floats(onSphere.getRSCMatrices()).length);
        // Planar models take one set per lens.
        assertEquals(onPlane.getNumVertices() * 16, floats(onPlane.getRSCMatrices()).length);
        // The second set holds the other lens's matrices and has the same per-vertex length.
        assertEquals(onPlane.getNumVertices() * 16, floats(onPlane.getRSCMatrices2()).length);
    }
}
