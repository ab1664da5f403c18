/*
 * Java bindings to a native audio effect processor. audioInit returns a handle that audioProcess
 * and audioSet take and audioRelease frees; the static block loads the library before any call.
 */
package com.dravirel.audio;

public class AudioEngine {
  public native long        audioInit(int reverb, int reverb_level, int delay, int modulate_mode, boolean modulate_reverse, boolean enable);
  public native void        audioProcess(long inst, float v, float v1, float v2, float[] in_left, float[] in_right, float[] out, int size);
  public native void        audioSet(long inst, boolean reverse, float reverb_amount, boolean modulate_on, boolean enable_delay, float delay_level, boolean enable_reverb);
  public native void        audioRelease(long inst);

  static {
    System.loadLibrary("DravirelAudioEngine");
  }
}
