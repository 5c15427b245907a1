/*
 * Drives TrackImageController against a stub glReadPixels that paints a 20 pixel light square on a
 * dark frame, at a position held in static fields. The test renders a one-lens fisheye image and
 * starts tracking a rect in a 1280x640 view at scale 4. It then moves the square between two
 * updates and checks the reported rect and the rotation toward the new position. Finally it hides
 * the square to get a failure and checks that only update type 2 reads pixels. The static fields
 * persist across reads, so each is set before the onUpdate it should affect.
 */
package com.melsatra.insta360.sdk.render.controller;

import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.offset;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.render;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.work;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.util.MarkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackImageControllerTest.FramesGLES20.class)
public class TrackImageControllerTest {

    /** The frames GL reads back: dark, with a light 20 pixel square, or none when left < 0. */
    @Implements(GLES20.class)
    public static class FramesGLES20 {
        /**
         * Top-left column and row of the square in the readback; the rows are counted from the
         * image top.
         */
        static int left;
        static int top;
        /**
         * Counts glReadPixels calls; the test resets it to count the reads of a single update.
         */
        static int reads;

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            reads++;
            // Format and type are ignored: each pixel gets four bytes, grey for R, G and B and 255
            // for alpha.
            ByteBuffer out = (ByteBuffer) pixels;
            // GL's first row is the bottom one.
            for (int row = height - 1; row >= 0; row--) {
                for (int col = 0; col < width; col++) {
                    boolean lit = left >= 0 && col >= left && col < left + 20 && row >= top && row < top + 20;
                    byte grey = (byte) (lit ? 230 : 20);
                    out.put(grey).put(grey).put(grey).put((byte) 255);
                }
            }
        }
    }

    private final List<String> results = new ArrayList<>();
    private Quaternion turn;

    private static Vector3 direction(Insta360PanoRenderer renderer, int x, int y) {
        // Maps a pixel of the 320x160 tracking render to a direction on the model; normalising
        // lets turns be compared by direction alone.
        Vector3 v = MarkUtils.to3DPosition(renderer.getRenderModel(), x, y, new int[]{0, 0, 320, 160});
        v.normalize();
        return v;
    }

    @Test
    public void followsTheObjectAndReportsWhereItWentAndTheTurnTowardIt() {
        Insta360PanoRenderer renderer = render(SphericalStitchModel::new, new FishEyeStrategy(),
                work(SOURCE_TYPE.IMAGE, offset(1)), false);
        TrackImageController controller = new TrackImageController(renderer, new TrackImageController.OnTrackImageCallback() {
            @Override
            public void onTrackResult(Rect trackResult, Quaternion quaternion) {
                results.add(trackResult.toShortString());
                turn = quaternion;
            }

            @Override
            public void onFailed() {
                results.add("failed");
            }
        });
        controller.setHolders(renderer.getRenderModel());
        controller.setEnabled(true);
        // Tracked on a quarter-size render of the 1280x640 view: 320x160.
        controller.setScale(4);
        // Quartered, the 400..480 x 200..280 target becomes 100..120 x 50..70, exactly where the
        // first frame draws the square.
        controller.initTrack(new Rect(0, 0, 1280, 640), new Rect(400, 200, 480, 280));

        FramesGLES20.left = 100;
        FramesGLES20.top = 50;
        controller.onUpdate(2);
        FramesGLES20.left = 108;
        // The square moves 8 pixels right and 4 pixels up in the 320x160 frame.
        FramesGLES20.top = 46;
        controller.onUpdate(2);
        // After both updates there is one result: the moved square scaled back up by 4, giving
        // 108*4=432, 46*4=184, (108+20)*4=512 and (46+20)*4=264.
        assertEquals(List.of("[432,184][512,264]"), results);
        // 110,60 and 118,56 are the square's centres before and after (corner plus 10); the
        // reported quaternion must carry the old direction onto the new one within 1e-6.
        Vector3 moved = turn.multiply(direction(renderer, 110, 60));
        Vector3 expected = direction(renderer, 118, 56);
        assertEquals(0, moved.clone().subtract(expected).length(), 1e-6);

        // Lost: one more look, then reported.
        FramesGLES20.left = -1;
        FramesGLES20.reads = 0;
        controller.onUpdate(2);
        // The lost update reads twice, once for the frame and once for the extra look, and
        // onFailed arrives as the second result.
        assertEquals(2, FramesGLES20.reads);
        assertEquals("failed", results.get(1));

        // Other updates are not tracking ones.
        controller.onUpdate(1);
        // The read count stays at 2, so update type 1 reads no pixels.
        assertEquals(2, FramesGLES20.reads);
    }
}
