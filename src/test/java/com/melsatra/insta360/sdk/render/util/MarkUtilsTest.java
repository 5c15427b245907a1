/*
 * Tests MarkUtils, which maps screen pixels to points on the rendered sphere and back and also
 * offers rotation helpers. Models come from the shared render helper in PanoRendererTest with a
 * fisheye strategy. Every projection uses one 1280x640 viewport at the origin. Round trips check
 * that a pixel sent into 3D and back lands where it started. Other cases cover the -1 and null
 * results for marks out of view or bad arguments, how the screen rotation stacks model and layer
 * orientations, and which rotation helpers keep or drop roll.
 */
package com.melsatra.insta360.sdk.render.util;

import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.offset;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.render;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.work;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.Sources;
import com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.RecordingGLES20;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class MarkUtilsTest {

    /**
     * Laid out as x, y, width, height; the two-value arrays used later are rejected with null.
     */
    private static final int[] VIEWPORT = {0, 0, 1280, 640};

    /**
     * Builds, renders and returns the model of a stitched spherical scene fed an image work.
     */
    private static RenderModel sphere() {
        return render(SphericalStitchModel::new, new FishEyeStrategy(),
                work(SOURCE_TYPE.IMAGE, offset(1)), false).getRenderModel();
    }

    private static void assertSameRotation(Quaternion expected, Quaternion actual) {
        // A quaternion q and its negation give the same rotation, so their unit dot product is
        // compared as an absolute value against 1.
        assertEquals(1, Math.abs(expected.dot(actual)), 1e-9);
    }

    @Test
    public void pointsBehindTheCameraOrOffScreenComeBackAsMinusOne() {
        RenderModel model = sphere();
        // The pixel lies 60 right of and 20 above the viewport centre (640, 320), and it is placed
        // on the sphere at radius 800.
        Vector3 mark = MarkUtils.to3DPosition(model, 700, 300, VIEWPORT);
        assertEquals("on the sphere", 800, mark.length(), 1e-6);
        // An identity extra rotation leaves the camera as it is, so the projection must come back
        // to (700, 300).
        double[] seen = MarkUtils.toScreenPoint(model, mark, VIEWPORT, new Quaternion());
        assertEquals(700, seen[0], 1e-6);
        assertEquals(300, seen[1], 1e-6);

        // Turned half way round, the mark is behind the camera; turned 100 degrees up (the
        // engine's matrix of -100 about X), it is in front but above the top of the screen.
        Quaternion behind = new Quaternion().fromAngleAxis(Vector3.Axis.Y, 180);
        assertArrayEquals(new double[]{-1, -1}, MarkUtils.toScreenPoint(model, mark, VIEWPORT, behind), 0);
        Quaternion above = new Quaternion().fromAngleAxis(Vector3.Axis.X, -100);
        assertArrayEquals(new double[]{-1, -1}, MarkUtils.toScreenPoint(model, mark, VIEWPORT, above), 0);

        // A null rotation and a viewport with too few values each return null rather than a point.
        assertNull(MarkUtils.toScreenPoint(model, mark, VIEWPORT, null));
        assertNull(MarkUtils.toScreenPoint(model, mark, new int[]{1280, 640}, new Quaternion()));
        assertNull(MarkUtils.to3DPosition(model, 700, 300, new int[]{1280, 640}));
    }

    @Test
    public void aMarkOnAStitchedPhotoComesBackToItsPoint() {
        // This runs the same round trip on a plain SphericalModel fed a 2048x1024 image source.
        RenderModel model = render(SphericalModel::new, new FishEyeStrategy(), Sources.image(2048, 1024, null), false)
                .getRenderModel();
        Vector3 mark = MarkUtils.to3DPosition(model, 700, 300, VIEWPORT);
        assertEquals("on the sphere", 800, mark.length(), 1e-6);
        assertArrayEquals(new double[]{700, 300}, MarkUtils.toScreenPoint(model, mark, VIEWPORT, new Quaternion()), 1e-6);
    }

    @Test
    public void screenRotationStacksTheFirstThreeLayersOnTheModel() {
        RenderModel model = sphere();
        Quaternion[] turns = {
                new Quaternion().fromAngleAxis(Vector3.Axis.Y, 30),
                new Quaternion().fromAngleAxis(Vector3.Axis.X, 20),
                new Quaternion().fromAngleAxis(Vector3.Axis.Z, 10),
                new Quaternion().fromAngleAxis(Vector3.Axis.Y, -45)};
        // The model holds the first turn, and layers 0 to 2 hold the next three.
        model.setOrientation(turns[0]);
        for (int i = 0; i < 3; i++) {
            model.getLayerAt(i).setOrientation(turns[i + 1]);
        }
        // Layer 2 multiplies on the far left and the model's own turn on the right, so the deepest
        // layer is applied last.
        Quaternion expected = turns[3].clone().multiply(turns[2]).multiply(turns[1]).multiply(turns[0]);
        assertSameRotation(expected, MarkUtils.getScreenRotation(model));

        // A planar model has no screen rotation to report.
        assertNull(MarkUtils.getScreenRotation(new PlanarStitchModel("planar", false)));
    }

    @Test
    public void rotateWithoutRollKeepsYawAndPitchInPlace() {
        // Yaw 30, pitch 20, roll 15, in degrees.
        Quaternion q = new Quaternion().fromEuler(30, 20, 15);
        Quaternion result = MarkUtils.rotateWithoutRoll(q, new double[]{-180, 180, -90, 90});
        // The input quaternion itself is changed and returned, not a copy.
        assertSame(q, result);
        assertSameRotation(new Quaternion().fromEuler(30, 20, 0), result);

        // A yaw outside the range turns the view half round about z first, which keeps yaw and
        // pitch, so the result is the same.
        Quaternion outside = MarkUtils.rotateWithoutRoll(new Quaternion().fromEuler(30, 20, 15),
                new double[]{-10, 10, -90, 90});
        assertSameRotation(new Quaternion().fromEuler(30, 20, 0), outside);

        Quaternion untouched = new Quaternion().fromEuler(30, 20, 15);
        // With only two range values the quaternion comes back unchanged, roll 15 included.
        assertSame(untouched, MarkUtils.rotateWithoutRoll(untouched, new double[]{-10, 10}));
        assertSameRotation(new Quaternion().fromEuler(30, 20, 15), untouched);
    }

    @Test
    public void rotationBetweenLeavesItsInputsAlone() {
        Vector3 from = new Vector3(0, 0, -3);
        Vector3 to = new Vector3(2, 0, 0);
        // The inputs have lengths 3 and 2, and the rotation must still turn the unit -z onto +x.
        Quaternion q = MarkUtils.fromRotationBetween(from, to);
        Vector3 turned = q.multiply(new Vector3(0, 0, -1));
        assertEquals(1, turned.x, 1e-9);
        assertEquals(0, turned.z, 1e-9);
        // Both inputs keep their original lengths, so the method normalises copies rather than the
        // vectors themselves.
        assertEquals(-3, from.z, 0);
        assertEquals(2, to.x, 0);
    }
}
