// Stand-in for the Rajawali 3D engine's IPass (org.rajawali3d.postprocessing): one step of the
// post-processing chain.
package org.rajawali3d.postprocessing;

import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.scene.RajawaliScene;

public interface IPass extends IPostProcessingComponent {
    /**
     * Draws the pass: from readTarget's texture (null for the first pass) into writeTarget, or
     * into the framebuffer targetFb when writeTarget is null.
     */
    void render(RajawaliScene scene, RajawaliRenderer renderer, RenderTarget writeTarget,
                RenderTarget readTarget, int targetFb, long elapsedTime, double deltaTime);

    void setSize(int width, int height);
}
