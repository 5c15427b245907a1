// Stand-in for the Rajawali 3D engine's RenderPass (org.rajawali3d.postprocessing.passes): draws
// the scene with its camera.
package org.rajawali3d.postprocessing.passes;

import org.rajawali3d.postprocessing.APass;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.scene.RajawaliScene;

public class RenderPass extends APass {
    protected final RajawaliScene mScene;

    /**
     * Draws with whatever camera the scene has; Rajawali's RenderPass switches to a camera it was
     * given, then back.
     */
    public RenderPass(RajawaliScene scene) {
        mScene = scene;
    }

    @Override
    public void render(RajawaliScene scene, RajawaliRenderer renderer, RenderTarget writeTarget,
                       RenderTarget readTarget, int targetFb, long elapsedTime, double deltaTime) {
        mScene.render(elapsedTime, deltaTime, writeTarget, null);
    }
}
