/*
 * Typed key-value view of a media file's extra metadata, built on ExtraBundle, where each getter
 * and setter pair reads and writes one string key. Scalars that need a "not set" meaning pass -1
 * or true as the default. Object values go in as Serializable or Parcelable and are cast on the
 * way out. The nullable object getters return null when their key is absent. Enum lists are
 * flattened to int arrays of getValue codes and rebuilt with fromValue, so the stored order is the
 * list order.
 */
package com.melsatra.extradata;

import com.melsatra.extradata.protobuf.ExtraMetadata;

import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

/**
 * Most keys are string literals repeated in both the getter and the setter, so renaming a key
 * means changing both. The image translate key is a shared constant instead.
 */
class ExtraDataInfo extends ExtraBundle implements ExtraDataConstant {

    public String getIp() {
        return getString("ip");
    }

    public void setIp(String ip) {
        putString("ip", ip);
    }

    public int getVersion() {
        // -1 marks a missing version, keeping it apart from a stored 0.
        return getInt("version", -1);
    }

    public void setVersion(int version) {
        putInt("version", version);
    }

    public String getFWVersion() {
        return getString("fw_version");
    }

    public void setFWVersion(String version) {
        putString("fw_version", version);
    }

    public String getSerialNumber() {
        return getString("serial_number");
    }

    public void setSerialNumber(String serialNumber) {
        putString("serial_number", serialNumber);
    }

    public String getCameraType() {
        return getString("camera_type");
    }

    public void setCameraType(String type) {
        putString("camera_type", type);
    }

    public long getExportTime() {
        // -1 when no export time was stored.
        return getLong("export_time", -1);
    }

    public void setExportTime(long exportTime) {
        putLong("export_time", exportTime);
    }

    public int[] getDimension() {
        // An absent key gives null. setDimension(int, int) stores {width, height}, so index 0 is
        // width and index 1 is height.
        return containsKey("dimension") ? getIntArray("dimension") : null;
    }

    public void setDimension(int width, int height) {
        putIntArray("dimension", new int[]{width, height});
    }

    public void setDimension(int[] dimension) {
        // This overload stores whatever array it is given, with no length check, so getDimension
        // may return other than two elements.
        putIntArray("dimension", dimension);
    }

    /**
     * Null when no translate is stored, else the {x, y} given to setImageTranslate.
     */
    public int[] getImageTranslate() {
        return containsKey(KEY_IMAGE_TRANSLATE) ? getIntArray(KEY_IMAGE_TRANSLATE) : null;
    }

    public void setImageTranslate(int x, int y) {
        putIntArray(KEY_IMAGE_TRANSLATE, new int[]{x, y});
    }

    // video filter
    public String getFilter() {
        return getString("filter");
    }

    public void setFilter(String filter) {
        putString("filter", filter);
    }

    public String getHDRIdentifier() {
        return getString("hdr_identifier");
    }

    public void setHDRIdentifier(String identifier) {
        putString("hdr_identifier", identifier);
    }

    public String getGammaMode() {
        return getString("gamma_mode");
    }

    public void setGammaMode(String mode) {
        putString("gamma_mode", mode);
    }

    // offset info
    public String getMediaOffset() {
        return getString("offset");
    }

    public void setMediaOffset(String offset) {
        putString("offset", offset);
    }

    public String getOriginalOffset() {
        return getString("original_offset");
    }

    public void setOriginalOffset(String offset) {
        putString("original_offset", offset);
    }

    public ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> getOffsetConvertStates() {
        // A missing key yields an empty list rather than null, so callers can iterate without a
        // check.
        int[] states = getIntArray("offset_convert_states");
        if (states == null) {
            return new ArrayList<>();
        } else {
            ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> list = new ArrayList<>();
            for (int i = 0; i < states.length; ++i) {
                // Each stored code goes back through fromValue in array order.
                list.add(ExtraMetadata.ExtraUserOptions.OffsetConvertState.fromValue(states[i]));
            }
            return list;
        }
    }

    public void setOffsetConvertStates(List<ExtraMetadata.ExtraUserOptions.OffsetConvertState> states) {
        int[] dest;
        // A null list stores a null array, and getOffsetConvertStates turns a null array into an
        // empty list.
        if (states == null) {
            dest = null;
        } else {
            dest = new int[states.size()];
            for (int i = 0; i < states.size(); ++i) {
                // For example, a list of two states becomes a two-int array of their getValue
                // codes, in the same order.
                dest[i] = states.get(i).getValue();
            }
        }
        putIntArray("offset_convert_states", dest);
    }

    public String getOriginalOffset3D() {
        return getString("original_offset_3d");
    }

    public void setOriginalOffset3D(String offset) {
        putString("original_offset_3d", offset);
    }

    public String getBeFilter() {
        return getString("be_filter");
    }

    public void setBeFilter(String beFilter) {
        putString("be_filter", beFilter);
    }

    public long getCreationTime() {
        // -1 when no creation time was stored.
        return getLong("create_time", -1);
    }

    public void setCreationTime(long creationTime) {
        putLong("create_time", creationTime);
    }

    public String getLutFilter() {
        return getString("lut_filter");
    }

    public void setLutFilter(String lutFilter) {
        putString("lut_filter", lutFilter);
    }

    public String getAdjustFilters() {
        return getString("adjust_filters");
    }

    public void setAdjustFilters(String adjustFilters) {
        putString("adjust_filters", adjustFilters);
    }

    // euler info
    public Euler getEuler() {
        Euler eulerData = null;
        // The containsKey guard only checks that the key is present. An entry holding null still
        // falls through to the default below.
        if (containsKey("euler")) {
            // A value of another type under this key would throw ClassCastException at this cast.
            eulerData = (Euler) getSerializable("euler");
        }
        // Never returns null: a missing or null entry gives a fresh Euler. This differs from
        // getOrientation and getGyro, which return null.
        return eulerData == null ? new Euler() : eulerData;
    }

    public void setEuler(Euler eulerData) {
        // Storing null here makes getEuler hand back a new Euler, not null.
        putSerializable("euler", eulerData);
    }

    public boolean isEulerEnabled() {
        // Defaults to true, so Euler is treated as enabled until setEulerEnabled(false) is stored.
        return getBoolean("euler_enabled", true);
    }

    public void setEulerEnabled(boolean isEnable) {
        putBoolean("euler_enabled", isEnable);
    }

    // orientation info
    public Orientation getOrientation() {
        // Null when the key is absent. Otherwise the stored Serializable is cast to Orientation.
        return containsKey("orientation") ? (Orientation) getSerializable("orientation") : null;
    }

    public void setOrientation(Orientation orientation) {
        putSerializable("orientation", orientation);
    }

    // gyro info
    public Gyro getGyro() {
        return containsKey("gyro") ? (Gyro) getSerializable("gyro") : null;
    }

    public void setGyro(Gyro gyro) {
        putSerializable("gyro", gyro);
    }

    public boolean isGyroEnabled() {
        // Same rule as isEulerEnabled: enabled unless false was stored.
        return getBoolean("gyro_enabled", true);
    }

    public void setGyroEnabled(boolean isEnable) {
        putBoolean("gyro_enabled", isEnable);
    }

    // logo type
    public int getLogoType() {
        // No default is passed, so an unset logo type gets ExtraBundle's own int default.
        return getInt("logo_type");
    }

    public void setLogoType(int logoType) {
        putInt("logo_type", logoType);
    }

    // purple_eliminate
    public boolean isRmPurple() {
        return getBoolean("rm_purple");
    }

    public void setRmPurple(boolean isRmPurple) {
        putBoolean("rm_purple", isRmPurple);
    }

    // gyro timestamp info
    public double getGyroTimestamp() {
        // No default is passed here. The separate is_has_gyro_timestamp flag records whether a
        // timestamp was stored, and setGyroTimestamp does not set that flag, so a caller must set
        // both.
        return getDouble("gyro_timestamp");
    }

    public void setGyroTimestamp(double timestamp) {
        putDouble("gyro_timestamp", timestamp);
    }

    public boolean getIsHasGyroTimestamp() {
        return getBoolean("is_has_gyro_timestamp");
    }

    public void setIsHasGyroTimestamp(boolean hasTimestamp) {
        putBoolean("is_has_gyro_timestamp", hasTimestamp);
    }

    // last modify time
    public long getFileLastModifiedTime() {
        return getLong("file_last_modified_time");
    }

    public void setFileLastModifiedTime(long modifiedTime) {
        putLong("file_last_modified_time", modifiedTime);
    }

    public void setThumbnailData(ByteString bytes) {
        // Thumbnail bytes go in as a Serializable ByteString. This class has no matching getter
        // for this key or for the ext thumbnail key.
        putSerializable("video_thumbnail_data", bytes);
    }

    public void setExtThumbnailData(ByteString bytes) {
        putSerializable("ext_thumbnail_data", bytes);
    }

    public int getExtraDataVersion() {
        // Read-only here: no setter in this class writes this key, and -1 means it is absent.
        return getInt("extra_data_version", -1);
    }

    public ByteString getGyroCalibrate() {
        // The ByteString is stored as a Serializable and read back by cast; null when absent.
        return containsKey("gyro_calibrate") ? (ByteString) getSerializable("gyro_calibrate") : null;
    }

    public void setGyroCalibrate(ByteString gyroCalibrate) {
        putSerializable("gyro_calibrate", gyroCalibrate);
    }

    public void setExposureTimeData(ByteString ExposureTimeData) {
        putSerializable("exposure_time_data", ExposureTimeData);
    }

    public double getRollingShutterTime() {
        // Pairs with setRollShutterTime, which writes the same "rolling_shutter_time" key despite
        // its different name.
        return getDouble("rolling_shutter_time");
    }

    public void setRollShutterTime(double rollShutterTime) {
        putDouble("rolling_shutter_time", rollShutterTime);
    }

    public int getGyroCalibrateMode() {
        // The key carries a thumbnail prefix that these method names lack. Both accessors use that
        // same key, so they stay in step.
        return getInt("thumbnail_gyro_calibrate_mode");
    }

    public void setGyroCalibrateMode(int mode) {
        putInt("thumbnail_gyro_calibrate_mode", mode);
    }

    public int getThumbGyroIndex() {
        // -1 means no thumbnail gyro index was stored. getThumbGyroTimestamp uses -1 the same way.
        return getInt("thumbnail_gyro_index", -1);
    }

    public void setThumbGyroIndex(int thumbGyroIndex) {
        putInt("thumbnail_gyro_index", thumbGyroIndex);
    }

    public long getThumbGyroTimestamp() {
        return getLong("thumbnail_gyro_timestamp", -1);
    }

    public void setThumbGyroTimestamp(long thumbGyroTimestamp) {
        putLong("thumbnail_gyro_timestamp", thumbGyroTimestamp);
    }

    public long getFileSize() {
        return getLong("file_size");
    }

    public void setFileSize(long fileSize) {
        putLong("file_size", fileSize);
    }

    public long getFirstFrameTimestamp() {
        return getLong("first_frame_timestamp");
    }

    public void setFirstFrameTimestamp(long firstFrameTimestamp) {
        putLong("first_frame_timestamp", firstFrameTimestamp);
    }

    public ExtraMetadata.WindowCropInfo getWindowCropInfo() {
        // Stored as a Parcelable, unlike the Serializable object values here, and cast back on
        // read. Null when absent.
        return containsKey("window_crop_info") ? (ExtraMetadata.WindowCropInfo) getParcelable("window_crop_info") : null;
    }

    public void setWindowCropInfo(ExtraMetadata.WindowCropInfo windowCropInfo) {
        putParcelable("window_crop_info", windowCropInfo);
    }

    public int getFileGroupIndex() {
        return getInt("file_group_index");
    }

    public void setFileGroupIndex(int fileIndex) {
        putInt("file_group_index", fileIndex);
    }

    public String getFileGroupIdentify() {
        return getString("file_group_identify");
    }

    public void setFileGroupIdentify(String fileGroupIdentify) {
        putString("file_group_identify", fileGroupIdentify);
    }

    public String getFileType() {
        return getString("file_type");
    }

    public void setFileType(String fileType) {
        putString("file_type", fileType);
    }



    public int getTotalTime() {
        return getInt("total_time");
    }

    public void setTotalTime(int totalTime) {
        putInt("total_time", totalTime);
    }

    public int getTimelapseInterval() {
        return getInt("timelapse_interval");
    }

    public void setTimelapseInterval(int timelapseInterval) {
        putInt("timelapse_interval", timelapseInterval);
    }

    public int getHDRState() {
        return getInt("hdr_state");
    }

    public void setHDRState(int hdrState) {
        putInt("hdr_state", hdrState);
    }

    public long getFirstGpsTimestamp() {
        return getLong("first_gps_timestamp");
    }

    public void setFirstGpsTimestamp(long firstTimestamp) {
        putLong("first_gps_timestamp", firstTimestamp);
    }

    public int getVideoGyroCount() {
        return getInt("video_gyro_count");
    }

    public void setVideoGyroCount(int videoGyroCount) {
        putInt("video_gyro_count", videoGyroCount);
    }

    public boolean isVideoGyroApply() {
        return getBoolean("video_gyro_isapply");
    }

    public void setVideoGyroApply(boolean isVideoGyroApply) {
        putBoolean("video_gyro_isapply", isVideoGyroApply);
    }

    /**
     * Only the getter is deprecated; setVideoGyroData still writes the same key.
     */
    @Deprecated
    public ByteString getVideoGyroData() {
        return containsKey("video_gyro_data") ? (ByteString) getSerializable("video_gyro_data") : null;
    }

    public void setVideoGyroData(ByteString videoGyroData) {
        putSerializable("video_gyro_data", videoGyroData);
    }

    public int getVideoGyroDataType() {
        return getInt("video_gyro_data_type");
    }

    public void setVideoGyroDataType(int videoGyroDataType) {
        putInt("video_gyro_data_type", videoGyroDataType);
    }

    public int getTriggerSource() {
        return getInt("trigger_source");
    }

    public void setTriggerSource(int triggerSource) {
        putInt("trigger_source", triggerSource);
    }

    public long getVideoGyroTimeOffset() {
        return getLong("video_gyro_time_offset");
    }

    public void setVideoGyroTimeOffset(long videoGyroTimeOffset) {
        putLong("video_gyro_time_offset", videoGyroTimeOffset);
    }

    public int getFrameRate() {
        return getInt("frame_rate");
    }

    public void setFrameRate(int frameRate) {
        putInt("frame_rate", frameRate);
    }

    public String getEVOStatusId() {
        return getString("evo_status_id");
    }

    public void setEVOStatusId(String evoStatusId) {
        putString("evo_status_id", evoStatusId);
    }

    public ExtraMetadata.EvoStatusMode getEVOStatusMode() {
        // Null when the key is absent. Otherwise the stored int is mapped back through fromValue.
        return containsKey("evo_status_mode") ? ExtraMetadata.EvoStatusMode.fromValue(getInt("evo_status_mode")) : null;
    }

    public void setEVOStatusMode(ExtraMetadata.EvoStatusMode evoStatusMode) {
        // Only the getValue code is stored. A null mode throws NullPointerException here, so this
        // setter cannot clear the key.
        putInt("evo_status_mode", evoStatusMode.getValue());
    }

    public int getSubMediaType() {
        // Stored under "file_group_sub_media_type", which has the same prefix as the file group
        // index and identify keys.
        return getInt("file_group_sub_media_type");
    }

    public void setSubMediaType(int subMediaType) {
        putInt("file_group_sub_media_type", subMediaType);
    }

    public void setGpsSource(List<ExtraMetadata.GpsSource> gpsSources) {
        int[] source;
        if (gpsSources == null) {
            // A null list stores a null array, and getGpsSource turns a null array into an empty
            // list.
            source = null;
        } else {
            source = new int[gpsSources.size()];
            for (int i = 0; i < gpsSources.size(); ++i) {
                source[i] = gpsSources.get(i).getValue();
            }
        }
        putIntArray("gps_sources", source);
    }

    public ArrayList<ExtraMetadata.GpsSource> getGpsSource() {
        int[] gpsSources = getIntArray("gps_sources");
        if (gpsSources == null) {
            // Returns an empty list, never null, when no sources were stored.
            return new ArrayList<>();
        } else {
            ArrayList<ExtraMetadata.GpsSource> list = new ArrayList<>();
            for (int i = 0; i < gpsSources.length; ++i) {
                list.add(ExtraMetadata.GpsSource.fromValue(gpsSources[i]));
            }
            return list;
        }
    }

    public Gps getGps() {
        // Null when the key is absent. Otherwise the value is cast to Gps, like the other
        // Serializable values.
        return containsKey("gps") ? (Gps) getSerializable("gps") : null;
    }

    public void setGps(Gps gps) {
        putSerializable("gps", gps);
    }
}
