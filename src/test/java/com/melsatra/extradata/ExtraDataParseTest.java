package com.melsatra.extradata;

import static com.melsatra.extradata.TrailerFiles.*;
import static org.junit.Assert.*;

import com.melsatra.extradata.protobuf.PBExtraData;
import com.melsatra.extradata.protobuf.PBGyroData;
import com.melsatra.extradata.protobuf.PBGyroDataType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class ExtraDataParseTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static final byte[] THUMB = "jpeg thumbnail".getBytes();
    private static final byte[] EXT_THUMB = "ext thumbnail".getBytes();
    private static final String JSON = "{\"version\":2,\"fileType\":\"video\",\"info\":{\"cameraType\":\"Insta360 Air\","
            + "\"serialNumber\":\"AIR1\",\"mediaOffset\":\"" + OFFSET + "\",\"gps\":{\"latitude\":1.5,\"longitude\":2.5,"
            + "\"altitude\":3.0}},\"extraData\":{\"filter\":\"cold\",\"gyroEnabled\":false,\"eulerEnabled\":true,"
            + "\"euler\":{\"yaw\":10.0,\"pitch\":0.0,\"roll\":0.0}}}";

    private File fullVersion3() throws Exception {
        return version3(dir.newFile("VID_full.insv"), metadata("Insta360 ONE").first_gps_timestamp(2000L).build(),
                ARObject.TYPE_GPS_DATA, gps(), ARObject.TYPE_TIME_LAPSE_DATA, timeLapse(),
                ARObject.TYPE_EXT_THUMBNAIL_DATA, EXT_THUMB, ARObject.TYPE_EXPOSURE_TIME_DATA, exposure(),
                ARObject.TYPE_GYRO_DATA, gyro(), ARObject.TYPE_THUMBNAIL_DATA, THUMB);
    }

    static ByteString await(Consumer<AsyncCallback> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ByteString[] result = new ByteString[1];
        call.accept(data -> {
            result[0] = data;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private static void assertMetadata(ARObject object) {
        assertEquals(3, object.getExtraDataVersion());
        assertTrue(object.hasExtraMetaData());
        assertEquals("Insta360 ONE", object.getCameraType());
        assertEquals("SN42", object.getSerialNumber());
        assertEquals("warm", object.getFilter());
        assertArrayEquals(new int[]{12, -7}, object.getImageTranslate());
        assertEquals(114.1, object.getGps().getLongitude(), 0);
    }

    @Test
    public void parsesEveryVersion3BlockSynchronously() throws Exception {
        ARObject object = ARObject.create(fullVersion3().getPath());
        assertMetadata(object);
        assertTrue(object.startSequenctialRead());
        assertEquals(ByteString.of(THUMB), object.syncParseThumbnailData());
        assertEquals(ByteString.of(gyro()), object.syncParseVideoGyroData());
        assertEquals(2, object.getVideoGyroCount());
        assertEquals(1000L, object.getVideoGyroTimeOffset());
        assertEquals(ByteString.of(exposure()), object.syncParseExposureTimeData());
        assertEquals(ByteString.of(EXT_THUMB), object.syncParseExtThumbnailData());
        assertEquals(ByteString.of(timeLapse()), object.syncParseTimeLapseData());
        assertEquals(ByteString.of(gps()), object.syncParseGpsData());
        object.stopSequenctialRead();
    }

    @Test
    public void parsesOverHttpWithRangedReads() throws Exception {
        byte[] body = java.nio.file.Files.readAllBytes(fullVersion3().toPath());
        HttpServer server = serve(body);
        try {
            ARObject object = ARObject.create("http://127.0.0.1:" + server.getAddress().getPort() + "/VID.insv");
            object.syncParse();
            assertMetadata(object);
            assertEquals(ByteString.of(THUMB), object.syncParseThumbnailData());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpReadPastTheEndReportsTheBytesRead() throws Exception {
        HttpServer server = serve(new byte[]{0, 1, 2, 3});
        try {
            HttpDataAccessor accessor = new HttpDataAccessor("http://127.0.0.1:" + server.getAddress().getPort() + "/VID.insv");
            accessor.open("r");
            accessor.seek(2);
            assertEquals(2, accessor.read(new byte[8]));
            accessor.close();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void parsesEveryVersion3BlockAsynchronously() throws Exception {
        ARObject object = ARObject.create(fullVersion3().getPath());
        ARObject.destroy(object);
        await(object::asyncParse);
        assertMetadata(object);
        assertEquals(ByteString.of(THUMB), await(object::asyncParseThumbnailData));
        assertEquals(ByteString.of(gyro()), await(object::asyncParseVideoGyroData));
        assertEquals(ByteString.of(exposure()), await(object::asyncParseExposureTimeData));
        assertEquals(ByteString.of(EXT_THUMB), await(object::asyncParseExtThumbnailData));
        assertEquals(ByteString.of(timeLapse()), await(object::asyncParseTimeLapseData));
        assertEquals(ByteString.of(gps()), await(object::asyncParseGpsData));

        List<ByteString> segments = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        object.asyncParseVideoGyroData((block, current, length) -> segments.add(block), done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(ByteString.of(gyro())), segments);
    }

    @Test
    public void parsesVersion2JsonAndGyroSynchronouslyAndAsynchronously() throws Exception {
        ByteString records = ByteString.of(gyro());
        byte[] pb = PBExtraData.ADAPTER.encode(new PBExtraData(
                new PBGyroData(5L, true, 2, PBGyroDataType.PBGyroDataType_air, records)));
        File file = version2(dir.newFile("air.mp4"), JSON, pb);

        ARObject object = ARObject.create(file.getPath());
        assertEquals(2, object.getExtraDataVersion());
        assertEquals("Insta360 Air", object.getCameraType());
        assertEquals("cold", object.getFilter());
        assertFalse(object.isGyroEnabled());
        assertEquals(10.0, object.getEuler().getYaw(), 0);
        assertEquals(2.5, object.getGps().getLongitude(), 0);
        assertNull(object.syncParseThumbnailData());
        assertEquals(records, object.syncParseVideoGyroData());
        assertEquals(PBGyroDataType.PBGyroDataType_air.getValue(), object.getVideoGyroDataType());
        assertEquals(5L, object.getVideoGyroTimeOffset());
        assertEquals(2, object.getVideoGyroCount());

        ARObject.destroy(object);
        ARObject later = ARObject.create(file.getPath());
        assertNull(await(later::asyncParse));
        assertEquals("AIR1", later.getSerialNumber());
        assertEquals(records, await(later::asyncParseVideoGyroData));
        List<ByteString> segments = new ArrayList<>();
        later.syncParseVideoGyroData((block, current, length) -> segments.add(block));
        assertEquals(List.of(records), segments);
    }

    @Test
    public void exposureAndTimeLapseAreReadWithoutGyroOrExposureBlocks() throws Exception {
        File exposureOnly = version3(dir.newFile("exposure.insv"), metadata("Insta360 ONE").build(),
                ARObject.TYPE_EXPOSURE_TIME_DATA, exposure());
        File timeLapseOnly = version3(dir.newFile("lapse.insv"), metadata("Insta360 ONE").build(),
                ARObject.TYPE_TIME_LAPSE_DATA, timeLapse());
        assertEquals(ByteString.of(exposure()), ARObject.create(exposureOnly.getPath()).syncParseExposureTimeData());
        assertEquals(ByteString.of(timeLapse()), ARObject.create(timeLapseOnly.getPath()).syncParseTimeLapseData());
    }

    @Test
    public void fileWithoutTrailerIsFresh() throws Exception {
        ARObject object = ARObject.create(write(dir.newFile("plain.mp4"), MEDIA).getPath());
        assertTrue(object.isFreshFile());
        assertFalse(object.hasExtraMetaData());
        assertNull(object.syncParseThumbnailData());
        assertNull(object.syncParseVideoGyroData());
        assertNull(object.syncParseGpsData());
        assertNull(object.getOffset());
    }

    @Test
    public void damagedTrailerGivesNoMetadata() throws Exception {
        byte[] unknownVersion = {7, 0, 0, 0};
        File badVersion = write(dir.newFile("v7.mp4"), MEDIA, le(4), unknownVersion, ExtraDataConstant.UUID.getBytes());
        File badJsonLength = write(dir.newFile("json.mp4"), MEDIA, le(1 << 20), ExtraDataConstant.VER,
                ExtraDataConstant.UUID.getBytes());
        File badBlockSize = write(dir.newFile("block.insv"), MEDIA, new byte[]{1, 1}, le(1 << 20), new byte[32],
                le(6 + 72), ExtraDataConstant.VER3, ExtraDataConstant.UUID.getBytes());
        for (File file : new File[]{badVersion, badJsonLength, badBlockSize}) {
            ARObject object = ARObject.create(file.getPath());
            assertFalse(file.getName(), object.hasExtraMetaData());
            assertNull(file.getName(), object.getCameraType());
            assertNull(file.getName(), object.syncParseThumbnailData());
        }
    }
}
