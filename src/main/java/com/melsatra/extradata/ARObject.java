/*
 * Reads and writes the block of extra data stored at the end of a media file, and keeps the parsed
 * values in the key-value store of ExtraDataInfo, which this class extends. The static create
 * methods build one instance per source: an http url, an asset url, a content Uri or a local path.
 * Each instance parses its trailer with readHeader and is kept in a shared cache keyed by the url
 * string. Local files are parsed again when their last-modified time differs from the cached one.
 * Two layouts are handled: FORMAT_AIR, a JSON trailer with an optional protobuf gyro block in
 * front of it, and FORMAT_ONE, a chain of typed blocks walked backwards from the end. readHeader
 * records only the lengths and positions of large blocks; the syncParse methods read the bytes on
 * demand, their async twins run them on a one-thread executor, and commit and the static write
 * methods cut the old trailer and append a new one.
 */
package com.melsatra.extradata;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.algorithm.Offset;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.extradata.protobuf.PBExtraData;
import com.melsatra.extradata.protobuf.PBGyroData;
import com.melsatra.extradata.protobuf.PBGyroDataType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

public class ARObject extends ExtraDataInfo {

    public static final String TAG = "ARObject";
    
    /**
     * Block type codes as stored in the type byte of each FORMAT_ONE block footer. readHeader's
     * backward walk dispatches on these values and the write paths emit them. The metadata block
     * is always written with the literal 1, which matches TYPE_META_DATA.
     */
    public static final int TYPE_META_DATA = 0x01;
    public static final int TYPE_THUMBNAIL_DATA = 0x02;
    public static final int TYPE_GYRO_DATA = 0x03;
    public static final int TYPE_EXPOSURE_TIME_DATA = 0x04;
    public static final int TYPE_EXT_THUMBNAIL_DATA = 0x05;
    public static final int TYPE_TIME_LAPSE_DATA = 0x06;
    public static final int TYPE_GPS_DATA = 0x07;
    // the blocks of the ONE format ahead of the metadata, in write's order, by the name their
    // length and position are kept under
    private static final String[] BLOCK_NAMES = {"gps_data", "time_lapse_data", "ext_thumbnail_data", "exposure_time_data", "video_gyro_data", "video_thumbnail"};
    /**
     * Parallel to BLOCK_NAMES index by index, so BLOCK_TYPES[i] is the type byte written for the
     * block recorded under BLOCK_NAMES[i]. writeVersion3 walks both arrays with one index, so they
     * must keep the same length and order, and that order decides how the blocks are laid out in
     * the file.
     */
    private static final int[] BLOCK_TYPES = {TYPE_GPS_DATA, TYPE_TIME_LAPSE_DATA, TYPE_EXT_THUMBNAIL_DATA, TYPE_EXPOSURE_TIME_DATA, TYPE_GYRO_DATA, TYPE_THUMBNAIL_DATA};

    /**
     * Values of the version field in the trailer and of the extra_data_version key. commit chooses
     * its writer from these, and a file without a trailer takes whichever value the caller passes
     * to commit.
     */
    public static final int FORMAT_AIR = 2;
    public static final int FORMAT_ONE = 3;

    /**
     * Values kept by setGyroCalibrateMode. For objects whose getVersion() is not 2,
     * CALIBRATE_MODE_NO is the only value that isGyroEnabled and isVideoGyroApply treat as off, so
     * every other mode, DEFAULT included, counts as enabled.
     */
    public final static int CALIBRATE_MODE_DEFAULT                      = 0x0;
    public final static int CALIBRATE_MODE_NO                           = 0x1;
    public final static int CALIBRATE_MODE_NORMAL                       = 0x2;
    public final static int CALIBRATE_MODE_REMOVE_YAW                   = 0x3;
    public final static int CALIBRATE_MODE_FOCUS_TO_CAMERA_BASE_ROTATION= 0x4;
    public final static int CALIBRATE_MODE_DIRECTIONAL                  = 0x5;

    /**
     * Signals the end of the segmented gyro read started by the two-callback
     * asyncParseVideoGyroData. It runs on the executor thread after the last segment has been
     * delivered or the read has stopped.
     */
    public interface AsyncParseCallback {
        void onComplete();
    }

    /**
     * Receives gyro bytes piece by piece. current is the number of bytes delivered so far, this
     * piece included, and length is the block total. In the segmented path, returning false stops
     * the read early. The single call made for version 2 data ignores the return value.
     */
    public interface ParseVideoGyroDataCallback {
        boolean result(ByteString byteStringBlock, int current, int length);
    }

    /**
     * Per-instance single worker. Tasks wait on an unbounded queue and run one after another, so
     * two async parses of the same object never overlap each other. They can still overlap sync
     * calls made on other threads.
     */
    private final ExecutorService executor = newIdleExecutor();

    /**
     * Builds a one-thread pool whose core thread may end after 60 seconds idle. An instance nobody
     * uses therefore keeps no live thread, and the next execute starts a new one.
     */
    private static ExecutorService newIdleExecutor() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Shared by all instances and keyed by the url string: an absolute path, an http url, an asset
     * url or a Uri string. It is reached from the static synchronized factories, from destroy and
     * from isFileHasChanged, all under the ARObject class lock.
     */
    private static HashMap<String, ARObject> cache = new HashMap<String, ARObject>();

    /**
     * The url passed at creation, returned by getUrl. createEmpty leaves it null.
     */
    private String sourceUrl;
    /**
     * Held weakly so a cached object does not keep a Context alive. It is set only for asset and
     * Uri sources; when it is unset or cleared, openSource passes null to the factory.
     */
    private WeakReference<Context> contextRef;

    /**
     * 适用于连续读取同一文件的多个字段
     */
    private ByteAccessor sequentialReader;

    /**
     * Private, so instances come from the create factories, createEmpty, and the static write and
     * write-version helpers.
     */
    private ARObject() {

    }

    /**
     * Builds a new, unopened accessor from the stored url and url_type keys. Each caller must open
     * it and must close it afterwards, unless it is being used as the sequentialReader.
     */
    private ByteAccessor openSource() {
        String url = getString("url");
        DataSourceFactory.DataSourceType dataSourceType = DataSourceFactory.DataSourceType.fromValue(getInt("url_type"));
        return DataSourceFactory.create(contextRef != null ? contextRef.get() : null, url, dataSourceType);
    }

    /**
     * True only when both offsets are present, the media offset is not empty and the two strings
     * differ. A missing original offset always gives false, so getOffset then falls through to
     * convertOffset.
     */
    private boolean hasOffsetChanged() {
        String mediaOffsetOrg = super.getMediaOffset();
        String originalOffset = super.getOriginalOffset();
        return originalOffset != null
                && mediaOffsetOrg != null
                && !mediaOffsetOrg.isEmpty()
                && !mediaOffsetOrg.equals(originalOffset);
    }

    /**
     * Rewrites an offset string for certain camera models, and the order of the checks matters. A
     * ONE model at a high frame rate takes the first branch. ONE2 and EVO models are converted
     * from their crop window, or from the frame rate when there is no crop info. Any other model
     * gets its input back unchanged.
     */
    private String convertOffset(String offsetOrg) {
        if (CameraTypeChecker.isOneModel(this) && CameraTypeChecker.isHighFrameRate(this)) {
            offsetOrg = Offset.normal2One120fps(offsetOrg);
        } else if (CameraTypeChecker.isOne2Model(this) || CameraTypeChecker.isEvoModel(this)) {
            // pick the old original format from the crop window heights
            ExtraMetadata.WindowCropInfo windowCropInfo = getWindowCropInfo();
            // With crop info present, only the three known source/destination height pairs pick a
            // format. For example, src 3040 and dst 2880 give 10, and src 1520 and dst 1504 give
            // 8. Any other pair, or a missing height, leaves the offset as it is.
            if (windowCropInfo != null) {
                Integer oldOriginalFormat = null;
                // The -1 starting values are never compared, because the heights are only read
                // when both are non-null.
                int src_height = -1;
                int dst_height = -1;
                if (windowCropInfo.src_height != null && windowCropInfo.dst_height != null) {
                    src_height = windowCropInfo.src_height;
                    dst_height = windowCropInfo.dst_height;
                    if (src_height == 3040 && dst_height == 2880) {
                        oldOriginalFormat = 10;
                    } else if(src_height == 1520 && dst_height == 1504) {
                        oldOriginalFormat = 8;
                    } else if (src_height == 1504 && dst_height == 1520) {
                        oldOriginalFormat = 9;
                    }
                }
                if (oldOriginalFormat != null) {
                    offsetOrg = Offset.convertOffset(oldOriginalFormat, offsetOrg);
                }
            } else if (CameraTypeChecker.isMidFrameRate(this)) {
                offsetOrg = Offset.convertOffset(8, offsetOrg);
            }
        }
        return offsetOrg;
    }

    @Override
    public String getMediaOffset() {
        return super.getMediaOffset();
    }

    @Override
    public String getOriginalOffset() {
        return super.getOriginalOffset();
    }

    /**
     * Runs the stored original offset through the same model-specific conversion as getOffset, but
     * without the changed-offset check. A null original offset stays null.
     */
    public String getConvertedOriginalOffset() {
        return super.getOriginalOffset() == null ? null : convertOffset(super.getOriginalOffset());
    }

    /**
     * Returns the media offset converted for the camera model. If hasOffsetChanged reports that it
     * differs from the original offset, it is returned as stored instead, and a null media offset
     * returns null before either check.
     */
    public String getOffset() {
        String mediaOffsetOrg = super.getMediaOffset();
        if (mediaOffsetOrg == null) {
            return null;
        }

        // the media offset differs from the original one: use it unconverted
        if (hasOffsetChanged()) {
            return mediaOffsetOrg;
        }
        return convertOffset(mediaOffsetOrg);
    }

    /**
     * Reads the int key that putVideoGyroInfo recorded and widens it to long.
     */
    public long getVideoGyroLength() {
        return getInt("video_gyro_data_length");
    }

    public String getUrl() {
        return sourceUrl;
    }

    /**
     * has_data is written by readHeader: false when no trailer offset was found, true otherwise.
     * commit reads this to decide whether the requested format applies.
     */
    public boolean isFreshFile() {
        return !getBoolean("has_data");
    }

    public boolean hasThumbnailData() {
        return getBoolean("has_thumbnail_data");
    }

    public boolean hasVideoGyroData() {
        return getBoolean("has_video_gyro_data");
    }

    public boolean hasExposureTimeData() {
        return getBoolean("has_exposure_time_data");
    }

    public boolean hasExtThumbnailData() {
        return getBoolean("has_ext_thumbnail_data");
    }

    /**
     * The key name is used exactly as parseJsonInfo, readExtraMetadata and readFromExtraMetadata
     * write it. writeVersion3 checks it on a freshly parsed object to learn whether an old
     * metadata block has to be cut off.
     */
    public boolean hasExtraMetaData() {
        return getBoolean("has_has_extra_meta_data");
    }

    public boolean hasTimeLapseData() {
        return getBoolean("has_time_lapse_data");
    }

    public boolean hasGpsData() {
        return getBoolean("has_gps_data");
    }


    /**
     * Any non-empty url that does not start with http, case-insensitively, counts as local, so
     * asset urls and Uri strings pass this check too. commit relies on isWritableFile to narrow
     * this down further.
     */
    public boolean isLocalFile() {
        String url = getString("url");
        return !TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("http");
    }
    
    /**
     * Only FILE and URI sources are writable. The -1 default makes an object with no url_type
     * fail, and createEmpty's URL type fails as well.
     */
    public boolean isWritableFile() {
        int urlType = getInt("url_type", -1);
        return urlType == DataSourceFactory.DataSourceType.FILE.getValue() || urlType == DataSourceFactory.DataSourceType.URI.getValue();
    }

    /**
     * Version 2 keeps the flag in the base class. Other versions derive it from the calibrate
     * mode, so setGyroEnabled(true) stores CALIBRATE_MODE_DEFAULT and setGyroEnabled(false) stores
     * CALIBRATE_MODE_NO.
     */
    @Override
    public boolean isGyroEnabled() {
        if(getVersion() == 2) {
            return super.isGyroEnabled();
        } else {
            return getGyroCalibrateMode() != CALIBRATE_MODE_NO;
        }
    }

    @Override
    public void setGyroEnabled(boolean enabled) {
        if(getVersion() == 2) {
            super.setGyroEnabled(enabled);
        } else {
            setGyroCalibrateMode(enabled ? CALIBRATE_MODE_DEFAULT : CALIBRATE_MODE_NO);
        }
    }

    /**
     * Outside version 2 this is the same calibrate-mode test as isGyroEnabled, so both report the
     * same value there.
     */
    @Override
    public boolean isVideoGyroApply() {
        if(getVersion() == 2) {
            return super.isVideoGyroApply();
        } else {
            return getVideoGyroMode() != CALIBRATE_MODE_NO;
        }
    }

    /**
     * Has no effect unless getVersion() is 2. The setVideoGyroApply calls in the gyro parse paths
     * therefore only change anything for version 2 objects.
     */
    @Override
    public void setVideoGyroApply(boolean isApply) {
        if(getVersion() == 2) {
            super.setVideoGyroApply(isApply);
        }
    }

    /**
     * Alias for the gyro calibrate mode. For non-2 versions, isGyroEnabled and isVideoGyroApply
     * read the same value.
     */
    public void setVideoGyroMode(int mode) {
        setGyroCalibrateMode(mode);
    }

    public int getVideoGyroMode() {
        return getGyroCalibrateMode();
    }

    /**
     * Keeps the video gyro time offset equal to the first frame timestamp. readFromExtraMetadata
     * goes through this setter, so parsed metadata updates the offset too.
     */
    @Override
    public void setFirstFrameTimestamp(long timestamp) {
        super.setFirstFrameTimestamp(timestamp);
        if (getVideoGyroTimeOffset() != timestamp) {
            setVideoGyroTimeOffset(timestamp);
        }
    }

    /**
     * must call stopSequenctialRead after read all data
     */
    public boolean startSequenctialRead() {
        // While this field is set, every sync parse method and syncParse read through this one
        // accessor instead of opening their own, and their finally blocks leave it open.
        sequentialReader = openSource();
        try {
            sequentialReader.open("r");
            return true;
        } catch (IOException e) {
            // When opening fails, the field is cleared so later reads fall back to opening their
            // own accessor.
            sequentialReader = null;
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Closes and clears the shared reader. The finally clears it even when close throws, so later
     * reads return to per-call accessors. With no reader open, the call does nothing.
     */
    public void stopSequenctialRead() {
        if (sequentialReader != null) {
            try {
                sequentialReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                sequentialReader = null;
            }
        }
    }

    /**
     * Returns null when there is no thumbnail, for extra data version 2, for any unknown version,
     * or on an IOException. For version 3, if the local file has changed, it first parses the
     * trailer again because the cached position may be stale, then reads length bytes at position.
     */
    @Nullable
    public ByteString syncParseThumbnailData() {
        if (!hasThumbnailData()) return null;
        int length = getInt("video_thumbnail_length");
        // Read before the accessor opens, and refreshed below whenever syncParse has to read the
        // header again.
        long position = getLong("video_thumbnail_position");

        ByteAccessor dataAccessor = null;
        try {
            if (sequentialReader != null) {
                dataAccessor = sequentialReader;
            } else {
                dataAccessor = openSource();
                dataAccessor.open("r");
            }

            // readHeader records thumbnail positions only for the ONE format, so nothing is read
            // here for version 2.
            if (getExtraDataVersion() == 2) {
                return null;
            } else if (getExtraDataVersion() == 3) {
                // isFileHasChanged compares the file's time with the cached entry. syncParse then
                // rewrites this object's keys, which is why length and position are read a second
                // time.
                if (isLocalFile() && isFileHasChanged()) {
                    syncParse();
                    length = getInt("video_thumbnail_length");
                    position = getLong("video_thumbnail_position");
                }
                Log.i("ARObjectDebug", "thumbnail data position:" + position + " thumbnail data length:" + length);
                byte[] thumbnailByteBuffer = Utils.readByte(dataAccessor, position, length);
                Log.i("ARObjectDebug", "read file size:" + dataAccessor.length() + " thumbnailByteBuffer:" + thumbnailByteBuffer.length);
                return ByteString.of(thumbnailByteBuffer);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes only an accessor that this call opened. The shared sequentialReader stays
            // open for the next read.
            if (dataAccessor != null && dataAccessor != sequentialReader) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Runs the sync read on the instance executor and passes its result, which may be null, to the
     * callback on that worker thread.
     */
    public void asyncParseThumbnailData(final AsyncCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ByteString data = syncParseThumbnailData();
                if (null != callback) {
                    callback.finish(data);
                }
            }
        });
    }

    /**
     * Reads the whole gyro block into memory. For version 2 the block is a PBExtraData protobuf:
     * applyGyroData copies its header fields into this object, and then its gyroData bytes are
     * returned. For version 3 the raw bytes are returned and the count is set to their length
     * divided by 56; for example, 5600 bytes give 100.
     */
    @Deprecated
    public ByteString syncParseVideoGyroData() {
        if (!hasVideoGyroData()) return null;
        int length = getInt("video_gyro_data_length");
        long position = getLong("video_gyro_data_position");

        ByteAccessor dataAccessor = null;
        try {
            if (sequentialReader != null) {
                dataAccessor = sequentialReader;
            } else {
                dataAccessor = openSource();
                dataAccessor.open("r");
            }

            // Unlike the thumbnail read, this changed-file check runs for both versions.
            if (isLocalFile() && isFileHasChanged()) {
                syncParse();
                length = getInt("video_gyro_data_length");
                position = getLong("video_gyro_data_position");
            }

            if (getExtraDataVersion() == 2) {
                Log.i("ARObjectDebug", "gyro data position:" + position + " gyro data length:" + length);
                byte[] gyroByteBuffer = Utils.readByte(dataAccessor, position, length);
                Log.i("ARObjectDebug", "read file size:" + dataAccessor.length() + " bufsize:" + gyroByteBuffer.length);
                PBExtraData pbExtraData = PBExtraData.ADAPTER.decode(gyroByteBuffer);
                applyGyroData(pbExtraData);
                return pbExtraData.gyrodata.gyroData;
            } else if (getExtraDataVersion() == 3) {
                Log.i("ARObjectDebug", "gyro data position:" + position + " gyro data length:" + length);
                byte[] gyroByteBuffer = Utils.readByte(dataAccessor, position, length);
                Log.i("ARObjectDebug", "read file size:" + dataAccessor.length() + " gyroByteBuffer:" + gyroByteBuffer.length);

                // Version 3 has no gyro header of its own. The time offset comes from the first
                // frame timestamp, and apply follows the calibrate mode.
                setVideoGyroTimeOffset(getFirstFrameTimestamp());
                setVideoGyroApply(getGyroCalibrateMode() != CALIBRATE_MODE_NO);
                setVideoGyroCount(gyroByteBuffer.length / 56);
                return ByteString.of(gyroByteBuffer);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dataAccessor != null && dataAccessor != sequentialReader) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Streaming variant. A version 2 protobuf is decoded in one piece and delivered in a single
     * callback with current equal to length. Any other version is read in segments of 100 * 56 *
     * 1024 = 5,734,400 bytes, and each segment goes to the callback with the running total. Errors
     * of any type are logged and end the read.
     */
    public void syncParseVideoGyroData(ParseVideoGyroDataCallback callback) {
        if (!hasVideoGyroData()) return;
        int length = getInt("video_gyro_data_length");
        long position = getLong("video_gyro_data_position");

        ByteAccessor dataAccessor = null;
        try {
            if (sequentialReader != null) {
                dataAccessor = sequentialReader;
            } else {
                dataAccessor = openSource();
                dataAccessor.open("r");
            }

            if (isLocalFile() && isFileHasChanged()) {
                syncParse();
                length = getInt("video_gyro_data_length");
                position = getLong("video_gyro_data_position");
            }

            if (getExtraDataVersion() == 2) {
                // the records are inside the protobuf, as in syncParseVideoGyroData()
                PBExtraData pbExtraData = PBExtraData.ADAPTER.decode(Utils.readByte(dataAccessor, position, length));
                applyGyroData(pbExtraData);
                if (null != callback) {
                    int size = pbExtraData.gyrodata.gyroData.size();
                    callback.result(pbExtraData.gyrodata.gyroData, size, size);
                }
                return;
            }
            setVideoGyroTimeOffset(getFirstFrameTimestamp());
            setVideoGyroApply(getGyroCalibrateMode() != CALIBRATE_MODE_NO);
            // Integer division, the same rule as the whole-block read, so the count does not
            // depend on how the data is split into segments.
            setVideoGyroCount(length / 56);

            // read the gyro data in segments and hand each one to the callback
            int segmentSize = 100 * 56 * 1024;
            // A full-size buffer is allocated up front. The check inside the loop replaces it with
            // an exact-size array for the final piece.
            byte[] buffer = new byte[segmentSize];
            int repeat = 0;
            int remaining = length;
            while (true) {
                repeat++;
                // The last piece is sized to what remains. For example, a 6,000,000-byte block
                // gives one 5,734,400-byte segment and then one of 265,600 bytes.
                if (remaining < segmentSize) {
                    buffer = new byte[remaining];
                }
                Log.d(TAG, "segment input gyro: repeat time = " + repeat);
                // The array readByte returns replaces buffer, and its length drives the remaining
                // and position updates below.
                buffer = Utils.readByte(dataAccessor, position, buffer.length);

                remaining -= buffer.length;
                position += buffer.length;
                // Stops when a non-null callback returns false, or when nothing remains. With a
                // null callback only the remaining check applies. current is length - remaining,
                // so the last call reports current equal to length.
                if (null != callback && !callback.result(ByteString.of(buffer), length - remaining, length) || remaining <= 0) break;
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()), e);
        } finally {
            if (dataAccessor != null && dataAccessor != sequentialReader) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    Log.e(TAG, String.valueOf(e.getMessage()), e);
                }
            }
        }
    }

    /**
     * Async wrapper around the deprecated whole-block read. The callback runs on the executor
     * thread and may receive null.
     */
    public void asyncParseVideoGyroData(final AsyncCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ByteString data = syncParseVideoGyroData();
                if (null != callback) {
                    callback.finish(data);
                }
            }
        });
    }

    /**
     * callback receives the gyro data segment by segment, doneCallback is called when reading ends
     */
    public void asyncParseVideoGyroData(final ARObject.ParseVideoGyroDataCallback callback, final AsyncParseCallback doneCallback) {
        // doneCallback runs after syncParseVideoGyroData returns, whether the read finished, was
        // stopped by the callback, or caught an error, because that method logs its errors instead
        // of throwing them.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncParseVideoGyroData(callback);
                if (null != doneCallback) {
                    doneCallback.onComplete();
                }
            }
        });
    }

    /**
     * Uses the same open, changed-file check and close pattern as the other block reads.
     * readExposureTimeData returns bytes only for FORMAT_ONE, so an AIR file gives null.
     */
    public ByteString syncParseExposureTimeData() {
        if (!hasExposureTimeData()) return null;

        ByteAccessor dataAccessor = null;
        try {
            if (sequentialReader != null) {
                dataAccessor = sequentialReader;
            } else {
                dataAccessor = openSource();
                dataAccessor.open("r");
            }

            // syncParse refreshes exposure_time_data_position and exposure_time_data_length before
            // readExposureTimeData reads them.
            if (isLocalFile() && isFileHasChanged()) {
                syncParse();
            }

            return readExposureTimeData(dataAccessor);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dataAccessor != null && dataAccessor != sequentialReader) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The result, possibly null, reaches the callback on the executor thread.
     */
    public void asyncParseExposureTimeData(final AsyncCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ByteString data = syncParseExposureTimeData();
                if (null != callback) {
                    callback.finish(data);
                }
            }
        });
    }

    /**
     * Reads the extended thumbnail block on demand. The read goes through either the shared
     * sequential reader or a private accessor that is closed afterwards.
     */
    public ByteString syncParseExtThumbnailData() {
        if (!hasExtThumbnailData()) return null;

        ByteAccessor dataAccessor = null;
        try {
            if (sequentialReader != null) {
                dataAccessor = sequentialReader;
            } else {
                dataAccessor = openSource();
                dataAccessor.open("r");
            }

            // A changed local file is parsed again first, so the stored position matches the
            // file's current layout.
            if (isLocalFile() && isFileHasChanged()) {
                syncParse();
            }

            return readExtThumbnailData(dataAccessor);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dataAccessor != null && dataAccessor != sequentialReader) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void asyncParseExtThumbnailData(final AsyncCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ByteString data = syncParseExtThumbnailData();
                if (null != callback) {
                    callback.finish(data);
                }
            }
        });
    }

    /**
     * Returns the time-lapse block bytes, or null when the block was never recorded, the version
     * is not FORMAT_ONE, or the read fails.
     */
    public ByteString syncParseTimeLapseData() {
        if (!hasTimeLapseData()) return null;

        ByteAccessor dataAccessor = null;
        try {
            if (sequentialReader != null) {
                dataAccessor = sequentialReader;
            } else {
                dataAccessor = openSource();
                dataAccessor.open("r");
            }

            // This re-parse has to come before readTimeLapseData, which reads its position and
            // length from this object's keys.
            if (isLocalFile() && isFileHasChanged()) {
                syncParse();
            }

            return readTimeLapseData(dataAccessor);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dataAccessor != null && dataAccessor != sequentialReader) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void asyncParseTimeLapseData(final AsyncCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ByteString data = syncParseTimeLapseData();
                if (null != callback) {
                    callback.finish(data);
                }
            }
        });
    }

    /**
     * GPS counterpart of the other block reads, with the same rules on null results and on closing
     * the accessor.
     */
    public ByteString syncParseGpsData() {
        if (!hasGpsData()) return null;

        ByteAccessor dataAccessor = null;
        try {
            if (sequentialReader != null) {
                dataAccessor = sequentialReader;
            } else {
                dataAccessor = openSource();
                dataAccessor.open("r");
            }

            // Keeps gps_data_position current when the file changed after this object was cached.
            if (isLocalFile() && isFileHasChanged()) {
                syncParse();
            }

            return readGpsData(dataAccessor);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dataAccessor != null && dataAccessor != sequentialReader) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void asyncParseGpsData(final AsyncCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ByteString data = syncParseGpsData();
                if (null != callback) {
                    callback.finish(data);
                }
            }
        });
    }

    /**
     * Reads the trailer again into this object's keys. readHeader only sets keys for what it
     * finds, so keys left by an earlier parse for blocks the file no longer has keep their old
     * values. Format and IO errors are printed and swallowed.
     */
    public void syncParse() {
        ByteAccessor dataAccessor = null;
        try {
            if (sequentialReader != null) {
                dataAccessor = sequentialReader;
            } else {
                dataAccessor = openSource();
                dataAccessor.open("r");
            }
            readHeader(dataAccessor, this);
        } catch (ExtraDataFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dataAccessor != null && dataAccessor != sequentialReader) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The callback always receives null. Callers read the parsed values from this object once it
     * has been called.
     */
    public void asyncParse(final AsyncCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncParse();
                if (null != callback) {
                    callback.finish(null);
                }
            }
        });
    }

    /**
     * Defaults to FORMAT_AIR, which only matters for a file without a trailer. Files that already
     * have one keep the version readHeader found.
     */
    public void commit() {
        commit(FORMAT_AIR);
    }

    /**
     * Locks on the class object, which is the same lock the static synchronized methods use, so
     * two commits never interleave with each other or with cache updates. Non-local and
     * non-writable sources are refused with a log line, and unknown versions are logged without
     * writing anything.
     */
    public void commit(int format) {
        synchronized (getClass()) {

            if (!isLocalFile()) {
                Log.e("error", "url:" + getString("url") + " can't commit!");
                return;
            }

            if (!isWritableFile()) {
                Log.e("error", "url:" + getString("url") + " can't commit!");
                return;
            }

            // Only a file without a trailer takes the requested format. Otherwise the
            // extra_data_version that readHeader found decides which writer runs.
            if (isFreshFile()) putInt("extra_data_version", format);

            if (getExtraDataVersion() == 2) {
                writeVersion2();
            } else if (getExtraDataVersion() == 3) {
                writeVersion3();
            } else {
                Log.e("error", "extra data version:" + getExtraDataVersion() + " can't commit!");
            }
        }

    }

    /**
     * Object returned for a null url or a missing file. Its URL url_type makes isWritableFile
     * false, so commit refuses it, and it is never put in the cache.
     */
    private static ARObject createEmpty() {
        ARObject object = new ARObject();
        object.putInt("url_type", DataSourceFactory.DataSourceType.URL.getValue());
        object.setFileLastModifiedTime(-1);
        return object;
    }

    /**
     * Local paths need no Context. An asset url passed here reaches openAsset with a null Context
     * and gets null back, unless it is already cached.
     */
    public static ARObject create(String filePath) {
        return create(null, filePath);
    }

    /**
     * Dispatches on the url prefix, case-insensitively: http goes to openUrl, asset goes to
     * openAsset, and anything else goes to openFile. A null url returns a new, uncached empty
     * object.
     */
    public static synchronized ARObject create(Context context, String url) {
        if (url == null) {
            return createEmpty();
        }
        if(url.toLowerCase().startsWith("http")) {
            return openUrl(url);
        } else if(url.toLowerCase().startsWith("asset")) {
            return openAsset(context, url);
        }

        return openFile(new File(url));
    }

    /**
     * A cached object for the Uri string is returned even with a null Context. Otherwise the Uri
     * is opened once to parse the trailer and then closed. The object is cached only when
     * readHeader completes, but it is returned either way.
     */
    public static synchronized ARObject create(Context context, Uri uri) {
        if (uri != null && cache.get(uri.toString()) != null) {
            return cache.get(uri.toString());
        }

        if (context == null || uri == null) {
            return null;
        }

        ARObject object = new ARObject();
        object.sourceUrl = uri.toString();

        ByteAccessor dataAccessor = null;
        try {
            dataAccessor = DataSourceFactory.create(context, uri.toString(), DataSourceFactory.DataSourceType.URI);
            dataAccessor.open("r");
            object.putString("url", uri.toString());
            object.putInt("url_type", DataSourceFactory.DataSourceType.URI.getValue());

            object.contextRef = new WeakReference<>(context);

            // -1 records that no file time was taken for this source.
            object.setFileLastModifiedTime(-1);
            readHeader(dataAccessor, object);
            cache.put(uri.toString(), object);
        } catch (ExtraDataFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dataAccessor != null) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return object;
    }

    /**
     * Removes the first cache entry whose value is this exact instance, compared by identity. An
     * object that was never cached leaves the map unchanged.
     */
    public static synchronized void destroy(ARObject object) {
        Iterator<Map.Entry<String, ARObject>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() == object) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Nothing is read for http sources here. The object only records its url and type and is
     * cached, so has_data and the block keys stay unset until something parses it. An empty url
     * gives null.
     */
    private static ARObject openUrl(String url) {
        if(TextUtils.isEmpty(url)) {
            return null;
        }
        if(cache.get(url) != null) {
            return cache.get(url);
        }
        ARObject object = new ARObject();
        object.sourceUrl = url;
        object.putString("url", url);
        object.putInt("url_type", DataSourceFactory.DataSourceType.URL.getValue());
        object.setFileLastModifiedTime(-1);
        cache.put(url, object);
        return object;
    }

    /**
     * Returns the cached object while the file's last-modified time matches the time stored when
     * it was parsed. A different time drops the entry and parses the file into a new object.
     */
    private static ARObject openFile(File file) {
        if(file == null || !file.exists()) {
            // 如果缓存里有对象的话，返回老的
            return cache.get(file.getAbsolutePath()) != null ? cache.get(file.getAbsolutePath()) : createEmpty();
        }

        if(cache.get(file.getAbsolutePath()) != null) {
            if(file.lastModified() == cache.get(file.getAbsolutePath()).getFileLastModifiedTime()) { // 如果最后更新时间相同，读缓存
                return cache.get(file.getAbsolutePath());
            } else { // 更新时间不同，清楚缓存
                cache.remove(file.getAbsolutePath());
            }
        }

        ARObject object = new ARObject();
        object.sourceUrl = file.getAbsolutePath();

        ByteAccessor dataAccessor = null;
        try {
            dataAccessor = DataSourceFactory.create(null, file.getAbsolutePath(), DataSourceFactory.DataSourceType.FILE);
            dataAccessor.open("r");
            object.putString("url", file.getAbsolutePath());
            object.putInt("url_type", DataSourceFactory.DataSourceType.FILE.getValue());
            // Stored so that the cache check above and isFileHasChanged can detect later changes
            // to the file.
            object.setFileLastModifiedTime(file.lastModified());
            Log.i("ARObjectDebug", "lastModifiedTime:" + file.lastModified());
            readHeader(dataAccessor, object);
            // Cached only after readHeader succeeds. A file that fails to parse is returned
            // uncached and is parsed again on the next create.
            cache.put(file.getAbsolutePath(), object);
        } catch (ExtraDataFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dataAccessor != null) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return object;
    }

    /**
     * The cache lookup comes before the null checks, so a cached asset is returned even without a
     * Context. A newly parsed object keeps a weak reference to the Context for later reads through
     * openSource.
     */
    private static ARObject openAsset(Context context, String url) {
        if (cache.get(url) != null) {
            return cache.get(url);
        }

        if (context == null || url == null) {
            return null;
        }

        ARObject object = new ARObject();
        object.sourceUrl = url;

        ByteAccessor dataAccessor = null;
        try {
            dataAccessor = DataSourceFactory.create(context, url, DataSourceFactory.DataSourceType.ASSERT);
            dataAccessor.open("r");
            object.putString("url", url);
            object.putInt("url_type", DataSourceFactory.DataSourceType.ASSERT.getValue());

            object.contextRef = new WeakReference<>(context);

            object.setFileLastModifiedTime(-1);
            readHeader(dataAccessor, object);
            cache.put(url, object);
        } catch (ExtraDataFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dataAccessor != null) {
                try {
                    dataAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return object;
    }

    /**
     * Parses the trailer backwards from the end of the source into object's keys and returns that
     * same object. readUuid1Offset decides where the extra data ends, and the version is read just
     * before that point. Both formats then step back over a fixed 40-byte tail (32 + 4 + 4) before
     * their own content. Unsupported versions and bad JSON lengths throw ExtraDataFormatException.
     */
    private static synchronized ARObject readHeader(ByteAccessor raf, ARObject object) throws ExtraDataFormatException, IOException {
        String url = object.getString("url");
        Log.i(TAG, "read from file,object:" + object.toString() + ";url:" + url);

        long fileLength = raf.length();

        int uuid1offset = ExtraDataLayout.readUuid1Offset(raf, fileLength);
        // A negative offset means there is no trailer. has_data false then tells isFreshFile, and
        // through it commit, that the file has none yet.
        if (uuid1offset < 0) {
            object.putBoolean("has_data", false);
            Log.i(TAG, "read failed,uuid1offset < 0");
            return object;
        }
        long fileEndPosition = fileLength;
        // A positive offset moves the end of the extra data that far before the end of the file.
        // Bytes after that point are not parsed.
        if (uuid1offset > 0) {
            fileEndPosition = fileLength - uuid1offset;
        }
        object.putBoolean("has_data", true);

        int version = ExtraDataLayout.readVersion(raf, fileEndPosition);

        long readDataPosition = fileEndPosition;
        readDataPosition -= 32;
        readDataPosition -= 4;
        readDataPosition -= 4;
        if(version == FORMAT_AIR) {
            Log.i(TAG, "read AIR Version");
            object.putInt("extra_data_version", FORMAT_AIR);

            int jsonLength = ExtraDataLayout.readJsonLength(raf, fileEndPosition);
            // Rejects a JSON length that is negative or larger than the space in front of the
            // fixed tail. For example, a fileEndPosition of 1000 leaves at most 960 bytes.
            if (jsonLength < 0 || jsonLength > readDataPosition) {
                throw new ExtraDataFormatException("invalid json length:" + jsonLength);
            }
            long jsonPosition = ExtraDataLayout.getJsonPosition(fileEndPosition, jsonLength);
            String jsonStr = Utils.readString(raf, jsonPosition, jsonLength);
            parseJsonInfo(object, jsonStr);

            // Steps back over the JSON to where an optional gyro block would end. A negative uuid2
            // offset means there is none, and parsing stops with only the JSON values set.
            readDataPosition -= jsonLength;
            int uuid2offset = ExtraDataLayout.readUuid2Offset(raf, readDataPosition);
            if (uuid2offset < 0) return object;
            if (uuid2offset > 0) {
                readDataPosition -= uuid2offset;
                Log.e(TAG, "uuid2 offset 不为0!!");
            }
            // The block in front of the JSON is the protobuf gyro data. putVideoGyroInfo records
            // it only if both its length and its position are positive.
            int data2Length = ExtraDataLayout.readData2Length(raf, readDataPosition);
            long data2Position = ExtraDataLayout.getData2Position(readDataPosition, data2Length);
            Log.i("ARObjectDebug", "read ok uuid2offset:" + uuid2offset + " uuid2EndPosition:" + readDataPosition + " data2Length:" + data2Length + " data2Position:" + data2Position);
            putVideoGyroInfo(object, data2Length, data2Position);

        } else if (version == FORMAT_ONE) {
            Log.i(TAG, "read ONE version");
            object.putInt("extra_data_version", FORMAT_ONE);

            // total_size counts every byte of the ONE trailer, its blocks and its fixed tail.
            // fileEndPosition - total_size is where the trailer starts, and it is where the write
            // paths truncate.
            int total_size = ExtraDataLayout.readTotalSize(raf, fileEndPosition);
            object.putInt("total_size", total_size);
            Log.i("ARObjectDebug", "Total size:" + total_size + ";fileEndPosition:" + fileEndPosition + ";fileLength:" + fileLength);

            long finishPosition = fileEndPosition - total_size;
            // The ONE format adds 32 bytes of padding in front of the fixed tail, so the last
            // block ends 72 bytes before fileEndPosition.
            readDataPosition -= 32;

            // walk the blocks backwards, each one ends with format(1), type(1) and size(4)
            int loopTime = 50;
            // The walk stops at the trailer's start or after 50 blocks, whichever comes first, so
            // an inconsistent chain cannot keep it looping.
            while (finishPosition < readDataPosition && --loopTime >= 0) {
                Log.i("while", "loop time = " + loopTime + ", finishPosition:" + finishPosition + " " + "readDataPosition:" + readDataPosition + ";obj:" + object.toString());

                readDataPosition -= 4;
                readDataPosition -= 1;
                readDataPosition -= 1;
                // Each block is its data followed by a 6-byte footer: a format byte, a type byte
                // and a 4-byte size. Reading the footer gives the size needed to jump back over
                // the data.
                byte[] buf = Utils.readByte(raf, readDataPosition, 6);

                int formatN = Utils.toInteger(buf, 0, 1);
                int typeN = Utils.toInteger(buf, 1, 1);
                int sizeN = Utils.toInteger(buf, 2, 4);
                // A size that is negative, or that would reach past the trailer's start (or past 0
                // when that start is negative), ends the walk. The blocks found up to that point
                // are kept.
                if (sizeN < 0 || sizeN > readDataPosition - Math.max(finishPosition, 0)) {
                    Log.e(TAG, "invalid block size:" + sizeN + " typeN:" + typeN);
                    break;
                }
                // Every branch steps back over the data first, so the put helpers receive the
                // position where the data starts.
                switch (typeN) {
                    case TYPE_META_DATA:
                        Log.i(TAG, "find metadata");
                        readDataPosition -= sizeN;
                        readExtraMetadata(raf, object, sizeN, readDataPosition);
                        break;
                    case TYPE_THUMBNAIL_DATA:
                        Log.i(TAG, "find thumbnail");
                        readDataPosition -= sizeN;
                        putThumbnailInfo(object, sizeN, readDataPosition);
                        break;
                    case TYPE_GYRO_DATA:
                        Log.i(TAG, "find gyro data");
                        readDataPosition -= sizeN;
                        putVideoGyroInfo(object, sizeN, readDataPosition);
                        break;
                    case TYPE_EXPOSURE_TIME_DATA:
                        Log.i(TAG, "find exposure time");
                        readDataPosition -= sizeN;
                        putExposureTimeInfo(object, sizeN, readDataPosition);
                        break;
                    case TYPE_EXT_THUMBNAIL_DATA:
                        Log.i(TAG, "find ext thumbnail data");
                        readDataPosition -= sizeN;
                        putExtThumbnailInfo(object, sizeN, readDataPosition);
                        break;
                    case TYPE_TIME_LAPSE_DATA:
                        Log.i(TAG, "find time lapse data");
                        readDataPosition -= sizeN;
                        putTimeLapseInfo(object, sizeN, readDataPosition);
                        break;
                    case TYPE_GPS_DATA:
                        Log.i(TAG, "find gps data");
                        readDataPosition -= sizeN;
                        putGpsInfo(object, sizeN, readDataPosition);
                        break;
                    // Unknown types are skipped by their size, so block kinds this code does not
                    // know do not stop the walk.
                    default:
                        Log.i(TAG, "find unsupported data");
                        readDataPosition -= sizeN;
                        break;
                }
                Log.i("ARObjectDebug", "sizeN:" + sizeN + " typeN:" + typeN + " formatN:" + formatN);
            }
        } else {
            // Callers such as syncParse and the create factories catch this exception and print
            // it.
            throw new ExtraDataFormatException("unsupport extra data version:" + version + " to decode!!");
        }
        return object;
    }

    /**
     * Records the gyro block only when both length and position are positive. A zero-length block
     * leaves has_video_gyro_data with whatever value it had.
     */
    private static void putVideoGyroInfo(ARObject object, int length, long position) {
        if (length > 0 && position > 0) {
            object.putBoolean("has_video_gyro_data", true);
            object.putInt("video_gyro_data_length", length);
            object.putLong("video_gyro_data_position", position);
        }
    }

    /**
     * Unlike the gyro and thumbnail helpers, this one records the block with no check on length or
     * position.
     */
    private static void putTimeLapseInfo(ARObject object, int length, long position) {
        object.putBoolean("has_time_lapse_data", true);
        object.putInt("time_lapse_data_length", length);
        object.putLong("time_lapse_data_position", position);
    }

    /**
     * Reads through the accessor the caller passes in and never closes it. Any version other than
     * FORMAT_ONE, or an IOException, gives null.
     */
    private ByteString readTimeLapseData(ByteAccessor raf) {
        if (!hasTimeLapseData()) return null;
        int length = getInt("time_lapse_data_length");
        long position = getLong("time_lapse_data_position");
        try {
            if (getExtraDataVersion() == FORMAT_ONE) {
                Log.i(TAG, "time lapse data position:" + position + " time lapse data length:" + length);
                byte[] timeLapseByteBuffer = Utils.readByte(raf, position, length);
                Log.i(TAG, "read file size:" + raf.length() + " timeLapseByteBuffer:" + timeLapseByteBuffer.length);
                return ByteString.of(timeLapseByteBuffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Records the exposure block's place unconditionally, which is enough for hasExposureTimeData
     * to report true.
     */
    private static void putExposureTimeInfo(ARObject object, int length, long position) {
        object.putBoolean("has_exposure_time_data", true);
        object.putInt("exposure_time_data_length", length);
        object.putLong("exposure_time_data_position", position);
    }

    /**
     * Same shape as readTimeLapseData. The caller owns the accessor and has already refreshed the
     * keys when the file changed.
     */
    private ByteString readExposureTimeData(ByteAccessor raf) {
        if (!hasExposureTimeData()) return null;
        int length = getInt("exposure_time_data_length");
        long position = getLong("exposure_time_data_position");
        try {
            if (getExtraDataVersion() == FORMAT_ONE) {
                Log.d(TAG, "exposure time data position:" + position + " exposure time data length:" + length);
                byte[] exposureTimeByteBuffer = Utils.readByte(raf, position, length);
                Log.d(TAG, "read file size:" + raf.length() + " exposureTimeByteBuffer:" + exposureTimeByteBuffer.length);
                return ByteString.of(exposureTimeByteBuffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called from readHeader's walk with the start position of the data, after the walk has
     * stepped back over the block.
     */
    private static void putExtThumbnailInfo(ARObject object, int length, long position) {
        object.putBoolean("has_ext_thumbnail_data", true);
        object.putInt("ext_thumbnail_data_length", length);
        object.putLong("ext_thumbnail_data_position", position);
    }

    /**
     * Returns a copy of the bytes wrapped as a ByteString. Nothing is kept on this object, so
     * every call reads the file again.
     */
    private ByteString readExtThumbnailData(ByteAccessor raf) {
        if (!hasExtThumbnailData()) return null;
        int length = getInt("ext_thumbnail_data_length");
        long position = getLong("ext_thumbnail_data_position");
        try {
            if (getExtraDataVersion() == FORMAT_ONE) {
                Log.i("ARObjectDebug", "ext thumbnail data position:" + position + " ext thumbnail data length:" + length);
                byte[] extThumbnailByteBuffer = Utils.readByte(raf, position, length);
                Log.i("ARObjectDebug", "read file size:" + raf.length() + " extThumbnailByteBuffer:" + extThumbnailByteBuffer.length);
                return ByteString.of(extThumbnailByteBuffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Like the other recording helpers, this one overwrites any earlier values, so the last GPS
     * block met in the walk is the one kept.
     */
    private static void putGpsInfo(ARObject object, int length, long position) {
        object.putBoolean("has_gps_data", true);
        object.putInt("gps_data_length", length);
        object.putLong("gps_data_position", position);
    }

    /**
     * Reads gps_data_length bytes at gps_data_position. A FORMAT_AIR object returns null even when
     * the keys are set.
     */
    private ByteString readGpsData(ByteAccessor raf) {
        if (!hasGpsData()) return null;
        int length = getInt("gps_data_length");
        long position = getLong("gps_data_position");
        try {
            if (getExtraDataVersion() == FORMAT_ONE) {
                Log.i(TAG, "gps data position:" + position + " gps data length:" + length);
                byte[] gpsByteBuffer = Utils.readByte(raf, position, length);
                Log.i(TAG, "read file size:" + raf.length() + " gpsByteBuffer:" + gpsByteBuffer.length);
                return ByteString.of(gpsByteBuffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Like putVideoGyroInfo, this requires a positive length and position before it marks the
     * thumbnail as present.
     */
    private static void putThumbnailInfo(ARObject object, int length, long position) {
        if (length > 0 && position > 0) {
            object.putBoolean("has_thumbnail_data", true);
            object.putInt("video_thumbnail_length", length);
            object.putLong("video_thumbnail_position", position);
        }
    }

    /**
     * Maps the AIR-format JSON onto this object's setters. The presence flag is set before
     * parsing, so it is true even if the JSON cannot be read. Any exception is printed, and only
     * the fields set before it are kept.
     */
    private static void parseJsonInfo(ARObject obj, String content) {
        Log.i(TAG, "Json:" + content);
        try {
            obj.putBoolean("has_has_extra_meta_data", true);
            Gson gson = new Gson();
            Data data = gson.fromJson(content, new TypeToken<Data>() {
            }.getType());
            obj.setVersion(data.version);
            obj.setFileType(data.fileType);
            if (data.info != null) {
                obj.setOrientation(data.info.orientation);
                obj.setSerialNumber(data.info.serialNumber);
                obj.setCreationTime(data.info.creationTime);
                obj.setExportTime(data.info.exportTime);
                obj.setIp(data.info.ip);
                obj.setCameraType(data.info.cameraType);
                obj.setFWVersion(data.info.fwVersion);
                obj.setMediaOffset(data.info.mediaOffset);
                obj.setGps(data.info.gps);
                obj.setGyro(data.info.gyro);
            }
            if (data.extraData != null) {
                obj.setFilter(data.extraData.filter);
                obj.setBeFilter(data.extraData.beFilter);
                obj.setRmPurple(data.extraData.rmPurple);
                obj.setEuler(data.extraData.euler);
                // Must run after setVersion above, because setGyroEnabled picks either the base
                // flag or the calibrate mode depending on getVersion().
                obj.setGyroEnabled(data.extraData.gyroEnabled);
                obj.setEulerEnabled(data.extraData.eulerEnabled);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records where the metadata block lies, so writeVersion3 can size the old tail it cuts, then
     * decodes the block as an ExtraMetadata protobuf and copies its fields.
     */
    private static void readExtraMetadata(ByteAccessor raf, ARObject obj, int metadataLength, long metadataPosition) throws IOException {
        byte[] bytes = Utils.readByte(raf, metadataPosition, metadataLength);
        obj.putBoolean("has_has_extra_meta_data", true);
        obj.putInt("extra_meta_data_length", metadataLength);
        obj.putLong("extra_meta_data_position", metadataPosition);
        ExtraMetadata metadata = ExtraMetadata.ADAPTER.decode(bytes);
        ARObject.readFromExtraMetadata(metadata, obj);
    }

    /**
     * Copies each field that is present in the message onto obj. Fields that are null in the
     * message leave obj's current value untouched, so decoding over an existing object merges the
     * two instead of replacing one with the other. The deprecated write helpers use it to merge
     * caller-supplied metadata.
     */
    public static synchronized void readFromExtraMetadata(ExtraMetadata extraMetadata, ARObject obj) {
        obj.putBoolean("has_has_extra_meta_data", true);
        if (extraMetadata.camera_type != null)
            obj.setCameraType(extraMetadata.camera_type);
        if (extraMetadata.creation_time != null)
            obj.setCreationTime(extraMetadata.creation_time);
        if (extraMetadata.dimension != null
                && extraMetadata.dimension.x != null
                && extraMetadata.dimension.y != null)
            obj.setDimension(extraMetadata.dimension.x, extraMetadata.dimension.y);
        if (extraMetadata.export_time != null)
            obj.setExportTime(extraMetadata.export_time);
        if (extraMetadata.file_size != null)
            obj.setFileSize(extraMetadata.file_size);
        if (extraMetadata.file_type != null)
            obj.setFileType(extraMetadata.file_type);
        // setFirstFrameTimestamp also moves the video gyro time offset.
        if (extraMetadata.first_frame_timestamp != null)
            obj.setFirstFrameTimestamp(extraMetadata.first_frame_timestamp);
        if (extraMetadata.frame_rate != null)
            obj.setFrameRate(extraMetadata.frame_rate);
        if (extraMetadata.fw_version != null)
            obj.setFWVersion(extraMetadata.fw_version);
        if (extraMetadata.gamma_mode != null)
            obj.setGammaMode(extraMetadata.gamma_mode);
        if (extraMetadata.gps != null)
            obj.setGps(Gps.create(extraMetadata.gps));
        // The gyro bytes are decoded with a type chosen from the message's camera_type by
        // parseGyroType. A null camera type gives AIR.
        if (extraMetadata.gyro != null)
            obj.setGyro(Gyro.create(extraMetadata.gyro, parseGyroType(extraMetadata.camera_type)));
        if (extraMetadata.hdr_identifier != null)
            obj.setHDRIdentifier(extraMetadata.hdr_identifier);
        // Protobuf enums are stored as their int values, and bundleToExtraMetadata turns them back
        // with fromValue.
        if (extraMetadata.hdr_state != null)
            obj.setHDRState(extraMetadata.hdr_state.getValue());
        if (extraMetadata.image_translate != null
                && extraMetadata.image_translate.x != null
                && extraMetadata.image_translate.y != null)
            obj.setImageTranslate(extraMetadata.image_translate.x, extraMetadata.image_translate.y);
        if (extraMetadata.ip != null)
            obj.setIp(extraMetadata.ip);
        if (extraMetadata.offset != null)
            obj.setMediaOffset(extraMetadata.offset);
        if (extraMetadata.orientation != null)
            obj.setOrientation(Orientation.create(extraMetadata.orientation));
        if (extraMetadata.original_offset != null)
            obj.setOriginalOffset(extraMetadata.original_offset);
        // Each user option is copied separately, so a message carrying only some of them changes
        // only those settings.
        if (extraMetadata.user_options != null) {
            if (extraMetadata.user_options.filter != null)
                obj.setFilter(extraMetadata.user_options.filter);
            if (extraMetadata.user_options.befilter != null)
                obj.setBeFilter(extraMetadata.user_options.befilter);
            if (extraMetadata.user_options.euler != null)
                obj.setEuler(Euler.create(extraMetadata.user_options.euler));
            if (extraMetadata.user_options.rm_purple != null)
                obj.setRmPurple(extraMetadata.user_options.rm_purple);
            if (extraMetadata.user_options.gyro_calibrate_mode != null)
                obj.setGyroCalibrateMode(extraMetadata.user_options.gyro_calibrate_mode);
            if (extraMetadata.user_options.euler_enable != null)
                obj.setEulerEnabled(extraMetadata.user_options.euler_enable);
            if (extraMetadata.user_options.logo_type != null)
                obj.setLogoType(extraMetadata.user_options.logo_type.getValue());
            if (extraMetadata.user_options.adjustFilters != null)
                obj.setAdjustFilters(extraMetadata.user_options.adjustFilters);
            if (extraMetadata.user_options.lut_filter != null)
                obj.setLutFilter(extraMetadata.user_options.lut_filter);
            if (extraMetadata.user_options.offset_convert_states != null)
                obj.setOffsetConvertStates(extraMetadata.user_options.offset_convert_states);
        }
        if (extraMetadata.serial_number != null)
            obj.setSerialNumber(extraMetadata.serial_number);
        if (extraMetadata.total_time != null)
            obj.setTotalTime(extraMetadata.total_time);
        if (extraMetadata.trigger_source != null)
            obj.setTriggerSource(extraMetadata.trigger_source.getValue());
        // The index and the timestamp are independent, so either one can be present without the
        // other.
        if (extraMetadata.thumbnail_gyro_index != null) {
            if (extraMetadata.thumbnail_gyro_index.index != null)
                obj.setThumbGyroIndex(extraMetadata.thumbnail_gyro_index.index);
            if (extraMetadata.thumbnail_gyro_index.timestamp != null)
                obj.setThumbGyroTimestamp(extraMetadata.thumbnail_gyro_index.timestamp);
        }
        if (extraMetadata.rolling_shutter_time != null)
            obj.setRollShutterTime(extraMetadata.rolling_shutter_time);
        // Group type, index and identify are applied only when each is present.
        if (extraMetadata.file_group_info != null) {
            if (extraMetadata.file_group_info.type != null) {
                obj.setSubMediaType(extraMetadata.file_group_info.type.getValue());
            }
            if (extraMetadata.file_group_info.index != null) {
                obj.setFileGroupIndex(extraMetadata.file_group_info.index);
            }
            if (extraMetadata.file_group_info.identify != null) {
                obj.setFileGroupIdentify(extraMetadata.file_group_info.identify);
            }
        }
        if (extraMetadata.window_crop_info != null)
            obj.setWindowCropInfo(extraMetadata.window_crop_info);
        if (extraMetadata.gyro_timestamp != null)
            obj.setGyroTimestamp(extraMetadata.gyro_timestamp);
        if (extraMetadata.is_has_gyro_timestamp != null)
            obj.setIsHasGyroTimestamp(extraMetadata.is_has_gyro_timestamp);
        if (extraMetadata.timelapse_interval != null)
            obj.setTimelapseInterval(extraMetadata.timelapse_interval);
        if (extraMetadata.gyro_calib != null)
            obj.setGyroCalibrate(extraMetadata.gyro_calib);
        if (extraMetadata.evo_status_mode != null)
            obj.setEVOStatusMode(extraMetadata.evo_status_mode);
        if (extraMetadata.evo_status_id != null)
            obj.setEVOStatusId(extraMetadata.evo_status_id);
        if (extraMetadata.original_offset_3d != null)
            obj.setOriginalOffset3D(extraMetadata.original_offset_3d);
        if (extraMetadata.gps_sources != null)
            obj.setGpsSource(extraMetadata.gps_sources);
        if (extraMetadata.first_gps_timestamp != null)
            obj.setFirstGpsTimestamp(extraMetadata.first_gps_timestamp);
    }

    /**
     * Copies the time offset, apply flag, count and type from the protobuf gyro header.
     * setVideoGyroApply takes effect only when getVersion() is 2.
     */
    private void applyGyroData(PBExtraData pbExtraData) {
        Log.i(TAG, "pbExtraData:" + pbExtraData.gyrodata.toString());
        setVideoGyroTimeOffset(pbExtraData.gyrodata.timeoffset);
        setVideoGyroApply(pbExtraData.gyrodata.isApply);
        setVideoGyroCount(pbExtraData.gyrodata.count);
        setVideoGyroDataType(pbExtraData.gyrodata.type.getValue());
    }

    /**
     * Reverse of applyGyroData: packs the held gyro header values and gyro bytes into a
     * PBExtraData message for writeVersion2.
     */
    private static byte[] encodeGyroData(ARObject object) {
        PBGyroData pbGyroData = new PBGyroData.Builder()
                .timeoffset(object.getVideoGyroTimeOffset())
                .isApply(object.isVideoGyroApply())
                .count(object.getVideoGyroCount())
                .type(PBGyroDataType.fromValue(object.getVideoGyroDataType()))
                .gyroData(object.getVideoGyroData())
                .build();
        PBExtraData pbExtraData = new PBExtraData(pbGyroData);
        byte[] gyroDataBuf = PBExtraData.ADAPTER.encode(pbExtraData);
        return gyroDataBuf;
    }

    /**
     * Builds the AIR JSON from the object's current values, using the same field set that
     * parseJsonInfo reads back. ONE-only values such as dimension and frame rate are not part of
     * it.
     */
    private static String toJson(ARObject object) {
        Gson gson = new Gson();
        Data data = new Data();
        data.version = object.getVersion();
        data.fileType = object.getFileType();
        data.info = new Data.Info();
        data.info.orientation = object.getOrientation();
        data.info.serialNumber = object.getSerialNumber();
        data.info.creationTime = object.getCreationTime();
        data.info.exportTime = object.getExportTime();
        data.info.ip = object.getIp();
        data.info.cameraType = object.getCameraType();
        data.info.fwVersion = object.getFWVersion();
        data.info.mediaOffset = object.getMediaOffset();
        data.info.gps = object.getGps();
        data.info.gyro = object.getGyro();
        data.extraData = new Data.ExtraData();
        data.extraData.filter = object.getFilter();
        data.extraData.beFilter = object.getBeFilter();
        data.extraData.rmPurple = object.isRmPurple();
        data.extraData.euler = object.getEuler();
        data.extraData.gyroEnabled = object.isGyroEnabled();
        data.extraData.eulerEnabled = object.isEulerEnabled();
        return gson.toJson(data);
    }

    /**
     * Builds the ExtraMetadata message for the ONE trailer, the counterpart of
     * readFromExtraMetadata. user_options and file_group_info are always built, while dimension
     * and image_translate stay null when the object holds no array for them.
     */
    public static synchronized ExtraMetadata bundleToExtraMetadata(ARObject obj) {

        ExtraMetadata.Vector2 dimension = null;
        int[] dimensionRaw = obj.getDimension();
        // Uses index 0 as x and index 1 as y, the same order that setDimension receives in
        // readFromExtraMetadata.
        if (dimensionRaw != null)
            dimension = new ExtraMetadata.Vector2.Builder()
                    .x(dimensionRaw[0])
                    .y(dimensionRaw[1])
                    .build();

        ExtraMetadata.Vector2 image_translate = null;
        int[] image_translate_raw = obj.getImageTranslate();
        if (image_translate_raw != null)
            image_translate = new ExtraMetadata.Vector2.Builder()
                    .x(image_translate_raw[0])
                    .y(image_translate_raw[1])
                    .build();

        ExtraMetadata.ExtraUserOptions user_options = new ExtraMetadata.ExtraUserOptions.Builder()
                .filter(obj.getFilter())
                .befilter(obj.getBeFilter())
                .euler(obj.getEuler() != null ? obj.getEuler().toByteString() : null)
                .rm_purple(obj.isRmPurple())
                .gyro_calibrate_mode(obj.getGyroCalibrateMode())
                .euler_enable(obj.isEulerEnabled())
                .logo_type(ExtraMetadata.ExtraUserOptions.LogoType.fromValue(obj.getLogoType()))
                .adjustFilters(obj.getAdjustFilters())
                .lut_filter(obj.getLutFilter())
                .offset_convert_states(obj.getOffsetConvertStates())
                .build();

        ExtraMetadata.FileGroupInfo file_group_info = new ExtraMetadata.FileGroupInfo.Builder()
                .type(ExtraMetadata.SubMediaType.fromValue(obj.getSubMediaType()))
                .index(obj.getFileGroupIndex())
                .identify(obj.getFileGroupIdentify())
                .build();

        ExtraMetadata metadata = new ExtraMetadata.Builder()
                .camera_type(obj.getCameraType())
                .creation_time(obj.getCreationTime())
                .dimension(dimension)
                .export_time(obj.getExportTime())
                .file_size(obj.getFileSize())
                .file_type(obj.getFileType())
                .first_frame_timestamp(obj.getFirstFrameTimestamp())
                .frame_rate(obj.getFrameRate())
                .fw_version(obj.getFWVersion())
                .gamma_mode(obj.getGammaMode())
                .gps(obj.getGps() != null ? obj.getGps().toByteString() : null)
                .gyro(obj.getGyro() != null ? obj.getGyro().toByteString() : null)
                .hdr_identifier(obj.getHDRIdentifier())
                .hdr_state(ExtraMetadata.HDR_STATE.fromValue(obj.getHDRState()))
                .image_translate(image_translate)
                .ip(obj.getIp())
                .offset(obj.getMediaOffset())
                .orientation(obj.getOrientation() != null ? obj.getOrientation().toByteString() : null)
                .original_offset(obj.getOriginalOffset())
                .user_options(user_options)
                .serial_number(obj.getSerialNumber())
                .total_time(obj.getTotalTime())
                .trigger_source(ExtraMetadata.TriggerSource.fromValue(obj.getTriggerSource()))
                .rolling_shutter_time(obj.getRollingShutterTime())
                .file_group_info(file_group_info)
                .window_crop_info(obj.getWindowCropInfo())
                .gyro_timestamp(obj.getGyroTimestamp())
                .is_has_gyro_timestamp(obj.getIsHasGyroTimestamp())
                .timelapse_interval(obj.getTimelapseInterval())
                .gyro_calib(obj.getGyroCalibrate())
                .evo_status_mode(obj.getEVOStatusMode())
                .evo_status_id(obj.getEVOStatusId())
                .original_offset_3d(obj.getOriginalOffset3D())
                .gps_sources(obj.getGpsSource())
                .first_gps_timestamp(obj.getFirstGpsTimestamp())
                .build();

        return metadata;
    }

    /**
     * Matching is case-insensitive and checks one2 before one, because any string containing one2
     * also contains one. For example, a camera type containing One2 gives ONEX. Anything else,
     * including null, gives AIR.
     */
    private static Gyro.GyroType parseGyroType(String camera_type) {
        if (camera_type == null) return Gyro.GyroType.AIR;
        if (camera_type.toLowerCase().contains("one2")) return Gyro.GyroType.ONEX;
        else if (camera_type.toLowerCase().contains("one")) return Gyro.GyroType.ONE;
        return Gyro.GyroType.AIR;
    }

    /**
     * Appends the extra data block found at the end of "from" to the end of "to".
     */
    public synchronized static void copy(String from,String to) throws IOException {
        // Both sides go through openReader, so each path picks its accessor type from its prefix.
        ByteAccessor fromAccessor = openReader(from);
        ByteAccessor toAccessor = openReader(to);
        try {
            fromAccessor.open("r");
            toAccessor.open("rw");
            long fileEndPosition = fromAccessor.length();
            // The total_size read from the end of the source says how many trailing bytes to copy.
            // The loop copies them in 5 MB chunks, starting at fileEndPosition - totalSize.
            long totalSize = ExtraDataLayout.readTotalSize(fromAccessor,fileEndPosition);
            int bufferSize = 1024 * 1024 * 5;
            byte[] buffer = new byte[bufferSize];
            long count = totalSize;
            do {
                // Each pass seeks to the next unread byte, worked out from what is left. For
                // example, with a totalSize of 6,291,456, reading starts at end - 6,291,456, then
                // continues at end - 1,048,576 with a 1,048,576-byte buffer.
                fromAccessor.seek(fileEndPosition - count);
                // Always appends at the current end of the target.
                toAccessor.seek(toAccessor.length());
                if(count < bufferSize) buffer = new byte[(int) count];
                fromAccessor.readFully(buffer);
                toAccessor.write(buffer);
                count -= bufferSize;
            } while (count > 0);
        } finally {
            // The nested finally closes the target even when closing the source throws.
            try {
                fromAccessor.close();
            } finally {
                toAccessor.close();
            }
        }
    }

    /**
     * Replaces the extra data at the end of a file with the given blocks in the ONE format.
     *
     * @param from file path
     * @param extraMetadata encoded ExtraMetadata
     * @param gyroFilePath path of a file holding the gyro data
     * @param thumbnail thumbnail data
     * @param exposureTimeDataStream exposure time data
     * @param extThumbnailDataStream ext thumbnail data
     * @param timeLapseDataStream time lapse data
     * @param totalTime not used
     */
    @Deprecated
    public synchronized static void write(@NonNull String from, byte[] extraMetadata, String gyroFilePath, byte[] thumbnail, byte[] exposureTimeDataStream, byte[] extThumbnailDataStream, byte[] timeLapseDataStream, int totalTime) {
        ByteAccessor fromAccessor = null;

        try {
            // A separate object, used only to learn the file's current total_size without touching
            // any cached instance.
            ARObject object = new ARObject();

            fromAccessor = openReader(from);
            fromAccessor.open("rw");

            readHeader(fromAccessor, object);
            int oldTotalSize = object.getInt("total_size");

            int headerLen = 32 + 4 + 4;
            // Truncating at length - oldTotalSize removes the whole old ONE trailer and leaves the
            // media data in front of it unchanged.
            long position = fromAccessor.length() - oldTotalSize;

            fromAccessor.setLength(position);
            fromAccessor.seek(position);

            int totalSize = 0;

            int sizeOther;

            // Blocks are written in BLOCK_NAMES order. Each one is its data, then format byte 0,
            // its type and its length, which adds the data length + 6 to totalSize.
            if (timeLapseDataStream != null) {
                sizeOther = timeLapseDataStream.length + 1 + 1 + 4;
                totalSize += sizeOther;

                fromAccessor.write(timeLapseDataStream);
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_TIME_LAPSE_DATA);
                // The length goes through the same IntToByteArray, Bytes2HexString and writeString
                // chain as every other size field, and readHeader reads it back as the 4-byte
                // block size.
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(timeLapseDataStream.length)));
            }

            if (extThumbnailDataStream != null) {
                sizeOther = extThumbnailDataStream.length + 1 + 1 + 4;
                totalSize += sizeOther;

                fromAccessor.write(extThumbnailDataStream);
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_EXT_THUMBNAIL_DATA);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(extThumbnailDataStream.length)));
            }

            if (exposureTimeDataStream != null) {
                sizeOther = exposureTimeDataStream.length + 1 + 1 + 4;
                totalSize += sizeOther;

                fromAccessor.write(exposureTimeDataStream);
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_EXPOSURE_TIME_DATA);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(exposureTimeDataStream.length)));
            }

            // The gyro block is streamed from a file in 5 MB pieces and sized by available(). The
            // footer therefore records readSize, the number of bytes actually written.
            if (!TextUtils.isEmpty(gyroFilePath)) {
                InputStream is = new FileInputStream(gyroFilePath);
                int readSize = 0;
                try {
                    int avaSize = is.available();
                    int bufferSize = 1024 * 1024 * 5;
                    byte[] buffer = new byte[bufferSize];
                    while (true) {
                        // For example, with an avaSize of 6,000,000, the first pass writes
                        // 5,242,880 bytes and the second switches to a 757,120-byte buffer.
                        if ((bufferSize + readSize) > avaSize) {
                            buffer = new byte[avaSize - readSize];
                        }
                        is.read(buffer, 0, buffer.length);
                        fromAccessor.write(buffer);
                        readSize += buffer.length;
                        if (readSize >= avaSize) {
                            break;
                        }
                    }
                } finally {
                    is.close();
                }

                sizeOther = readSize + 1 + 1 + 4;

                totalSize += sizeOther;
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_GYRO_DATA);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(readSize)));
            }

            if (thumbnail != null) {
                sizeOther = thumbnail.length + 1 + 1 + 4;
                totalSize += sizeOther;

                fromAccessor.write(thumbnail);
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_THUMBNAIL_DATA);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(thumbnail.length)));
            }

            // Metadata always goes last, with format byte 1 and type 1 (TYPE_META_DATA), so
            // readHeader's backward walk meets it first.
            sizeOther = extraMetadata.length + 1 + 1 + 4;

            totalSize += sizeOther;

            // 写入文件
            fromAccessor.write(extraMetadata);
            fromAccessor.writeByte(1);
            fromAccessor.writeByte(1);
            fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(extraMetadata.length)));

            // version 3 format
            fromAccessor.write(new byte[32]);

            int paddingSize = 32;

            // totalSize now covers every block, the 32 padding bytes and the 40-byte tail. For
            // example, 100 bytes of metadata alone give 106 + 32 + 40 = 178.
            totalSize = totalSize + paddingSize + headerLen;

            // Written in the order readHeader reads backwards: total size first, then the version,
            // then the fixed identifier string.
            fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(totalSize)));// total size
            fromAccessor.writeString(Utils.Bytes2HexString(VER3));
            fromAccessor.writeString("8db42d694ccc418790edff439fe026bf");

        } catch (ExtraDataFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fromAccessor != null) {
                try {
                    fromAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same layout as the deprecated overload, with a GPS block added. Each non-null stream becomes
     * one block, and a null or empty gyro path writes no gyro block. Errors are printed, and the
     * file keeps whatever had been written when the error occurred.
     */
    public synchronized static void write(@NonNull String from, byte[] extraMetadata, String gyroFilePath, byte[] thumbnail, byte[] exposureTimeDataStream, byte[] extThumbnailDataStream, byte[] timeLapseDataStream, byte[] gpsDataStream, int totalTime) {
        ByteAccessor fromAccessor = null;

        try {
            ARObject object = new ARObject();

            fromAccessor = openReader(from);
            fromAccessor.open("rw");

            readHeader(fromAccessor, object);
            int oldTotalSize = object.getInt("total_size");

            int headerLen = 32 + 4 + 4;
            long position = fromAccessor.length() - oldTotalSize;

            fromAccessor.setLength(position);
            fromAccessor.seek(position);

            int totalSize = 0;

            int sizeOther;

            // GPS is written first, so it ends up farthest from the end, which matches the order
            // of BLOCK_NAMES that writeVersion3 uses.
            if (gpsDataStream != null) {
                sizeOther = gpsDataStream.length + 1 + 1 + 4;
                totalSize += sizeOther;

                fromAccessor.write(gpsDataStream);
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_GPS_DATA);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(gpsDataStream.length)));
            }

            if (timeLapseDataStream != null) {
                sizeOther = timeLapseDataStream.length + 1 + 1 + 4;
                totalSize += sizeOther;

                fromAccessor.write(timeLapseDataStream);
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_TIME_LAPSE_DATA);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(timeLapseDataStream.length)));
            }

            if (extThumbnailDataStream != null) {
                sizeOther = extThumbnailDataStream.length + 1 + 1 + 4;
                totalSize += sizeOther;

                fromAccessor.write(extThumbnailDataStream);
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_EXT_THUMBNAIL_DATA);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(extThumbnailDataStream.length)));
            }

            if (exposureTimeDataStream != null) {
                sizeOther = exposureTimeDataStream.length + 1 + 1 + 4;
                totalSize += sizeOther;

                fromAccessor.write(exposureTimeDataStream);
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_EXPOSURE_TIME_DATA);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(exposureTimeDataStream.length)));
            }

            // The gyro footer comes after the streamed data, so readSize has to be final before
            // the length is written.
            if (!TextUtils.isEmpty(gyroFilePath)) {
                InputStream is = new FileInputStream(gyroFilePath);
                int readSize = 0;
                try {
                    int avaSize = is.available();
                    int bufferSize = 1024 * 1024 * 5;
                    byte[] buffer = new byte[bufferSize];
                    while (true) {
                        if ((bufferSize + readSize) > avaSize) {
                            buffer = new byte[avaSize - readSize];
                        }
                        is.read(buffer, 0, buffer.length);
                        fromAccessor.write(buffer);
                        readSize += buffer.length;
                        if (readSize >= avaSize) {
                            break;
                        }
                    }
                } finally {
                    is.close();
                }

                sizeOther = readSize + 1 + 1 + 4;

                totalSize += sizeOther;
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_GYRO_DATA);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(readSize)));
            }

            if (thumbnail != null) {
                sizeOther = thumbnail.length + 1 + 1 + 4;
                totalSize += sizeOther;

                fromAccessor.write(thumbnail);
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(TYPE_THUMBNAIL_DATA);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(thumbnail.length)));
            }

            // The metadata block is required here. Its footer uses format 1 and type 1, unlike the
            // 0 format byte of the data blocks.
            sizeOther = extraMetadata.length + 1 + 1 + 4;

            totalSize += sizeOther;

            // 写入文件
            fromAccessor.write(extraMetadata);
            fromAccessor.writeByte(1);
            fromAccessor.writeByte(1);
            fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(extraMetadata.length)));

            // version 3 format
            fromAccessor.write(new byte[32]);

            int paddingSize = 32;

            // Adds the 32 padding bytes and the 40-byte tail, so totalSize is exactly what
            // readHeader subtracts to find the trailer's start.
            totalSize = totalSize + paddingSize + headerLen;

            fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(totalSize)));// total size
            fromAccessor.writeString(Utils.Bytes2HexString(VER3));
            fromAccessor.writeString("8db42d694ccc418790edff439fe026bf");

        } catch (ExtraDataFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fromAccessor != null) {
                try {
                    fromAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Goes through the object model instead of writing raw blocks. create parses the file, the
     * given metadata is merged over the parsed values, the new blocks are held on the object, and
     * commit writes in the given format. Any failure, including null metadata, is logged instead
     * of thrown.
     */
    @Deprecated
    public static synchronized void write(@NonNull String from, byte[] extraMetadata, byte[] gyro, byte[] thumbnail, int format) {
        try {
            if (extraMetadata == null) {
                throw new Exception("extrametadata can not be null!");
            }
            ARObject object = create(from);
            // The returned bytes are not kept. These calls refresh the keys when the file has
            // changed and set the gyro header values the commit writes back.
            object.syncParseThumbnailData();
            object.syncParseVideoGyroData();
            if (extraMetadata != null) {
                try {
                    readFromExtraMetadata(ExtraMetadata.ADAPTER.decode(extraMetadata), object);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gyro != null) {
                // Held block data makes writeVersion3 rewrite every block, using these bytes for
                // the gyro block.
                object.putBoolean("has_video_gyro_data", true);
                object.setVideoGyroData(ByteString.of(gyro));
            }
            if (thumbnail != null) {
                object.putBoolean("has_thumbnail_data", true);
                object.setThumbnailData(ByteString.of(thumbnail));
            }
            object.commit(format);
        } catch (Throwable e) {
            Log.e(TAG, "write buffer failed! " + e.getMessage() + " extrametadata:" + extraMetadata + " gyrodata:" + gyro + " thumbnaildata:" + thumbnail);
            e.printStackTrace();
        }
    }

    /**
     * Like the overload above, but it can also replace the exposure time and extended thumbnail
     * blocks, and it drops the object from the cache after committing.
     */
    @Deprecated
    public static synchronized void write(@NonNull String from, byte[] extraMetadata, byte[] gyro, byte[] thumbnail, byte[] exposureTimeData, byte[] extThumbnailData, int format) {
        try {
            if (extraMetadata == null) {
                throw new Exception("extrametadata can not be null!");
            }
            ARObject object = create(from);
            object.syncParseThumbnailData();
            object.syncParseVideoGyroData();
            if (extraMetadata != null) {
                try {
                    readFromExtraMetadata(ExtraMetadata.ADAPTER.decode(extraMetadata), object);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gyro != null) {
                object.putBoolean("has_video_gyro_data", true);
                object.setVideoGyroData(ByteString.of(gyro));
            }
            if (thumbnail != null) {
                object.putBoolean("has_thumbnail_data", true);
                object.setThumbnailData(ByteString.of(thumbnail));
            }
            if (exposureTimeData != null) {
                object.putBoolean("has_exposure_time_data", true);
                object.setExposureTimeData(ByteString.of(exposureTimeData));
            }
            if (extThumbnailData != null) {
                object.putBoolean("has_ext_thumbnail_data", true);
                object.setExtThumbnailData(ByteString.of(extThumbnailData));
            }
            object.commit(format);
            // Removed from the cache so the next create parses the rewritten file instead of
            // returning this object with its held block data.
            destroy(object);
        } catch (Throwable e) {
            Log.e(TAG, "write buffer failed! " + e.getMessage() + " extrametadata:" + extraMetadata + " gyrodata:" + gyro + " thumbnaildata:" + thumbnail);
            e.printStackTrace();
        }
    }

    /**
     * Builds a key string from the user-adjustable values and hashes it to base 36 with MD5, so
     * objects with equal settings get the same id. The ONE form also includes the file size and
     * the original offset.
     */
    public String calculateExtraDataStringId() {
        StringBuilder stringBuilder = new StringBuilder();
        if (getExtraDataVersion() == FORMAT_AIR) {
            stringBuilder.append("filter_").append(getFilter())
                    .append("_befilter_").append(getBeFilter())
                    .append("_euler_").append(getEuler().getStringId())
                    .append("_eulerEnabled_").append(isEulerEnabled())
                    .append("_gyroEnabled_").append(isGyroEnabled())
                    .append("_rmPurple_").append(isRmPurple())
                    .append("_offset_").append(getMediaOffset());
            if (getGyro() != null) {
                stringBuilder.append("_gyro_").append(getGyro().getStringId());
            }
            stringBuilder.append("_ip_").append(getIp());
        } else {
            stringBuilder.append("filter_").append(getFilter())
                    .append("_befilter_").append(getBeFilter())
                    .append("_euler_").append(getEuler().getStringId())
                    .append("_eulerEnabled_").append(isEulerEnabled())
                    .append("_gyroEnabled_").append(isGyroEnabled())
                    .append("_rmPurple_").append(isRmPurple())
                    .append("_offset_").append(getMediaOffset());
            if (getGyro() != null) {
                stringBuilder.append("_gyro_").append(getGyro().getStringId());
            }
            stringBuilder.append("_ip_").append(getIp())
                    .append("_fileSize_").append(getFileSize())
                    .append("_originalOffset_").append(getOriginalOffset());
        }
        String content = stringBuilder.toString();
        Log.i("ARObjectDebug", "getStringId:" + content);
        return new Md5Hasher().hashToBase36(content);
    }

    /**
     * Same prefix rules as create, but always with a null Context.
     */
    private static ByteAccessor openReader(String filePath) {
        DataSourceFactory.DataSourceType sourceType = DataSourceFactory.DataSourceType.FILE;
        if(filePath.toLowerCase().startsWith("http")) {
            sourceType  = DataSourceFactory.DataSourceType.URL;
        } else if(filePath.toLowerCase().startsWith("asset")) {
            sourceType = DataSourceFactory.DataSourceType.ASSERT;
        }
        return DataSourceFactory.create(null, filePath, sourceType);
    }

    /**
     * Rewrites the ONE trailer of this object's source. A fresh parse of the file, kept apart from
     * this object's keys, tells how much of the tail to cut. Normally only the metadata block and
     * what follows it are cut; when this object holds block data, the whole trailer is cut. Blocks
     * left in the file stay where they are, and totalSize carries their size forward.
     */
    private void writeVersion3() {
        ByteAccessor fromAccessor = null;
        try {
            ARObject object = new ARObject();
            fromAccessor = openSource();
            fromAccessor.open("rw");

            // object describes the file's real layout, while this object's keys may have been
            // changed by the caller since it was parsed.
            readHeader(fromAccessor, object);
            byte[] metadata = ExtraMetadata.ADAPTER.encode(bundleToExtraMetadata(this));
            // Without held blocks, only the metadata and what follows it are cut: the metadata,
            // its 6-byte footer, 32 bytes of padding and the 40-byte tail. For example, 200 bytes
            // of metadata give 278.
            int oldSize = 0;
            if (object.hasExtraMetaData()) {
                oldSize += object.getInt("extra_meta_data_length");
                oldSize += 6;
                oldSize += 32;
                oldSize += 4;
                oldSize += 4;
                oldSize += 32;
            }

            // A block this object holds (set by write) replaces the file's own, so then every block
            // is written again: the held ones, and the others as the file has them.
            byte[][] blocks = new byte[BLOCK_NAMES.length][];
            // Any held thumbnail, gyro, exposure or extended thumbnail data switches to a full
            // rewrite of every block.
            if (containsKey("video_thumbnail_data") || containsKey("video_gyro_data")
                    || containsKey("exposure_time_data") || containsKey("ext_thumbnail_data")) {
                for (int i = 0; i < BLOCK_NAMES.length; i++) {
                    // The thumbnail is held under video_thumbnail_data but recorded in the file
                    // under video_thumbnail, so its key differs. Every other name serves for both.
                    String key = BLOCK_TYPES[i] == TYPE_THUMBNAIL_DATA ? "video_thumbnail_data" : BLOCK_NAMES[i];
                    if (containsKey(key)) {
                        ByteString held = (ByteString) getSerializable(key);
                        // A key that is present with a null value writes no block of that type.
                        blocks[i] = held == null ? null : held.toByteArray();
                    } else if (object.getInt(BLOCK_NAMES[i] + "_length") > 0) {
                        blocks[i] = Utils.readByte(fromAccessor, object.getLong(BLOCK_NAMES[i] + "_position"), object.getInt(BLOCK_NAMES[i] + "_length"));
                    }
                }
                // The whole trailer is cut, because every block is written again.
                oldSize = object.getInt("total_size");
            }

            long position = fromAccessor.length() - oldSize;
            fromAccessor.setLength(position);
            fromAccessor.seek(position);//文件指针位置

            // The part of the old trailer that is kept. For example, a total_size of 5,000 with an
            // oldSize of 278 keeps 4,722 bytes of untouched blocks in the new total. After a full
            // cut this is 0.
            int oldTotalSize = object.getInt("total_size") - oldSize;
            if (oldTotalSize < 0) oldTotalSize = 0;
            int totalSize = oldTotalSize;

            // Writes in BLOCK_NAMES order and skips types that have no bytes. Each block adds its
            // data length + 6 to the total.
            for (int i = 0; i < BLOCK_NAMES.length; i++) {
                if (blocks[i] == null) continue;
                fromAccessor.write(blocks[i]);
                fromAccessor.writeByte(0);
                fromAccessor.writeByte(BLOCK_TYPES[i]);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(blocks[i].length)));
                totalSize += blocks[i].length + 1 + 1 + 4;
            }

            // 写入文件
            fromAccessor.write(metadata);
            fromAccessor.writeByte(1);
            fromAccessor.writeByte(1);
            fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(metadata.length)));

            // Counts the metadata and its 6-byte footer, the same as every other block.
            totalSize += metadata.length;
            totalSize += 1;
            totalSize += 1;
            totalSize += 4;

            // version 3 format
            fromAccessor.write(new byte[32]);

            int paddingSize = 32;

            // Adds the 32 padding bytes and the 40-byte tail. The total matches what readHeader
            // subtracts from fileEndPosition.
            totalSize = totalSize + paddingSize + 4 + 4 + 32;
            fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(totalSize)));// total size
            fromAccessor.writeString(Utils.Bytes2HexString(VER3));
            fromAccessor.writeString("8db42d694ccc418790edff439fe026bf");

        } catch (ExtraDataFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fromAccessor != null) {
                try {
                    fromAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rewrites the AIR trailer: an optional protobuf gyro block, then the JSON followed by its
     * length, the version and an identifier string. A fresh file is appended to; an existing one
     * is first cut back to where its extra data starts.
     */
    private void writeVersion2() {
        ByteAccessor fromAccessor = null;

        try {
            String jsonString = toJson(this);
            if (isFreshFile()) Log.i("ARObjectDebug", "write json data:" + jsonString);
            fromAccessor = openSource();
            fromAccessor.open("rw");
            // The length field counts the bytes getBytes() produces, not the JSON's characters.
            byte[] jsonLen = Utils.IntToByteArray(jsonString.getBytes().length);
            String lengthAndVersionStr = Utils.Bytes2HexString(jsonLen) + Utils.Bytes2HexString(VER) + "8db42d694ccc418790edff439fe026bf";
            jsonString = jsonString + lengthAndVersionStr;

            long offset;
            // A file without a trailer keeps all its bytes, and an existing trailer is replaced
            // from its start.
            if (isFreshFile()) offset = fromAccessor.length();
            else offset = ExtraDataLayout.getExtraDataPosition(fromAccessor);
            if (containsKey("video_gyro_data")) {
                byte[] gyroDataBuf = encodeGyroData(this);
                Log.i("ARObjectDebug", "write gyroDataBuf:" + gyroDataBuf.length);
                if (!isFreshFile()) {
                    // With held gyro data, the cut moves to the position findUuid2Position returns
                    // for the old gyro block, when that position is positive.
                    long uuid2offset = ExtraDataLayout.findUuid2Position(fromAccessor, offset);
                    if (uuid2offset > 0) offset = uuid2offset;
                }
                fromAccessor.setLength(offset);
                fromAccessor.seek(offset);
                fromAccessor.write(gyroDataBuf);
                fromAccessor.writeString(Utils.Bytes2HexString(Utils.IntToByteArray(gyroDataBuf.length)));
                // Eight zero bytes sit between the gyro length and the gyro identifier string.
                fromAccessor.write(new byte[8]);
                fromAccessor.writeString("9c792b1ac55c40418d36ffb0d1d16b58");
            } else {
                fromAccessor.setLength(offset);
                fromAccessor.seek(offset);
            }
            fromAccessor.writeString(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fromAccessor != null) {
                try {
                    fromAccessor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops the held gyro bytes, so a later commit no longer treats them as a replacement for the
     * file's block.
     */
    @Deprecated
    public void releaseVideoGyroData() {
        remove("video_gyro_data");
    }

    /**
     * After removal, writeVersion3 takes the thumbnail from the file again, unless another held
     * block still forces a full rewrite.
     */
    @Deprecated
    public void releaseThumbnailData() {
        remove("video_thumbnail_data");
    }

    @Deprecated
    public void releaseExposureData() {
        remove("exposure_time_data");
    }

    @Deprecated
    public void releaseExtThumbnailData() {
        remove("ext_thumbnail_data");
    }

    /**
     * True when the url has no cache entry, or when the file's current last-modified time differs
     * from the time stored on the cached object. File.lastModified gives 0 for a file that does
     * not exist, which differs from any real stored time. The cached object may be a different
     * instance from this one.
     */
    public boolean isFileHasChanged() {
        String url = getString("url");
        synchronized (ARObject.class) {
            return cache.get(url) == null || new File(url).lastModified() != cache.get(url).getFileLastModifiedTime();
        }
    }

}
