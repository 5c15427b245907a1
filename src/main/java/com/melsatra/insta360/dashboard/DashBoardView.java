package com.melsatra.insta360.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.melsatra.extradata.protobuf.GpsData;

import java.util.ArrayList;
import java.util.List;

/**
 * The GPS dashboard drawn over an export: speed, elevation, direction, distance, slope and the
 * track, at the time given to updateView. The values come from the GPS samples given to initData:
 * speed, direction and slope from the two samples around that time, elevation and distance
 * interpolated between them. The view is laid out at getViewSize and drawn inside its padding.
 */
public class DashBoardView extends View {

    public enum ScreenRatio {
        Ratio16X9, Ratio1X1, Ratio9X16
    }

    /** The longer side of the view, in pixels, for any larger target. */
    private static final int BASE_SIZE = 960;
    private static final double EARTH_RADIUS_M = 6371000d;
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ScreenRatio mScreenRatio = ScreenRatio.Ratio16X9;
    private final List<GpsData> mData = new ArrayList<>();
    private double[] mDistances = new double[0];
    private boolean mSpeedEnable = true;
    private boolean mElevationEnable = true;
    private boolean mDirectionEnable = true;
    private boolean mDistanceEnable = true;
    private boolean mSlopeEnable = true;
    private boolean mTrackEnable = true;
    private boolean mInternational = true;
    private String mElevationTitle = "ELEVATION";
    private String mSlopeTitle = "SLOPE";

    private long mTimeMs = Long.MIN_VALUE;
    private double mSpeed;      // m/s
    private double mElevation;  // m
    private double mDirection;  // degrees from north
    private double mDistance;   // m
    private double mSlope;      // percent
    private double mProgress;   // index into the samples, with the fraction between two of them

    public DashBoardView(Context context) {
        super(context);
        mTextPaint.setColor(Color.WHITE);
        mTrackPaint.setColor(Color.WHITE);
        mTrackPaint.setStyle(Paint.Style.STROKE);
    }

    /** The view size for a target size {width, height}: the target scaled so its longer side is at most BASE_SIZE. */
    public int[] getViewSize(int[] targetSize) {
        float scale = Math.min(1f, BASE_SIZE * 1f / Math.max(targetSize[0], targetSize[1]));
        return new int[]{Math.round(targetSize[0] * scale), Math.round(targetSize[1] * scale)};
    }

    public void setScreenRatio(ScreenRatio screenRatio) {
        mScreenRatio = screenRatio;
    }

    /** Keeps the samples from startMs to endMs (UTC), in time order. */
    public void initData(List<GpsData> data, long startMs, long endMs) {
        mData.clear();
        if (data != null) {
            for (GpsData d : data) {
                if (d.getUTCTimeMs() >= startMs && d.getUTCTimeMs() <= endMs) {
                    mData.add(d);
                }
            }
        }
        mData.sort((a, b) -> Long.compare(a.getUTCTimeMs(), b.getUTCTimeMs()));
        mDistances = new double[mData.size()];
        for (int i = 1; i < mData.size(); i++) {
            mDistances[i] = mDistances[i - 1] + groundDistance(mData.get(i - 1), mData.get(i));
        }
        mTimeMs = Long.MIN_VALUE;
    }

    public void setSpeedViewEnable(boolean enable) {
        mSpeedEnable = enable;
    }

    public void setElevationViewEnable(boolean enable) {
        mElevationEnable = enable;
    }

    public void setDirectionViewEnable(boolean enable) {
        mDirectionEnable = enable;
    }

    public void setDistanceViewEnable(boolean enable) {
        mDistanceEnable = enable;
    }

    public void setSlopeViewEnable(boolean enable) {
        mSlopeEnable = enable;
    }

    public void setTrackViewEnable(boolean enable) {
        mTrackEnable = enable;
    }

    /** true: metres and km/h; false: feet, miles and mph. */
    public void setUnitSystem(boolean international) {
        mInternational = international;
    }

    public void setElevationTitleText(String text) {
        if (text != null) {
            mElevationTitle = text;
        }
    }

    public void setSlopeTitleText(String text) {
        if (text != null) {
            mSlopeTitle = text;
        }
    }

    /** Takes the values at utcMs; redraws when the time changed or force is set. */
    public void updateView(long utcMs, boolean force) {
        if (!force && utcMs == mTimeMs) {
            return;
        }
        mTimeMs = utcMs;
        int n = mData.size();
        if (n == 0) {
            return;
        }
        int i = 0;
        while (i + 1 < n && mData.get(i + 1).getUTCTimeMs() <= utcMs) {
            i++;
        }
        int ia = n == 1 ? 0 : Math.min(i, n - 2);
        GpsData a = mData.get(ia);
        GpsData b = mData.get(n == 1 ? 0 : ia + 1);
        double dt = (b.getUTCTimeMs() - a.getUTCTimeMs()) / 1000d;
        double ground = groundDistance(a, b);
        double f = dt <= 0 ? 0 : Math.max(0, Math.min(1, (utcMs - a.getUTCTimeMs()) / 1000d / dt));
        mSpeed = dt <= 0 ? 0 : ground / dt;
        mDirection = ground <= 0 ? mDirection : bearing(a, b);
        mSlope = ground <= 0 ? 0 : (b.getAltitude() - a.getAltitude()) / ground * 100d;
        mElevation = a.getAltitude() + (b.getAltitude() - a.getAltitude()) * f;
        mDistance = mDistances[ia] + ground * f;
        mProgress = ia + f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0 || mData.isEmpty()) {
            return;
        }
        List<String> items = new ArrayList<>();
        if (mSpeedEnable) {
            items.add("SPEED " + (mInternational ? format(mSpeed * 3.6) + " km/h" : format(mSpeed * 2.236936) + " mph"));
        }
        if (mElevationEnable) {
            items.add(mElevationTitle + " " + (mInternational ? format(mElevation) + " m" : format(mElevation * 3.28084) + " ft"));
        }
        if (mDirectionEnable) {
            items.add("DIRECTION " + DIRECTIONS[(int) Math.round(mDirection / 45d) % 8] + " " + Math.round(mDirection) + "°");
        }
        if (mDistanceEnable) {
            items.add("DISTANCE " + (mInternational ? format(mDistance / 1000d) + " km" : format(mDistance / 1609.344) + " mi"));
        }
        if (mSlopeEnable) {
            items.add(mSlopeTitle + " " + format(mSlope) + "%");
        }
        float unit = Math.min(w, h) / 20f;
        mTextPaint.setTextSize(unit);
        mTrackPaint.setStrokeWidth(unit / 6f);
        // 16:9 puts the values in a row along the bottom and the track at the top right; the
        // other ratios stack the values at the bottom left and put the track above them.
        for (int k = 0; k < items.size(); k++) {
            float x;
            float y;
            if (mScreenRatio == ScreenRatio.Ratio16X9) {
                x = left + unit + k * (w - 2 * unit) / Math.max(1, items.size());
                y = top + h - unit;
            } else {
                x = left + unit;
                y = top + h - unit - (items.size() - 1 - k) * unit * 1.5f;
            }
            canvas.drawText(items.get(k), x, y, mTextPaint);
        }
        if (mTrackEnable && mData.size() > 1) {
            float size = Math.min(w, h) / 4f;
            float tx = mScreenRatio == ScreenRatio.Ratio16X9 ? left + w - size - unit : left + unit;
            float ty = mScreenRatio == ScreenRatio.Ratio16X9 ? top + unit : top + h - size - unit * (items.size() * 1.5f + 1);
            drawTrack(canvas, tx, ty, size);
        }
    }

    /** The whole track fitted in a square, and a dot where the view's time is. */
    private void drawTrack(Canvas canvas, float x, float y, float size) {
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (GpsData d : mData) {
            minLat = Math.min(minLat, d.getLatitude());
            maxLat = Math.max(maxLat, d.getLatitude());
            minLon = Math.min(minLon, d.getLongitude());
            maxLon = Math.max(maxLon, d.getLongitude());
        }
        double span = Math.max(Math.max(maxLat - minLat, maxLon - minLon), 1e-9);
        Path path = new Path();
        float[] dot = new float[2];
        for (int i = 0; i < mData.size(); i++) {
            float px = x + (float) ((mData.get(i).getLongitude() - minLon) / span * size);
            float py = y + size - (float) ((mData.get(i).getLatitude() - minLat) / span * size);
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
            if (i == (int) Math.floor(mProgress)) {
                dot[0] = px;
                dot[1] = py;
            }
        }
        canvas.drawPath(path, mTrackPaint);
        canvas.drawCircle(dot[0], dot[1], mTrackPaint.getStrokeWidth() * 2, mTextPaint);
    }

    private static String format(double v) {
        return String.format(java.util.Locale.US, "%.1f", v);
    }

    /** Great-circle distance in metres. */
    private static double groundDistance(GpsData a, GpsData b) {
        double la1 = Math.toRadians(a.getLatitude());
        double la2 = Math.toRadians(b.getLatitude());
        double dLat = la2 - la1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Initial bearing from a to b, degrees clockwise from north in [0, 360). */
    private static double bearing(GpsData a, GpsData b) {
        double la1 = Math.toRadians(a.getLatitude());
        double la2 = Math.toRadians(b.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dLon) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
