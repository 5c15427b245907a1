/*
 * Checks how ARObject writes, copies and commits the extra data trailer that TrailerFiles places
 * behind media bytes. Each test builds a file in a temporary folder and changes it through write,
 * copy or commit. It then reopens the path, so the assertions read the file and not a cached
 * instance. Further tests cover converting ExtraMetadata to and from an ARObject, the fixed-size
 * gyro, exposure and time-lapse records of PBUtils, and how getOffset converts the stored offset
 * by camera type, crop, frame rate and file name.
 */
package com.melsatra.extradata;

import static com.melsatra.extradata.TrailerFiles.*;
import static org.junit.Assert.*;

import com.melsatra.algorithm.Offset;
import com.melsatra.extradata.protobuf.ExposureInfo;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.extradata.protobuf.GyroInfo;
import com.melsatra.extradata.protobuf.PBUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class ExtraDataWriteTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static final byte[] THUMB = "jpeg thumbnail".getBytes();

    @Test
    public void writeReplacesTheMetadataAndKeepsTheOtherBlocks() throws Exception {
        File file = version3(dir.newFile("VID.insv"), metadata("Insta360 ONE").build(),
                ARObject.TYPE_GYRO_DATA, gyro(), ARObject.TYPE_THUMBNAIL_DATA, THUMB);
        // Opening the path first leaves an instance for it, which reopen later drops so the checks
        // below read the rewritten trailer.
        ARObject.create(file.getPath());
        // Only the user options differ from the file's metadata: filter becomes vivid instead of
        // warm, which shows that the write took effect.
        byte[] edited = ExtraMetadata.ADAPTER.encode(metadata("Insta360 ONE").user_options(
                new ExtraMetadata.ExtraUserOptions.Builder().filter("vivid").build()).build());

        ARObject.write(file.getPath(), edited, null, null, ARObject.FORMAT_ONE);

        ARObject object = reopen(file);
        assertEquals("vivid", object.getFilter());
        assertEquals(ByteString.of(THUMB), object.syncParseThumbnailData());
        assertEquals(ByteString.of(gyro()), object.syncParseVideoGyroData());

        // blocks given to the older write take the place of the file's own
        byte[] newThumb = "new thumbnail".getBytes();
        ARObject.write(file.getPath(), edited, null, newThumb, exposure(), THUMB, ARObject.FORMAT_ONE);
        ARObject again = reopen(file);
        assertEquals("vivid", again.getFilter());
        assertEquals(ByteString.of(newThumb), again.syncParseThumbnailData());
        assertEquals(ByteString.of(gyro()), again.syncParseVideoGyroData());
        assertEquals(ByteString.of(exposure()), again.syncParseExposureTimeData());
        assertEquals(ByteString.of(THUMB), again.syncParseExtThumbnailData());
    }

    @Test
    public void writeAddsEveryBlockAndCopyMovesThemToAnotherFile() throws Exception {
        File gyroFile = write(dir.newFile("gyro.bin"), gyro());
        File from = write(dir.newFile("from.insv"), MEDIA);
        // This file has twice the media bytes and no trailer, so the length check at the end shows
        // that copy appended only the source's trailer.
        File to = write(dir.newFile("to.insv"), MEDIA, MEDIA);
        ARObject.write(from.getPath(), ExtraMetadata.ADAPTER.encode(metadata("Insta360 ONE").build()),
                gyroFile.getPath(), THUMB, exposure(), THUMB, timeLapse(), gps(), 0);

        ARObject.copy(from.getPath(), to.getPath());

        for (File file : new File[]{from, to}) {
            ARObject object = reopen(file);
            assertEquals("warm", object.getFilter());
            assertEquals(ByteString.of(THUMB), object.syncParseThumbnailData());
            assertEquals(ByteString.of(gyro()), object.syncParseVideoGyroData());
            assertEquals(ByteString.of(exposure()), object.syncParseExposureTimeData());
            assertEquals(ByteString.of(THUMB), object.syncParseExtThumbnailData());
            assertEquals(ByteString.of(timeLapse()), object.syncParseTimeLapseData());
            assertEquals(ByteString.of(gps()), object.syncParseGpsData());
        }
        // from is MEDIA plus trailer T and to becomes 2×MEDIA plus T, so the two lengths differ by
        // exactly MEDIA.length.
        assertEquals(from.length() + MEDIA.length, to.length());
    }

    @Test
    public void commitRewritesVersion3Metadata() throws Exception {
        File file = version3(dir.newFile("commit.insv"), metadata("Insta360 ONE").build(),
                ARObject.TYPE_THUMBNAIL_DATA, THUMB);
        ARObject object = ARObject.create(file.getPath());
        object.setFilter("mono");
        object.setImageTranslate(3, 4);
        object.commit();

        ARObject again = reopen(file);
        // commit keeps the version 3 layout, whereas a file without a trailer gets version 2, as
        // commitWritesVersion2JsonAndGyroToAFreshFile shows.
        assertEquals(3, again.getExtraDataVersion());
        assertEquals("mono", again.getFilter());
        assertArrayEquals(new int[]{3, 4}, again.getImageTranslate());
        assertEquals(ByteString.of(THUMB), again.syncParseThumbnailData());

        // later commits on the same object keep the other blocks
        object.setFilter("a much longer filter name");
        object.commit();
        object.setFilter("b");
        object.commit();
        assertEquals(ByteString.of(THUMB), reopen(file).syncParseThumbnailData());
    }

    @Test
    public void blocksAreReadAtTheirNewPlaceOnceTheFileChanged() throws Exception {
        File file = version3(dir.newFile("changed.insp"), metadata("Insta360 ONE").build(),
                ARObject.TYPE_THUMBNAIL_DATA, THUMB, ARObject.TYPE_GYRO_DATA, gyro());
        ARObject object = ARObject.create(file.getPath());
        // The old file, trailer included, goes back in behind MEDIA, so every block now sits
        // MEDIA.length bytes later.
        byte[] old = java.nio.file.Files.readAllBytes(file.toPath());
        write(file, MEDIA, old);
        // Moving the modification time 2 s ahead makes the change visible even if the rewrite fell
        // within the same timestamp; the reads below use the old object yet still find both
        // blocks.
        assertTrue(file.setLastModified(file.lastModified() + 2000));

        assertEquals(ByteString.of(THUMB), object.syncParseThumbnailData());
        assertEquals(ByteString.of(gyro()), object.syncParseVideoGyroData());
    }

    @Test
    public void commitWritesVersion2JsonAndGyroToAFreshFile() throws Exception {
        File file = write(dir.newFile("fresh.mp4"), MEDIA);
        ARObject object = ARObject.create(file.getPath());
        object.setCameraType("Insta360 Air");
        object.setFilter("cold");
        object.setVideoGyroData(ByteString.of(gyro()));
        object.commit();

        ARObject written = reopen(file);
        assertEquals(2, written.getExtraDataVersion());
        assertEquals("cold", written.getFilter());
        assertEquals(ByteString.of(gyro()), written.syncParseVideoGyroData());

        written.setFilter("warm");
        written.commit();
        ARObject rewritten = reopen(file);
        assertEquals("warm", rewritten.getFilter());
        assertEquals(ByteString.of(gyro()), rewritten.syncParseVideoGyroData());
        // UUID2 follows the gyro block in a version 2 trailer (see TrailerFiles.version2), so a
        // single occurrence shows that the second commit replaced the trailer rather than adding
        // another gyro block.
        assertEquals(1, countOf(file, ExtraDataConstant.UUID2));
    }

    private static int countOf(File file, String marker) throws Exception {
        // ISO-8859-1 maps each byte to one char, so any bytes decode and the marker lines up as
        // text.
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
        // Limit -1 keeps trailing empty pieces, so a marker at the very end still counts: "aXbX"
        // split on "X" gives three pieces, which is two markers.
        return text.split(marker, -1).length - 1;
    }

    @Test
    public void metadataConvertsToAndFromARObject() throws Exception {
        // Encoding and then decoding first gives source the form of a message read from a file
        // before it is compared.
        ExtraMetadata source = ExtraMetadata.ADAPTER.decode(ExtraMetadata.ADAPTER.encode(metadata("Insta360 One2")
                .window_crop_info(new ExtraMetadata.WindowCropInfo.Builder().src_height(3040).dst_height(2880).build())
                .file_group_info(new ExtraMetadata.FileGroupInfo.Builder().index(2).identify("hdr1").build())
                .build()));
        ARObject object = ARObject.create((String) null);

        ARObject.readFromExtraMetadata(source, object);
        ExtraMetadata back = ARObject.bundleToExtraMetadata(object);

        // Public message fields are read by reflection, and the field name is the assertion
        // message, so a failure names the field.
        for (String field : Arrays.asList("camera_type", "serial_number", "offset", "original_offset", "dimension",
                "image_translate", "gps", "orientation", "gyro", "window_crop_info", "first_frame_timestamp")) {
            assertEquals(field, ExtraMetadata.class.getField(field).get(source), ExtraMetadata.class.getField(field).get(back));
        }
        assertEquals("warm", back.user_options.filter);
        assertEquals(source.user_options.euler, back.user_options.euler);
        assertEquals(Integer.valueOf(2), back.user_options.gyro_calibrate_mode);
        assertEquals("hdr1", back.file_group_info.identify);
        assertTrue(object.getGyro().getStringId().startsWith("ONEX"));
    }

    @Test
    public void fixedRecordsDecodeAndEncode() {
        List<GyroInfo> gyros = PBUtils.toGyroInfoList(ByteString.of(gyro()));
        assertEquals(2, gyros.size());
        assertEquals(1010L, gyros.get(1).getTimestamp());
        // The second row is {1010, 0, 0.5, 1, -0.1, 0, 0.3}: after the timestamp come gravity x,
        // y, z and then rotation x, y, z, so gravity_y is 0.5 and rotation_x is -0.1.
        assertEquals(0.5, gyros.get(1).getGravity_y(), 0);
        assertEquals(-0.1, gyros.get(1).getRotation_x(), 0);
        assertEquals(ByteString.of(gyro()), PBUtils.toGyroInfoByteString(gyros));

        List<ExposureInfo> exposures = PBUtils.toExposureInfoList(ByteString.of(exposure()));
        assertEquals(1033L, exposures.get(1).getTimestamp());
        assertEquals(0.004, exposures.get(1).getShutterSpeed(), 0);
        assertEquals(ByteString.of(exposure()), PBUtils.toExposureInfoByteString(exposures));

        List<Long> frames = PBUtils.toTimeLapseData(ByteString.of(timeLapse()));
        assertEquals(Arrays.asList(500L, 1500L), frames);
        assertEquals(ByteString.of(timeLapse()), PBUtils.toTimeLapseByteString(frames));
    }

    /**
     * newFile fails on a name already used in the folder, so each call passes its own; the
     * extension matters too, as the .jpg case shows.
     */
    private String offsetOf(String name, ExtraMetadata metadata) throws Exception {
        return ARObject.create(version3(dir.newFile(name), metadata).getPath()).getOffset();
    }

    @Test
    public void offsetIsConvertedByCameraTypeCropAndFrameRate() throws Exception {
        ExtraMetadata.WindowCropInfo crop = new ExtraMetadata.WindowCropInfo.Builder()
                .src_height(3040).dst_height(2880).build();
        // Expected strings come from Offset.convertOffset itself, so this checks which case is
        // chosen rather than the conversion math.
        assertEquals(Offset.convertOffset(10, OFFSET), offsetOf("evo.insv", metadata("Insta360 EVO").window_crop_info(crop).build()));
        assertEquals(Offset.convertOffset(8, OFFSET), offsetOf("evo100.mp4", metadata("Insta360 EVO").frame_rate(100).build()));
        // The converted string differs from OFFSET, so the unchanged cases below cannot pass by
        // chance.
        assertNotEquals(OFFSET, Offset.convertOffset(8, OFFSET));
        assertEquals(OFFSET, offsetOf("evo.jpg", metadata("Insta360 EVO").window_crop_info(crop).build()));
        assertEquals(OFFSET, offsetOf("one.insv", metadata("Insta360 ONE").window_crop_info(crop).build()));
        // original_offset differs from offset here, unlike in metadata(), and the offset comes
        // back unconverted.
        assertEquals(OFFSET, offsetOf("edited.insv", metadata("Insta360 EVO").window_crop_info(crop)
                .original_offset("2_1_1_1_0_0_0_1_1_1_0_0_0_3040_1520").build()));
    }
}
