package com.zenrinex.android.media;

/**
 * Constants for player info events. Most values follow the numbering of
 * android.media.MediaPlayer's MEDIA_INFO codes.
 */
public class MediaInfo {

    /**
     * Unspecified media player info.
     */
	public static final int UNKNOWN = 1;

    /** The player just pushed the very first video frame for rendering.
     */
    public static final int VIDEO_RENDERING_START = 3;

    /**
     * The player is not seekable
     */
    public static final int NOT_SEEKABLE = 801;
    
    /** The player just metadata update */
    public static final int METADATA_UPDATE = 802;
    
    /**
     * Subtitle track was not supported by the media framework.
     */
    public static final int UNSUPPORTED_SUBTITLE = 901; 
    /**
     * Reading the subtitle track takes too long.
     */
    public static final int SUBTITLE_TIMED_OUT = 902; 
    
    /**
     * The player just begin buffering.
     */
    public static final int BUFFERING_START = 701;
    
    /**
     * The player just end buffering.
     */
    public static final int BUFFERING_END = 702;
    /**
     * Play speed unsupported
     */
    public static final int PLAY_SPEED_NOT_SUPPORTED = 1001;
    
}
