/*
 * Holds a protobuf message of file metadata with string, unsigned and signed integer, double,
 * bool, byte-blob, enum and nested-message fields, plus the nested messages, enums, builders and
 * Wire adapters it needs. Instances are immutable. A Builder collects values, and build() passes
 * them, with any collected unknown-field bytes, to the full constructor. Each ProtoAdapter_*
 * writes the known fields in tag order, then the preserved unknown bytes, and reports that same
 * byte count from encodedSize. Decode reads tags until -1 into a fresh Builder. Tags it does not
 * know, and enum numbers with no constant, become unknown fields, so a decode followed by an
 * encode keeps them.
 */
package com.melsatra.extradata.protobuf;

import android.os.Parcelable;

import com.squareup.wire.AndroidMessage;
import com.squareup.wire.EnumAdapter;
import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireEnum;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

/**
 * The constructor assigns each field as given, with no range or consistency checks, so any field
 * may be null when the writer omitted it or the caller never set it.
 */
public final class ExtraMetadata extends AndroidMessage<ExtraMetadata, ExtraMetadata.Builder> {
    /**
     * Nothing in this class reads the DEFAULT_ constants. The constructor, Builder and decoder
     * leave an absent field null rather than filling in these values, so a caller that wants a
     * fallback must apply it itself, for example creation_time == null ? DEFAULT_CREATION_TIME :
     * creation_time.
     */
    public static final String DEFAULT_CAMERA_TYPE = "";

    public static final String DEFAULT_EVO_STATUS_ID = "";

    public static final String DEFAULT_FILE_TYPE = "";

    public static final String DEFAULT_FW_VERSION = "";

    public static final String DEFAULT_GAMMA_MODE = "";

    public static final String DEFAULT_HDR_IDENTIFIER = "";

    public static final String DEFAULT_IP = "";

    public static final String DEFAULT_OFFSET = "";

    public static final String DEFAULT_ORIGINAL_OFFSET = "";

    public static final String DEFAULT_ORIGINAL_OFFSET_3D = "";

    public static final String DEFAULT_SERIAL_NUMBER = "";

    /**
     * Static fields initialize in textual order, so this adapter must stay above CREATOR, which is
     * built from it. Every constructor also hands it to the superclass.
     */
    public static final ProtoAdapter<ExtraMetadata> ADAPTER = new ProtoAdapter_ExtraMetadata();

    /**
     * Android parceling goes through ADAPTER, so a parceled instance travels as the same protobuf
     * encoding that encode() produces.
     */
    public static final Parcelable.Creator<ExtraMetadata> CREATOR = AndroidMessage.newCreator(ADAPTER);

    private static final long serialVersionUID = 0L;

    /**
     * Like the string defaults, these boxed numeric defaults are not applied automatically. An
     * unset UINT64 field such as creation_time reads as null, not 0.
     */
    public static final Long DEFAULT_CREATION_TIME = 0L;

    public static final Long DEFAULT_EXPORT_TIME = 0L;

    public static final Long DEFAULT_FILE_SIZE = 0L;

    public static final Integer DEFAULT_TOTAL_TIME = 0;

    /**
     * The byte-blob fields gps, orientation, gyro and gyro_calib stay null when unset rather than
     * becoming this empty value, and toString skips them only while they are null.
     */
    public static final ByteString DEFAULT_GPS = ByteString.EMPTY;

    public static final ByteString DEFAULT_ORIENTATION = ByteString.EMPTY;

    public static final ByteString DEFAULT_GYRO = ByteString.EMPTY;

    /**
     * Each enum default names the zero-numbered constant of its enum: NOT_HDR, Unknown and
     * UNKNOWN_STATUS_MODE all carry wire value 0.
     */
    public static final HDR_STATE DEFAULT_HDR_STATE = HDR_STATE.NOT_HDR;

    public static final TriggerSource DEFAULT_TRIGGER_SOURCE = TriggerSource.Unknown;

    public static final Integer DEFAULT_FRAME_RATE = 0;

    public static final Long DEFAULT_FIRST_FRAME_TIMESTAMP = 0L;

    /**
     * rolling_shutter_time and gyro_timestamp are encoded as fixed 8-byte doubles, not varints, so
     * their encoded size never depends on the value.
     */
    public static final Double DEFAULT_ROLLING_SHUTTER_TIME = 0.0D;

    public static final Double DEFAULT_GYRO_TIMESTAMP = 0.0D;

    public static final Boolean DEFAULT_IS_HAS_GYRO_TIMESTAMP = false;

    /**
     * timelapse_interval is read as UINT32 into an Integer, so a wire value above 2147483647 shows
     * up negative in Java, for example 3000000000 reads as -1294967296.
     */
    public static final Integer DEFAULT_TIMELAPSE_INTERVAL = 0;

    public static final ByteString DEFAULT_GYRO_CALIB = ByteString.EMPTY;

    public static final EvoStatusMode DEFAULT_EVO_STATUS_MODE = EvoStatusMode.UNKNOWN_STATUS_MODE;

    /**
     * first_gps_timestamp and first_frame_timestamp are signed INT64. A negative timestamp costs a
     * 10-byte varint on the wire.
     */
    public static final Long DEFAULT_FIRST_GPS_TIMESTAMP = 0L;

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String serial_number;

    /**
     * 相机类型
     */
    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String camera_type;

    /**
     * 固件版本
     */
    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String fw_version;

    /**
     * 文件类型
     */
    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String file_type;

    /**
     * 镜头偏移参数
     */
    @WireField(
            tag = 5,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String offset;

    /**
     * 相机自己的IP
     */
    @WireField(
            tag = 6,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String ip;

    /**
     * 创建文件的Linux时间戳
     */
    @WireField(
            tag = 7,
            adapter = "com.squareup.wire.ProtoAdapter#UINT64"
    )
    public final Long creation_time;

    /**
     * 文件导出时间
     */
    @WireField(
            tag = 8,
            adapter = "com.squareup.wire.ProtoAdapter#UINT64"
    )
    public final Long export_time;

    /**
     * 文件大小
     */
    @WireField(
            tag = 9,
            adapter = "com.squareup.wire.ProtoAdapter#UINT64"
    )
    public final Long file_size;

    /**
     * 视频时长, 第xx秒
     */
    @WireField(
            tag = 10,
            adapter = "com.squareup.wire.ProtoAdapter#UINT32"
    )
    public final Integer total_time;

    /**
     * 拍摄时使用的GPS经纬度信息
     */
    @WireField(
            tag = 11,
            adapter = "com.squareup.wire.ProtoAdapter#BYTES"
    )
    public final ByteString gps;

    /**
     * 拍摄时手机方位传感器数据
     */
    @WireField(
            tag = 12,
            adapter = "com.squareup.wire.ProtoAdapter#BYTES"
    )
    public final ByteString orientation;

    /**
     * 拍摄时使用的滤镜效果、消污效果、水平校准
     */
    @WireField(
            tag = 13,
            adapter = "insta360.messages.ExtraMetadata$ExtraUserOptions#ADAPTER"
    )
    public final ExtraUserOptions user_options;

    /**
     * 陀螺仪数据
     */
    @WireField(
            tag = 14,
            adapter = "com.squareup.wire.ProtoAdapter#BYTES"
    )
    public final ByteString gyro;

    /**
     * HDR状态信息
     */
    @WireField(
            tag = 15,
            adapter = "insta360.messages.ExtraMetadata$HDR_STATE#ADAPTER"
    )
    public final HDR_STATE hdr_state;

    /**
     * HDR标识符
     */
    @WireField(
            tag = 16,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String hdr_identifier;

    /**
     * 原始的offset参数
     */
    @WireField(
            tag = 17,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String original_offset;

    /**
     * 使用哪种方式触发拍摄
     */
    @WireField(
            tag = 18,
            adapter = "insta360.messages.ExtraMetadata$TriggerSource#ADAPTER"
    )
    public final TriggerSource trigger_source;

    /**
     * 原始窗口的大小
     */
    @WireField(
            tag = 19,
            adapter = "insta360.messages.ExtraMetadata$Vector2#ADAPTER"
    )
    public final Vector2 dimension;

    /**
     * 视频帧率
     */
    @WireField(
            tag = 20,
            adapter = "com.squareup.wire.ProtoAdapter#INT32"
    )
    public final Integer frame_rate;

    /**
     * 图像平移
     */
    @WireField(
            tag = 21,
            adapter = "insta360.messages.ExtraMetadata$Vector2#ADAPTER"
    )
    public final Vector2 image_translate;

    /**
     * gamma模式
     */
    @WireField(
            tag = 22,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String gamma_mode;

    /**
     * thumbnail对应的gyro_index
     */
    @WireField(
            tag = 23,
            adapter = "insta360.messages.ExtraMetadata$GyroIndex#ADAPTER"
    )
    public final GyroIndex thumbnail_gyro_index;

    /**
     * 拍摄开始的第一帧时间戳
     */
    @WireField(
            tag = 24,
            adapter = "com.squareup.wire.ProtoAdapter#INT64"
    )
    public final Long first_frame_timestamp;

    /**
     * 卷帘延时
     */
    @WireField(
            tag = 25,
            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE"
    )
    public final Double rolling_shutter_time;

    /**
     * 文件组信息
     */
    @WireField(
            tag = 26,
            adapter = "insta360.messages.ExtraMetadata$FileGroupInfo#ADAPTER"
    )
    public final FileGroupInfo file_group_info;

    /**
     * 窗口裁剪信息
     */
    @WireField(
            tag = 27,
            adapter = "insta360.messages.ExtraMetadata$WindowCropInfo#ADAPTER"
    )
    public final WindowCropInfo window_crop_info;

    /**
     * 陀螺仪时间戳
     */
    @WireField(
            tag = 28,
            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE"
    )
    public final Double gyro_timestamp;

    /**
     * 陀螺仪数据是否包含时间戳
     */
    @WireField(
            tag = 29,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL"
    )
    public final Boolean is_has_gyro_timestamp;

    /**
     * 延时拍摄帧间隔
     */
    @WireField(
            tag = 30,
            adapter = "com.squareup.wire.ProtoAdapter#UINT32"
    )
    public final Integer timelapse_interval;

    /**
     * 陀螺仪校准信息
     */
    @WireField(
            tag = 31,
            adapter = "com.squareup.wire.ProtoAdapter#BYTES"
    )
    public final ByteString gyro_calib;

    /**
     * EVO设备的状态模式
     */
    @WireField(
            tag = 32,
            adapter = "insta360.messages.ExtraMetadata$EvoStatusMode#ADAPTER"
    )
    public final EvoStatusMode evo_status_mode;

    /**
     * EVO状态ID
     */
    @WireField(
            tag = 33,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String evo_status_id;

    /**
     * 3D的原始offset参数
     */
    @WireField(
            tag = 34,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String original_offset_3d;

    /**
     * GPS数据来源
     */
    @WireField(
            tag = 35,
            adapter = "insta360.messages.ExtraMetadata$GpsSource#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<GpsSource> gps_sources;

    /**
     * 第一个GPS帧时间戳
     */
    @WireField(
            tag = 36,
            adapter = "com.squareup.wire.ProtoAdapter#INT64"
    )
    public final Long first_gps_timestamp;

    /**
     * This is the form for callers without unknown fields. The 36 arguments are positional, and
     * several neighbours share a type (six leading Strings, three Longs, two Vector2s), so a
     * swapped pair still compiles and silently moves data. The Builder avoids that risk.
     */
    public ExtraMetadata(String serial_number, String camera_type, String fw_version, String file_type, String offset,
            String ip, Long creation_time, Long export_time, Long file_size, Integer total_time, ByteString gps,
            ByteString orientation, ExtraUserOptions user_options, ByteString gyro, HDR_STATE hdr_state,
            String hdr_identifier, String original_offset, TriggerSource trigger_source, Vector2 dimension,
            Integer frame_rate, Vector2 image_translate, String gamma_mode, GyroIndex thumbnail_gyro_index,
            Long first_frame_timestamp, Double rolling_shutter_time, FileGroupInfo file_group_info,
            WindowCropInfo window_crop_info, Double gyro_timestamp, Boolean is_has_gyro_timestamp,
            Integer timelapse_interval, ByteString gyro_calib, EvoStatusMode evo_status_mode, String evo_status_id,
            String original_offset_3d, List<GpsSource> gps_sources, Long first_gps_timestamp) {
        // Delegates with ByteString.EMPTY, so an instance made this way re-encodes only its known
        // fields.
        this(serial_number, camera_type, fw_version, file_type, offset, ip, creation_time, export_time, file_size,
                total_time, gps, orientation, user_options, gyro, hdr_state, hdr_identifier, original_offset,
                trigger_source, dimension, frame_rate, image_translate, gamma_mode, thumbnail_gyro_index,
                first_frame_timestamp, rolling_shutter_time, file_group_info, window_crop_info, gyro_timestamp,
                is_has_gyro_timestamp, timelapse_interval, gyro_calib, evo_status_mode, evo_status_id,
                original_offset_3d, gps_sources, first_gps_timestamp, ByteString.EMPTY);
    }

    /**
     * Builder.build() calls this form, and so does decode through the builder. Whatever
     * unknownFields it receives is what encode appends after the known fields and what equals
     * compares.
     */
    public ExtraMetadata(String serial_number, String camera_type, String fw_version, String file_type, String offset,
            String ip, Long creation_time, Long export_time, Long file_size, Integer total_time, ByteString gps,
            ByteString orientation, ExtraUserOptions user_options, ByteString gyro, HDR_STATE hdr_state,
            String hdr_identifier, String original_offset, TriggerSource trigger_source, Vector2 dimension,
            Integer frame_rate, Vector2 image_translate, String gamma_mode, GyroIndex thumbnail_gyro_index,
            Long first_frame_timestamp, Double rolling_shutter_time, FileGroupInfo file_group_info,
            WindowCropInfo window_crop_info, Double gyro_timestamp, Boolean is_has_gyro_timestamp,
            Integer timelapse_interval, ByteString gyro_calib, EvoStatusMode evo_status_mode, String evo_status_id,
            String original_offset_3d, List<GpsSource> gps_sources, Long first_gps_timestamp, ByteString unknownFields) {
        // The superclass keeps the adapter and the unknown bytes; unknownFields() later returns
        // those bytes to equals, hashCode, newBuilder and the adapter.
        super(ADAPTER, unknownFields);
        // Plain assignments: a null argument leaves the field null, which encode, toString and
        // equals all treat as a field that is not there.
        this.serial_number = serial_number;
        this.camera_type = camera_type;
        this.fw_version = fw_version;
        this.file_type = file_type;
        this.offset = offset;
        this.ip = ip;
        this.creation_time = creation_time;
        this.export_time = export_time;
        this.file_size = file_size;
        this.total_time = total_time;
        this.gps = gps;
        this.orientation = orientation;
        this.user_options = user_options;
        this.gyro = gyro;
        this.hdr_state = hdr_state;
        this.hdr_identifier = hdr_identifier;
        this.original_offset = original_offset;
        this.trigger_source = trigger_source;
        this.dimension = dimension;
        this.frame_rate = frame_rate;
        this.image_translate = image_translate;
        this.gamma_mode = gamma_mode;
        this.thumbnail_gyro_index = thumbnail_gyro_index;
        this.first_frame_timestamp = first_frame_timestamp;
        this.rolling_shutter_time = rolling_shutter_time;
        this.file_group_info = file_group_info;
        this.window_crop_info = window_crop_info;
        this.gyro_timestamp = gyro_timestamp;
        this.is_has_gyro_timestamp = is_has_gyro_timestamp;
        this.timelapse_interval = timelapse_interval;
        this.gyro_calib = gyro_calib;
        this.evo_status_mode = evo_status_mode;
        this.evo_status_id = evo_status_id;
        this.original_offset_3d = original_offset_3d;
        // gps_sources is the only field passed through Internal here. equals, hashCode and
        // toString then call methods on it directly, without the null guard used for every other
        // field.
        this.gps_sources = Internal.immutableCopyOf("gps_sources", gps_sources);
        this.first_gps_timestamp = first_gps_timestamp;
    }

    /**
     * Value equality over all 36 fields plus the unknown bytes. Two messages with identical known
     * fields but different unrecognized tags compare unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // instanceof is false for null, so equals(null) returns false without reaching the field
        // checks.
        if (!(other instanceof ExtraMetadata)) return false;
        ExtraMetadata o = (ExtraMetadata) other;
        // The && chain stops at the first mismatch. Nested messages such as user_options compare
        // through their own equals, so a difference deep inside ExtraUserOptions, including its
        // unknown bytes, makes the outer messages unequal.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(serial_number, o.serial_number)
                && Internal.equals(camera_type, o.camera_type)
                && Internal.equals(fw_version, o.fw_version)
                && Internal.equals(file_type, o.file_type)
                && Internal.equals(offset, o.offset)
                && Internal.equals(ip, o.ip)
                && Internal.equals(creation_time, o.creation_time)
                && Internal.equals(export_time, o.export_time)
                && Internal.equals(file_size, o.file_size)
                && Internal.equals(total_time, o.total_time)
                && Internal.equals(gps, o.gps)
                && Internal.equals(orientation, o.orientation)
                && Internal.equals(user_options, o.user_options)
                && Internal.equals(gyro, o.gyro)
                && Internal.equals(hdr_state, o.hdr_state)
                && Internal.equals(hdr_identifier, o.hdr_identifier)
                && Internal.equals(original_offset, o.original_offset)
                && Internal.equals(trigger_source, o.trigger_source)
                && Internal.equals(dimension, o.dimension)
                && Internal.equals(frame_rate, o.frame_rate)
                && Internal.equals(image_translate, o.image_translate)
                && Internal.equals(gamma_mode, o.gamma_mode)
                && Internal.equals(thumbnail_gyro_index, o.thumbnail_gyro_index)
                && Internal.equals(first_frame_timestamp, o.first_frame_timestamp)
                && Internal.equals(rolling_shutter_time, o.rolling_shutter_time)
                && Internal.equals(file_group_info, o.file_group_info)
                && Internal.equals(window_crop_info, o.window_crop_info)
                && Internal.equals(gyro_timestamp, o.gyro_timestamp)
                && Internal.equals(is_has_gyro_timestamp, o.is_has_gyro_timestamp)
                && Internal.equals(timelapse_interval, o.timelapse_interval)
                && Internal.equals(gyro_calib, o.gyro_calib)
                && Internal.equals(evo_status_mode, o.evo_status_mode)
                && Internal.equals(evo_status_id, o.evo_status_id)
                && Internal.equals(original_offset_3d, o.original_offset_3d)
                && gps_sources.equals(o.gps_sources)
                && Internal.equals(first_gps_timestamp, o.first_gps_timestamp);
    }

    /**
     * The hash is computed once and cached in the inherited hashCode field, where 0 means not yet
     * computed. A message whose hash really comes out 0 recomputes on every call, but it still
     * returns the same value each time.
     */
    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // Every field that equals compares is folded in here, which keeps the equals/hashCode
            // contract. A field added to one method must also be added to the other.
            result = unknownFields().hashCode();
            // Each step is result * 37 + field hash, using 0 for a null field. int overflow simply
            // wraps, which is harmless for a hash.
            result = result * 37 + (serial_number != null ? serial_number.hashCode() : 0);
            result = result * 37 + (camera_type != null ? camera_type.hashCode() : 0);
            result = result * 37 + (fw_version != null ? fw_version.hashCode() : 0);
            result = result * 37 + (file_type != null ? file_type.hashCode() : 0);
            result = result * 37 + (offset != null ? offset.hashCode() : 0);
            result = result * 37 + (ip != null ? ip.hashCode() : 0);
            result = result * 37 + (creation_time != null ? creation_time.hashCode() : 0);
            result = result * 37 + (export_time != null ? export_time.hashCode() : 0);
            result = result * 37 + (file_size != null ? file_size.hashCode() : 0);
            result = result * 37 + (total_time != null ? total_time.hashCode() : 0);
            result = result * 37 + (gps != null ? gps.hashCode() : 0);
            result = result * 37 + (orientation != null ? orientation.hashCode() : 0);
            result = result * 37 + (user_options != null ? user_options.hashCode() : 0);
            result = result * 37 + (gyro != null ? gyro.hashCode() : 0);
            result = result * 37 + (hdr_state != null ? hdr_state.hashCode() : 0);
            result = result * 37 + (hdr_identifier != null ? hdr_identifier.hashCode() : 0);
            result = result * 37 + (original_offset != null ? original_offset.hashCode() : 0);
            result = result * 37 + (trigger_source != null ? trigger_source.hashCode() : 0);
            result = result * 37 + (dimension != null ? dimension.hashCode() : 0);
            result = result * 37 + (frame_rate != null ? frame_rate.hashCode() : 0);
            result = result * 37 + (image_translate != null ? image_translate.hashCode() : 0);
            result = result * 37 + (gamma_mode != null ? gamma_mode.hashCode() : 0);
            result = result * 37 + (thumbnail_gyro_index != null ? thumbnail_gyro_index.hashCode() : 0);
            result = result * 37 + (first_frame_timestamp != null ? first_frame_timestamp.hashCode() : 0);
            result = result * 37 + (rolling_shutter_time != null ? rolling_shutter_time.hashCode() : 0);
            result = result * 37 + (file_group_info != null ? file_group_info.hashCode() : 0);
            result = result * 37 + (window_crop_info != null ? window_crop_info.hashCode() : 0);
            result = result * 37 + (gyro_timestamp != null ? gyro_timestamp.hashCode() : 0);
            result = result * 37 + (is_has_gyro_timestamp != null ? is_has_gyro_timestamp.hashCode() : 0);
            result = result * 37 + (timelapse_interval != null ? timelapse_interval.hashCode() : 0);
            result = result * 37 + (gyro_calib != null ? gyro_calib.hashCode() : 0);
            result = result * 37 + (evo_status_mode != null ? evo_status_mode.hashCode() : 0);
            result = result * 37 + (evo_status_id != null ? evo_status_id.hashCode() : 0);
            result = result * 37 + (original_offset_3d != null ? original_offset_3d.hashCode() : 0);
            // The list hash depends on element order, so [GSV, REMOTE] and [REMOTE, GSV] hash
            // differently, just as they compare unequal in equals.
            result = result * 37 + gps_sources.hashCode();
            result = result * 37 + (first_gps_timestamp != null ? first_gps_timestamp.hashCode() : 0);
            // The value is stored only after the full fold. Two threads racing here both compute
            // the same deterministic value, so either store gives the same result.
            hashCode = result;
        }
        return result;
    }

    /**
     * Starts an editable copy. Fields are carried over by reference because they are immutable
     * values or messages. With the unknown bytes re-added, build() on an unchanged builder gives a
     * message equal to this one.
     */
    @Override
    public ExtraMetadata.Builder newBuilder() {
        ExtraMetadata.Builder builder = new ExtraMetadata.Builder();
        builder.serial_number = serial_number;
        builder.camera_type = camera_type;
        builder.fw_version = fw_version;
        builder.file_type = file_type;
        builder.offset = offset;
        builder.ip = ip;
        builder.creation_time = creation_time;
        builder.export_time = export_time;
        builder.file_size = file_size;
        builder.total_time = total_time;
        builder.gps = gps;
        builder.orientation = orientation;
        builder.user_options = user_options;
        builder.gyro = gyro;
        builder.hdr_state = hdr_state;
        builder.hdr_identifier = hdr_identifier;
        builder.original_offset = original_offset;
        builder.trigger_source = trigger_source;
        builder.dimension = dimension;
        builder.frame_rate = frame_rate;
        builder.image_translate = image_translate;
        builder.gamma_mode = gamma_mode;
        builder.thumbnail_gyro_index = thumbnail_gyro_index;
        builder.first_frame_timestamp = first_frame_timestamp;
        builder.rolling_shutter_time = rolling_shutter_time;
        builder.file_group_info = file_group_info;
        builder.window_crop_info = window_crop_info;
        builder.gyro_timestamp = gyro_timestamp;
        builder.is_has_gyro_timestamp = is_has_gyro_timestamp;
        builder.timelapse_interval = timelapse_interval;
        builder.gyro_calib = gyro_calib;
        builder.evo_status_mode = evo_status_mode;
        builder.evo_status_id = evo_status_id;
        builder.original_offset_3d = original_offset_3d;
        builder.gps_sources = Internal.copyOf("gps_sources", gps_sources);
        builder.first_gps_timestamp = first_gps_timestamp;
        // Re-adds this message's unrecognized bytes to the builder's buffer, so fields this class
        // cannot read still reach the rebuilt message and its encoding.
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    /**
     * Lists only fields that are present, each as ", name=value". Byte blobs print through
     * ByteString.toString, and nested messages print through their own toString.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (serial_number != null) builder.append(", serial_number=").append(serial_number);
        if (camera_type != null) builder.append(", camera_type=").append(camera_type);
        if (fw_version != null) builder.append(", fw_version=").append(fw_version);
        if (file_type != null) builder.append(", file_type=").append(file_type);
        if (offset != null) builder.append(", offset=").append(offset);
        if (ip != null) builder.append(", ip=").append(ip);
        if (creation_time != null) builder.append(", creation_time=").append(creation_time);
        if (export_time != null) builder.append(", export_time=").append(export_time);
        if (file_size != null) builder.append(", file_size=").append(file_size);
        if (total_time != null) builder.append(", total_time=").append(total_time);
        if (gps != null) builder.append(", gps=").append(gps);
        if (orientation != null) builder.append(", orientation=").append(orientation);
        if (user_options != null) builder.append(", user_options=").append(user_options);
        if (gyro != null) builder.append(", gyro=").append(gyro);
        if (hdr_state != null) builder.append(", hdr_state=").append(hdr_state);
        if (hdr_identifier != null) builder.append(", hdr_identifier=").append(hdr_identifier);
        if (original_offset != null) builder.append(", original_offset=").append(original_offset);
        if (trigger_source != null) builder.append(", trigger_source=").append(trigger_source);
        if (dimension != null) builder.append(", dimension=").append(dimension);
        if (frame_rate != null) builder.append(", frame_rate=").append(frame_rate);
        if (image_translate != null) builder.append(", image_translate=").append(image_translate);
        if (gamma_mode != null) builder.append(", gamma_mode=").append(gamma_mode);
        if (thumbnail_gyro_index != null) builder.append(", thumbnail_gyro_index=").append(thumbnail_gyro_index);
        if (first_frame_timestamp != null) builder.append(", first_frame_timestamp=").append(first_frame_timestamp);
        if (rolling_shutter_time != null) builder.append(", rolling_shutter_time=").append(rolling_shutter_time);
        if (file_group_info != null) builder.append(", file_group_info=").append(file_group_info);
        if (window_crop_info != null) builder.append(", window_crop_info=").append(window_crop_info);
        if (gyro_timestamp != null) builder.append(", gyro_timestamp=").append(gyro_timestamp);
        if (is_has_gyro_timestamp != null) builder.append(", is_has_gyro_timestamp=").append(is_has_gyro_timestamp);
        if (timelapse_interval != null) builder.append(", timelapse_interval=").append(timelapse_interval);
        if (gyro_calib != null) builder.append(", gyro_calib=").append(gyro_calib);
        if (evo_status_mode != null) builder.append(", evo_status_mode=").append(evo_status_mode);
        if (evo_status_id != null) builder.append(", evo_status_id=").append(evo_status_id);
        if (original_offset_3d != null) builder.append(", original_offset_3d=").append(original_offset_3d);
        // The list is never null, so emptiness rather than null decides whether it appears.
        if (!gps_sources.isEmpty()) builder.append(", gps_sources=").append(gps_sources);
        if (first_gps_timestamp != null) builder.append(", first_gps_timestamp=").append(first_gps_timestamp);
        // replace(0, 2, ...) swaps the leading ", " for the class prefix. For example,
        // serial_number "A" and frame_rate 30 build ", serial_number=A, frame_rate=30", which
        // becomes "ExtraMetadata{serial_number=A, frame_rate=30}". With every field absent the
        // buffer is empty, replace clamps its end index to length 0, and the result is
        // "ExtraMetadata{}".
        return builder.replace(0, 2, "ExtraMetadata{").append('}').toString();
    }

    /**
     * The number in parentheses, not the ordinal, is what goes on the wire. Reordering the
     * constants changes nothing stored, but renumbering one makes earlier data decode as a
     * different constant.
     */
    public static enum GpsSource implements WireEnum {
        GSV(0),

        DASHBOARD(1),

        REMOTE(2);

        /**
         * Serves both single values and the repeated gps_sources list, which wraps it with
         * asRepeated().
         */
        public static final ProtoAdapter<GpsSource> ADAPTER = new ProtoAdapter_GpsSource();

        /**
         * Wire number of the constant, fixed at construction and returned by getValue().
         */
        private final int value;

        GpsSource(int value) {
            this.value = value;
        }

        /**
         * Return the constant for {@code value} or null.
         */
        public static GpsSource fromValue(int value) {
            // Only 0, 1 and 2 map to constants, and any other number returns null. EnumAdapter
            // turns that null into an EnumConstantNotFoundException, which the message decoders
            // catch to keep the raw number. A constant added above without a case here would never
            // come out of decoding.
            switch (value) {
                case 0: return GSV;
                case 1: return DASHBOARD;
                case 2: return REMOTE;
                default: return null;
            }
        }

        @Override
        public int getValue() {
            // EnumAdapter writes this number as a varint. Every constant here fits in one byte,
            // for example REMOTE writes 2.
            return value;
        }

        /**
         * Connects Wire's generic enum handling to the switch above: EnumAdapter calls fromValue
         * for each varint it reads.
         */
        private static final class ProtoAdapter_GpsSource extends EnumAdapter<GpsSource> {
            ProtoAdapter_GpsSource() {
                super(GpsSource.class);
            }

            /**
             * Delegates so that the public static lookup and the adapter can never disagree about
             * which numbers are known.
             */
            @Override protected GpsSource fromValue(int value) {
                return GpsSource.fromValue(value);
            }
        }
    }

    /**
     * Wire numbers 0 to 2, with UNKNOWN_STATUS_MODE(0) used as DEFAULT_EVO_STATUS_MODE. Decoding
     * goes by these numbers, so they must stay fixed once data exists.
     */
    public static enum EvoStatusMode implements WireEnum {
        UNKNOWN_STATUS_MODE(0),

        DEGREE180(1),

        DEGREE360(2);

        /**
         * Used by ExtraMetadata for tag 32, both when sizing and writing the field and when
         * decoding it.
         */
        public static final ProtoAdapter<EvoStatusMode> ADAPTER = new ProtoAdapter_EvoStatusMode();

        private final int value;

        EvoStatusMode(int value) {
            this.value = value;
        }

        /**
         * Return the constant for {@code value} or null.
         */
        public static EvoStatusMode fromValue(int value) {
            // Unlisted numbers return null. The tag-32 decode branch then catches the resulting
            // exception and keeps the number as an unknown field, so evo_status_mode stays null.
            switch (value) {
                case 0: return UNKNOWN_STATUS_MODE;
                case 1: return DEGREE180;
                case 2: return DEGREE360;
                default: return null;
            }
        }

        /**
         * This is the value written on the wire, so DEGREE360 encodes as the single byte 2.
         */
        @Override
        public int getValue() {
            return value;
        }

        /**
         * Gives EnumAdapter the lookup it needs to map decoded numbers back to constants.
         */
        private static final class ProtoAdapter_EvoStatusMode extends EnumAdapter<EvoStatusMode> {
            ProtoAdapter_EvoStatusMode() {
                super(EvoStatusMode.class);
            }

            @Override protected EvoStatusMode fromValue(int value) {
                return EvoStatusMode.fromValue(value);
            }
        }
    }

    /**
     * Nested message of four UINT32 sizes, embedded in ExtraMetadata under tag 27. Each field is
     * independent: nothing relates the two width/height pairs or checks that they are positive.
     */
    public static final class WindowCropInfo extends AndroidMessage<WindowCropInfo, WindowCropInfo.Builder> {
        /**
         * Declared above CREATOR because static initialization runs top to bottom and CREATOR
         * reads it.
         */
        public static final ProtoAdapter<WindowCropInfo> ADAPTER = new ProtoAdapter_WindowCropInfo();

        public static final Parcelable.Creator<WindowCropInfo> CREATOR = AndroidMessage.newCreator(ADAPTER);

        private static final long serialVersionUID = 0L;

        /**
         * Like the outer defaults, these are not applied. An unset width or height stays null.
         */
        public static final Integer DEFAULT_SRC_WIDTH = 0;

        public static final Integer DEFAULT_SRC_HEIGHT = 0;

        public static final Integer DEFAULT_DST_WIDTH = 0;

        public static final Integer DEFAULT_DST_HEIGHT = 0;

        /**
         * UINT32 values land in an Integer, so a width above 2147483647 would read as negative.
         * Sizes in a realistic range are unaffected.
         */
        @WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32"
        )
        public final Integer src_width;

        @WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32"
        )
        public final Integer src_height;

        @WireField(
                tag = 3,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32"
        )
        public final Integer dst_width;

        @WireField(
                tag = 4,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32"
        )
        public final Integer dst_height;

        /**
         * Shorthand with no unknown bytes. Arguments are positional and all four are Integers, so
         * a swapped width and height still compiles.
         */
        public WindowCropInfo(Integer src_width, Integer src_height, Integer dst_width, Integer dst_height) {
            this(src_width, src_height, dst_width, dst_height, ByteString.EMPTY);
        }

        /**
         * Builder.build() and decode use this form, carrying any unrecognized bytes into the
         * instance.
         */
        public WindowCropInfo(Integer src_width, Integer src_height, Integer dst_width, Integer dst_height,
                ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.src_width = src_width;
            this.src_height = src_height;
            this.dst_width = dst_width;
            this.dst_height = dst_height;
        }

        /**
         * Equal only when the unknown bytes and all four sizes match.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof WindowCropInfo)) return false;
            WindowCropInfo o = (WindowCropInfo) other;
            // Checks the unknown bytes first, then each size in tag order; the first mismatch ends
            // the chain.
            return unknownFields().equals(o.unknownFields())
                    && Internal.equals(src_width, o.src_width)
                    && Internal.equals(src_height, o.src_height)
                    && Internal.equals(dst_width, o.dst_width)
                    && Internal.equals(dst_height, o.dst_height);
        }

        /**
         * Cached like the outer hash. For example, with src_width 1920, the other sizes null and
         * unknown-bytes hash u, the fold gives ((u*37+1920)*37*37*37), which is 1874161u +
         * 97253760 in wrapping int arithmetic.
         */
        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = unknownFields().hashCode();
                // A null size adds 0, so a null width and a width of 0 hash the same. equals still
                // tells them apart.
                result = result * 37 + (src_width != null ? src_width.hashCode() : 0);
                result = result * 37 + (src_height != null ? src_height.hashCode() : 0);
                result = result * 37 + (dst_width != null ? dst_width.hashCode() : 0);
                result = result * 37 + (dst_height != null ? dst_height.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        /**
         * The copy keeps the four sizes and the unknown bytes, so building it unchanged yields an
         * equal WindowCropInfo.
         */
        @Override
        public WindowCropInfo.Builder newBuilder() {
            WindowCropInfo.Builder builder = new WindowCropInfo.Builder();
            builder.src_width = src_width;
            builder.src_height = src_height;
            builder.dst_width = dst_width;
            builder.dst_height = dst_height;
            // Without this, a modify-and-rebuild round trip would silently drop tags this class
            // does not know.
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        /**
         * Prints only the non-null sizes. With none set the result is "WindowCropInfo{}".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (src_width != null) builder.append(", src_width=").append(src_width);
            if (src_height != null) builder.append(", src_height=").append(src_height);
            if (dst_width != null) builder.append(", dst_width=").append(dst_width);
            if (dst_height != null) builder.append(", dst_height=").append(dst_height);
            // Strips the leading ", " written before the first present field.
            return builder.replace(0, 2, "WindowCropInfo{").append('}').toString();
        }

        /**
         * Mutable collector for WindowCropInfo. Setters return this for chaining, and passing null
         * clears a field.
         */
        public static final class Builder extends Message.Builder<WindowCropInfo, WindowCropInfo.Builder> {
            public Integer src_width;

            public Integer src_height;

            public Integer dst_width;

            public Integer dst_height;

            /**
             * All four sizes start null, so any size never set builds as an absent field.
             */
            public Builder() {
            }

            /**
             * Plain assignment with no validation; negative and zero values are accepted as given.
             */
            public WindowCropInfo.Builder src_width(Integer src_width) {
                this.src_width = src_width;
                return this;
            }

            public WindowCropInfo.Builder src_height(Integer src_height) {
                this.src_height = src_height;
                return this;
            }

            public WindowCropInfo.Builder dst_width(Integer dst_width) {
                this.dst_width = dst_width;
                return this;
            }

            public WindowCropInfo.Builder dst_height(Integer dst_height) {
                this.dst_height = dst_height;
                return this;
            }

            /**
             * Can be called repeatedly. Each call builds a new immutable instance from the current
             * values and the unknown bytes gathered so far.
             */
            @Override
            public WindowCropInfo build() {
                // buildUnknownFields() supplies the bytes collected by addUnknownField and
                // addUnknownFields calls on this builder.
                return new WindowCropInfo(src_width, src_height, dst_width, dst_height, super.buildUnknownFields());
            }
        }

        /**
         * LENGTH_DELIMITED because a WindowCropInfo travels inside its parent as a length-prefixed
         * run of bytes, and the parent takes that length from encodedSize.
         */
        private static final class ProtoAdapter_WindowCropInfo extends ProtoAdapter<WindowCropInfo> {
            public ProtoAdapter_WindowCropInfo() {
                // The class argument ties this adapter to WindowCropInfo for Wire's type lookups.
                super(FieldEncoding.LENGTH_DELIMITED, WindowCropInfo.class);
            }

            /**
             * Must equal exactly the bytes encode writes, or the parent's length prefix would not
             * match. Tags 1 to 4 need a one-byte key. For example, src_width 1920 costs 1 + 2 = 3
             * bytes, because 1920 needs two 7-bit varint groups.
             */
            @Override
            public int encodedSize(WindowCropInfo value) {
                return ProtoAdapter.UINT32.encodedSizeWithTag(1, value.src_width)
                        + ProtoAdapter.UINT32.encodedSizeWithTag(2, value.src_height)
                        + ProtoAdapter.UINT32.encodedSizeWithTag(3, value.dst_width)
                        + ProtoAdapter.UINT32.encodedSizeWithTag(4, value.dst_height)
                        + value.unknownFields().size();
            }

            /**
             * Writes the fields in tag order, then the unknown bytes. Because of this, unknown
             * tags that arrived between known ones end up after them on re-encode.
             */
            @Override
            public void encode(ProtoWriter writer, WindowCropInfo value) throws IOException {
                ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.src_width);
                ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.src_height);
                ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.dst_width);
                ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.dst_height);
                // Writes the preserved bytes exactly as received, without parsing them again.
                writer.writeBytes(value.unknownFields());
            }

            /**
             * Tags may arrive in any order and may repeat. A repeated singular tag overwrites the
             * earlier value through the setter, so the last occurrence wins.
             */
            @Override
            public WindowCropInfo decode(ProtoReader reader) throws IOException {
                WindowCropInfo.Builder builder = new WindowCropInfo.Builder();
                // Opens the length-limited region of this message. The token must be passed back
                // to endMessage unchanged.
                long token = reader.beginMessage();
                // nextTag returns -1 at the end of this message's region, not at the end of the
                // whole input.
                for (int tag; (tag = reader.nextTag()) != -1;) {
                    switch (tag) {
                        case 1: builder.src_width(ProtoAdapter.UINT32.decode(reader)); break;
                        case 2: builder.src_height(ProtoAdapter.UINT32.decode(reader)); break;
                        case 3: builder.dst_width(ProtoAdapter.UINT32.decode(reader)); break;
                        case 4: builder.dst_height(ProtoAdapter.UINT32.decode(reader)); break;
                        // Any tag other than 1 to 4, for example a tag 5 written by a newer
                        // schema, is read in its raw wire form and kept so that encode can write
                        // it back.
                        default: {
                            // The wire type must be known before reading, because it decides
                            // whether a varint, a fixed 32- or 64-bit value, or a length-prefixed
                            // run comes next.
                            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                            builder.addUnknownField(tag, fieldEncoding, value);
                        }
                    }
                }
                // Pairs with beginMessage, after which the parent resumes reading its own tags
                // from the end of this message.
                reader.endMessage(token);
                return builder.build();
            }

            /**
             * No field is marked redacted, so all four sizes survive. Only the unknown bytes are
             * dropped.
             */
            @Override
            public WindowCropInfo redact(WindowCropInfo value) {
                WindowCropInfo.Builder builder = value.newBuilder();
                builder.clearUnknownFields();
                return builder.build();
            }
        }
    }

    /**
     * Nested message of a SubMediaType, a UINT32 index and a string, embedded in ExtraMetadata
     * under tag 26.
     */
    public static final class FileGroupInfo extends AndroidMessage<FileGroupInfo, FileGroupInfo.Builder> {
        public static final ProtoAdapter<FileGroupInfo> ADAPTER = new ProtoAdapter_FileGroupInfo();

        public static final Parcelable.Creator<FileGroupInfo> CREATOR = AndroidMessage.newCreator(ADAPTER);

        private static final long serialVersionUID = 0L;

        /**
         * VIDEO_NORMAL is the zero-numbered SubMediaType constant. Like the other defaults, it is
         * not filled in when type is absent.
         */
        public static final SubMediaType DEFAULT_TYPE = SubMediaType.VIDEO_NORMAL;

        public static final Integer DEFAULT_INDEX = 0;

        public static final String DEFAULT_IDENTIFY = "";

        /**
         * Tag 1 is an enum, so a number outside SubMediaType's range is kept as an unknown field
         * instead of failing the whole decode.
         */
        @WireField(
                tag = 1,
                adapter = "insta360.messages.ExtraMetadata$SubMediaType#ADAPTER"
        )
        public final SubMediaType type;

        /**
         * UINT32 in an Integer: an index of 4294967295 on the wire reads as -1 here.
         */
        @WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32"
        )
        public final Integer index;

        @WireField(
                tag = 3,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String identify;

        /**
         * Shorthand with empty unknown bytes.
         */
        public FileGroupInfo(SubMediaType type, Integer index, String identify) {
            this(type, index, identify, ByteString.EMPTY);
        }

        /**
         * Receives the unknown bytes gathered by decode or by the builder.
         */
        public FileGroupInfo(SubMediaType type, Integer index, String identify, ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.type = type;
            this.index = index;
            this.identify = identify;
        }

        /**
         * Equal when the unknown bytes, type, index and identify all match; enum constants compare
         * by identity.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof FileGroupInfo)) return false;
            FileGroupInfo o = (FileGroupInfo) other;
            return unknownFields().equals(o.unknownFields())
                    && Internal.equals(type, o.type)
                    && Internal.equals(index, o.index)
                    && Internal.equals(identify, o.identify);
        }

        /**
         * Folds the unknown-bytes hash, then type, index and identify, with 0 for any null field.
         */
        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = unknownFields().hashCode();
                result = result * 37 + (type != null ? type.hashCode() : 0);
                result = result * 37 + (index != null ? index.hashCode() : 0);
                result = result * 37 + (identify != null ? identify.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        /**
         * Carries over all three fields and the unknown bytes for an edit-and-rebuild.
         */
        @Override
        public FileGroupInfo.Builder newBuilder() {
            FileGroupInfo.Builder builder = new FileGroupInfo.Builder();
            builder.type = type;
            builder.index = index;
            builder.identify = identify;
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        /**
         * Only present fields are printed; an empty result is "FileGroupInfo{}".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (type != null) builder.append(", type=").append(type);
            if (index != null) builder.append(", index=").append(index);
            if (identify != null) builder.append(", identify=").append(identify);
            return builder.replace(0, 2, "FileGroupInfo{").append('}').toString();
        }

        /**
         * Mutable collector for FileGroupInfo; setters chain and accept null.
         */
        public static final class Builder extends Message.Builder<FileGroupInfo, FileGroupInfo.Builder> {
            public SubMediaType type;

            public Integer index;

            public String identify;

            public Builder() {
            }

            public FileGroupInfo.Builder type(SubMediaType type) {
                this.type = type;
                return this;
            }

            public FileGroupInfo.Builder index(Integer index) {
                this.index = index;
                return this;
            }

            public FileGroupInfo.Builder identify(String identify) {
                this.identify = identify;
                return this;
            }

            /**
             * Each call gives a fresh immutable FileGroupInfo with the builder's current state.
             */
            @Override
            public FileGroupInfo build() {
                return new FileGroupInfo(type, index, identify, super.buildUnknownFields());
            }
        }

        /**
         * Length-delimited adapter so a FileGroupInfo can sit inside ExtraMetadata behind a length
         * prefix.
         */
        private static final class ProtoAdapter_FileGroupInfo extends ProtoAdapter<FileGroupInfo> {
            public ProtoAdapter_FileGroupInfo() {
                super(FieldEncoding.LENGTH_DELIMITED, FileGroupInfo.class);
            }

            /**
             * The enum is sized by its wire number, so every SubMediaType constant costs one key
             * byte plus one value byte. identify costs key + length varint + UTF-8 bytes, for
             * example "ab" costs 1 + 1 + 2 = 4.
             */
            @Override
            public int encodedSize(FileGroupInfo value) {
                return SubMediaType.ADAPTER.encodedSizeWithTag(1, value.type)
                        + ProtoAdapter.UINT32.encodedSizeWithTag(2, value.index)
                        + ProtoAdapter.STRING.encodedSizeWithTag(3, value.identify)
                        + value.unknownFields().size();
            }

            /**
             * Fields go out in tag order, followed by the unknown bytes.
             */
            @Override
            public void encode(ProtoWriter writer, FileGroupInfo value) throws IOException {
                SubMediaType.ADAPTER.encodeWithTag(writer, 1, value.type);
                ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.index);
                ProtoAdapter.STRING.encodeWithTag(writer, 3, value.identify);
                writer.writeBytes(value.unknownFields());
            }

            /**
             * Same loop as the other nested decoders. Only tag 1 needs special handling, because
             * it is an enum.
             */
            @Override
            public FileGroupInfo decode(ProtoReader reader) throws IOException {
                FileGroupInfo.Builder builder = new FileGroupInfo.Builder();
                long token = reader.beginMessage();
                for (int tag; (tag = reader.nextTag()) != -1;) {
                    switch (tag) {
                        // A number outside 0 to 7, for example 9, makes SubMediaType.ADAPTER throw
                        // after reading the varint. The catch stores 9 as an unknown VARINT field
                        // under tag 1, so type stays null and re-encoding writes the 9 back.
                        case 1: {
                            // The try covers only the enum read. The other cases let IOException
                            // propagate to the caller.
                            try {
                                builder.type(SubMediaType.ADAPTER.decode(reader));
                            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                                // The cast widens the int number to the long that a VARINT unknown
                                // field holds.
                                builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
                            }
                            break;
                        }
                        case 2: builder.index(ProtoAdapter.UINT32.decode(reader)); break;
                        case 3: builder.identify(ProtoAdapter.STRING.decode(reader)); break;
                        // Tags other than 1 to 3 are preserved raw.
                        default: {
                            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                            builder.addUnknownField(tag, fieldEncoding, value);
                        }
                    }
                }
                reader.endMessage(token);
                return builder.build();
            }

            /**
             * Keeps type, index and identify, and drops only the unknown bytes.
             */
            @Override
            public FileGroupInfo redact(FileGroupInfo value) {
                FileGroupInfo.Builder builder = value.newBuilder();
                builder.clearUnknownFields();
                return builder.build();
            }
        }
    }

    /**
     * Nested message of a signed INT32 index and a signed INT64 timestamp, embedded in
     * ExtraMetadata as thumbnail_gyro_index (tag 23).
     */
    public static final class GyroIndex extends AndroidMessage<GyroIndex, GyroIndex.Builder> {
        public static final ProtoAdapter<GyroIndex> ADAPTER = new ProtoAdapter_GyroIndex();

        public static final Parcelable.Creator<GyroIndex> CREATOR = AndroidMessage.newCreator(ADAPTER);

        private static final long serialVersionUID = 0L;

        /**
         * Not applied automatically: a decoded GyroIndex without tag 1 has a null index, not 0.
         */
        public static final Integer DEFAULT_INDEX = 0;

        public static final Long DEFAULT_TIMESTAMP = 0L;

        /**
         * INT32 is not zig-zag encoded, so a negative index such as -1 costs a 10-byte varint,
         * while small non-negative values cost one byte.
         */
        @WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#INT32"
        )
        public final Integer index;

        /**
         * INT64: timestamps are signed. A value up to 127 needs one byte; larger ones grow by a
         * byte per 7 bits.
         */
        @WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#INT64"
        )
        public final Long timestamp;

        /**
         * Shorthand with empty unknown bytes.
         */
        public GyroIndex(Integer index, Long timestamp) {
            this(index, timestamp, ByteString.EMPTY);
        }

        public GyroIndex(Integer index, Long timestamp, ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.index = index;
            this.timestamp = timestamp;
        }

        /**
         * Equal when unknown bytes, index and timestamp all match.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof GyroIndex)) return false;
            GyroIndex o = (GyroIndex) other;
            return unknownFields().equals(o.unknownFields())
                    && Internal.equals(index, o.index)
                    && Internal.equals(timestamp, o.timestamp);
        }

        /**
         * For example, index 0 and timestamp 0L give ((u*37+0)*37+0) with unknown-bytes hash u,
         * the same hash as both fields null, though equals separates the two cases.
         */
        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = unknownFields().hashCode();
                result = result * 37 + (index != null ? index.hashCode() : 0);
                result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        /**
         * Editable copy including the unknown bytes.
         */
        @Override
        public GyroIndex.Builder newBuilder() {
            GyroIndex.Builder builder = new GyroIndex.Builder();
            builder.index = index;
            builder.timestamp = timestamp;
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        /**
         * Prints only the present fields inside "GyroIndex{...}".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (index != null) builder.append(", index=").append(index);
            if (timestamp != null) builder.append(", timestamp=").append(timestamp);
            return builder.replace(0, 2, "GyroIndex{").append('}').toString();
        }

        /**
         * Mutable collector for GyroIndex; setters chain and accept null.
         */
        public static final class Builder extends Message.Builder<GyroIndex, GyroIndex.Builder> {
            public Integer index;

            public Long timestamp;

            public Builder() {
            }

            public GyroIndex.Builder index(Integer index) {
                this.index = index;
                return this;
            }

            public GyroIndex.Builder timestamp(Long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            /**
             * Builds a new immutable GyroIndex on each call.
             */
            @Override
            public GyroIndex build() {
                return new GyroIndex(index, timestamp, super.buildUnknownFields());
            }
        }

        /**
         * Length-delimited so that ExtraMetadata can embed it under tag 23.
         */
        private static final class ProtoAdapter_GyroIndex extends ProtoAdapter<GyroIndex> {
            public ProtoAdapter_GyroIndex() {
                super(FieldEncoding.LENGTH_DELIMITED, GyroIndex.class);
            }

            /**
             * For example, index 5 and timestamp 1000 cost 1 + 1 for tag 1 and 1 + 2 for tag 2, 5
             * bytes in total, which is the number the parent writes as the length prefix.
             */
            @Override
            public int encodedSize(GyroIndex value) {
                return ProtoAdapter.INT32.encodedSizeWithTag(1, value.index)
                        + ProtoAdapter.INT64.encodedSizeWithTag(2, value.timestamp)
                        + value.unknownFields().size();
            }

            /**
             * Index, then timestamp, then the unknown bytes, matching the order encodedSize sums.
             */
            @Override
            public void encode(ProtoWriter writer, GyroIndex value) throws IOException {
                ProtoAdapter.INT32.encodeWithTag(writer, 1, value.index);
                ProtoAdapter.INT64.encodeWithTag(writer, 2, value.timestamp);
                writer.writeBytes(value.unknownFields());
            }

            /**
             * Decodes tags 1 and 2; anything else becomes an unknown field. A repeated tag keeps
             * its last value.
             */
            @Override
            public GyroIndex decode(ProtoReader reader) throws IOException {
                GyroIndex.Builder builder = new GyroIndex.Builder();
                long token = reader.beginMessage();
                for (int tag; (tag = reader.nextTag()) != -1;) {
                    switch (tag) {
                        case 1: builder.index(ProtoAdapter.INT32.decode(reader)); break;
                        case 2: builder.timestamp(ProtoAdapter.INT64.decode(reader)); break;
                        default: {
                            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                            builder.addUnknownField(tag, fieldEncoding, value);
                        }
                    }
                }
                reader.endMessage(token);
                return builder.build();
            }

            /**
             * Keeps index and timestamp and drops the unknown bytes.
             */
            @Override
            public GyroIndex redact(GyroIndex value) {
                GyroIndex.Builder builder = value.newBuilder();
                builder.clearUnknownFields();
                return builder.build();
            }
        }
    }

    /**
     * Nested message of two signed INT32 coordinates. ExtraMetadata uses it twice, for dimension
     * (tag 19) and image_translate (tag 21), so a change here affects both fields.
     */
    public static final class Vector2 extends AndroidMessage<Vector2, Vector2.Builder> {
        public static final ProtoAdapter<Vector2> ADAPTER = new ProtoAdapter_Vector2();

        public static final Parcelable.Creator<Vector2> CREATOR = AndroidMessage.newCreator(ADAPTER);

        private static final long serialVersionUID = 0L;

        /**
         * Not filled in on decode: an absent x stays null.
         */
        public static final Integer DEFAULT_X = 0;

        public static final Integer DEFAULT_Y = 0;

        /**
         * Signed INT32 without zig-zag, so negative coordinates such as a leftward translation
         * cost 10 bytes each.
         */
        @WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#INT32"
        )
        public final Integer x;

        @WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#INT32"
        )
        public final Integer y;

        /**
         * Shorthand with empty unknown bytes; the positional x, y order must be kept.
         */
        public Vector2(Integer x, Integer y) {
            this(x, y, ByteString.EMPTY);
        }

        public Vector2(Integer x, Integer y, ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.x = x;
            this.y = y;
        }

        /**
         * Equal when the unknown bytes and both coordinates match, so (1, 2) differs from (2, 1).
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof Vector2)) return false;
            Vector2 o = (Vector2) other;
            return unknownFields().equals(o.unknownFields())
                    && Internal.equals(x, o.x)
                    && Internal.equals(y, o.y);
        }

        /**
         * For example, x 1, y 2 and unknown-bytes hash u give (u*37+1)*37+2, which is 1369u + 39.
         */
        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = unknownFields().hashCode();
                result = result * 37 + (x != null ? x.hashCode() : 0);
                result = result * 37 + (y != null ? y.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        /**
         * Editable copy keeping x, y and the unknown bytes.
         */
        @Override
        public Vector2.Builder newBuilder() {
            Vector2.Builder builder = new Vector2.Builder();
            builder.x = x;
            builder.y = y;
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        /**
         * For example, x 3 and y null print as "Vector2{x=3}".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (x != null) builder.append(", x=").append(x);
            if (y != null) builder.append(", y=").append(y);
            return builder.replace(0, 2, "Vector2{").append('}').toString();
        }

        /**
         * Mutable collector for Vector2; setters chain and accept null.
         */
        public static final class Builder extends Message.Builder<Vector2, Vector2.Builder> {
            public Integer x;

            public Integer y;

            public Builder() {
            }

            public Vector2.Builder x(Integer x) {
                this.x = x;
                return this;
            }

            public Vector2.Builder y(Integer y) {
                this.y = y;
                return this;
            }

            /**
             * Builds a new immutable Vector2 on each call.
             */
            @Override
            public Vector2 build() {
                return new Vector2(x, y, super.buildUnknownFields());
            }
        }

        /**
         * Length-delimited so that each of the two Vector2 fields in ExtraMetadata gets its own
         * length prefix.
         */
        private static final class ProtoAdapter_Vector2 extends ProtoAdapter<Vector2> {
            public ProtoAdapter_Vector2() {
                super(FieldEncoding.LENGTH_DELIMITED, Vector2.class);
            }

            /**
             * For example, x 3 and y -1 cost 1 + 1 for x and 1 + 10 for y, 13 bytes in total,
             * because negative INT32 values are sign-extended to 64-bit varints.
             */
            @Override
            public int encodedSize(Vector2 value) {
                return ProtoAdapter.INT32.encodedSizeWithTag(1, value.x)
                        + ProtoAdapter.INT32.encodedSizeWithTag(2, value.y)
                        + value.unknownFields().size();
            }

            /**
             * x, then y, then the unknown bytes, in the same order that encodedSize counts.
             */
            @Override
            public void encode(ProtoWriter writer, Vector2 value) throws IOException {
                ProtoAdapter.INT32.encodeWithTag(writer, 1, value.x);
                ProtoAdapter.INT32.encodeWithTag(writer, 2, value.y);
                writer.writeBytes(value.unknownFields());
            }

            /**
             * Tags 1 and 2 set x and y, the last occurrence winning; other tags are kept raw.
             */
            @Override
            public Vector2 decode(ProtoReader reader) throws IOException {
                Vector2.Builder builder = new Vector2.Builder();
                long token = reader.beginMessage();
                for (int tag; (tag = reader.nextTag()) != -1;) {
                    switch (tag) {
                        case 1: builder.x(ProtoAdapter.INT32.decode(reader)); break;
                        case 2: builder.y(ProtoAdapter.INT32.decode(reader)); break;
                        default: {
                            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                            builder.addUnknownField(tag, fieldEncoding, value);
                        }
                    }
                }
                reader.endMessage(token);
                return builder.build();
            }

            /**
             * Keeps both coordinates and drops the unknown bytes.
             */
            @Override
            public Vector2 redact(Vector2 value) {
                Vector2.Builder builder = value.newBuilder();
                builder.clearUnknownFields();
                return builder.build();
            }
        }
    }

    /**
     * Nested options message embedded in ExtraMetadata under tag 13. It has one enum field, one
     * repeated enum list and eight scalar, string or blob fields, and ExtraMetadata's redact
     * passes it through this class's own redact.
     */
    public final static class ExtraUserOptions extends AndroidMessage<ExtraUserOptions, ExtraUserOptions.Builder> {
        public static final ProtoAdapter<ExtraUserOptions> ADAPTER = new ProtoAdapter_ExtraUserOptions();

        public static final Parcelable.Creator<ExtraUserOptions> CREATOR = AndroidMessage.newCreator(ADAPTER);

        private static final long serialVersionUID = 0L;

        /**
         * None of these defaults is applied on decode or build; every absent option stays null.
         */
        public static final String DEFAULT_FILTER = "";

        public static final String DEFAULT_BEFILTER = "";

        /**
         * An unset euler stays null instead of becoming this empty ByteString.
         */
        public static final ByteString DEFAULT_EULER = ByteString.EMPTY;

        public static final Boolean DEFAULT_RM_PURPLE = false;

        public static final Integer DEFAULT_GYRO_CALIBRATE_MODE = 0;

        public static final Boolean DEFAULT_EULER_ENABLE = false;

        /**
         * UNKNOWN_LOGO_TYPE is LogoType's zero constant, but an absent logo_type is still null,
         * not this value.
         */
        public static final LogoType DEFAULT_LOGO_TYPE = LogoType.UNKNOWN_LOGO_TYPE;

        public static final String DEFAULT_ADJUSTFILTERS = "";

        public static final String DEFAULT_LUT_FILTER = "";

        /**
         * 拍摄时使用的滤镜
         */
        @WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String filter;

        /**
         * 拍摄时使用的美白滤镜
         */
        @WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String befilter;

        /**
         * euler body
         */
        @WireField(
                tag = 3,
                adapter = "com.squareup.wire.ProtoAdapter#BYTES"
        )
        public final ByteString euler;

        /**
         * 是否消污
         */
        @WireField(
                tag = 4,
                adapter = "com.squareup.wire.ProtoAdapter#BOOL"
        )
        public final Boolean rm_purple;

        /**
         * 陀螺仪校准模式
         */
        @WireField(
                tag = 5,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32"
        )
        public final Integer gyro_calibrate_mode;

        /**
         * 是否启用euler
         */
        @WireField(
                tag = 6,
                adapter = "com.squareup.wire.ProtoAdapter#BOOL"
        )
        public final Boolean euler_enable;

        /**
         * 水印
         */
        @WireField(
                tag = 7,
                adapter = "insta360.messages.ExtraMetadata$ExtraUserOptions$LogoType#ADAPTER"
        )
        public final LogoType logo_type;

        /**
         * 多调级色彩调节信息
         */
        @WireField(
                tag = 8,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String adjustFilters;

        /**
         * 3D LUT 滤镜
         */
        @WireField(
                tag = 9,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String lut_filter;

        /**
         * offset convert state
         */
        @WireField(
                tag = 10,
                adapter = "insta360.messages.ExtraMetadata$ExtraUserOptions$OffsetConvertState#ADAPTER",
                label = WireField.Label.REPEATED
        )
        public final List<OffsetConvertState> offset_convert_states;

        /**
         * Shorthand with empty unknown bytes. Note the mix of camelCase adjustFilters with
         * snake_case names in the positional list.
         */
        public ExtraUserOptions(String filter, String befilter, ByteString euler, Boolean rm_purple,
                Integer gyro_calibrate_mode, Boolean euler_enable, LogoType logo_type, String adjustFilters,
                String lut_filter, List<OffsetConvertState> offset_convert_states) {
            this(filter, befilter, euler, rm_purple, gyro_calibrate_mode, euler_enable, logo_type, adjustFilters,
                    lut_filter, offset_convert_states, ByteString.EMPTY);
        }

        /**
         * Called by build() with the unknown bytes the builder gathered.
         */
        public ExtraUserOptions(String filter, String befilter, ByteString euler, Boolean rm_purple,
                Integer gyro_calibrate_mode, Boolean euler_enable, LogoType logo_type, String adjustFilters,
                String lut_filter, List<OffsetConvertState> offset_convert_states, ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.filter = filter;
            this.befilter = befilter;
            this.euler = euler;
            this.rm_purple = rm_purple;
            this.gyro_calibrate_mode = gyro_calibrate_mode;
            this.euler_enable = euler_enable;
            this.logo_type = logo_type;
            this.adjustFilters = adjustFilters;
            this.lut_filter = lut_filter;
            // offset_convert_states is the only field routed through Internal. equals, hashCode
            // and toString then call methods on it without a null guard.
            this.offset_convert_states = Internal.immutableCopyOf("offset_convert_states", offset_convert_states);
        }

        /**
         * Compares unknown bytes, then all nine singular fields, then the list, where element
         * order matters.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof ExtraUserOptions)) return false;
            ExtraUserOptions o = (ExtraUserOptions) other;
            return unknownFields().equals(o.unknownFields())
                    && Internal.equals(filter, o.filter)
                    && Internal.equals(befilter, o.befilter)
                    && Internal.equals(euler, o.euler)
                    && Internal.equals(rm_purple, o.rm_purple)
                    && Internal.equals(gyro_calibrate_mode, o.gyro_calibrate_mode)
                    && Internal.equals(euler_enable, o.euler_enable)
                    && Internal.equals(logo_type, o.logo_type)
                    && Internal.equals(adjustFilters, o.adjustFilters)
                    && Internal.equals(lut_filter, o.lut_filter)
                    && offset_convert_states.equals(o.offset_convert_states);
        }

        /**
         * Same fold as the other messages: unknown bytes first, then the fields in tag order with
         * 0 for null, then the list.
         */
        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = unknownFields().hashCode();
                result = result * 37 + (filter != null ? filter.hashCode() : 0);
                result = result * 37 + (befilter != null ? befilter.hashCode() : 0);
                result = result * 37 + (euler != null ? euler.hashCode() : 0);
                result = result * 37 + (rm_purple != null ? rm_purple.hashCode() : 0);
                result = result * 37 + (gyro_calibrate_mode != null ? gyro_calibrate_mode.hashCode() : 0);
                result = result * 37 + (euler_enable != null ? euler_enable.hashCode() : 0);
                result = result * 37 + (logo_type != null ? logo_type.hashCode() : 0);
                result = result * 37 + (adjustFilters != null ? adjustFilters.hashCode() : 0);
                result = result * 37 + (lut_filter != null ? lut_filter.hashCode() : 0);
                // An empty list still contributes its own hash, which is not 0, so an empty list
                // and any other state differ in the fold even though both print nothing.
                result = result * 37 + offset_convert_states.hashCode();
                hashCode = result;
            }
            return result;
        }

        /**
         * Editable copy; the list goes through Internal.copyOf instead of the plain assignment
         * used for the other fields.
         */
        @Override
        public ExtraUserOptions.Builder newBuilder() {
            ExtraUserOptions.Builder builder = new ExtraUserOptions.Builder();
            builder.filter = filter;
            builder.befilter = befilter;
            builder.euler = euler;
            builder.rm_purple = rm_purple;
            builder.gyro_calibrate_mode = gyro_calibrate_mode;
            builder.euler_enable = euler_enable;
            builder.logo_type = logo_type;
            builder.adjustFilters = adjustFilters;
            builder.lut_filter = lut_filter;
            // The builder's list is the one decode-style add() calls and the setter would replace,
            // so it is handled separately from the message's list.
            builder.offset_convert_states = Internal.copyOf("offset_convert_states", offset_convert_states);
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        /**
         * Prints the present fields and, only when non-empty, the list; an all-empty instance
         * prints "ExtraUserOptions{}".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (filter != null) builder.append(", filter=").append(filter);
            if (befilter != null) builder.append(", befilter=").append(befilter);
            if (euler != null) builder.append(", euler=").append(euler);
            if (rm_purple != null) builder.append(", rm_purple=").append(rm_purple);
            if (gyro_calibrate_mode != null) builder.append(", gyro_calibrate_mode=").append(gyro_calibrate_mode);
            if (euler_enable != null) builder.append(", euler_enable=").append(euler_enable);
            if (logo_type != null) builder.append(", logo_type=").append(logo_type);
            if (adjustFilters != null) builder.append(", adjustFilters=").append(adjustFilters);
            if (lut_filter != null) builder.append(", lut_filter=").append(lut_filter);
            // Tested for emptiness instead of null because the field is never left null by the
            // constructor path shown.
            if (!offset_convert_states.isEmpty()) builder.append(", offset_convert_states=").append(offset_convert_states);
            return builder.replace(0, 2, "ExtraUserOptions{").append('}').toString();
        }

        /**
         * Four constants numbered 0 to 3 and carried in the repeated offset_convert_states list.
         * The number in parentheses is what goes on the wire.
         */
        public enum OffsetConvertState implements WireEnum {
            /**
             * 普通防水
             */
            WaterProof(0),

            /**
             * 潜水模式，水中
             */
            DivingWater(1),

            /**
             * 潜水模式，空气中
             */
            DivingAir(2),

            /**
             * 最优（拼接优化）
             */
            StitchOptimization(3);

            /**
             * Wrapped with asRepeated() by the ExtraUserOptions adapter for tag 10.
             */
            public static final ProtoAdapter<OffsetConvertState> ADAPTER = new ProtoAdapter_OffsetConvertState();

            private final int value;

            OffsetConvertState(int value) {
                this.value = value;
            }

            /**
             * Return the constant for {@code value} or null.
             */
            public static OffsetConvertState fromValue(int value) {
                // Only 0 to 3 are known; any other number returns null. The tag-10 decode branch
                // then keeps that number as an unknown field instead of adding a list element.
                switch (value) {
                    case 0: return WaterProof;
                    case 1: return DivingWater;
                    case 2: return DivingAir;
                    case 3: return StitchOptimization;
                    default: return null;
                }
            }

            /**
             * This number is what is written for each list element, one byte apiece.
             */
            @Override
            public int getValue() {
                return value;
            }

            /**
             * Lets EnumAdapter map decoded numbers back to constants through the switch above.
             */
            private static final class ProtoAdapter_OffsetConvertState extends EnumAdapter<OffsetConvertState> {
                ProtoAdapter_OffsetConvertState() {
                    super(OffsetConvertState.class);
                }

                @Override protected OffsetConvertState fromValue(int value) {
                    return OffsetConvertState.fromValue(value);
                }
            }
        }

        /**
         * 水印
         */
        public enum LogoType implements WireEnum {
            /**
             * Wire numbers 0 to 2; a number outside that range decoded under tag 7 leaves
             * logo_type null and is kept as an unknown field.
             */
            UNKNOWN_LOGO_TYPE(0),

            NO_LOGO(1),

            INSTA_LOGO(2);

            /**
             * Used by the ExtraUserOptions adapter for tag 7 in sizing, writing and reading.
             */
            public static final ProtoAdapter<LogoType> ADAPTER = new ProtoAdapter_LogoType();

            private final int value;

            LogoType(int value) {
                this.value = value;
            }

            /**
             * Return the constant for {@code value} or null.
             */
            public static LogoType fromValue(int value) {
                // Returns null for anything but 0, 1 or 2, which makes LogoType.ADAPTER throw
                // EnumConstantNotFoundException during decode.
                switch (value) {
                    case 0: return UNKNOWN_LOGO_TYPE;
                    case 1: return NO_LOGO;
                    case 2: return INSTA_LOGO;
                    default: return null;
                }
            }

            @Override
            public int getValue() {
                return value;
            }

            /**
             * Lets EnumAdapter map decoded numbers back to constants.
             */
            private static final class ProtoAdapter_LogoType extends EnumAdapter<LogoType> {
                ProtoAdapter_LogoType() {
                    super(LogoType.class);
                }

                @Override protected LogoType fromValue(int value) {
                    return LogoType.fromValue(value);
                }
            }
        }

        /**
         * Mutable collector for ExtraUserOptions. Scalar setters only assign; the list has its own
         * rules below.
         */
        public static final class Builder extends Message.Builder<ExtraUserOptions, ExtraUserOptions.Builder> {
            public String filter;

            public String befilter;

            public ByteString euler;

            public Boolean rm_purple;

            public Integer gyro_calibrate_mode;

            public Boolean euler_enable;

            public LogoType logo_type;

            public String adjustFilters;

            public String lut_filter;

            /**
             * Public and mutable, which lets decode append to it directly with add().
             */
            public List<OffsetConvertState> offset_convert_states;

            /**
             * Only the list is initialized; the nine other fields start null and build as absent.
             */
            public Builder() {
                // The list must exist before decode's add() calls, which bypass the setter.
                offset_convert_states = Internal.newMutableList();
            }

            public ExtraUserOptions.Builder filter(String filter) {
                this.filter = filter;
                return this;
            }

            public ExtraUserOptions.Builder befilter(String befilter) {
                this.befilter = befilter;
                return this;
            }

            public ExtraUserOptions.Builder euler(ByteString euler) {
                this.euler = euler;
                return this;
            }

            public ExtraUserOptions.Builder rm_purple(Boolean rm_purple) {
                this.rm_purple = rm_purple;
                return this;
            }

            public ExtraUserOptions.Builder gyro_calibrate_mode(Integer gyro_calibrate_mode) {
                this.gyro_calibrate_mode = gyro_calibrate_mode;
                return this;
            }

            public ExtraUserOptions.Builder euler_enable(Boolean euler_enable) {
                this.euler_enable = euler_enable;
                return this;
            }

            public ExtraUserOptions.Builder logo_type(LogoType logo_type) {
                this.logo_type = logo_type;
                return this;
            }

            public ExtraUserOptions.Builder adjustFilters(String adjustFilters) {
                this.adjustFilters = adjustFilters;
                return this;
            }

            public ExtraUserOptions.Builder lut_filter(String lut_filter) {
                this.lut_filter = lut_filter;
                return this;
            }

            /**
             * Runs Internal.checkElementsNotNull on the list, then stores it by reference. Changes
             * the caller makes to that same list before build() are therefore seen by build().
             */
            public ExtraUserOptions.Builder offset_convert_states(List<OffsetConvertState> offset_convert_states) {
                Internal.checkElementsNotNull(offset_convert_states);
                // Replaces any elements gathered so far instead of appending to them.
                this.offset_convert_states = offset_convert_states;
                return this;
            }

            /**
             * Builds a new immutable ExtraUserOptions, handing the current list and unknown bytes
             * to the full constructor.
             */
            @Override
            public ExtraUserOptions build() {
                return new ExtraUserOptions(filter, befilter, euler, rm_purple, gyro_calibrate_mode, euler_enable,
                        logo_type, adjustFilters, lut_filter, offset_convert_states, super.buildUnknownFields());
            }
        }

        /**
         * Length-delimited so that ExtraMetadata can embed it under tag 13 with a length prefix.
         */
        private static final class ProtoAdapter_ExtraUserOptions extends ProtoAdapter<ExtraUserOptions> {
            public ProtoAdapter_ExtraUserOptions() {
                super(FieldEncoding.LENGTH_DELIMITED, ExtraUserOptions.class);
            }

            /**
             * All ten tags fit a one-byte key. The repeated list is sized as one tagged entry per
             * element, so [DivingWater, StitchOptimization] costs 2 + 2 = 4 bytes; an empty list
             * costs nothing.
             */
            @Override
            public int encodedSize(ExtraUserOptions value) {
                return ProtoAdapter.STRING.encodedSizeWithTag(1, value.filter)
                        + ProtoAdapter.STRING.encodedSizeWithTag(2, value.befilter)
                        + ProtoAdapter.BYTES.encodedSizeWithTag(3, value.euler)
                        + ProtoAdapter.BOOL.encodedSizeWithTag(4, value.rm_purple)
                        + ProtoAdapter.UINT32.encodedSizeWithTag(5, value.gyro_calibrate_mode)
                        + ProtoAdapter.BOOL.encodedSizeWithTag(6, value.euler_enable)
                        + LogoType.ADAPTER.encodedSizeWithTag(7, value.logo_type)
                        + ProtoAdapter.STRING.encodedSizeWithTag(8, value.adjustFilters)
                        + ProtoAdapter.STRING.encodedSizeWithTag(9, value.lut_filter)
                        + OffsetConvertState.ADAPTER.asRepeated().encodedSizeWithTag(10, value.offset_convert_states)
                        + value.unknownFields().size();
            }

            /**
             * Fields go out in tag order, the list as separate tag-10 entries in list order, and
             * then the unknown bytes.
             */
            @Override
            public void encode(ProtoWriter writer, ExtraUserOptions value) throws IOException {
                ProtoAdapter.STRING.encodeWithTag(writer, 1, value.filter);
                ProtoAdapter.STRING.encodeWithTag(writer, 2, value.befilter);
                ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.euler);
                ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.rm_purple);
                ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.gyro_calibrate_mode);
                ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.euler_enable);
                LogoType.ADAPTER.encodeWithTag(writer, 7, value.logo_type);
                ProtoAdapter.STRING.encodeWithTag(writer, 8, value.adjustFilters);
                ProtoAdapter.STRING.encodeWithTag(writer, 9, value.lut_filter);
                // asRepeated writes each element as its own tagged varint rather than one packed
                // length-prefixed run.
                OffsetConvertState.ADAPTER.asRepeated().encodeWithTag(writer, 10, value.offset_convert_states);
                writer.writeBytes(value.unknownFields());
            }

            /**
             * Singular fields keep the last occurrence, while tag-10 entries accumulate into the
             * list in wire order.
             */
            @Override
            public ExtraUserOptions decode(ProtoReader reader) throws IOException {
                ExtraUserOptions.Builder builder = new ExtraUserOptions.Builder();
                long token = reader.beginMessage();
                for (int tag; (tag = reader.nextTag()) != -1;) {
                    switch (tag) {
                        case 1: builder.filter(ProtoAdapter.STRING.decode(reader)); break;
                        case 2: builder.befilter(ProtoAdapter.STRING.decode(reader)); break;
                        case 3: builder.euler(ProtoAdapter.BYTES.decode(reader)); break;
                        case 4: builder.rm_purple(ProtoAdapter.BOOL.decode(reader)); break;
                        case 5: builder.gyro_calibrate_mode(ProtoAdapter.UINT32.decode(reader)); break;
                        case 6: builder.euler_enable(ProtoAdapter.BOOL.decode(reader)); break;
                        // A LogoType number outside 0 to 2, for example 5, is stored as an unknown
                        // VARINT under tag 7, and logo_type stays as previously set, or null.
                        case 7: {
                            try {
                                builder.logo_type(LogoType.ADAPTER.decode(reader));
                            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                                builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
                            }
                            break;
                        }
                        case 8: builder.adjustFilters(ProtoAdapter.STRING.decode(reader)); break;
                        case 9: builder.lut_filter(ProtoAdapter.STRING.decode(reader)); break;
                        // Each tag-10 entry appends one element. An unknown number such as 7 is
                        // kept as an unknown field instead, so the list can be shorter than the
                        // number of entries on the wire, and after re-encoding the 7 follows all
                        // known entries.
                        case 10: {
                            try {
                                // Appends straight to the builder's list, relying on the
                                // constructor having created it.
                                builder.offset_convert_states.add(OffsetConvertState.ADAPTER.decode(reader));
                            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                                // The cast widens the int number to the long a VARINT unknown
                                // field holds.
                                builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
                            }
                            break;
                        }
                        default: {
                            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                            builder.addUnknownField(tag, fieldEncoding, value);
                        }
                    }
                }
                reader.endMessage(token);
                return builder.build();
            }

            /**
             * Keeps every option and the whole list, and drops only the unknown bytes.
             */
            @Override
            public ExtraUserOptions redact(ExtraUserOptions value) {
                ExtraUserOptions.Builder builder = value.newBuilder();
                builder.clearUnknownFields();
                return builder.build();
            }
        }
    }

    /**
     * HDR视频状态编码
     */
    public static enum HDR_STATE implements WireEnum {
        /**
         * NOT_HDR(0) doubles as DEFAULT_HDR_STATE. Numbers outside 0 to 2 decoded under tag 15
         * leave hdr_state null and are kept as unknown fields.
         */
        NOT_HDR(0),

        WAITING_PROCESS(1),

        PROCESSED(2);

        /**
         * Used for tag 15 by ExtraMetadata's adapter.
         */
        public static final ProtoAdapter<HDR_STATE> ADAPTER = new ProtoAdapter_HDR_STATE();

        private final int value;

        HDR_STATE(int value) {
            this.value = value;
        }

        /**
         * Return the constant for {@code value} or null.
         */
        public static HDR_STATE fromValue(int value) {
            // Only 0, 1 and 2 are known; any other number returns null and triggers the
            // decode-time catch.
            switch (value) {
                case 0: return NOT_HDR;
                case 1: return WAITING_PROCESS;
                case 2: return PROCESSED;
                default: return null;
            }
        }

        @Override
        public int getValue() {
            return value;
        }

        private static final class ProtoAdapter_HDR_STATE extends EnumAdapter<HDR_STATE> {
            ProtoAdapter_HDR_STATE() {
                super(HDR_STATE.class);
            }

            @Override protected HDR_STATE fromValue(int value) {
                return HDR_STATE.fromValue(value);
            }
        }
    }

    /**
     * Wire numbers 0 to 4, with Unknown(0) as DEFAULT_TRIGGER_SOURCE. Despite its name, Unknown is
     * a real constant; an unrecognized number is kept as an unknown field rather than mapped to
     * it.
     */
    public static enum TriggerSource implements WireEnum {
        Unknown(0),

        CameraButton(1),

        RemoteControl(2),

        USB(3),

        BtRemote(4);

        /**
         * Used for tag 18 by ExtraMetadata's adapter.
         */
        public static final ProtoAdapter<TriggerSource> ADAPTER = new ProtoAdapter_TriggerSource();

        private final int value;

        TriggerSource(int value) {
            this.value = value;
        }

        /**
         * Return the constant for {@code value} or null.
         */
        public static TriggerSource fromValue(int value) {
            // Numbers 0 to 4 map to constants; anything else returns null, for example 9 leaves
            // trigger_source null and is kept as an unknown field.
            switch (value) {
                case 0: return Unknown;
                case 1: return CameraButton;
                case 2: return RemoteControl;
                case 3: return USB;
                case 4: return BtRemote;
                default: return null;
            }
        }

        @Override
        public int getValue() {
            return value;
        }

        private static final class ProtoAdapter_TriggerSource extends EnumAdapter<TriggerSource> {
            ProtoAdapter_TriggerSource() {
                super(TriggerSource.class);
            }

            @Override protected TriggerSource fromValue(int value) {
                return TriggerSource.fromValue(value);
            }
        }
    }

    /**
     * 文件类型编码
     */
    public static enum SubMediaType implements WireEnum {
        /**
         * Wire numbers 0 to 7, used by FileGroupInfo.type under tag 1. The numbers, not the order
         * of declaration, are what stored data depends on.
         */
        VIDEO_NORMAL(0),

        VIDEO_BULLETTIME(1),

        VIDEO_TIMELAPSE(2),

        PHOTO_NORMAL(3),

        PHOTO_HDR(4),

        PHOTO_INTERVALSHOOTING(5),

        VIDEO_HDR(6),

        PHOTO_BURST(7);

        /**
         * Used for FileGroupInfo tag 1.
         */
        public static final ProtoAdapter<SubMediaType> ADAPTER = new ProtoAdapter_SubMediaType();

        private final int value;

        SubMediaType(int value) {
            this.value = value;
        }

        /**
         * Return the constant for {@code value} or null.
         */
        public static SubMediaType fromValue(int value) {
            // The eight cases cover 0 to 7 exactly; any other number returns null and is kept as
            // an unknown field by FileGroupInfo's decoder.
            switch (value) {
                case 0: return VIDEO_NORMAL;
                case 1: return VIDEO_BULLETTIME;
                case 2: return VIDEO_TIMELAPSE;
                case 3: return PHOTO_NORMAL;
                case 4: return PHOTO_HDR;
                case 5: return PHOTO_INTERVALSHOOTING;
                case 6: return VIDEO_HDR;
                case 7: return PHOTO_BURST;
                default: return null;
            }
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Lets EnumAdapter map decoded numbers back to SubMediaType constants.
         */
        private static final class ProtoAdapter_SubMediaType extends EnumAdapter<SubMediaType> {
            ProtoAdapter_SubMediaType() {
                super(SubMediaType.class);
            }

            @Override protected SubMediaType fromValue(int value) {
                return SubMediaType.fromValue(value);
            }
        }
    }

    /**
     * Mutable collector for ExtraMetadata. decode fills one field per tag, and callers can set any
     * subset; every field left alone builds as null, except gps_sources, which builds as an empty
     * list.
     */
    public static final class Builder extends Message.Builder<ExtraMetadata, ExtraMetadata.Builder> {
        public String serial_number;

        public String camera_type;

        public String fw_version;

        public String file_type;

        public String offset;

        public String ip;

        public Long creation_time;

        public Long export_time;

        public Long file_size;

        public Integer total_time;

        public ByteString gps;

        public ByteString orientation;

        public ExtraUserOptions user_options;

        public ByteString gyro;

        public HDR_STATE hdr_state;

        public String hdr_identifier;

        public String original_offset;

        public TriggerSource trigger_source;

        public Vector2 dimension;

        public Integer frame_rate;

        public Vector2 image_translate;

        public String gamma_mode;

        public GyroIndex thumbnail_gyro_index;

        public Long first_frame_timestamp;

        public Double rolling_shutter_time;

        public FileGroupInfo file_group_info;

        public WindowCropInfo window_crop_info;

        public Double gyro_timestamp;

        public Boolean is_has_gyro_timestamp;

        public Integer timelapse_interval;

        public ByteString gyro_calib;

        public EvoStatusMode evo_status_mode;

        public String evo_status_id;

        public String original_offset_3d;

        /**
         * Public and mutable, so decode appends to it directly instead of calling the setter.
         */
        public List<GpsSource> gps_sources;

        public Long first_gps_timestamp;

        /**
         * The list must exist before the first tag-35 entry is appended during decode; the other
         * 35 fields start null.
         */
        public Builder() {
            gps_sources = Internal.newMutableList();
        }

        /**
         * Setters only assign: they accept null, which clears the field, and perform no
         * validation, so for example a negative frame_rate or an empty serial number goes through
         * as given.
         */
        public ExtraMetadata.Builder serial_number(String serial_number) {
            this.serial_number = serial_number;
            return this;
        }

        /**
         * 相机类型
         */
        public ExtraMetadata.Builder camera_type(String camera_type) {
            this.camera_type = camera_type;
            return this;
        }

        /**
         * 固件版本
         */
        public ExtraMetadata.Builder fw_version(String fw_version) {
            this.fw_version = fw_version;
            return this;
        }

        /**
         * 文件类型
         */
        public ExtraMetadata.Builder file_type(String file_type) {
            this.file_type = file_type;
            return this;
        }

        /**
         * 镜头偏移参数
         */
        public ExtraMetadata.Builder offset(String offset) {
            this.offset = offset;
            return this;
        }

        /**
         * 相机自己的IP
         */
        public ExtraMetadata.Builder ip(String ip) {
            this.ip = ip;
            return this;
        }

        /**
         * 创建文件的Linux时间戳
         */
        public ExtraMetadata.Builder creation_time(Long creation_time) {
            this.creation_time = creation_time;
            return this;
        }

        /**
         * 文件导出时间
         */
        public ExtraMetadata.Builder export_time(Long export_time) {
            this.export_time = export_time;
            return this;
        }

        /**
         * 文件大小
         */
        public ExtraMetadata.Builder file_size(Long file_size) {
            this.file_size = file_size;
            return this;
        }

        /**
         * 视频时长, 第xx秒
         */
        public ExtraMetadata.Builder total_time(Integer total_time) {
            this.total_time = total_time;
            return this;
        }

        /**
         * 拍摄时使用的GPS经纬度信息
         */
        public ExtraMetadata.Builder gps(ByteString gps) {
            this.gps = gps;
            return this;
        }

        /**
         * 拍摄时手机方位传感器数据
         */
        public ExtraMetadata.Builder orientation(ByteString orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * 拍摄时使用的滤镜效果、消污效果、水平校准
         */
        public ExtraMetadata.Builder user_options(ExtraUserOptions user_options) {
            this.user_options = user_options;
            return this;
        }

        /**
         * 陀螺仪数据
         */
        public ExtraMetadata.Builder gyro(ByteString gyro) {
            this.gyro = gyro;
            return this;
        }

        /**
         * HDR状态信息
         */
        public ExtraMetadata.Builder hdr_state(HDR_STATE hdr_state) {
            this.hdr_state = hdr_state;
            return this;
        }

        /**
         * HDR标识符
         */
        public ExtraMetadata.Builder hdr_identifier(String hdr_identifier) {
            this.hdr_identifier = hdr_identifier;
            return this;
        }

        /**
         * 原始的offset参数
         */
        public ExtraMetadata.Builder original_offset(String original_offset) {
            this.original_offset = original_offset;
            return this;
        }

        /**
         * 使用哪种方式触发拍摄
         */
        public ExtraMetadata.Builder trigger_source(TriggerSource trigger_source) {
            this.trigger_source = trigger_source;
            return this;
        }

        /**
         * 原始窗口的大小
         */
        public ExtraMetadata.Builder dimension(Vector2 dimension) {
            this.dimension = dimension;
            return this;
        }

        /**
         * 视频帧率
         */
        public ExtraMetadata.Builder frame_rate(Integer frame_rate) {
            this.frame_rate = frame_rate;
            return this;
        }

        /**
         * 图像平移
         */
        public ExtraMetadata.Builder image_translate(Vector2 image_translate) {
            this.image_translate = image_translate;
            return this;
        }

        /**
         * gamma模式
         */
        public ExtraMetadata.Builder gamma_mode(String gamma_mode) {
            this.gamma_mode = gamma_mode;
            return this;
        }

        /**
         * thumbnail对应的gyro_index
         */
        public ExtraMetadata.Builder thumbnail_gyro_index(GyroIndex thumbnail_gyro_index) {
            this.thumbnail_gyro_index = thumbnail_gyro_index;
            return this;
        }

        /**
         * 拍摄开始的第一帧时间戳
         */
        public ExtraMetadata.Builder first_frame_timestamp(Long first_frame_timestamp) {
            this.first_frame_timestamp = first_frame_timestamp;
            return this;
        }

        /**
         * 卷帘延时
         */
        public ExtraMetadata.Builder rolling_shutter_time(Double rolling_shutter_time) {
            this.rolling_shutter_time = rolling_shutter_time;
            return this;
        }

        /**
         * 文件组信息
         */
        public ExtraMetadata.Builder file_group_info(FileGroupInfo file_group_info) {
            this.file_group_info = file_group_info;
            return this;
        }

        /**
         * 窗口裁剪信息
         */
        public ExtraMetadata.Builder window_crop_info(WindowCropInfo window_crop_info) {
            this.window_crop_info = window_crop_info;
            return this;
        }

        /**
         * 陀螺仪时间戳
         */
        public ExtraMetadata.Builder gyro_timestamp(Double gyro_timestamp) {
            this.gyro_timestamp = gyro_timestamp;
            return this;
        }

        /**
         * 陀螺仪数据是否包含时间戳
         */
        public ExtraMetadata.Builder is_has_gyro_timestamp(Boolean is_has_gyro_timestamp) {
            this.is_has_gyro_timestamp = is_has_gyro_timestamp;
            return this;
        }

        /**
         * 延时拍摄帧间隔
         */
        public ExtraMetadata.Builder timelapse_interval(Integer timelapse_interval) {
            this.timelapse_interval = timelapse_interval;
            return this;
        }

        /**
         * 陀螺仪校准信息
         */
        public ExtraMetadata.Builder gyro_calib(ByteString gyro_calib) {
            this.gyro_calib = gyro_calib;
            return this;
        }

        /**
         * EVO设备的状态模式
         */
        public ExtraMetadata.Builder evo_status_mode(EvoStatusMode evo_status_mode) {
            this.evo_status_mode = evo_status_mode;
            return this;
        }

        /**
         * EVO状态ID
         */
        public ExtraMetadata.Builder evo_status_id(String evo_status_id) {
            this.evo_status_id = evo_status_id;
            return this;
        }

        /**
         * 3D的原始offset参数
         */
        public ExtraMetadata.Builder original_offset_3d(String original_offset_3d) {
            this.original_offset_3d = original_offset_3d;
            return this;
        }

        /**
         * GPS数据来源
         */
        public ExtraMetadata.Builder gps_sources(List<GpsSource> gps_sources) {
            // Runs Internal.checkElementsNotNull, then stores the caller's list by reference. The
            // caller's later changes to that list before build() are therefore seen by build().
            Internal.checkElementsNotNull(gps_sources);
            // Replaces any entries gathered so far instead of appending to them.
            this.gps_sources = gps_sources;
            return this;
        }

        /**
         * 第一个GPS帧时间戳
         */
        public ExtraMetadata.Builder first_gps_timestamp(Long first_gps_timestamp) {
            this.first_gps_timestamp = first_gps_timestamp;
            return this;
        }

        /**
         * Can be called repeatedly; each call makes a new immutable ExtraMetadata from the current
         * values and the unknown bytes gathered so far.
         */
        @Override
        public ExtraMetadata build() {
            // The 36 arguments must follow the constructor's parameter order exactly. Neighbouring
            // parameters share types, so a swap would compile and silently misplace data.
            return new ExtraMetadata(serial_number, camera_type, fw_version, file_type, offset, ip, creation_time,
                    export_time, file_size, total_time, gps, orientation, user_options, gyro, hdr_state, hdr_identifier,
                    original_offset, trigger_source, dimension, frame_rate, image_translate, gamma_mode,
                    thumbnail_gyro_index, first_frame_timestamp, rolling_shutter_time, file_group_info,
                    window_crop_info, gyro_timestamp, is_has_gyro_timestamp, timelapse_interval, gyro_calib,
                    evo_status_mode, evo_status_id, original_offset_3d, gps_sources, first_gps_timestamp,
                    super.buildUnknownFields());
        }
    }

    /**
     * Encodes and decodes the top-level message; nested fields are delegated to each nested type's
     * ADAPTER.
     */
    private static final class ProtoAdapter_ExtraMetadata extends ProtoAdapter<ExtraMetadata> {
        public ProtoAdapter_ExtraMetadata() {
            // Declared LENGTH_DELIMITED so that this message can itself be embedded as a
            // length-prefixed field.
            super(FieldEncoding.LENGTH_DELIMITED, ExtraMetadata.class);
        }

        /**
         * Must total exactly the bytes encode writes. Tags 1 to 15 take a one-byte key and tags 16
         * to 36 a two-byte key, so rolling_shutter_time (tag 25) costs 2 + 8 = 10 bytes and
         * is_has_gyro_timestamp (tag 29) costs 2 + 1 = 3 bytes.
         */
        @Override
        public int encodedSize(ExtraMetadata value) {
            // Nested messages are sized by their own adapters, including their length prefix. A
            // field added to encode but not here would make the size, and any length prefix built
            // from it, wrong.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.serial_number)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.camera_type)
                    + ProtoAdapter.STRING.encodedSizeWithTag(3, value.fw_version)
                    + ProtoAdapter.STRING.encodedSizeWithTag(4, value.file_type)
                    + ProtoAdapter.STRING.encodedSizeWithTag(5, value.offset)
                    + ProtoAdapter.STRING.encodedSizeWithTag(6, value.ip)
                    + ProtoAdapter.UINT64.encodedSizeWithTag(7, value.creation_time)
                    + ProtoAdapter.UINT64.encodedSizeWithTag(8, value.export_time)
                    + ProtoAdapter.UINT64.encodedSizeWithTag(9, value.file_size)
                    + ProtoAdapter.UINT32.encodedSizeWithTag(10, value.total_time)
                    + ProtoAdapter.BYTES.encodedSizeWithTag(11, value.gps)
                    + ProtoAdapter.BYTES.encodedSizeWithTag(12, value.orientation)
                    + ExtraUserOptions.ADAPTER.encodedSizeWithTag(13, value.user_options)
                    + ProtoAdapter.BYTES.encodedSizeWithTag(14, value.gyro)
                    + HDR_STATE.ADAPTER.encodedSizeWithTag(15, value.hdr_state)
                    + ProtoAdapter.STRING.encodedSizeWithTag(16, value.hdr_identifier)
                    + ProtoAdapter.STRING.encodedSizeWithTag(17, value.original_offset)
                    + TriggerSource.ADAPTER.encodedSizeWithTag(18, value.trigger_source)
                    + Vector2.ADAPTER.encodedSizeWithTag(19, value.dimension)
                    + ProtoAdapter.INT32.encodedSizeWithTag(20, value.frame_rate)
                    + Vector2.ADAPTER.encodedSizeWithTag(21, value.image_translate)
                    + ProtoAdapter.STRING.encodedSizeWithTag(22, value.gamma_mode)
                    + GyroIndex.ADAPTER.encodedSizeWithTag(23, value.thumbnail_gyro_index)
                    + ProtoAdapter.INT64.encodedSizeWithTag(24, value.first_frame_timestamp)
                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(25, value.rolling_shutter_time)
                    + FileGroupInfo.ADAPTER.encodedSizeWithTag(26, value.file_group_info)
                    + WindowCropInfo.ADAPTER.encodedSizeWithTag(27, value.window_crop_info)
                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(28, value.gyro_timestamp)
                    + ProtoAdapter.BOOL.encodedSizeWithTag(29, value.is_has_gyro_timestamp)
                    + ProtoAdapter.UINT32.encodedSizeWithTag(30, value.timelapse_interval)
                    + ProtoAdapter.BYTES.encodedSizeWithTag(31, value.gyro_calib)
                    + EvoStatusMode.ADAPTER.encodedSizeWithTag(32, value.evo_status_mode)
                    + ProtoAdapter.STRING.encodedSizeWithTag(33, value.evo_status_id)
                    + ProtoAdapter.STRING.encodedSizeWithTag(34, value.original_offset_3d)
                    + GpsSource.ADAPTER.asRepeated().encodedSizeWithTag(35, value.gps_sources)
                    + ProtoAdapter.INT64.encodedSizeWithTag(36, value.first_gps_timestamp)
                    + value.unknownFields().size();
        }

        /**
         * Writes fields strictly in tag order 1 to 36, then the preserved unknown bytes. Any field
         * added must be added here, in encodedSize and in decode with the same tag and adapter.
         */
        @Override
        public void encode(ProtoWriter writer, ExtraMetadata value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.serial_number);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.camera_type);
            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.fw_version);
            ProtoAdapter.STRING.encodeWithTag(writer, 4, value.file_type);
            ProtoAdapter.STRING.encodeWithTag(writer, 5, value.offset);
            ProtoAdapter.STRING.encodeWithTag(writer, 6, value.ip);
            // UINT64 writes the Long's bits unchanged as an unsigned varint, so -1L goes out as
            // 2^64 - 1 in 10 bytes and reads back as -1L.
            ProtoAdapter.UINT64.encodeWithTag(writer, 7, value.creation_time);
            ProtoAdapter.UINT64.encodeWithTag(writer, 8, value.export_time);
            ProtoAdapter.UINT64.encodeWithTag(writer, 9, value.file_size);
            // UINT32 writes the Integer's bits as unsigned, so -1 goes out as 4294967295 in 5
            // bytes.
            ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.total_time);
            ProtoAdapter.BYTES.encodeWithTag(writer, 11, value.gps);
            ProtoAdapter.BYTES.encodeWithTag(writer, 12, value.orientation);
            ExtraUserOptions.ADAPTER.encodeWithTag(writer, 13, value.user_options);
            ProtoAdapter.BYTES.encodeWithTag(writer, 14, value.gyro);
            HDR_STATE.ADAPTER.encodeWithTag(writer, 15, value.hdr_state);
            ProtoAdapter.STRING.encodeWithTag(writer, 16, value.hdr_identifier);
            ProtoAdapter.STRING.encodeWithTag(writer, 17, value.original_offset);
            TriggerSource.ADAPTER.encodeWithTag(writer, 18, value.trigger_source);
            Vector2.ADAPTER.encodeWithTag(writer, 19, value.dimension);
            ProtoAdapter.INT32.encodeWithTag(writer, 20, value.frame_rate);
            Vector2.ADAPTER.encodeWithTag(writer, 21, value.image_translate);
            ProtoAdapter.STRING.encodeWithTag(writer, 22, value.gamma_mode);
            GyroIndex.ADAPTER.encodeWithTag(writer, 23, value.thumbnail_gyro_index);
            ProtoAdapter.INT64.encodeWithTag(writer, 24, value.first_frame_timestamp);
            // DOUBLE is written as 8 fixed bytes whatever its value, so 0.0 costs as much as any
            // other double.
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 25, value.rolling_shutter_time);
            FileGroupInfo.ADAPTER.encodeWithTag(writer, 26, value.file_group_info);
            WindowCropInfo.ADAPTER.encodeWithTag(writer, 27, value.window_crop_info);
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 28, value.gyro_timestamp);
            ProtoAdapter.BOOL.encodeWithTag(writer, 29, value.is_has_gyro_timestamp);
            ProtoAdapter.UINT32.encodeWithTag(writer, 30, value.timelapse_interval);
            ProtoAdapter.BYTES.encodeWithTag(writer, 31, value.gyro_calib);
            EvoStatusMode.ADAPTER.encodeWithTag(writer, 32, value.evo_status_mode);
            ProtoAdapter.STRING.encodeWithTag(writer, 33, value.evo_status_id);
            ProtoAdapter.STRING.encodeWithTag(writer, 34, value.original_offset_3d);
            // Each element becomes its own tag-35 entry in list order, so the receiver rebuilds
            // the same order.
            GpsSource.ADAPTER.asRepeated().encodeWithTag(writer, 35, value.gps_sources);
            ProtoAdapter.INT64.encodeWithTag(writer, 36, value.first_gps_timestamp);
            // Unknown bytes come last, so tags kept from an earlier decode move behind every known
            // field in the output.
            writer.writeBytes(value.unknownFields());
        }

        /**
         * Walks the message's tags in whatever order they arrive. A singular tag seen twice keeps
         * the later value, and tag-35 entries accumulate.
         */
        @Override
        public ExtraMetadata decode(ProtoReader reader) throws IOException {
            ExtraMetadata.Builder builder = new ExtraMetadata.Builder();
            // Opens this message's region, and endMessage closes it with the same token. Nested
            // decoders open and close their own regions inside it.
            long token = reader.beginMessage();
            // -1 marks the end of this message's bytes; the loop has no other exit except an
            // exception.
            for (int tag; (tag = reader.nextTag()) != -1;) {
                switch (tag) {
                    case 1: builder.serial_number(ProtoAdapter.STRING.decode(reader)); break;
                    case 2: builder.camera_type(ProtoAdapter.STRING.decode(reader)); break;
                    case 3: builder.fw_version(ProtoAdapter.STRING.decode(reader)); break;
                    case 4: builder.file_type(ProtoAdapter.STRING.decode(reader)); break;
                    case 5: builder.offset(ProtoAdapter.STRING.decode(reader)); break;
                    case 6: builder.ip(ProtoAdapter.STRING.decode(reader)); break;
                    case 7: builder.creation_time(ProtoAdapter.UINT64.decode(reader)); break;
                    case 8: builder.export_time(ProtoAdapter.UINT64.decode(reader)); break;
                    case 9: builder.file_size(ProtoAdapter.UINT64.decode(reader)); break;
                    case 10: builder.total_time(ProtoAdapter.UINT32.decode(reader)); break;
                    case 11: builder.gps(ProtoAdapter.BYTES.decode(reader)); break;
                    case 12: builder.orientation(ProtoAdapter.BYTES.decode(reader)); break;
                    // A second tag 13 replaces the first user_options wholesale through the
                    // setter; the two are not merged.
                    case 13: builder.user_options(ExtraUserOptions.ADAPTER.decode(reader)); break;
                    case 14: builder.gyro(ProtoAdapter.BYTES.decode(reader)); break;
                    // Enum fields read through a try so that one unrecognized number does not
                    // abort the whole decode.
                    case 15: {
                        try {
                            // An hdr_state number such as 5 has no constant, so HDR_STATE.ADAPTER
                            // throws after consuming the varint.
                            builder.hdr_state(HDR_STATE.ADAPTER.decode(reader));
                        } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                            // Keeps the number, 5 in that example, as an unknown VARINT under tag
                            // 15, so hdr_state stays null and a later encode writes the 5 back
                            // after the known fields.
                            builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
                        }
                        break;
                    }
                    case 16: builder.hdr_identifier(ProtoAdapter.STRING.decode(reader)); break;
                    case 17: builder.original_offset(ProtoAdapter.STRING.decode(reader)); break;
                    case 18: {
                        try {
                            builder.trigger_source(TriggerSource.ADAPTER.decode(reader));
                        } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                            builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
                        }
                        break;
                    }
                    case 19: builder.dimension(Vector2.ADAPTER.decode(reader)); break;
                    case 20: builder.frame_rate(ProtoAdapter.INT32.decode(reader)); break;
                    case 21: builder.image_translate(Vector2.ADAPTER.decode(reader)); break;
                    case 22: builder.gamma_mode(ProtoAdapter.STRING.decode(reader)); break;
                    case 23: builder.thumbnail_gyro_index(GyroIndex.ADAPTER.decode(reader)); break;
                    case 24: builder.first_frame_timestamp(ProtoAdapter.INT64.decode(reader)); break;
                    case 25: builder.rolling_shutter_time(ProtoAdapter.DOUBLE.decode(reader)); break;
                    case 26: builder.file_group_info(FileGroupInfo.ADAPTER.decode(reader)); break;
                    case 27: builder.window_crop_info(WindowCropInfo.ADAPTER.decode(reader)); break;
                    case 28: builder.gyro_timestamp(ProtoAdapter.DOUBLE.decode(reader)); break;
                    case 29: builder.is_has_gyro_timestamp(ProtoAdapter.BOOL.decode(reader)); break;
                    case 30: builder.timelapse_interval(ProtoAdapter.UINT32.decode(reader)); break;
                    case 31: builder.gyro_calib(ProtoAdapter.BYTES.decode(reader)); break;
                    case 32: {
                        try {
                            builder.evo_status_mode(EvoStatusMode.ADAPTER.decode(reader));
                        } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                            builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
                        }
                        break;
                    }
                    case 33: builder.evo_status_id(ProtoAdapter.STRING.decode(reader)); break;
                    case 34: builder.original_offset_3d(ProtoAdapter.STRING.decode(reader)); break;
                    // Each tag-35 entry adds at most one element, and entries with unrecognized
                    // numbers go to unknown fields instead of the list.
                    case 35: {
                        try {
                            // Appends to the builder's own list, which the Builder constructor
                            // created.
                            builder.gps_sources.add(GpsSource.ADAPTER.decode(reader));
                        } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                            builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
                        }
                        break;
                    }
                    case 36: builder.first_gps_timestamp(ProtoAdapter.INT64.decode(reader)); break;
                    // Tags outside 1 to 36 are read in their raw wire form and kept, so a message
                    // written with a newer schema survives a decode and re-encode through this
                    // class.
                    default: {
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            // Must pair with the beginMessage token before building, so the caller's reader is
            // back at its own level.
            reader.endMessage(token);
            // build() hands the collected fields, the list and the unknown bytes to the full
            // constructor.
            return builder.build();
        }

        /**
         * Redacts each non-null nested message through its own adapter, which drops that message's
         * unknown bytes, and then clears this message's unknown bytes. No field is marked
         * redacted, so scalar, string, blob, enum and list values, gps, gyro and ip included, pass
         * through unchanged.
         */
        @Override
        public ExtraMetadata redact(ExtraMetadata value) {
            ExtraMetadata.Builder builder = value.newBuilder();
            // The null checks are needed because each nested redact starts with
            // value.newBuilder(), which cannot run on null.
            if (builder.user_options != null) builder.user_options = ExtraUserOptions.ADAPTER.redact(builder.user_options);
            if (builder.dimension != null) builder.dimension = Vector2.ADAPTER.redact(builder.dimension);
            if (builder.image_translate != null) builder.image_translate = Vector2.ADAPTER.redact(builder.image_translate);
            if (builder.thumbnail_gyro_index != null) builder.thumbnail_gyro_index = GyroIndex.ADAPTER.redact(builder.thumbnail_gyro_index);
            if (builder.file_group_info != null) builder.file_group_info = FileGroupInfo.ADAPTER.redact(builder.file_group_info);
            if (builder.window_crop_info != null) builder.window_crop_info = WindowCropInfo.ADAPTER.redact(builder.window_crop_info);
            // Cleared last, after the nested redactions, so the rebuilt message has no unknown
            // bytes at either level.
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
