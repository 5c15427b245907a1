package com.melsatra.insta360.sdk.render.controller;

import org.rajawali3d.ATransformable3D;

/**
 * A controller that moves the render holders on each update the renderer hands it. The flags
 * pick which updates it takes.
 */
public interface IPanoController {

    void destroy();

    void setHolders(ATransformable3D... holders);

    ATransformable3D[] getHolders();

    ATransformable3D getHolder(int index);

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setFlags(int flags);

    int getFlags();

    void onUpdate(int flag, Object... data);

    void reset();
}
