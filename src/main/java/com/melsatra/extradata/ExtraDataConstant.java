/*
 * Shared constants for a binary layout and for named metadata values. They cover a buffer size,
 * two 32-character identifier strings, two four-byte version markers, field widths, and many
 * string keys. Interface fields are implicitly public static final, so any class that implements
 * or references this interface reads them directly.
 */
package com.melsatra.extradata;

public interface ExtraDataConstant {

    int TEMP_READ_BUFFER = 4096;

    /**
     * A 32-character hex string whose length equals LENGTH_UUID; UUID2 likewise matches
     * LENGTH_UUID2, and the two values differ.
     */
    String UUID = "8db42d694ccc418790edff439fe026bf";

    String UUID2 = "9c792b1ac55c40418d36ffb0d1d16b58";

    /**
     * Four bytes each, matching LENGTH_VER. The first byte differs (2 here, 3 in VER3), and the
     * other three are zero.
     */
    byte[] VER = new byte[]{2, 0, 0, 0};
    byte[] VER3 = new byte[]{3, 0, 0, 0};

    int LENGTH_UUID = 32;

    int LENGTH_VER = 4;

    int LENGTH_RESERVE = 8;

    /**
     * The four-byte widths line up with Utils.IntToByteArray(int), which emits exactly four bytes,
     * and with Utils.toInteger(byte[], int), which reads four.
     */
    int LENGTH_SIZE = 4;
    int ONE_LENGTH_SIZE_N = 4;
    /**
     * Type and format fields are one byte wide, so each can hold 256 distinct values.
     */
    int ONE_LENGTH_TYPE_N = 1;
    int ONE_LENGTH_FORMAT_N = 1;
    int ONE_LENGTH_TOTAL_SIZE = 4;
    int ONE_LENGTH_RESERVE = 32;
    int LENGTH_UUID2 = 32;
    int LENGTH_SIZE2 = 4;


    /**
     * Key names. Renaming a constant is harmless, but editing its string changes the key for every
     * user of that constant.
     */
    String KEY_OBJECT_ORIENTATION = "orientation";
    String KEY_OBJECT_GPS = "gps";
    String KEY_OBJECT_GYRO = "gyro";
    String KEY_OBJECT_EULER = "euler";
    String KEY_DIMENSION = "dimension";
    String KEY_VERSION = "version";
    String KEY_SERIAL_NUMBER = "serial_number";
    String KEY_FW_VERSION = "fw_version";
    String KEY_BE_FILTER = "be_filter";
    String KEY_TOTAL_TIME = "total_time"; //视频总时长
    String KEY_ORIGINAL_OFFSET = "original_offset"; //原始偏移量
    String KEY_TOTAL_SIZE = "total_size"; //所有数据长度
    String KEY_FIRST_GPS_TIMESTAMP = "first_gps_timestamp"; //第一个gps时间戳
    String KEY_FIRST_FRAME_TIMESTAMP = "first_frame_timestamp"; //第一帧时间戳
    String KEY_VIDEO_GYRO_TIME_OFFSET = "video_gyro_time_offset"; //视频陀螺仪数据时间偏移量
    String KEY_ORIGINAL_OFFSET_3D = "original_offset_3d";
    String KEY_CAMERA_TYPE = "camera_type";
    String KEY_GPS_SOURCES = "gps_sources";
    String KEY_URL = "url";
    String KEY_GAMMA_MODE = "gamma_mode";
    String KEY_FILE_LAST_MODIFIED_TIME = "file_last_modified_time";
    String KEY_OFFSET = "offset";
    String KEY_FILE_TYPE = "file_type";
    String KEY_FILE_SIZE = "file_size";
    String KEY_CREATE_TIME = "create_time";
    /**
     * The POSITION and LENGTH keys pair up by prefix: GPS, thumbnail, extra metadata, video gyro,
     * exposure time, time lapse and ext thumbnail.
     */
    String KEY_GPS_DATA_POSITION = "gps_data_position";
    String KEY_GPS_DATA_LENGTH = "gps_data_length";
    String KEY_GYRO_TIMESTAMP = "gyro_timestamp";
    String KEY_GYRO_ENABLED = "gyro_enabled";
    String KEY_EULER_ENABLED = "euler_enabled";
    String KEY_HDR_STATE = "hdr_state";
    /**
     * Name and value differ here: KEY_THUMBNAIL_DATA_POSITION holds "video_thumbnail_position", so
     * search by the name and by the value separately.
     */
    String KEY_THUMBNAIL_DATA_POSITION = "video_thumbnail_position";
    String KEY_THUMBNAIL_DATA_LENGTH = "video_thumbnail_length";
    String KEY_LOGO_TYPE = "logo_type";
    String KEY_FILTER = "filter";
    String KEY_TIMELAPSE_INTERVAL = "timelapse_interval";
    String KEY_IS_HAS_GYRO_TIMESTAMP = "is_has_gyro_timestamp";
    String KEY_GYRO_CALIBRATE = "gyro_calibrate";
    String KEY_VIDEO_GYRO_DATA_TYPE = "video_gyro_data_type";
    String KEY_VIDEO_GYRO_COUNT = "video_gyro_count";
    String KEY_THUMBNAIL_DATA = "video_thumbnail_data";
    String KEY_EXTRA_META_DATA_POSITION = "extra_meta_data_position";
    String KEY_EXTRA_META_DATA_LENGTH = "extra_meta_data_length";
    String KEY_HDR_IDENTIFIER = "hdr_identifier";
    String KEY_VIDEO_GYRO_DATA_POSITION = "video_gyro_data_position";
    String KEY_VIDEO_GYRO_DATA_LENGTH = "video_gyro_data_length";
    String KEY_FILE_GROUP_IDENTIFY = "file_group_identify";
    String KEY_FILE_GROUP_INDEX = "file_group_index";
    String KEY_FILE_GROUP_SUB_MEDIA_TYPE = "file_group_sub_media_type";
    String KEY_THUMBNAIL_GYRO_CALIBRATE_MODE = "thumbnail_gyro_calibrate_mode";
    String KEY_THUMBNAIL_GYRO_INDEX = "thumbnail_gyro_index";
    String KEY_THUMBNAIL_GYRO_TIMESTAMP = "thumbnail_gyro_timestamp";
    String KEY_ROLLING_SHUTTER_TIME = "rolling_shutter_time";

    String KEY_EXPOSURE_TIME_DATA_POSITION = "exposure_time_data_position";
    String KEY_EXPOSURE_TIME_DATA_LENGTH = "exposure_time_data_length";
    String KEY_IMAGE_TRANSLATE = "image_translate";//偏移数据
    String KEY_OFFSET_CONVERT_STATES = "offset_convert_states";//偏移转换状态

    String KEY_TIME_LAPSE_DATA_POSITION = "time_lapse_data_position";
    String KEY_TIME_LAPSE_DATA_LENGTH = "time_lapse_data_length";
    String KEY_EVO_STATUS_MODE = "evo_status_mode";

    String KEY_EVO_STATUS_ID = "evo_status_id";

    String KEY_FRAME_RATE = "frame_rate";

    String KEY_TRIGGER_SOURCE = "trigger_source";

    String KEY_EXT_THUMBNAIL_DATA_POSITION = "ext_thumbnail_data_position";
    String KEY_EXT_THUMBNAIL_DATA_LENGTH = "ext_thumbnail_data_length";
    String KEY_EXT_THUMBNAIL_DATA = "ext_thumbnail_data";

    String KEY_LUT_FILTER = "lut_filter";

    String KEY_EXPORT_TIME = "export_time";

    String KEY_ADJUST_FILTERS = "adjust_filters";

    String KEY_IP = "ip";

    String KEY_RM_PURPLE = "rm_purple";

    String KEY_WINDOW_CROP_INFO = "window_crop_info";

    String KEY_VIDEO_GYRO_DATA = "video_gyro_data";

    String KEY_VIDEO_GYRO_ISAPPLY = "video_gyro_isapply";

}
