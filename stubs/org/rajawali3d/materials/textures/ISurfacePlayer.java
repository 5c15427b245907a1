// Stand-in for the Rajawali 3D engine fork's ISurfacePlayer (org.rajawali3d.materials.textures):
// a video player that feeds a surface texture and reports frame times in its extras.
package org.rajawali3d.materials.textures;

import android.os.Bundle;

public interface ISurfacePlayer {
    /** Whether frames go straight to a GL target; then the extras hold "glOriginalPts". */
    boolean useGLTarget();

    /** Reads the current frame's extras ("frameSrcTime", "originalPts"); false when none. */
    boolean readExtras();

    Bundle getExtra();
}
