package com.melsatra.insta360.sdk.render.controller.gyro;

import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.offset;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.render;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.work;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.rajawali3d.Geometry3D;
import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.ArrayUtils;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class AntiShakeControllerTest {
    private static final long FIRST_FRAME_MS = 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 30 fps video whose camera turns at 90 degrees a second about z for 2 s from its first frame. */
    private String video() throws Exception {
        ByteBuffer gyro = ByteBuffer.allocate(401 * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i <= 400; i++) {
            gyro.putLong(FIRST_FRAME_MS + i * 5).putDouble(0).putDouble(0).putDouble(9.8)
                    .putDouble(0).putDouble(0).putDouble(Math.PI / 2);
        }
        File gyroFile = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(gyroFile)) {
            out.write(gyro.array());
        }
        File video = tmp.newFile("VID.insv");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        ARObject.write(video.getPath(), ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                        .offset(offset(1)).camera_type("Insta360 Air").frame_rate(30)
                        .first_frame_timestamp(FIRST_FRAME_MS).build()),
                gyroFile.getPath(), null, null, null, null, 0);
        return video.getPath();
    }

    private static RenderModel model(Function<String, RenderModel> model) {
        return render(model, new FishEyeStrategy(), work(SOURCE_TYPE.VIDEO, offset(1)), false).getRenderModel();
    }

    /** A player at the frame shown srcTimeMs into the video. */
    private static ISurfacePlayer player(long srcTimeMs) {
        Bundle extras = new Bundle();
        extras.putLong("frameSrcTime", srcTimeMs);
        return new ISurfacePlayer() {
            public boolean useGLTarget() { return false; }
            public boolean readExtras() { return true; }
            public Bundle getExtra() { return extras; }
        };
    }

    private static Quaternion turn(Vector3.Axis axis, double degrees) {
        return new Quaternion().fromAngleAxis(axis, degrees);
    }

    private static float[] floats(FloatBuffer buffer) {
        return ArrayUtils.getFloatArrayFromBuffer(buffer);
    }

    @Test
    public void antiShakeTurnsEachHolderByTheGyroAtTheShownFrame() throws Exception {
        RenderModel sphere = model(SphericalStitchModel::new);
        PlanarRenderModel plane = (PlanarRenderModel) model(PlanarStitchModel::new);
        VideoAntiShakeController controller = new VideoAntiShakeController(video(), player(1000),
                VideoAntiShakeController.AntiShakeMode.DEFAULT, VideoAntiShakeController.GYRO_INPUT_TYPE_DEFAULT, 0, 0, null);
        controller.setHolders(sphere, plane);
        controller.setEnabled(true);

        controller.onUpdate(2);
        // 1 s of the video plus the 3 ms gyro bias: 90.27 degrees about the camera's z, which is
        // the sphere's up (y); the planar model turns its texture by it instead. The engine's
        // matrices (transposed) turn vertices the inverse way of the quaternion they come from.
        assertEquals(1, Math.abs(turn(Vector3.Axis.Y, -90.27).dot(sphere.getOrientation())), 1e-9);
        assertArrayEquals(turn(Vector3.Axis.Z, -90.27).toRotationMatrix().getDoubleValues(),
                plane.getPostMatrix().getDoubleValues(), 1e-6);

        // A matrix handed in wins over the decoder.
        controller.update(new float[]{0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        assertEquals(1, Math.abs(turn(Vector3.Axis.Y, -90).dot(sphere.getOrientation())), 1e-9);
    }

    @Test
    public void rollingShutterGivesEachVertexTheTurnWhenItsRowWasRead() throws Exception {
        RenderModel sphere = model(SphericalStitchModel::new);
        RollingShutterGyroStabilizerDecoder decoder = new RollingShutterGyroStabilizerDecoder(video(), 0, 0f, 0, false);
        decoder.forceApply(true);
        decoder.setHolder(sphere);

        float[] matrices = decoder.getRSCMatrices(1_000_000, false);
        Geometry3D geometry = sphere.getChildByTag("sphere").getGeometry();
        assertEquals(geometry.getNumVertices() * 16, matrices.length);
        // The first and the last row the left lens reads, within one 30 fps frame.
        float[] vertices = floats(geometry.getVertices());
        float[] uvs = floats(geometry.getTextureCoords());
        int first = -1;
        int last = -1;
        for (int i = 0; i < geometry.getNumVertices(); i++) {
            if (vertices[i * 3] < -40) {
                first = first < 0 || uvs[i * 2 + 1] < uvs[first * 2 + 1] ? i : first;
                last = last < 0 || uvs[i * 2 + 1] > uvs[last * 2 + 1] ? i : last;
            }
        }
        double trace = 0;
        for (int k = 0; k < 11; k++) {
            trace += k % 4 == 3 ? 0 : matrices[first * 16 + k] * matrices[last * 16 + k];
        }
        double turned = Math.toDegrees(Math.acos((trace - 1) / 2));
        assertEquals(90 * (uvs[last * 2 + 1] - uvs[first * 2 + 1]) / 30.0, turned, 0.05);
    }

    @Test
    public void rollingShutterModeCorrectsEveryHolder() throws Exception {
        RenderModel sphere = model(SphericalStitchModel::new);
        RenderModel plane = model(PlanarStitchModel::new);
        VideoAntiShakeController controller = new VideoAntiShakeController(video(), player(1000),
                VideoAntiShakeController.AntiShakeMode.ROLLING_SHUTTER, VideoAntiShakeController.GYRO_INPUT_TYPE_DEFAULT, 0, 0, null);
        controller.setHolders(sphere, plane);
        controller.update(null);

        Geometry3D onSphere = sphere.getChildByTag("sphere").getGeometry();
        Geometry3D onPlane = plane.getChildByTag("plane").getGeometry();
        assertEquals(onSphere.getNumVertices() * 16, floats(onSphere.getRSCMatrices()).length);
        // Planar models take one set per lens.
        assertEquals(onPlane.getNumVertices() * 16, floats(onPlane.getRSCMatrices()).length);
        assertEquals(onPlane.getNumVertices() * 16, floats(onPlane.getRSCMatrices2()).length);
    }
}
