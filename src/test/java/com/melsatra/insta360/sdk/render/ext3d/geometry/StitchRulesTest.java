/*
 * Checks how the lens offset version, the source type and the seamless switch choose the fisheye
 * sphere's UV mapping and the flags sent to the stitch shaders. Each case renders through
 * PanoRendererTest's render helper. It then reads either the FishEyeSphere's leftUVs, rightUVs and
 * alphas arrays or the uniform values captured by RecordingGLES20. An offset version of 5 mirrors
 * the right lens's u and sets uAlphaRecalculate for CPU-mapped spheres, and uLeftCircleMirror for
 * the shader-mapped planar models. Seamless mapping applies to pictures and not to video frames.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.offset;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.render;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.work;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.RecordingGLES20;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchLoopModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;

import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shadow's uniform map is what alphaRecalculate and the mirror checks read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class StitchRulesTest {

    @Before
    public void setUp() {
        // The recorder's lists are static and shared with every test class that uses the shadow,
        // so they are cleared before each test.
        RecordingGLES20.reset();
    }

    private static FishEyeSphere sphere(SOURCE_TYPE type, int offsetVersion, boolean seamless) {
        // Reset per build, so the captured uAlphaRecalculate belongs to this render only.
        RecordingGLES20.reset();
        Insta360PanoRenderer renderer = render(SphericalStitchModel::new, new FishEyeStrategy(),
                work(type, offset(offsetVersion)), seamless);
        // The first holder of a spherical stitch model is cast as its FishEyeSphere.
        return (FishEyeSphere) renderer.getRenderModel().getHolders()[0];
    }

    private static int alphaRecalculate() {
        // glUniform1i stores an Integer. If the uniform was never set, the null unboxes and
        // throws, and a Float stored instead would fail the cast.
        return (Integer) RecordingGLES20.uniforms.get("uAlphaRecalculate");
    }

    @Test
    public void offsetVersion5MirrorsTheRightLensAndHasTheShaderRecalculate() {
        FishEyeSphere v1 = sphere(SOURCE_TYPE.IMAGE, 1, false);
        assertFalse(v1.usesNormalUVs());
        assertEquals(0, alphaRecalculate());
        FishEyeSphere v5 = sphere(SOURCE_TYPE.IMAGE, 5, false);
        assertTrue(v5.usesNormalUVs());
        assertEquals(1, alphaRecalculate());

        // Version 5 keeps the left lens's coordinates and the blend weights of version 1.
        assertArrayEquals(v1.leftUVs, v5.leftUVs, 0);
        assertArrayEquals(v1.alphas, v5.alphas, 0);
        for (int i = 0; i < v1.rightUVs.length; i += 2) {
            // Only u of the right lens changes, to 0.5 - u. For example, 0.1 becomes 0.4 and v is
            // untouched.
            assertEquals(0.5f - v1.rightUVs[i], v5.rightUVs[i], 1e-6);
            assertEquals(v1.rightUVs[i + 1], v5.rightUVs[i + 1], 0);
        }
    }

    @Test
    public void seamlessPathTakesTheBlenderMapsForPicturesOnly() {
        FishEyeSphere calibration = sphere(SOURCE_TYPE.IMAGE, 1, false);
        // On: a picture is mapped through the seamless maps, which (without the picture's content
        // to move the seam) follow the calibration; version 5 then needs no mirroring.
        FishEyeSphere seamless = sphere(SOURCE_TYPE.IMAGE, 5, true);
        // The seamless maps already place both lenses, so no mirroring flag is sent even at
        // version 5.
        assertFalse(seamless.usesNormalUVs());
        assertEquals(0, alphaRecalculate());
        double left = 0;
        double right = 0;
        int leftCount = 0;
        int rightCount = 0;
        double alphas = 0;
        // alphas holds two floats per vertex. The first of each pair, above 0.5, selects the left
        // lens for that vertex.
        for (int v = 0; v < calibration.alphas.length / 2; v++) {
            boolean leftLens = calibration.alphas[v * 2] > 0.5f;
            float[] a = leftLens ? calibration.leftUVs : calibration.rightUVs;
            float[] b = leftLens ? seamless.leftUVs : seamless.rightUVs;
            // The distance between calibration and seamless coordinates for that vertex, in UV
            // units.
            double d = Math.hypot(a[v * 2] - b[v * 2], a[v * 2 + 1] - b[v * 2 + 1]);
            if (leftLens) {
                left += d;
                leftCount++;
            } else {
                right += d;
                rightCount++;
            }
            alphas += Math.abs(calibration.alphas[v * 2] - seamless.alphas[v * 2]);
        }
        // The mean alpha change must stay under 0.01.
        assertTrue(alphas / (leftCount + rightCount) < 0.01);
        // The mean UV shift must stay under 0.002 per lens, about 12 pixels of the 6080-wide
        // picture.
        assertTrue(left / leftCount < 0.002);
        assertTrue(right / rightCount < 0.002);

        // Video frames never take it.
        FishEyeSphere video = sphere(SOURCE_TYPE.VIDEO, 5, true);
        // A video at version 5 falls back to the mirrored calibration mapping with the shader flag
        // on, even with seamless enabled.
        assertTrue(video.usesNormalUVs());
        assertEquals(1, alphaRecalculate());
    }

    @Test
    public void thePlanarStitchShadersMirrorTheLeftCircleOnlyForAnOffsetVersion5Image() {
        for (Function<String, RenderModel> model : List.<Function<String, RenderModel>>of(
                id -> new PlanarStitchLoopModel(id, 2f), ShaderPlanarStitchModel::new)) {
            RecordingGLES20.reset();
            Insta360PanoRenderer renderer = render(model, new FishEyeStrategy(), work(SOURCE_TYPE.IMAGE, offset(5)), false);
            // The flag is captured as an Integer, so it is compared with the boxed 1.
            assertEquals(1, RecordingGLES20.uniforms.get("uLeftCircleMirror"));
            // Switching the same renderer's source to version 1 and drawing again must clear the
            // flag.
            renderer.setTextureDirty(work(SOURCE_TYPE.IMAGE, offset(1)));
            renderer.onRenderFrame(null);
            assertEquals(0, RecordingGLES20.uniforms.get("uLeftCircleMirror"));
        }
    }
}
