// Stand-in for the Rajawali 3D engine fork's IPostProcessingComponent (org.rajawali3d.postprocessing).
// The fork lets a component draw its output turned upside down.
package org.rajawali3d.postprocessing;

public interface IPostProcessingComponent {
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** Draw the output flipped vertically. */
    void setRotated(boolean rotated);
}
