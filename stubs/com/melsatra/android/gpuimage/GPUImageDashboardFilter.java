// Stand-in for the GPUImage fork's dashboard overlay (com.melsatra.android.gpuimage): it draws
// the dashboard bitmap over the frame.
package com.melsatra.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImageDashboardFilter extends GPUImageFilter {

    private Bitmap mBitmap;

    public GPUImageDashboardFilter(Context context) {
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
