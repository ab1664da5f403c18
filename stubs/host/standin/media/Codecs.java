// Stands in for the device's AAC encoder behind android.media.MediaCodec as the app's export feeds
// it: one PCM frame (1024 samples of 16-bit stereo, 4096 bytes) per input buffer, one output
// buffer per frame. It compresses nothing: Robolectric's codec shadow copies each frame through.
package standin.media;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

public final class Codecs {

    /** Bytes of one PCM frame of the app's audio path. */
    private static final int PCM_FRAME_BYTES = 4096;

    private Codecs() {
    }

    /** Registers the encoder; Robolectric forgets registered codecs after each test. */
    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(PCM_FRAME_BYTES, PCM_FRAME_BYTES,
                        new ShadowMediaCodec.CodecConfig.Codec() {
                            @Override
                            public void process(ByteBuffer in, ByteBuffer out) {
                                out.put(in);
                            }
                        }));
    }
}
