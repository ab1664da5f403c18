/*
 * Describes one segment of an edit: a source range ClipStartPos..ClipEndPos placed at
 * GlobalStartPos..GlobalEndPos on the global timeline, with speed, volume and an optional music
 * clip. convert maps clip positions to global ones, and the end checks treat -1, or any position
 * within 38 of ClipEndPos, as finished.
 */
package com.zenrinex.android.media;

/**
 * A class to store the information of an edited item for editing.
 */
public class MediaItem {
	
	public static String TAG = "MediaItem";
	
	public static int ID;
	public int GlobalStartPos;
	public int GlobalEndPos;
	public int ClipStartPos;
	public int ClipEndPos;
	public static int Type;
	public String FilePath;
	public float Speed;
	public short Vol;
	public short MusicClipVol;
	
	public String MusicClipPath = null;
	
	private boolean mFirstExceed = false;	//To record the first time exceeding end pos
	
	public boolean hasMusicClip()
	{
		boolean result = false;
		
		if ((this.MusicClipPath != null) && (this.MusicClipPath.length() > 0))
			result = true;
		
		return result;
	}
	
	public boolean checkItemEnd(int MsPosition)
	{
		return ((MsPosition == -1) || (MsPosition >= ClipEndPos - 38));
	}
	
	public boolean checkItemEndAudio(int MsPosition)
	{
		return ((MsPosition == -1) || (MsPosition >= ClipEndPos - 38));
	}
	
	public int convert(int InputPosNs)
	{	
		int position = -1;
		
		if (InputPosNs <= ClipEndPos)
		{
			position = GlobalStartPos + (InputPosNs - ClipStartPos);
			if (position > 0)
				return position;
			else
				return 0;
		}
		else
		{
			// Only the first position past ClipEndPos still maps, e.g. clip 1000..4000 at global
			// 5000 maps 4500 to 8500; later ones return -1.
			if ((mFirstExceed == false) && (InputPosNs > ClipEndPos))
			{
				mFirstExceed = true;
				return GlobalStartPos + (InputPosNs - ClipStartPos);
			}
			else
				return position;
		}
	}
	public long getVideoClipsMs() {
			return GlobalEndPos;
	}
}
