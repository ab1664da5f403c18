// Stands in for the native library "DravirelAudioEngine" behind com.dravirel.audio.AudioEngine (not
// available here). No code calls its natives; registering this shadow in robolectric.properties has
// the class instrumented, so that it loads (System.loadLibrary does nothing) and its natives return 0.
package standin.natives;

import com.dravirel.audio.AudioEngine;

import org.robolectric.annotation.Implements;

@Implements(AudioEngine.class)
public class ShadowAudioEngine {
}
