/*
 * Holds a lens count and one lens object per lens, and parses an underscore-separated offset
 * string into such a set. parseOffset reads the count, six numbers per lens, a width and height
 * shared by all lenses, and an optional packed type and offset-version code. It then asks
 * LensFactory.createMode for lens objects of the matching class and fills each one through its
 * setters. getLens and toString only read the stored array.
 */
package com.melsatra.insta360.arutils.vo;

import android.text.TextUtils;
import android.util.Log;

public class FishEyeMode {
    private int lensCount;
    private IFishEyeLens[] lenses;

    public FishEyeMode(int lensCount, IFishEyeLens[] lens) {
        // A count of 0 or below is stored as 1; the array reference is kept as given, not copied.
        this.lensCount = Math.max(lensCount, 1);
        lenses = lens;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (lenses != null) {
            for (int i = 0; i < lenses.length; i++) {
                builder.append(" " + (i + 1) + ":");
                builder.append(String.valueOf(lenses[i]));
            }
        }
        return "FishEyeTextureVO[" +
                "  mCount:" + lensCount +
                " mLens:" + builder.toString() +
                "]";
    }

    public int getLensCount() {
        return lensCount;
    }

    public IFishEyeLens getLens(int idx) {
        if (idx < 0 || idx >= getLensCount()) {
            return null;
        }
        return lenses[idx];
    }

    public static FishEyeMode parseOffset(String offset){
        String[] split = offset.split("_");
        int count = Integer.parseInt(split[0]);
        // Needs count*6+3 tokens: the count, six per lens, then width and height. For example, a
        // count of 2 needs 15 tokens, with the width at index 13 and the height at 14.
        if(split.length < count*6+3){
            return null;
        }

        int filter_w = Integer.parseInt(split[1 + count * 6]);
        int filter_h = Integer.parseInt(split[1 + count * 6 + 1]);
        int mVersion = LENSTYPE.B_HUAKE.getType();
        int mOffsetVersion = 1;
        if(split.length > count * 6 + 3 && !TextUtils.isEmpty(split[count * 6 + 3])){ // low byte: lens type, next byte: offset version
            int ver = Integer.parseInt(split[count * 6 + 3].trim());
            // Example: 1037 gives type 13 and offset version 4, which createMode turns into
            // Vr180Lens objects; an upper byte of 0 keeps offset version 1.
            mVersion = ver & 0xff;
            int offset_version = (ver >> 8) & 0xff;
            if(offset_version!=0){
                mOffsetVersion = offset_version;
            }
        }

        Log.i("OneFishEyeMode", " lenVersion " + mVersion);
        Log.i("OneFishEyeMode", " offsetVersion " + mOffsetVersion);
        FishEyeMode mode = LensFactory.createMode(count,mVersion,mOffsetVersion);
        for (int i = 0; i < count; i++) {
            IFishEyeLens lens = mode.getLens(i);
            int start = 1 + i * 6;
            lens.setCenterR(Float.parseFloat(split[start]));
            lens.setCenterX(Float.parseFloat(split[start + 1]));
            lens.setCenterY(Float.parseFloat(split[start + 2]));
            lens.setYawAngle(Float.parseFloat(split[start + 3]));
            lens.setPitchAngle(Float.parseFloat(split[start + 4]));
            lens.setRollAngle(Float.parseFloat(split[start + 5]));
            lens.setOriginWidth(filter_w);
            lens.setOriginHeight(filter_h);
        }
        return mode;
    }
}
