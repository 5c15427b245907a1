package com.melsatra.insta360.export.services;

import com.melsatra.insta360.arutils.utils.CropRect;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * One picture to export: the input, the output file and its size, how to view the input (type,
 * fov, distance, matrices, lens offset) and the metadata to write into the output. Each request
 * gets its own id, which the export broadcasts name.
 */
public class Request {
    private final String mId = UUID.randomUUID().toString();
    private int mType;
    private String mInput;
    private String mOutput;
    private int mWidth;
    private int mHeight;
    private boolean mForegroundTask;
    private boolean mFragmentFormat;
    private String mNotificationTitle;
    private String mNotificationContent;
    private int mColor;
    private double mFov;
    private double mDistance;
    private int mQuality;
    private int mBitrate;
    private boolean mBatchProcesses;
    private boolean mNeedPanoInfo;
    private final Map<String, Object> mMetadata = new HashMap<>();
    private int mGyroInputMode;
    private String mOffset;
    private Matrix4 mPreMatrix = new Matrix4();
    private Matrix4 mPostMatrix = new Matrix4();
    private boolean mRmPurple;
    private boolean mWaterProofOptimize;

    public Request(int type) {
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getInput() {
        return mInput;
    }

    public void setInput(String input) {
        mInput = input;
    }

    public String getOutput() {
        return mOutput;
    }

    public void setOutput(String output) {
        mOutput = output;
    }

    /** The width of the view drawn, in pixels. */
    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    /** The part of the view written out: the whole of it. */
    public CropRect getCropRect() {
        return new CropRect(0, 0, mWidth, mHeight);
    }

    public void setForegroundTask(boolean foregroundTask) {
        mForegroundTask = foregroundTask;
    }

    public void setFragmentFormat(boolean fragmentFormat) {
        mFragmentFormat = fragmentFormat;
    }

    public void setNotificationTitle(String notificationTitle) {
        mNotificationTitle = notificationTitle;
    }

    public void setNotificationContent(String notificationContent) {
        mNotificationContent = notificationContent;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public double getFov() {
        return mFov;
    }

    public void setFov(double fov) {
        mFov = fov;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public int getQuality() {
        return mQuality;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public void setBatchProcesses(boolean batchProcesses) {
        mBatchProcesses = batchProcesses;
    }

    public boolean needPanoInfo() {
        return mNeedPanoInfo;
    }

    public void setNeedPanoInfo(boolean needPanoInfo) {
        mNeedPanoInfo = needPanoInfo;
    }

    /** Keys Make, Model and CreateTime take Strings, GPS an extradata Gps. */
    public Map<String, Object> getMetadata() {
        return mMetadata;
    }

    public void setMetadata(String key, Object value) {
        mMetadata.put(key, value);
    }

    public int getGyroInputMode() {
        return mGyroInputMode;
    }

    public void setGyroInputMode(int gyroInputMode) {
        mGyroInputMode = gyroInputMode;
    }

    public String getOffset() {
        return mOffset;
    }

    public void setOffset(String offset) {
        mOffset = offset;
    }

    public Matrix4 getPreMatrix() {
        return mPreMatrix;
    }

    public void setPreMatrix(Matrix4 preMatrix) {
        mPreMatrix = preMatrix;
    }

    public Matrix4 getPostMatrix() {
        return mPostMatrix;
    }

    public void setPostMatrix(Matrix4 postMatrix) {
        mPostMatrix = postMatrix;
    }

    public void setRmPurple(boolean rmPurple) {
        mRmPurple = rmPurple;
    }

    public boolean isWaterProofOptimize() {
        return mWaterProofOptimize;
    }

    public void setWaterProofOptimize(boolean waterProofOptimize) {
        mWaterProofOptimize = waterProofOptimize;
    }

    /** No sticker is drawn. */
    public StickerInfo getSticker() {
        return null;
    }

    public boolean useSeamless() {
        return false;
    }

    /** The view keeps its strategy's own starting orientation. */
    public Quaternion getInitOrientation() {
        return null;
    }

    /** The arc of the cylinder or plane, in degrees: a full turn. */
    public float getAngle() {
        return 360f;
    }

    /** The radius of the cylinder or plane, as the models take it by default. */
    public float getRadius() {
        return 400f;
    }

    public float getOffsetY() {
        return 0f;
    }

    /** Where in the input (microseconds) the picture is taken: the start. */
    public long getSeekPosition() {
        return 0;
    }

    @Override
    public String toString() {
        return "Request{id=" + mId + ", type=" + mType + ", input=" + mInput + ", output=" + mOutput
                + ", size=" + mWidth + "x" + mHeight + ", fov=" + mFov + ", distance=" + mDistance
                + ", quality=" + mQuality + ", bitrate=" + mBitrate + ", color=" + Integer.toHexString(mColor)
                + ", foreground=" + mForegroundTask + ", fragmentFormat=" + mFragmentFormat
                + ", batchProcesses=" + mBatchProcesses + ", needPanoInfo=" + mNeedPanoInfo
                + ", notification=" + mNotificationTitle + "/" + mNotificationContent
                + ", gyroInputMode=" + mGyroInputMode + ", offset=" + mOffset + ", rmPurple=" + mRmPurple
                + ", waterProofOptimize=" + mWaterProofOptimize + ", metadata=" + mMetadata + "}";
    }
}
