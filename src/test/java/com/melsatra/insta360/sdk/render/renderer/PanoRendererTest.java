/*
 * Builds a shared harness that draws the panorama renderer under Robolectric and checks what each
 * draw would show. RecordingGLES20 replaces GLES20 to capture shader text and uniforms, keyed by
 * uniform name. offset builds a two-lens offset string, work makes a 6080x3040 source, and render
 * runs the renderer's lifecycle and draws one frame. seen inverts the last recorded uMVPMatrix
 * over the model's triangles to find which picture (u, v) lands at a screen point. Other test
 * classes import these helpers. Tests here check shader loading, lens uniforms, view presets, pre
 * and post matrices, controller updates and stickers.
 */
package com.melsatra.insta360.sdk.render.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import org.robolectric.RuntimeEnvironment;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.Sources;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.controller.PanoramaController;
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere;
import com.melsatra.insta360.sdk.render.renderer.model.*;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerFactory;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.*;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.Geometry3D;
import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.GLU;
import org.rajawali3d.util.RawShaderLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every GLES20 call the shadow implements is recorded, while the rest go to Robolectric's default
 * GLES20 shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanoRendererTest.RecordingGLES20.class)
public class PanoRendererTest {

    /** Two lenses of type ONE (13) at offset version v; lens 0 left in the frame, lens 1 right. */
    public static String offset(int version) {
        // The version is shifted above the low 8 bits, which keep 13. For example, version 1 ends
        // the string with 269 and version 5 with 1293.
        return "2_1490.5_1520.25_1505.0_0.5_-0.25_90.0_1480.0_4560.0_1500.0_179.5_0.75_-90.0_6080_3040_"
                + ((version << 8) | 13);
    }

    /** Records the shader text and the uniforms sent to GL, by uniform name. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 {
        /**
         * These lists and the map are static and outlive each render, so callers reset them
         * between cases.
         */
        public static final List<String> sources = new ArrayList<>();
        public static final Map<String, Object> uniforms = new HashMap<>();
        private static final List<String> names = new ArrayList<>();

        public static void reset() {
            sources.clear();
            uniforms.clear();
            names.clear();
        }

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            // Every shader text is appended in submission order, including duplicates.
            sources.add(source);
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // A location is the uniform name's 1-based position in names, whatever the program.
            // The same name always gets the same location and 0 is never returned. Uniforms with
            // one name in different programs share one map entry, and the last write wins.
            if (!names.contains(name)) {
                names.add(name);
            }
            return names.indexOf(name) + 1;
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            // The location must be one handed out by glGetUniformLocation above, since it is
            // turned back into a name by index. Floats are stored as Float here and ints as
            // Integer below.
            uniforms.put(names.get(location - 1), x);
        }

        @Implementation
        protected static void glUniform1i(int location, int x) {
            uniforms.put(names.get(location - 1), x);
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // The clone keeps a snapshot, so later changes to the caller's array do not alter the
            // captured value.
            uniforms.put(names.get(location - 1), value.clone());
        }
    }

    /** A dual-fisheye work, 6080x3040, taken with the lens offset: a picture, or video frames. */
    public static ISource work(SOURCE_TYPE type, String offset) {
        // Pictures become an image source and video frames a texture source, both at 6080x3040
        // with the given offset.
        return type == SOURCE_TYPE.IMAGE ? Sources.image(6080, 3040, offset) : Sources.texture(6080, 3040, offset, true);
    }

    /** Drives the renderer as the export filters do and draws one frame of source. */
    public static Insta360PanoRenderer render(Function<String, RenderModel> model, IRenderEffectStrategy strategy,
                                              ISource source, boolean seamless) {
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(RuntimeEnvironment.getApplication());
        // The seamless switch is set before init, so the model built below sees it.
        renderer.getSeamlessWorker().setEnabled(seamless);
        renderer.init(strategy, null, model.apply(renderer.getId()), new SingleScreen());
        renderer.onResume();
        // The surface is created with -1 sizes and then given a 1280x640, 2:1 viewport.
        renderer.onRenderSurfaceCreated(null, null, -1, -1);
        renderer.onRenderSurfaceSizeChanged(null, 1280, 640);
        renderer.setTextureDirty(source);
        // One frame builds the model and leaves its uMVPMatrix in the recorder for seen.
        renderer.onRenderFrame(null);
        return renderer;
    }

    @Before
    public void setUp() {
        RecordingGLES20.reset();
    }

    private static float uniform(String name) {
        Object value = RecordingGLES20.uniforms.get(name);
        assertNotNull(name + " not set", value);
        // Integer and Float are both returned as float, and any other stored type fails the cast.
        return value instanceof Integer ? (Integer) value : (Float) value;
    }

    /** Every texture coordinate of a CPU-mapped geometry lies in one of the two lens circles. */
    private static void assertInLensCircles(String what, Object3D holder, FishEyeMode mode) {
        FloatBuffer uvs = holder.getGeometry().getTextureCoords();
        int inside = 0;
        // i + 1 < capacity reads whole (u, v) pairs only.
        for (int i = 0; i + 1 < uvs.capacity(); i += 2) {
            // UVs are scaled to pixels of the 6080x3040 picture so they can be compared with the
            // lens centres.
            double x = uvs.get(i) * 6080;
            double y = uvs.get(i + 1) * 3040;
            for (int l = 0; l < 2; l++) {
                IFishEyeLens lens = mode.getLens(l);
                // Within 1.1 lens radii of either lens counts. The break stops a point in both
                // circles from counting twice.
                if (Math.hypot(x - lens.getCenterX(), y - lens.getCenterY()) <= lens.getCenterR() * 1.1) {
                    inside++;
                    break;
                }
            }
        }
        // Every pair must be inside one circle, so the count equals capacity / 2.
        assertEquals(what + ": coordinates outside the lens circles", uvs.capacity() / 2, inside);
    }

    @Test
    public void rendersADualFisheyeWorkWithEachStitchModel() {
        // The same offset the sources below use, parsed to get the lens circles.
        FishEyeMode mode = FishEyeMode.parseOffset(offset(1));
        Object[][] cases = {
                // name, model, fragment shader resource, whether its geometry maps the lenses on the CPU
                {"spherical", (Function<String, RenderModel>) id -> new SphericalStitchModel(id), R.raw.dual_uv_alpha_blend_fragment_shader, true},
                {"planar", (Function<String, RenderModel>) id -> new PlanarStitchModel(id), R.raw.dual_uv_alpha_blend_fragment_shader, true},
                {"shader planar", (Function<String, RenderModel>) id -> new ShaderPlanarStitchModel(id), R.raw.stitch_plane_image_fragment_shader_with_uv_blend, false},
                {"planar loop", (Function<String, RenderModel>) id -> new PlanarStitchLoopModel(id, 2f), R.raw.stitch_plane_image_fragment_shader, false},
                {"VR180", (Function<String, RenderModel>) id -> new VR180SphericalStitchModel(id, false), R.raw.vr180_dual_uv_alpha_blend_fragment_shader, true},
                {"VR180 single", (Function<String, RenderModel>) id -> new VR180SingleSphericalStitchModel(id), R.raw.vr180_single_uv_alpha_blend_fragment_shader, true},
                {"VR180 dual-single", (Function<String, RenderModel>) id -> new VR180DualSingleSphericalStitchModel(id), R.raw.vr180_dual_single_uv_alpha_blend_fragment_shader, true},
                {"VR180 3D dual", (Function<String, RenderModel>) id -> new VR180_3DDualLenModel(id), R.raw.vr180_3d_dual_len_fragment_shader, true},
                {"VR180 3D single", (Function<String, RenderModel>) id -> new VR180_3DSingleLenModel(id), R.raw.vr180_3d_single_len_fragment_shader, true},
                {"cylinder", (Function<String, RenderModel>) id -> new CylinderRenderModel(id, 1f, 400f, 0f), R.raw.simple_fragment_shader, false},
                {"perspective plane", (Function<String, RenderModel>) id -> new PerPlanarRenderModel(id, 1f, 400f, 0f), R.raw.simple_fragment_shader, false},
        };
        for (Object[] c : cases) {
            String name = (String) c[0];
            // Reset per case, so sources and uniforms hold only this model's shaders.
            RecordingGLES20.reset();
            @SuppressWarnings("unchecked")
            Insta360PanoRenderer renderer = render((Function<String, RenderModel>) c[1], new FishEyeStrategy(),
                    work(SOURCE_TYPE.IMAGE, offset(1)), false);
            RenderModel model = renderer.getRenderModel();
            // hasBuild is true once the first frame has built the model.
            assertTrue(name, model.hasBuild());
            for (Object3D holder : model.getHolders()) {
                assertTrue(name + ": no geometry", holder.getGeometry().getNumVertices() > 0);
                assertNotNull(name + ": no material", holder.getMaterial());
                // Only models whose geometry maps the lenses on the CPU carry fisheye coordinates
                // to check.
                if ((Boolean) c[3]) {
                    assertInLensCircles(name, holder, mode);
                }
            }
            assertTrue(name + ": shader text not loaded from the resources",
                    RecordingGLES20.sources.contains(RawShaderLoader.fetch((Integer) c[2])));
            assertNotNull(name + ": texture matrix not set", RecordingGLES20.uniforms.get("uTextureMatrix"));
        }
    }

    @Test
    public void stitchShadersGetTheLensParameters() {
        ISource image = work(SOURCE_TYPE.IMAGE, offset(1));
        // Lens 1's values are the expected ones, since a uniform name holds only the last value
        // written to it.
        IFishEyeLens lens1 = image.getTextureVO().getLens(1);
        render(SphericalStitchModel::new, new FishEyeStrategy(), image, false);
        assertEquals(lens1.getBlendWidth(), uniform("uBlendAngle"), 0);
        assertEquals(0, uniform("uAlphaRecalculate"), 0);

        RecordingGLES20.reset();
        render(ShaderPlanarStitchModel::new, new FishEyeStrategy(), image, false);
        // uMapParams arrives through glUniformMatrix4fv, so it is stored as a float array.
        float[] mapParams = (float[]) RecordingGLES20.uniforms.get("uMapParams");
        assertEquals(lens1.getCenterX(), mapParams[9], 0);
        assertEquals(lens1.getCenterR(), mapParams[11], 0);
        assertEquals(image.getTextureVO().getLens(0).getFieldOfView(), mapParams[5], 0);

        // A video frame is sampled from an external texture: the model loads the converted text.
        RecordingGLES20.reset();
        render(SphericalStitchModel::new, new FishEyeStrategy(), work(SOURCE_TYPE.VIDEO, offset(1)), false);
        // The last compiled text with an external sampler is kept, which is the fragment shader
        // converted for video frames.
        String video = null;
        for (String source : RecordingGLES20.sources) {
            if (source.contains("samplerExternalOES uTexture;")) {
                video = source;
            }
        }
        assertNotNull(video);
        // The converted text must start with the external-image extension and keep its ordinary 2D
        // alpha sampler.
        assertTrue(video.startsWith("#extension GL_OES_EGL_image_external"));
        assertTrue(video.contains("sampler2D uAlphaTexture;"));
    }

    @Test
    public void viewPresetsSetTheCameraAndTheStartOrientation() {
        Object[][] cases = {
                // strategy, fov, distance, tilt about X
                {new FishEyeStrategy(), 100.0, 650.0, 0.0},
                {new LittleStarStrategy(), 148.0, 790.0, -90.0},
                {new MagicBallStrategy(), 90.0, 1600.0, 0.0},
                {new SlomoStrategy(), 80.0, 0.0, 0.0},
        };
        // Each preset is rendered on a fresh sphere so its camera and orientation are read from
        // the first draw.
        for (Object[] c : cases) {
            RecordingGLES20.reset();
            Insta360PanoRenderer renderer = render(SphericalStitchModel::new, (IRenderEffectStrategy) c[0],
                    work(SOURCE_TYPE.IMAGE, offset(1)), false);
            Camera camera = renderer.getRenderModel().getCamera();
            String name = c[0].getClass().getSimpleName();
            assertEquals(name, (Double) c[1], camera.getFieldOfView(), 1e-9);
            // Distance is read as the camera's z position.
            assertEquals(name, (Double) c[2], camera.getPosition().z, 1e-9);
            Quaternion expected = new Quaternion().fromAngleAxis(Vector3.Axis.X, (Double) c[3]);
            // |dot| above 0.9999 means cos(t / 2) > 0.9999, so the orientations differ by less
            // than about 1.6 degrees.
            assertTrue(name, Math.abs(expected.dot(renderer.getRenderModel().getOrientation())) > 0.9999);
            assertNotNull(name + ": nothing drawn", RecordingGLES20.uniforms.get("uMVPMatrix"));
        }
    }

    /** The picture's (u, v) a front-facing (counter-clockwise) triangle of the last draw puts at (x, y), -1..1. */
    public static double[] seen(RenderModel model, double x, double y) {
        return seen(model, x, y, false);
    }

    /** As seen, from the geometry's first or second set of texture coordinates. */
    private static double[] seen(RenderModel model, double x, double y, boolean second) {
        // The last recorded uMVPMatrix is used, so the caller must make sure the wanted model was
        // the last to set it.
        float[] mvp = (float[]) RecordingGLES20.uniforms.get("uMVPMatrix");
        Geometry3D geometry = model.getHolders()[0].getGeometry();
        FloatBuffer vertices = geometry.getVertices();
        FloatBuffer uvs = second ? geometry.getTextureCoords2() : geometry.getTextureCoords();
        IntBuffer indices = (IntBuffer) geometry.getIndexBufferInfo().buffer;
        // Indices are read three at a time, so the geometry must be drawn as a plain triangle
        // list.
        for (int t = 0; t < geometry.getNumIndices(); t += 3) {
            double[][] p = new double[3][4];
            for (int k = 0; k < 3; k++) {
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 4; c++) {
                        // GL matrices are column-major, so row r, column c is mvp[c * 4 + r]. Each
                        // vertex is given w = 1.
                        p[k][r] += mvp[c * 4 + r] * (c == 3 ? 1 : vertices.get(indices.get(t + k) * 3 + c));
                    }
                }
            }
            // Triangles with any vertex at w <= 0 lie behind the camera and are skipped before
            // dividing by w.
            if (p[0][3] <= 0 || p[1][3] <= 0 || p[2][3] <= 0) {
                continue;
            }
            double ax = p[0][0] / p[0][3], ay = p[0][1] / p[0][3];
            double bx = p[1][0] / p[1][3] - ax, by = p[1][1] / p[1][3] - ay;
            double cx = p[2][0] / p[2][3] - ax, cy = p[2][1] / p[2][3] - ay;
            // The 2D cross product of the edges from vertex a. It is positive only for
            // counter-clockwise, front-facing triangles.
            double area = bx * cy - cx * by;
            // s and q are the barycentric weights of vertices b and c. For example, with b = (1,
            // 0), c = (0, 1) and a at the origin, the point (0.25, 0.25) gives s = q = 0.25.
            double s = ((x - ax) * cy - cx * (y - ay)) / area;
            double q = (bx * (y - ay) - (x - ax) * by) / area;
            // The 1e-9 slack lets points on shared edges hit. The first triangle in index order
            // that holds the point wins.
            if (area > 1e-12 && s >= -1e-9 && q >= -1e-9 && s + q <= 1 + 1e-9) {
                double[] uv = new double[2];
                for (int i = 0; i < 2; i++) {
                    // UVs are blended linearly in screen space, without perspective correction,
                    // which is close enough for small triangles.
                    uv[i] = uvs.get(indices.get(t) * 2 + i) * (1 - s - q) + uvs.get(indices.get(t + 1) * 2 + i) * s
                            + uvs.get(indices.get(t + 2) * 2 + i) * q;
                }
                return uv;
            }
        }
        // Nothing found means the point lies off the drawn front faces.
        throw new AssertionError("nothing front-facing drawn at " + x + ", " + y);
    }

    /**
     * Where the last draw shows lens centre (x, y) of a 3040x1520 picture at the screen centre, with
     * the picture unmirrored: screen right and screen up keep their turn on the picture (y down).
     */
    public static void assertLensAhead(RenderModel model, boolean second, double x, double y) {
        // Probes the centre and points 0.3 to the screen's right and 0.3 up.
        double[] centre = seen(model, 0, 0, second);
        double[] right = seen(model, 0.3, 0, second);
        double[] up = seen(model, 0, 0.3, second);
        // Within 2 pixels of the 3040x1520 picture.
        assertEquals(x, centre[0] * 3040, 2);
        assertEquals(y, centre[1] * 1520, 2);
        // Unmirrored, screen right moves u up and screen up moves v down. For example, (du, 0)
        // crossed with (0, -dv) gives -du * dv, which is below 0.
        assertTrue("mirrored", (right[0] - centre[0]) * (up[1] - centre[1]) - (right[1] - centre[1]) * (up[0] - centre[0]) < 0);
    }

    /** A camera's lens offset for a 3040x1520 picture: lens 0 ahead, lens 1 behind. */
    private static final String CAMERA = "2_740.0_760.0_765.0_0.0_0.0_0.0_740.0_2280.0_765.0_0.0_0.0_180.0_3040_1520_12";

    @Test
    public void stitchedModelsShowLensZeroAheadAndVR180ModelsTheirLensCentred() {
        // lens 0's coordinates are the sphere's second set
        assertLensAhead(render(SphericalStitchModel::new, new FishEyeStrategy(), Sources.image(3040, 1520, CAMERA), false)
                .getRenderModel(), true, 760, 765);
        // The single-lens VR180 models centre lens 1, at (2280, 765), from their first set.
        for (Function<String, RenderModel> model : List.<Function<String, RenderModel>>of(VR180SingleSphericalStitchModel::new,
                VR180_3DSingleLenModel::new)) {
            assertLensAhead(render(model, new FishEyeStrategy(), Sources.image(3040, 1520, CAMERA), false)
                    .getRenderModel(), false, 2280, 765);
        }
    }

    @Test
    public void aStitchedPhotoIsSeenFromInsideWithItsMiddleAheadAndTheLittlePlanetOnTheGround() {
        // A stitched 2:1 photo with no offset is drawn on a plain sphere.
        Insta360PanoRenderer renderer = render(SphericalModel::new, new FishEyeStrategy(), Sources.image(2048, 1024, null), false);
        double[] ahead = seen(renderer.getRenderModel(), 0, 0);
        assertEquals(0.5, ahead[0], 1e-3);
        assertEquals(0.5, ahead[1], 1e-3);
        // Half a screen to the right must show u beyond the middle, so the sphere is seen from
        // inside without mirroring.
        assertTrue("mirrored", seen(renderer.getRenderModel(), 0.5, 0)[0] > 0.55);
        // The cylinder is checked at full and half scale.
        for (float scale : new float[]{1, 0.5f}) {
            RenderModel cylinder = render(id -> new CylinderRenderModel(id, scale, 400, 0), new FishEyeStrategy(),
                    Sources.image(2048, 1024, null), false).getRenderModel();
            assertEquals("cylinder " + scale, 0.5, seen(cylinder, 0, 0)[0], 1e-3);
            assertTrue("cylinder " + scale + " mirrored", seen(cylinder, 0.1, 0)[0] > 0.5);
        }

        // The little planet's default tilt of -90 degrees puts the bottom of the picture ahead.
        RecordingGLES20.reset();
        // The recorder is reset first so this draw's uMVPMatrix is the one read.
        RenderModel planet = render(SphericalModel::new, new LittleStarStrategy(), Sources.image(2048, 1024, null), false)
                .getRenderModel();
        // Just off the centre, v above 0.99 shows the picture's bottom row.
        assertTrue("not the ground", seen(planet, 0.001, 0.001)[1] > 0.99);

        // Switching the model or the preset inits again: the scene is still drawn by one pass.
        renderer.init(new LittleStarStrategy(), null, new SphericalModel(renderer.getId()), new SingleScreen());
        assertEquals(1, renderer.getPostProcessingManager().getComponents().size());
    }

    @Test
    public void thePreAndPostMatricesTurnA2To1PhotoAsTheyTurnTheDualFisheyeSphere() {
        // Turns of the lens frame (z up, ahead on -x), in which the gyro, levelling and anti-shake
        // make them: ahead now shows post(pre(-x)), 30 degrees below -y.
        Matrix4 pre = new Matrix4().rotate(Vector3.Axis.Z, 90);
        Matrix4 post = new Matrix4().rotate(Vector3.Axis.X, 30);
        // The matrices are set before the model is built.
        SphericalStitchModel sphere = (SphericalStitchModel) render(id -> {
            SphericalStitchModel built = new SphericalStitchModel(id);
            built.setPreMatrix(pre);
            built.setPostMatrix(post);
            return built;
        }, new FishEyeStrategy(), Sources.image(3040, 1520, CAMERA), false).getRenderModel();
        // Reads lens 0's coordinates, which are the sphere's second set, and turns them back into
        // a direction.
        double[] lens0 = seen(sphere, 0, 0, true);
        Vector3 shown = ((FishEyeSphere) sphere.getSphere()).uvToVector((float) lens0[0], (float) lens0[1]);
        assertEquals(-0.866, shown.y / shown.length(), 2e-3);
        assertEquals(-0.5, shown.z / shown.length(), 2e-3);

        // Here the matrices are set after the first draw and take effect on the next frame.
        Insta360PanoRenderer renderer = render(SphericalModel::new, new FishEyeStrategy(), Sources.image(2048, 1024, null), false);
        RenderModel model = renderer.getRenderModel();
        // Set on a built model, as the thumbnail filter does on every frame.
        model.setPreMatrix(pre);
        model.setPostMatrix(post);
        renderer.onRenderFrame(null);
        double[] ahead = seen(model, 0, 0);
        // A 90-degree yaw moves the view a quarter of the 360-degree width, 0.5 - 0.25 = 0.25. A
        // 30-degree drop over 180 degrees of height gives 0.5 + 30/180 = 2/3.
        assertEquals(0.25, ahead[0], 1e-3);
        assertEquals(2 / 3.0, ahead[1], 1e-3);
        // No matrix is no turn.
        model.setPreMatrix(null);
        model.setPostMatrix(null);
        renderer.onRenderFrame(null);
        assertArrayEquals(new double[]{0.5, 0.5}, seen(model, 0, 0), 1e-3);
    }

    @Test
    public void aFlat2To1PanoramaTurnsAsTheFlatDualFisheyeDoes() {
        // A yaw of 90 degrees brings the side quarter to the middle; a flat picture stays as it is.
        for (int width : new int[]{2048, 1600}) {
            // A 2048-wide picture is 2:1 and is treated as a panorama. A 1600-wide one is not 2:1
            // and stays unturned.
            Insta360PanoRenderer flat = render(PlanarModel::new, new FishEyeStrategy(), Sources.image(width, 1024, null), false);
            flat.getRenderModel().setPreMatrix(new Matrix4().rotate(Vector3.Axis.Z, 90));
            flat.onRenderFrame(null);
            // The bottom row at y = 0.99 is checked as well as the centre, with a looser
            // tolerance.
            assertEquals(width == 2048 ? 0.25 : 0.5, seen(flat.getRenderModel(), 0, 0)[0], 1e-3);
            assertEquals(width == 2048 ? 0.25 : 0.5, seen(flat.getRenderModel(), 0, 0.99)[0], 0.01);
        }
        // With no matrix, each point of the top and bottom rows shows its own picture point.
        Insta360PanoRenderer unturned = render(PlanarModel::new, new FishEyeStrategy(), Sources.image(2048, 1024, null), false);
        unturned.onRenderFrame(null);
        for (double x = -0.9; x < 1; x += 0.3) {
            for (double y : new double[]{0.99, -0.99}) {
                // Untouched, x maps to (1 + x) / 2 and y to (1 - y) / 2. For example, (-0.9, 0.99)
                // shows (0.05, 0.005).
                assertArrayEquals(new double[]{(1 + x) / 2, (1 - y) / 2}, seen(unturned.getRenderModel(), x, y), 0.01);
            }
        }
        // A levelling tilt of 10 degrees about x shows on the +y side what lay 10 degrees higher.
        for (Insta360PanoRenderer renderer : new Insta360PanoRenderer[]{
                render(PlanarStitchModel::new, new FishEyeStrategy(), Sources.image(3040, 1520, CAMERA), false),
                render(PlanarModel::new, new FishEyeStrategy(), Sources.image(2048, 1024, null), false)}) {
            RenderModel model = renderer.getRenderModel();
            renderer.onRenderFrame(null);
            // The plane spans 180 degrees over 2 units of screen height, so 10 degrees up is 2 *
            // 10 / 180, about 0.111.
            double[] higher = seen(model, 0.5, 2 * 10 / 180.0);
            model.setPostMatrix(new Matrix4().rotate(Vector3.Axis.X, 10));
            renderer.onRenderFrame(null);
            // After the tilt, screen height 0 must show what height 0.111 showed before.
            assertArrayEquals(higher, seen(model, 0.5, 0), 1e-3);
        }
    }

    @Test
    public void controllerMovesTheModelOnEveryFrame() {
        final List<Integer> updates = new ArrayList<>();
        PanoramaController controller = new PanoramaController() {
            // Each call records its flag and turns holder 0 by 30 degrees times the number of
            // calls so far.
            @Override
            public void onUpdate(int flag, Object... data) {
                updates.add(flag);
                getHolder(0).setOrientation(new Quaternion().fromAngleAxis(Vector3.Axis.Y, 30 * updates.size()));
            }
        };
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(RuntimeEnvironment.getApplication());
        RenderModel model = new SphericalStitchModel(renderer.getId());
        // The controller is handed to init, so the renderer calls onUpdate once per drawn frame.
        renderer.init(new FishEyeStrategy(), controller, model, new SingleScreen());
        renderer.onResume();
        renderer.onRenderSurfaceSizeChanged(null, 1280, 640);
        renderer.setTextureDirty(work(SOURCE_TYPE.IMAGE, offset(1)));
        renderer.onRenderFrame(null);
        renderer.onRenderFrame(null);
        // Two frames give two updates, so the final turn is 2 * 30 = 60 degrees about y.
        assertEquals(2, updates.size());
        assertEquals(Insta360PanoRenderer.UPDATE_FRAME, (int) updates.get(0));
        Quaternion expected = new Quaternion().fromAngleAxis(Vector3.Axis.Y, 60);
        assertTrue(Math.abs(expected.dot(model.getOrientation())) > 0.9999);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stickerStaysOnItsSpotOfThePictureWhenThePictureTurns() {
        int picture = com.melsatra.insta360.export2.R.drawable.translate;
        Insta360PanoRenderer renderer = render(SphericalStitchModel::new, new FishEyeStrategy(),
                Sources.image(3040, 1520, CAMERA), false);
        RenderModel model = renderer.getRenderModel();
        // The sphere's MVP is kept now because each sticker draw overwrites the shared uMVPMatrix
        // entry.
        float[] sphere = (float[]) RecordingGLES20.uniforms.get("uMVPMatrix");
        // On the side, where lens 1 (the geometry's first coordinates) still maps the picture.
        ISticker sticker = StickerFactory.createSphericalSticker(RuntimeEnvironment.getApplication(), renderer.getId(),
                picture, 30, new Vector3(1, 0, 0), 0, 0.5f, false);
        model.getStickerManager().addSticker(sticker.getName(), sticker);
        renderer.onRenderFrame(null);
        double[] spot = seenToward(model, sphere, centre((Object3D) sticker));
        // Each axis is paired with the next axis's post turn, so all three pre/post pairs are
        // tried.
        for (Vector3.Axis axis : Vector3.Axis.values()) {
            model.setPreMatrix(new Matrix4().rotate(axis, 10));
            model.setPostMatrix(new Matrix4().rotate(Vector3.Axis.values()[(axis.ordinal() + 1) % 3], 10));
            renderer.onRenderFrame(null);
            // The picture point under the sticker's centre must not move as the picture turns, to
            // within 1e-3.
            assertArrayEquals(axis.name(), spot, seenToward(model, sphere, centre((Object3D) sticker)), 1e-3);
        }

        // The same sticker created with true instead of false lands at the bottom, where y = -1.
        ISticker logo = StickerFactory.createSphericalSticker(RuntimeEnvironment.getApplication(), renderer.getId(),
                picture, 30, new Vector3(1, 0, 0), 0, 1f, true);
        assertEquals(-1, centre((Object3D) logo).y, 1e-3);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStickerOnASphereWithNoMatricesIsNotTurned() {
        Insta360PanoRenderer renderer = render(SphericalModel::new, new FishEyeStrategy(), Sources.image(2048, 1024, null), false);
        RenderModel model = renderer.getRenderModel();
        ISticker sticker = StickerFactory.createSphericalSticker(RuntimeEnvironment.getApplication(), renderer.getId(),
                com.melsatra.insta360.export2.R.drawable.translate, 30, new Vector3(1, 0, 0), 0, 0.5f, false);
        model.getStickerManager().addSticker(sticker.getName(), sticker);
        model.setPreMatrix(null);
        model.setPostMatrix(null);
        renderer.onRenderFrame(null);
        // Without matrices, the centre stays on +x, at x = 1.
        assertEquals(1, centre((Object3D) sticker).x, 1e-3);
    }

    /** The picture's (u, v) the sphere, drawn with the matrix mvp, shows in direction v of the model. */
    private static double[] seenToward(RenderModel model, float[] mvp, Vector3 v) {
        // Like rightOfAhead, a point 800 units along v is projected to normalised coordinates
        // through the camera alone.
        Camera camera = model.getCamera();
        double[] ndc = new double[3];
        GLU.gluProject(800 * v.x, 800 * v.y, 800 * v.z, camera.getViewMatrix().getDoubleValues(), 0,
                camera.getProjectionMatrix().getDoubleValues(), 0, new int[]{-1, -1, 2, 2}, 0, ndc, 0);
        // The sphere's own MVP is put back so seen maps against the sphere and not the last
        // sticker drawn.
        RecordingGLES20.uniforms.put("uMVPMatrix", mvp);
        return seen(model, ndc[0], ndc[1]);
    }

    /** The direction of a sticker's middle vertex. */
    private static Vector3 centre(Object3D sticker) {
        FloatBuffer vertices = sticker.getGeometry().getVertices();
        // The middle vertex index is a third of the float count, halved and rounded down. For
        // example, 27 floats give index 4.
        int middle = vertices.capacity() / 3 / 2;
        Vector3 v = new Vector3(vertices.get(middle * 3), vertices.get(middle * 3 + 1), vertices.get(middle * 3 + 2));
        v.normalize();
        return v;
    }
}
