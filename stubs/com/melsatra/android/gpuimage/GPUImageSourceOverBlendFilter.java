// Stand-in for the GPUImage fork's source-over blend (com.melsatra.android.gpuimage): it draws
// bitmaps (the water mark at index 0) over the frame inside a border rectangle.
package com.melsatra.android.gpuimage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melsatra.insta360.arutils.utils.CropRect;

import java.util.HashMap;
import java.util.Map;

public class GPUImageSourceOverBlendFilter extends GPUImageFilter {

    private final Map<Integer, Bitmap> mBitmaps = new HashMap<>();
    private CropRect mBoarder;

    public void setBitmapByIndex(Resources resources, int resId, int index) {
        setBitmapByIndex(BitmapFactory.decodeResource(resources, resId), index);
    }

    public void setBitmapByIndex(Bitmap bitmap, int index) {
        mBitmaps.put(index, bitmap);
    }

    public Bitmap getBitmap(int index) {
        return mBitmaps.get(index);
    }

    public CropRect getBoader() {
        return mBoarder;
    }

    public void setBoarder(CropRect boarder) {
        mBoarder = boarder;
    }
}
