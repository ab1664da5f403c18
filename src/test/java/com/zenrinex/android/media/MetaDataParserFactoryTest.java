/*
 * Runs MetaDataParserFactory over MP4 files built by Mp4Fixture. The first test appends app boxes
 * and a LUT box after moov, then checks movie facts, the app keys and byte offsets against the
 * file itself. The second test checks that a plain MP4 gets no app keys and that a non-MP4 or
 * missing file gets no parser.
 */
package com.zenrinex.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MetaDataParserFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsMovieFactsAndTheAppBoxesOfAnMp4() throws Exception {
        // Only byte 5 is non-zero, so the array compare below shows the gyro bytes are copied out
        // unchanged rather than only sized.
        byte[] gyro = new byte[72];
        gyro[5] = 7;
        byte[] madv = Mp4Fixture.box("madv",
                Mp4Fixture.box("GYRA", gyro),
                Mp4Fixture.box("DISP", new byte[]{2}),
                Mp4Fixture.box("CUTP", new byte[]{3, 0, 0, 0, 5, 0, 0, 0}));
        File file = Mp4Fixture.write(tmp.newFile("a.mp4"), 3840, 1920, 60, true, madv);
        // Taken before the append, since the file grows; the test expects the LUT data 16 bytes
        // past the old end.
        long lutzOffset = file.length() + 16;
        // The LUT box is appended the way the download and import paths do it.
        PlatformUtils.writeMadVData(file.getPath(), new byte[]{1, 2, 3}, 3);

        MetaData data = MetaDataParserFactory.create(file.getPath()).getMetaData();

        assertEquals(3840, data.getInteger("widt"));
        assertEquals(1920, data.getInteger("heig"));
        // Frame rate and duration follow the fixture: 60 frames at 30 per second give 30 fps and
        // 2000 ms.
        assertEquals(30f, data.getFloat("frmR"), 0.01f);
        assertEquals(2000, data.getLong("dura"));
        assertEquals("video/avc", data.getString("video-codec"));
        assertEquals(1, data.getInteger("is-MadV"));
        assertEquals(2, data.getInteger("disp-mode"));
        assertEquals(72, data.getInteger("gyro-size"));
        assertEquals(36, data.getInteger("gyro-size-per-frame"));
        assertArrayEquals(gyro, data.getByteBuffer("gyro-data"));
        // CUTP holds 8 bytes, read as two points of 4 bytes each.
        assertEquals(2, data.getInteger("cut-count"));
        assertEquals(4, data.getInteger("cut-size-per-point"));
        assertEquals(lutzOffset, data.getLong("lutz-offset"));

        // The offsets VideoEncoderCore patches point at the size fields of moov and the video trak.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // nameAfterSizeAt reads the 4-byte type that follows the 4-byte size, so each offset
            // must point at a box's size field.
            assertEquals("moov", nameAfterSizeAt(raf, data.getLong("moov-size-offset")));
            long trak = data.getLong("video-track-size-offset");
            assertEquals("trak", nameAfterSizeAt(raf, trak));
            raf.seek(trak);
            // The end offset is the trak's last byte: its start plus its size minus one.
            assertEquals(trak + raf.readInt() - 1, data.getLong("video-track-end-offset"));
        }
    }

    @Test
    public void plainMp4HasNoAppKeysAndOtherFilesNoParser() throws Exception {
        MetaData data = MetaDataParserFactory.create(
                Mp4Fixture.write(tmp.newFile("b.mp4"), 1920, 960, 30, false).getPath()).getMetaData();
        assertEquals(1920, data.getInteger("widt"));
        assertFalse(data.containsKey("is-MadV"));
        assertFalse(data.containsKey("lutz-offset"));
        // With no madv box, the gyro size is reported as 0 rather than left out.
        assertEquals(0, data.getInteger("gyro-size"));

        File text = tmp.newFile("c.mp4");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a movie".getBytes(StandardCharsets.US_ASCII));
        }
        assertNull(MetaDataParserFactory.create(text.getPath()));
        // Both a file that is not an MP4 and a missing file give null instead of a parser.
        assertNull(MetaDataParserFactory.create(new File(tmp.getRoot(), "missing.mp4").getPath()));
    }

    private static String nameAfterSizeAt(RandomAccessFile raf, long offset) throws Exception {
        byte[] name = new byte[4];
        raf.seek(offset + 4);
        raf.readFully(name);
        return new String(name, StandardCharsets.ISO_8859_1);
    }
}
