/*
 * Collects every setting for one video export into an object that is created only through the
 * nested Builder and is read through getters. Builder setters store raw values. The private
 * constructor copies those values and turns three of them into ready-to-use data: the source
 * MediaItem becomes a single FileClip whose speed sections become time scales, the
 * background-music URL becomes a chain of looping FileClips that fills the video length, and a
 * drawable resource is decoded into raw pixels for the watermark. The Context is used only during
 * that construction, and both the object and the Builder drop it afterwards. Some getters derive
 * values instead of returning a field: the trim range, the gyro input type and the dashboard
 * switch.
 */
package com.melsatra.insta360.export2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.arvmedia.MediaItem;
import com.melsatra.arvmedia.MediaSpeedSection;
import com.melsatra.arvmedia.exporter.ExportInfo;
import com.melsatra.arvmedia.exporter.FileClip;
import com.melsatra.insta360.arutils.utils.CropRect;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.insta360.playstate.PlayState;
import com.melsatra.insta360.sdk.render.controller.gyro.VideoAntiShakeController;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.rajawali3d.math.Matrix4;

public class ExportParam {

    private static final String TAG = "ExportParam";

    /**
     * Limits the source-type int to the two constants below; the stored value is read only by
     * isBulletTime().
     */
    @IntDef({SOURCE_TYPE_VIDEO_SPHEICAL, SOURCE_TYPE_BULLET_TIME})
    public @interface SourceType {
    }

    /**
     * 正常视频
     */
    public static final int SOURCE_TYPE_VIDEO_SPHEICAL = 0;
    /**
     * 子弹时间视频
     */
    public static final int SOURCE_TYPE_BULLET_TIME = 1;


    /**
     * Defaults to SOURCE_TYPE_VIDEO_SPHEICAL (0) when the builder never sets it, since an unset
     * int field is 0.
     */
    @SourceType
    private int mSourceType;
    /**
     * Holds the builder's context only while the constructor runs, so that buildWaterMark can load
     * the drawable; it is cleared at the end of the constructor.
     */
    @Nullable
    private Context mContext;


    //输入兼容DualStream
    private boolean isDualStream = false;

    // 源文件
    private FileClip[] sourceItem;
    // bgm
    private FileClip[] bgmFileClip;
    // 输出路径
    private String outputUrl;
    // 输出宽度
    private int width;
    // 输出高度
    private int height;
    // 输出码率
    private int bitrate;
    // 输出帧率
    private int fps;
    // 全景图视野
    private double fov;
    // 全景图扭曲系数
    private double distance;
    //全景图输出
    private boolean isPanoOutPut;
    private boolean is3DOutPut;
    private boolean isLeftRight3D;
    //去除紫边
    private boolean removePurple;
    //弧面陀螺仪
    private boolean isRSCEnable;
    // 线性陀螺仪
    private boolean isApplyGyroStabilizer;

    //播放模式
    private boolean isDirectionalEnable;
    // 滤镜
    private List<FilterParam> filterParams;
    // 贴纸
    private StickerInfo stickerInfo;
    // 裁剪区域
    private CropRect cropRect;

    /**
     * Both matrices come from the builder, which starts each as a new Matrix4 instance, so they
     * are non-null unless a setter passes null.
     */
    private Matrix4 postMatrix;
    private Matrix4 preMatrix;

    /**
     * Null unless the builder's setPlayStates was called, because the builder field has no
     * default.
     */
    @Nullable
    private List<PlayState> playStates;

    // 实际视频长度
    private long videoMediaDuration;
    //片段输出格式
    private boolean isFragmentFormat;
    //节点式元数据
    private HashMap<String, Object> metadata;
    //背景音乐融合权重
    private float bgmWeight;


    //内部因子
    private byte[] waterMarkData;
    /**
     * Set only by buildWaterMark and left null when the resource id is 0 or no rectangle was
     * given; it is filled before decoding, so it can be non-null while waterMarkData is still null
     * after a failed decode.
     */
    private ExportInfo.Rect waterMarkRect;
    /**
     * Size of the decoded bitmap, reduced by each out-of-memory retry that raised inSampleSize;
     * stays 0 when nothing was decoded.
     */
    private int waterMarkWidth;
    private int waterMarkHeight;
    private int waterMarkResId;

    private float sweepTimeMs;
    private int biasTimeMs;
    private boolean openMotionBlur;
    private boolean drifferOptimize;
    private boolean waterProofOptimize;

    /**
     * Raw value from the builder; getGyroInputType() does not return it as is but combines it with
     * isRSCEnable.
     */
    @VideoAntiShakeController.GyroInputType
    private int gyroInputType;

    private boolean exportFps29p97;

    //DashBoard
    private boolean enableDashBoardSpeed;// 启用速度
    private boolean enableDashBoardElevation;//启用海拔
    private boolean enableDashBoardDirection;//启用方向
    private boolean enableDashBoardDistance;//启用距离
    private boolean enableDashBoardSlope;//启用坡度
    private boolean enableDashBoardTrack;//启用轨迹
    private boolean dashBoardUseInternationalUnitSystem;//使用国际单位制
    @Nullable
    private String dashboardElevationTitleText;//海拔描述
    @Nullable
    private String dashboardSlopeTitleText;//坡度描述


    /**
     * Runs once per build() and reads the builder fields directly, so it sees whatever the builder
     * holds at that moment.
     */
    private ExportParam(Builder builder) {
        mContext = builder.context;
        mSourceType = builder.sourceType;
        isPanoOutPut = builder.isPanoOutPut;
        is3DOutPut = builder.is3DOutPut;
        isLeftRight3D = builder.isLeftRight3D;
        // Also sets isDualStream as a side effect; the field initializer has already run before
        // this body, so the value written here is kept.
        sourceItem = buildSourceClip(builder.sourceItem);
        outputUrl = builder.outputUrl;
        width = builder.width;
        height = builder.height;
        bitrate = builder.bitrate;
        fps = builder.fps;
        fov = builder.fov;
        distance = builder.distance;
        removePurple = builder.removePurple;
        isRSCEnable = builder.isRSCEnable;
        isApplyGyroStabilizer = builder.isApplyGyroStabilizer;
        isDirectionalEnable = builder.isDirectionalEnable;
        // The builder's list is stored as the same object, not copied, so filters added through
        // the builder after build() also appear here.
        filterParams = builder.filterParams;
        stickerInfo = builder.stickerInfo;
        cropRect = builder.cropRect;
        postMatrix = builder.postMatrix;
        preMatrix = builder.preMatrix;
        playStates = builder.playStates;
        // Must be assigned before buildBGM below, which reads this field to decide how many music
        // clips are needed; if it were moved after that call, the music would be planned for a
        // zero length.
        videoMediaDuration = builder.videoMediaDuration;
        isFragmentFormat = builder.isFragmentFormat;
        metadata = builder.metadata;
        bgmWeight = builder.bgmWeight;
        // Offset and duration are passed unchanged; the result is null when no music URL was set.
        bgmFileClip = buildBGM(builder.bgmUrl, builder.bgmOffset, builder.bgmDuration);
        waterMarkResId = builder.waterMarkResId;


        sweepTimeMs = builder.sweepTimeMs;
        biasTimeMs = builder.biasTimeMs;
        openMotionBlur = builder.openMotionBlur;
        drifferOptimize = builder.drifferOptimize;
        waterProofOptimize = builder.waterProofOptimize;

        // Passes the builder's watermark rectangle, not the crop rectangle, and needs mContext, so
        // this call must stay after the context is assigned and before it is cleared.
        buildWaterMark(builder.waterMarkResId, builder.waterMarkRect);
        gyroInputType = builder.gyroInputType;
        exportFps29p97 = builder.exportFps29p97;

        enableDashBoardSpeed = builder.enableDashBoardSpeed;
        enableDashBoardElevation = builder.enableDashBoardElevation;
        enableDashBoardDirection = builder.enableDashBoardDirection;
        enableDashBoardDistance = builder.enableDashBoardDistance;
        enableDashBoardSlope = builder.enableDashBoardSlope;
        enableDashBoardTrack = builder.enableDashBoardTrack;
        dashBoardUseInternationalUnitSystem = builder.dashBoardUseInternationalUnitSystem;
        dashboardElevationTitleText = builder.dashboardElevationTitleText;
        dashboardSlopeTitleText = builder.dashboardSlopeTitleText;

        // Drops the Context reference so the finished object does not hold it; nothing after
        // construction reads mContext.
        mContext = null;
    }

    public FileClip[] getSourceItem() {
        return sourceItem;
    }

    public boolean isDualStream() {
        return isDualStream;
    }

    public FileClip[] getBgmItems() {
        return bgmFileClip;
    }

    public String getOutputUrl() {
        return outputUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFps() {
        return fps;
    }

    public double getFov() {
        return fov;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isPanoOutput() {
        return isPanoOutPut;
    }

    public boolean is3DOutPut() {
        return is3DOutPut;
    }

    public boolean isLeftRight3D() {
        return isLeftRight3D;
    }

    public boolean isRemovePurple() {
        return removePurple;
    }

    /**
     * With the default source type 0 this is false unless setSourceType(SOURCE_TYPE_BULLET_TIME)
     * was called.
     */
    public boolean isBulletTime() {
        return mSourceType == SOURCE_TYPE_BULLET_TIME;
    }

    public boolean isRSCEnable() {
        return isRSCEnable;
    }

    public boolean isApplyGyroStabilizer() {
        return isApplyGyroStabilizer;
    }

    public boolean isDirectionalEnable() {
        return isDirectionalEnable;
    }

    public List<FilterParam> getFilterParams() {
        return filterParams;
    }

    public StickerInfo getStickerInfo() {
        return stickerInfo;
    }

    public CropRect getCropRect() {
        return cropRect;
    }

    public Matrix4 getPostMatrix() {
        return postMatrix;
    }

    public Matrix4 getPreMatrix() {
        return preMatrix;
    }

    /**
     * May return null when no play states were set.
     */
    public List<PlayState> getPlayStates() {
        return playStates;
    }

    public long getVideoMediaDuration() {
        return videoMediaDuration;
    }

    public boolean isFragmentFormat() {
        return isFragmentFormat;
    }


    public float getBgmWeight() {
        return bgmWeight;
    }


    /**
     * Precondition: a source item with at least one URL was set, otherwise sourceItem is null and
     * the lookup fails; for a dual-stream source only the first URL is returned.
     */
    public String getSourceUrlForParse() {
        return sourceItem[0].getmUrl()[0];
    }

    /**
     * Null until buildWaterMark succeeds; the bytes are the ARGB_8888 pixels of the decoded
     * bitmap, four per pixel.
     */
    public byte[] getWaterMarkData() {
        return waterMarkData != null ? waterMarkData : null;
    }

    public ExportInfo.Rect getWaterMarkRect() {
        return waterMarkRect != null ? waterMarkRect : null;
    }

    public int getWaterMarkWidth() {
        return waterMarkWidth;
    }

    public int getWaterMarkHeight() {
        return waterMarkHeight;
    }

    public int getWaterMarkResId() {
        return waterMarkResId;
    }

    public int getBiasTimeMs() {
        return biasTimeMs;
    }

    public float getSweepTimeMs() {
        return sweepTimeMs;
    }

    public boolean isOpenMotionBlur() {
        return openMotionBlur;
    }

    public boolean isDrifferOptimize() {
        return drifferOptimize;
    }

    public boolean isExportFps29p97() {
        return exportFps29p97;
    }

    public boolean isEnableDashBoardSpeed() {
        return enableDashBoardSpeed;
    }

    public boolean isEnableDashBoardElevation() {
        return enableDashBoardElevation;
    }

    public boolean isEnableDashBoardDirection() {
        return enableDashBoardDirection;
    }

    public boolean isEnableDashBoardDistance() {
        return enableDashBoardDistance;
    }

    public boolean isEnableDashBoardSlope() {
        return enableDashBoardSlope;
    }

    public boolean isEnableDashBoardTrack() {
        return enableDashBoardTrack;
    }

    public boolean isDashBoardUseInternationalUnitSystem() {
        return dashBoardUseInternationalUnitSystem;
    }

    /**
     * Start of the first clip in ms, or 0 when no source was set; buildSourceClip makes a single
     * clip, so start and end come from the same clip.
     */
    public long getTrimStart() {
        if (sourceItem == null || sourceItem.length == 0) {
            return 0;
        }
        return sourceItem[0].getmStartMs();
    }

    /**
     * End of the last clip in ms, with the same empty-source rule as getTrimStart().
     */
    public long getTrimEnd() {
        if (sourceItem == null || sourceItem.length == 0) {
            return 0;
        }
        return sourceItem[sourceItem.length - 1].getmEndMs();
    }


    /**
     * Resolves the gyro input from two settings, and a stored gyroInputType of 1 takes priority.
     * Example: gyroInputType 1 with RSC on gives 2; gyroInputType 0 with RSC on gives 1; any value
     * other than 1 with RSC off gives 0.
     */
    public int getGyroInputType() {
        if (gyroInputType == 1) {
            return 2;
        }

        if (isRSCEnable) {
            return 1;
        }

        return 0;
    }


    /**
     * True when at least one of the six feature flags is on; the unit-system flag and the title
     * texts do not count. Since the builder defaults all six to true, the dashboard stays on
     * unless each one is switched off.
     */
    public boolean enableDashBoard() {
        return isEnableDashBoardSpeed()
                || isEnableDashBoardElevation()
                || isEnableDashBoardDirection()
                || isEnableDashBoardDistance()
                || isEnableDashBoardSlope()
                || isEnableDashBoardTrack();
    }

    @Nullable
    public String getDashboardElevationTitleText() {
        return dashboardElevationTitleText;
    }

    @Nullable
    public String getDashboardSlopeTitleText() {
        return dashboardSlopeTitleText;
    }

    public boolean isWaterProofOptimize() {
        return waterProofOptimize;
    }

    /**
     * Builds the music track as consecutive clips of the same file until their played lengths add
     * up to videoMediaDuration. The offset skips the start of the file only in the first clip, and
     * every later clip starts at 0. Returns null when the URL is null or empty.
     */
    private FileClip[] buildBGM(String bgmUrl, long offset, long duration) {
        if (TextUtils.isEmpty(bgmUrl)) {
            return null;
        }

        List<FileClip> temps = new ArrayList<>();
        long mediaDuration = 0;
        while (true) {
            FileClip bgm = new FileClip();
            bgm.setmUrl(new String[]{bgmUrl});
            bgm.setmStartMs(offset);

            // Each pass covers duration - offset ms of video; a track of no length never advances,
            // so its pass is taken as the last one and the loop always ends. The first pass hits it
            // at once when videoMediaDuration is 0 or less.
            if (duration <= 0 || mediaDuration + duration - offset >= videoMediaDuration) {
                //最后一段设置结束点
                bgm.setmEndMs(videoMediaDuration - mediaDuration + offset);
                temps.add(bgm);
                break;
            } else {
                // Every pass but the last plays the file up to duration, its own end.
                bgm.setmEndMs(duration);
                temps.add(bgm);
            }

            // Example with offset 2000, duration 10000 and video length 25000: pass one adds clip
            // 2000-10000 and counts 8000 ms, pass two adds 0-10000 and reaches 18000, and pass
            // three sees 18000 + 10000 >= 25000 and ends at 25000 - 18000 = 7000, giving 8000 +
            // 10000 + 7000 = 25000 ms.
            mediaDuration += (duration - offset);
            // Clearing the offset makes later clips loop from the beginning of the file.
            offset = 0;
        }
        // Never empty, because the loop adds a clip before its only break.
        return temps.toArray(new FileClip[temps.size()]);
    }

    /**
     * Turns the media item into one FileClip that covers startTime to endTime and carries the
     * item's URL array. Returns null, leaving isDualStream false, when the item or its URL array
     * is null.
     */
    private FileClip[] buildSourceClip(MediaItem mediaItem) {
        if (mediaItem == null || mediaItem.fileUrl == null) {
            return null;
        }
        FileClip clip = new FileClip();
        clip.setmUrl(mediaItem.fileUrl);
        clip.setmStartMs(mediaItem.startTime);
        clip.setmEndMs(mediaItem.endTime);

        // Each speed section keeps its start and end and gets factor 1/speed, so a 2x section gets
        // 0.5 and a 0.5x section gets 2.0; time scales stay unset when there are no sections.
        if (mediaItem.speedSections != null && mediaItem.speedSections.length > 0) {
            List<FileClip.TimeScale> temps = new ArrayList<>();
            for (MediaSpeedSection speedSection : mediaItem.speedSections) {
                FileClip.TimeScale c = new FileClip.TimeScale();
                c.setStartTimeMs(speedSection.startTime);
                c.setEndTimeMs(speedSection.endTime);
                c.setFactor(1.0 / speedSection.speed);
                temps.add(c);
            }

            if (!temps.isEmpty()) {
                clip.setmTimeScales(temps.toArray(new FileClip.TimeScale[temps.size()]));
            }
        }

        // More than one URL marks a dual-stream input; a single URL leaves the flag false.
        isDualStream = mediaItem.fileUrl.length > 1;

        return new FileClip[]{clip};
    }

    /**
     * Fills waterMarkRect, waterMarkData, waterMarkWidth and waterMarkHeight; does nothing when
     * the resource id is 0 or the rectangle is null.
     */
    private void buildWaterMark(@DrawableRes int waterMarkResId, CropRect cropRect) {
        if (waterMarkResId == 0 || cropRect == null) {
            return;
        }

        //生成矩形
        waterMarkRect = new ExportInfo.Rect();
        waterMarkRect.setX(cropRect.left);
        waterMarkRect.setY(cropRect.top);
        // For integer edges, /2*2 drops an odd remainder, so a 105-pixel span becomes 104 and the
        // size stays even; x and y are used as given.
        waterMarkRect.setHeight((cropRect.bottom - cropRect.top) / 2 * 2);
        waterMarkRect.setWidth((cropRect.right - cropRect.left) / 2 * 2);

        //解码水印图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Four bytes per pixel, which is the layout copied into waterMarkData.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decoding starts at full size; only out-of-memory failures raise this value.
        options.inSampleSize = 1;

        //重试
        while (true) {
            try {
                // Needs mContext, which is non-null only while the constructor runs; a missing
                // context shows up as an exception caught below.
                Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), waterMarkResId, options);
                // The buffer is sized to the bitmap's byte count so the whole pixel block fits.
                // Width and height are read before recycle, and recycle must come after the copy.
                ByteBuffer buffers = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(buffers);
                waterMarkWidth = bitmap.getWidth();
                waterMarkHeight = bitmap.getHeight();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // array() returns the backing array of the heap buffer, so no second copy is made.
                waterMarkData = buffers.array();
                break;
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, ex.getMessage());
                // Each out-of-memory retry doubles the sample size (1, 2, 4 and so on), which
                // halves the decoded width and height per step, and the loop tries again.
                options.inSampleSize *= 2;
                Log.e(TAG, "retry decode inSampleSize = " + options.inSampleSize);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                break;
            } catch (Error error) {
                Log.e(TAG, error.getMessage());
                break;
            }
        }
    }

    public boolean check() {
        return true;
    }

    /**
     * Gathers settings through chained setters, each returning the same builder, and build() hands
     * them to the private constructor. Without a setter call, booleans are false, numbers are 0
     * and references are null, except for the defaults given below.
     */
    public static final class Builder {
        private boolean isPanoOutPut;
        private boolean is3DOutPut;
        /**
         * Defaults to true, unlike the other output flags.
         */
        private boolean isLeftRight3D = true;

        private boolean removePurple;
        private boolean isRSCEnable;
        private boolean isApplyGyroStabilizer;
        private boolean isDirectionalEnable;
        /**
         * Starts empty and is shared with the built object; the four filter setters append to it
         * in call order.
         */
        private List<FilterParam> filterParams = new ArrayList<>();
        private StickerInfo stickerInfo;
        private CropRect cropRect;
        private Matrix4 postMatrix = new Matrix4();
        private Matrix4 preMatrix = new Matrix4();
        private MediaItem sourceItem;
        private boolean isFragmentFormat;
        private long videoMediaDuration;
        private String outputUrl;
        private int width;
        private int height;
        private int bitrate;
        private int fps;
        private double fov;
        private double distance;
        private float bgmWeight = 0.f;
        /**
         * This rectangle, not cropRect, positions the watermark.
         */
        private CropRect waterMarkRect;
        /**
         * Starts empty; addMeteData puts entries into it, and the built object receives this same
         * map.
         */
        private HashMap<String, Object> metadata = new HashMap<>();
        /**
         * The three music values feed buildBGM, where offset and duration are ms of the music
         * file; an empty or null URL means no music.
         */
        private String bgmUrl;
        private long bgmDuration;
        private long bgmOffset;

        /**
         * Nulled by build(), so each builder supplies its context to one build only.
         */
        private Context context;
        private List<PlayState> playStates;
        @SourceType
        private int sourceType;

        @DrawableRes
        private int waterMarkResId;


        private float sweepTimeMs;
        private int biasTimeMs;
        private boolean openMotionBlur = false;
        private boolean drifferOptimize = false;
        private boolean waterProofOptimize = false;
        @VideoAntiShakeController.GyroInputType
        private int gyroInputType;
        private boolean exportFps29p97 = false;

        //DashBoard
        private boolean enableDashBoardSpeed = true;// 启用速度
        /**
         * Together with the speed flag above, all six feature flags and the unit-system flag start
         * on.
         */
        private boolean enableDashBoardElevation = true;//启用海拔
        private boolean enableDashBoardDirection = true;//启用方向
        private boolean enableDashBoardDistance = true;//启用距离
        private boolean enableDashBoardSlope = true;//启用坡度
        private boolean enableDashBoardTrack = true;//启用轨迹
        private boolean dashBoardUseInternationalUnitSystem = true;//使用国际单位制
        private String dashboardElevationTitleText;//海拔描述
        private String dashboardSlopeTitleText;//坡度描述


        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSourceItem(MediaItem sourceItem) {
            this.sourceItem = sourceItem;
            return this;
        }

        public Builder setOutputUrl(String outputUrl) {
            this.outputUrl = outputUrl;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setFov(double fov) {
            this.fov = fov;
            return this;
        }

        public Builder setDistance(double distance) {
            this.distance = distance;
            return this;
        }

        public Builder setRemovePurple(boolean removePurple) {
            this.removePurple = removePurple;
            return this;
        }

        public Builder setSourceType(@SourceType int sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder setIsPanoOutPut(boolean isPanoOutPut) {
            this.isPanoOutPut = isPanoOutPut;
            return this;
        }

        public Builder setIs3DOutPut(boolean is3DOutPut) {
            this.is3DOutPut = is3DOutPut;
            return this;
        }


        public Builder setIsLeftRight3D(boolean isLeftRight3D) {
            this.isLeftRight3D = isLeftRight3D;
            return this;
        }

        public Builder setBgmWeight(float bgmWeight) {
            this.bgmWeight = bgmWeight;
            return this;
        }

        public Builder setIsRSCEnable(boolean isRSCEnable) {
            this.isRSCEnable = isRSCEnable;
            return this;
        }

        public Builder setIsApplyGyroStabilizer(boolean isApplyGyroStabilizer) {
            this.isApplyGyroStabilizer = isApplyGyroStabilizer;
            return this;
        }

        public Builder setIsDirectionalEnable(boolean isDirectionalEnable) {
            this.isDirectionalEnable = isDirectionalEnable;
            return this;
        }

        /**
         * Despite the set prefix, each of the four filter setters appends one FilterParam, so
         * calling one twice adds two entries, and the list order is the call order.
         */
        public Builder setStyleFilter(GPUImageFilter styleFilter) {
            this.filterParams.add(FilterParam.create(styleFilter));
            return this;
        }

        public Builder setBeautyFilter(GPUImageFilter beautyFilter) {
            this.filterParams.add(FilterParam.create(beautyFilter));
            return this;
        }

        public Builder setWaterMarkFilter(GPUImageFilter waterMarkFilter) {
            this.filterParams.add(FilterParam.create(waterMarkFilter));
            return this;
        }

        public Builder setLutFilter(GPUImageFilter lutFilter) {
            this.filterParams.add(FilterParam.create(lutFilter));
            return this;
        }

        /**
         * A resource id of 0, the default, disables the watermark whatever the rectangle is.
         */
        public Builder setWaterMarkResId(@DrawableRes int waterMarkResId) {
            this.waterMarkResId = waterMarkResId;
            return this;
        }

        public Builder setWaterMarkRect(CropRect rect) {
            this.waterMarkRect = rect;
            return this;
        }

        public Builder setStickerInfo(StickerInfo stickerInfo) {
            this.stickerInfo = stickerInfo;
            return this;
        }

        /**
         * A repeated key replaces the earlier value, as in any HashMap.
         */
        public Builder addMeteData(String key, Object value) {
            metadata.put(key, value);
            return this;
        }

        public Builder setCropRect(CropRect cropRect) {
            this.cropRect = cropRect;
            return this;
        }

        public Builder setPostMatrix(Matrix4 postMatrix) {
            this.postMatrix = postMatrix;
            return this;
        }

        public Builder setPreMatrix(Matrix4 preMatrix) {
            this.preMatrix = preMatrix;
            return this;
        }

        public Builder setPlayStates(List<PlayState> playStates) {
            this.playStates = playStates;
            return this;
        }

        /**
         * Also bounds the music track, because buildBGM fills this many ms with clips of the music
         * file.
         */
        public Builder setVideoMediaDuration(long videoMediaDuration) {
            this.videoMediaDuration = videoMediaDuration;
            return this;
        }

        public Builder setBgmUrl(String bgmUrl) {
            this.bgmUrl = bgmUrl;
            return this;
        }

        public Builder setBgmOffset(long bgmOffset) {
            this.bgmOffset = bgmOffset;
            return this;
        }

        public Builder setBgmDuration(long bgmDuration) {
            this.bgmDuration = bgmDuration;
            return this;
        }


        public Builder setIsFragmentFormat(boolean isFragmentFormat) {
            this.isFragmentFormat = isFragmentFormat;
            return this;
        }


        public Builder setBiasTimsMs(int biasTimeMs) {
            this.biasTimeMs = biasTimeMs;
            return this;
        }

        public Builder setSweepTimeMs(float sweepTimeMs) {
            this.sweepTimeMs = sweepTimeMs;
            return this;
        }

        public Builder setOpenMotionBlur(boolean openMotionBlur) {
            this.openMotionBlur = openMotionBlur;
            return this;
        }

        public Builder setDrifferOptimize(boolean drifferOptimize) {
            this.drifferOptimize = drifferOptimize;
            return this;
        }


        /**
         * Stored raw; getGyroInputType() shows how it is combined with the RSC flag.
         */
        public Builder setGyroInputType(@VideoAntiShakeController.GyroInputType int gyroInputType) {
            this.gyroInputType = gyroInputType;
            return this;
        }

        public Builder setWaterProofOptimize(boolean waterProofOptimize) {
            this.waterProofOptimize = waterProofOptimize;
            return this;
        }

        public Builder setExportFps29p97(boolean exportFps29p97) {
            this.exportFps29p97 = exportFps29p97;
            return this;
        }


        public Builder setDashBoardSpeedEnable(boolean isEnable) {
            this.enableDashBoardSpeed = isEnable;
            return this;
        }

        public Builder setDashBoardElevationEnable(boolean isEnable) {
            this.enableDashBoardElevation = isEnable;
            return this;
        }

        public Builder setDashBoardDirectionEnable(boolean isEnable) {
            this.enableDashBoardDirection = isEnable;
            return this;
        }

        public Builder setDashBoardDistanceEnable(boolean isEnable) {
            this.enableDashBoardDistance = isEnable;
            return this;
        }

        public Builder setDashBoardSlopeEnable(boolean isEnable) {
            this.enableDashBoardSlope = isEnable;
            return this;
        }

        public Builder setDashBoardTrackEnable(boolean isEnable) {
            this.enableDashBoardTrack = isEnable;
            return this;
        }

        public Builder setDashBoardUseInternationalUnitSystem(boolean isEnable) {
            this.dashBoardUseInternationalUnitSystem = isEnable;
            return this;
        }

        public Builder setDashboardElevationTitleText(String titleText) {
            this.dashboardElevationTitleText = titleText;
            return this;
        }

        public Builder setDashboardSlopeTitleText(String titleText) {
            this.dashboardSlopeTitleText = titleText;
            return this;
        }

        /**
         * Constructs the object from the current builder state and then drops the context; clip
         * building and watermark decoding both happen inside this call.
         */
        public ExportParam build() {
            ExportParam exportParam = new ExportParam(this);

            //释放引用
            context = null;

            return exportParam;
        }
    }
}
