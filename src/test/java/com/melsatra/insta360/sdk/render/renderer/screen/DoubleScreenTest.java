/*
 * Checks how a two-eye split screen lays out its viewports once it is attached to a renderer
 * running under Robolectric, with GL calls going to the recording shadow. One test drives the
 * renderer through resume, surface creation and a resize, loads an image work, and then reads the
 * layers back as "[x,y wxh]" strings. It also checks whether the camera draws in VR mode. The
 * screen, renderer and change list are shared fields, so each later step starts from the state the
 * step before it left.
 */
package com.melsatra.insta360.sdk.render.renderer.screen;

import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.offset;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.work;
import static org.junit.Assert.assertEquals;

import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.RecordingGLES20;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class DoubleScreenTest {

    /**
     * Holds every value the screen hands to its change listener, in arrival order.
     */
    private final List<Integer> changes = new ArrayList<>();
    /**
     * After init, the renderer's surface size changes reshape this screen's layers.
     */
    private final DoubleScreen screen = new DoubleScreen(false);
    private final Insta360PanoRenderer renderer = new Insta360PanoRenderer(RuntimeEnvironment.getApplication());

    /** The viewports drawn, as x,y,width,height. */
    private String layers() {
        // Layers are appended in the order the screen returns them, so the expected strings also
        // fix which half comes first.
        StringBuilder out = new StringBuilder();
        for (RenderLayer layer : screen.getRenderLayers()) {
            out.append(String.format("[%d,%d %dx%d]", layer.x, layer.y, layer.width, layer.height));
        }
        return out.toString();
    }

    private boolean drawnInVR() {
        // Renders one frame with a null GL handle so that the camera state is up to date before
        // the VR flag is read.
        renderer.onRenderFrame(null);
        return renderer.getRenderModel().getCamera().isVRMode();
    }

    @Test
    public void splitScreenGivesEachEyeHalfTheSurface() {
        screen.setOnScreenChangedListener(changes::add);
        renderer.init(new FishEyeStrategy(), null, new SphericalStitchModel(renderer.getId()), screen);
        renderer.onResume();
        // The -1 sizes are placeholders here; the real 2000x1000 size arrives with the next call.
        renderer.onRenderSurfaceCreated(null, null, -1, -1);
        // A 2000x1000 landscape surface splits into two 1000x1000 halves side by side.
        renderer.onRenderSurfaceSizeChanged(null, 2000, 1000);
        renderer.setTextureDirty(work(SOURCE_TYPE.IMAGE, offset(1)));
        assertEquals(true, drawnInVR());
        assertEquals("[0,0 1000x1000][1000,0 1000x1000]", layers());

        // The lens rims: trimmed off the outer and the middle edges of each half.
        screen.setLeftRightDelta(50, 40);
        // Trace: the left half gets x = 0 + 50 and width 1000 - 50 - 30 = 920; the right half gets
        // x = 1000 + 20 = 1020 and width 1000 - 20 - 40 = 940.
        screen.setMiddleDelta(30, 20);
        assertEquals("[50,0 920x1000][1020,0 940x1000]", layers());

        // Swapping the eyes starts again from whole halves.
        screen.switchSideBySide();
        // The first layer is now the right half, so the two eyes have traded places.
        assertEquals("[1000,0 1000x1000][0,0 1000x1000]", layers());

        // Portrait splits top and bottom, and has no rims to trim.
        renderer.onRenderSurfaceSizeChanged(null, 1000, 2000);
        screen.setLeftRightDelta(50, 40);
        assertEquals("[0,0 1000x1000][0,1000 1000x1000]", layers());

        // Single mode gives one layer covering the whole surface, and the next frame is drawn
        // outside VR.
        screen.setSingle(true);
        assertEquals("[0,0 1000x2000]", layers());
        assertEquals(false, drawnInVR());
        // Exactly two notifications arrive, 1 and then 0, so the trims, swap and resize send none.
        assertEquals(List.of(1, 0), changes);
    }
}
