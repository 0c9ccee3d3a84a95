/*
 * Tests Main's media helpers: downscaling images, formatting metadata and extracting audio from a
 * video, with Robolectric shadows supplying metadata, tracks and a pass-through decoder.
 * Extraction is asynchronous, so extract waits on Main.audioReady before it reads the shared
 * lastAudioData, lastSampleRate and lastChannelCount.
 */
package com.seltatia.prismaplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Writes an all-black RGB PNG of the given size through ImageIO.
     */
    private static File png(File dir, String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void imagesOver4096AreHalvedUntilWithin5000AndSmallerOnesLeftAlone() throws Exception {
        UnityPlayerActivityStatusBar activity = Unity.start();
        // A width of 10400 is over 4096, so it halves to 5200, which is still over 5000, and then
        // to 2600; the height follows from 20 to 10 to 5.
        File large = png(activity.getCacheDir(), "large.png", 10400, 20);
        assertTrue(Main.CompressImageIfTooLarge(large.getPath()));
        BufferedImage written = ImageIO.read(large);
        assertEquals(2600, written.getWidth());
        assertEquals(5, written.getHeight());

        // 4000 is within 4096, so the file stays the same byte for byte and the call still returns
        // true.
        File small = png(activity.getCacheDir(), "small.png", 4000, 20);
        byte[] before = Files.readAllBytes(small.toPath());
        assertTrue(Main.CompressImageIfTooLarge(small.getPath()));
        assertArrayEquals(before, Files.readAllBytes(small.toPath()));
    }

    @Test
    public void metadataComesBackFormatted() {
        UnityPlayerActivityStatusBar activity = Unity.start();
        Uri audio = Uri.parse("file:///sdcard/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, audio),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "61500");
        // The audio path is a URI string, so its metadata is registered under a context and URI
        // data source; 61500 ms comes back as a number.
        assertEquals(61500, Main.GetAudioDuration(audio.toString()));

        ShadowMediaMetadataRetriever.addMetadata("/sdcard/clip.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/clip.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/clip.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "125400");
        assertEquals("1920 x 1080", Main.GetVideoResolution("/sdcard/clip.mp4"));
        // 125400 ms is 125 seconds, or 2 minutes 5 seconds, giving "2:5" with no zero padding;
        // width and height are joined as "1920 x 1080".
        assertEquals("2:5", Main.GetVideoDuration("/sdcard/clip.mp4"));
    }

    /**
     * Clears audioReady, starts the extraction, and polls up to 500 times at 10 ms, about 5
     * seconds, before asserting that it finished.
     */
    private static byte[] extract(String path, float startTime, float duration) throws Exception {
        Main.audioReady = false;
        Main.GetVideoAudioData(path, startTime, duration);
        for (int i = 0; i < 500 && !Main.audioReady; i++)
            Thread.sleep(10);
        assertTrue(Main.audioReady);
        return Main.lastAudioData;
    }

    @Test
    public void audioExtractionDecodesTheAskedWindowToFloats() throws Exception {
        Unity.start();
        // One second of 8000 Hz mono PCM, decoded by a codec that passes it through.
        ByteBuffer pcm = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        // 8000 little-endian 16-bit samples fill the 16000 bytes; sample i is i*4-16000, which
        // runs from -16000 up to 15996.
        for (int i = 0; i < 8000; i++)
            pcm.putShort((short) (i * 4 - 16000));
        // A video track comes first, so extraction has to find the audio track rather than take
        // track 0.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/talk.mp4"),
                MediaFormat.createVideoFormat("video/avc", 640, 480), new byte[16]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/talk.mp4"),
                MediaFormat.createAudioFormat("audio/raw", 8000, 1), pcm.array());
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(16000, 16000, (in, out) -> out.put(in)));

        // A start of 0.5 s and a length of 0.25 s at 8000 Hz cover samples 4000 to 5999. That
        // gives 2000 floats of 4 bytes, each sample divided by 32768, so sample 4000 gives 0f.
        ByteBuffer floats = ByteBuffer.wrap(extract("/sdcard/talk.mp4", 0.5f, 0.25f)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2000 * 4, floats.remaining());
        for (int i = 4000; i < 6000; i++)
            assertEquals((i * 4 - 16000) / 32768f, floats.getFloat(), 0f);
        assertEquals(8000, Main.lastSampleRate);
        assertEquals(1, Main.lastChannelCount);

        // A file with only a video track yields no bytes and a sample rate of 0.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/silent.mp4"),
                MediaFormat.createVideoFormat("video/avc", 640, 480), new byte[16]);
        assertEquals(0, extract("/sdcard/silent.mp4", 0f, 1f).length);
        assertEquals(0, Main.lastSampleRate);
    }
}
