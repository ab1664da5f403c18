/*
 * Describes one video file: its paths, timing, frame size, frame rate and GPS position. fps starts
 * at 29.97 and videoCaptureResolution at 0.
 */
package module.protocol;

import java.util.Date;

public class VideoInfo {
	public String path;
	public String thumbPath;
	public String time;
	public String createTime;
	public int duration;
	public boolean isMadV;
	public boolean isMontage;
	public Date date;
	public int w;
	public int h;
	public float fps = 29.97f;
	public int videoCaptureResolution = 0;
	public ENUM_VIDEO_TYPE videoType;
	public String deviceModel;
	/**
	 * Two instances are equal exactly when their paths are equal, with two null paths counting as
	 * equal; all other fields are ignored, and hashCode matches this by hashing path alone.
	 */
	public boolean equals(Object o)
	{
		if(this != o){
			if (o == null || getClass() != o.getClass()) return false;

			VideoInfo videoInfo =(VideoInfo)o;
			return path != null ? path.equals(videoInfo.path): videoInfo.path == null;
		}

		return true;
	}
	public int hashCode()
	{
		return path != null? path.hashCode():0;
	}

	public double longitude;
	public char longtudeRef;
	public double latitude;
	public char latitudeRef;
	public double altitude;
	public char altitudeRef;
}
