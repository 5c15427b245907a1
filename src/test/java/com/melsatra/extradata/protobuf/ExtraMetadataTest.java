/*
 * Round-trip tests for the ExtraMetadata message and its ADAPTER. One test sets a wide spread of
 * fields, nested messages, enums and repeated enums, then checks encoded size, decoding, equality,
 * hashing and newBuilder. The other checks that an unknown enum number and an unknown tag survive
 * decode and encode byte for byte.
 */
package com.melsatra.extradata.protobuf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melsatra.extradata.protobuf.ExtraMetadata.ExtraUserOptions;

import org.junit.Test;

import java.util.Arrays;

import okio.ByteString;

public class ExtraMetadataTest {

    @Test
    public void everyFieldSurvivesEncodeAndDecode() throws Exception {
        // Values include a file size above the int range, negative timestamps and negative vector
        // components, so 64-bit and negative encodings are exercised.
        ExtraMetadata m = new ExtraMetadata.Builder()
                .serial_number("SN1").camera_type("cam").fw_version("v1").file_type("video").offset("2_1_2")
                .ip("10.0.0.2").creation_time(1_600_000_000_000L).export_time(2L).file_size(3_000_000_000L)
                .total_time(61).gps(ByteString.of((byte) 1, (byte) 2)).orientation(ByteString.of((byte) 3))
                .user_options(new ExtraUserOptions.Builder().filter("f").befilter("b").euler(ByteString.of((byte) 4))
                        .rm_purple(true).gyro_calibrate_mode(2).euler_enable(false)
                        .logo_type(ExtraUserOptions.LogoType.NO_LOGO).adjustFilters("a").lut_filter("l")
                        .offset_convert_states(Arrays.asList(ExtraUserOptions.OffsetConvertState.DivingAir,
                                ExtraUserOptions.OffsetConvertState.WaterProof)).build())
                .gyro(ByteString.of((byte) 5)).hdr_state(ExtraMetadata.HDR_STATE.PROCESSED).hdr_identifier("h")
                .original_offset("o").trigger_source(ExtraMetadata.TriggerSource.USB)
                .dimension(new ExtraMetadata.Vector2.Builder().x(3040).y(-1).build()).frame_rate(30)
                .image_translate(new ExtraMetadata.Vector2.Builder().x(-5).y(7).build()).gamma_mode("log")
                .thumbnail_gyro_index(new ExtraMetadata.GyroIndex.Builder().index(9).timestamp(-8L).build())
                .first_frame_timestamp(-123L).rolling_shutter_time(0.0125)
                .file_group_info(new ExtraMetadata.FileGroupInfo.Builder()
                        .type(ExtraMetadata.SubMediaType.PHOTO_BURST).index(4).identify("g").build())
                .window_crop_info(new ExtraMetadata.WindowCropInfo.Builder()
                        .src_width(1).src_height(2).dst_width(3).dst_height(4).build())
                .gyro_timestamp(1.5).is_has_gyro_timestamp(true).timelapse_interval(500)
                .gyro_calib(ByteString.of((byte) 6)).evo_status_mode(ExtraMetadata.EvoStatusMode.DEGREE180)
                .evo_status_id("e").original_offset_3d("o3")
                .gps_sources(Arrays.asList(ExtraMetadata.GpsSource.REMOTE, ExtraMetadata.GpsSource.GSV))
                .first_gps_timestamp(77L).build();

        byte[] bytes = ExtraMetadata.ADAPTER.encode(m);
        // encodedSize is computed apart from encode, so the two must agree for this message.
        assertEquals(bytes.length, ExtraMetadata.ADAPTER.encodedSize(m));
        ExtraMetadata back = ExtraMetadata.ADAPTER.decode(bytes);
        assertEquals(m, back);
        assertEquals(m.hashCode(), back.hashCode());
        // A builder copied from m and built unchanged equals m.
        assertEquals(m, m.newBuilder().build());
        // A message with no field set encodes to nothing.
        assertEquals(0, ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder().build()).length);
    }

    @Test
    public void unknownEnumNumbersAndTagsAreKeptThroughARoundTrip() throws Exception {
        // hdr_state (tag 15) = 9, an unlisted number; tag 99 (varint) = 1, an unknown field.
        byte[] in = {(byte) 0x78, 9, (byte) 0x98, 6, 1};
        ExtraMetadata m = ExtraMetadata.ADAPTER.decode(in);
        // The number 9 is not a known HDR_STATE constant, so the field reads as null, yet the
        // lines below show the value is kept.
        assertNull(m.hdr_state);
        ExtraMetadata again = ExtraMetadata.ADAPTER.decode(ExtraMetadata.ADAPTER.encode(m));
        assertEquals(m, again);
        // Re-encoding gives the exact input bytes, so the unknown enum value and the unknown tag
        // are carried along rather than dropped.
        assertArrayEquals(in, ExtraMetadata.ADAPTER.encode(again));

        // The ExtraType enum adapter round-trips a listed constant as well.
        assertEquals(ExtraType.EXTRA_TYPE_GPS,
                ExtraType.ADAPTER.decode(ExtraType.ADAPTER.encode(ExtraType.EXTRA_TYPE_GPS)));
    }
}
