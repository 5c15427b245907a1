/*
 * Base for panorama controllers that keeps the holders a controller drives, an enabled switch and
 * a flag bitmask. Subclasses override onUpdate and reset, which do nothing here, and use hasFlag
 * to decide whether an update with a given flag concerns them.
 */
package com.melsatra.insta360.sdk.render.controller;

import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Quaternion;

public abstract class PanoramaController implements IPanoController{

    /**
     * setHolders stores the caller's varargs array itself; null until set and again after destroy.
     */
    protected ATransformable3D[] holders;
    protected boolean enabled = false;
    protected int flags = 0;

    public void resetHolders() {
        if (holders != null) {
            for (ATransformable3D holder : holders) {
                holder.setOrientation(new Quaternion());
            }
        }
    }

    /**
     * Keeps only the first angle from quaternion2euler, passing it as the middle argument of
     * angleQuaternion with the other two set to zero.
     */
    public void resetHoldersPitchAndRoll() {
        if (holders != null) {
            for (ATransformable3D holder : holders) {
                holder.setOrientation(QuaternionUtils.angleQuaternion(0, QuaternionUtils.quaternion2euler(holder.getOrientation())[0], 0));
            }
        }
    }

    @Override
    public void destroy() {
        holders = null;
    }

    @Override
    public void setHolders(ATransformable3D... holders) {
        this.holders = holders;
    }

    @Override
    public ATransformable3D[] getHolders() {
        return holders;
    }

    @Override
    public ATransformable3D getHolder(int index) {
        // Returns null both when no holders are set and when index is past the end.
        if (holders != null && index < holders.length) {
            return holders[index];
        } else {
            return null;
        }
    }



    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    protected boolean hasFlag(int flag) {
        // True when any bit of flag is set; e.g. with flags 2, hasFlag(2) is true and hasFlag(1)
        // is false.
        return (flags & flag) != 0;
    }

    @Override
    public void onUpdate(int flag, Object... data) {
        // override this method in the subclass
    }

    @Override
    public void reset() {
        // override this method in the subclass
    }

}
