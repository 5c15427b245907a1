// Stand-in for the Rajawali 3D engine fork's purple-fringe removal pass
// (org.rajawali3d.postprocessing.passes). The stand-in passes its input on unchanged.
package org.rajawali3d.postprocessing.passes;

import org.rajawali3d.postprocessing.APass;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.scene.RajawaliScene;

public class RmPurplePass extends APass {
    protected final String mRendererId;

    public RmPurplePass(String rendererId) {
        mRendererId = rendererId;
    }

    @Override
    public void render(RajawaliScene scene, RajawaliRenderer renderer, RenderTarget writeTarget,
                       RenderTarget readTarget, int targetFb, long elapsedTime, double deltaTime) {
        // The stand-in has no fringe filter: the image is left as it is.
    }
}
