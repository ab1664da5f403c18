/*
 * Holds an ordered deque of MediaItem segments laid on one global millisecond timeline, with a
 * cursor mCurItem indexing the item in use. Lookups by global position walk the deque in order and
 * set the cursor to the first item whose [GlobalStartPos, GlobalEndPos) range holds that position.
 * getFirstItem and getNextItem step the cursor, and the volume setters change the item it points
 * to. ArrayDeque has no indexed access, so every cursor operation counts items from the front.
 */
package com.zenrinex.android.media;

import android.util.Log;

import java.util.ArrayDeque;

/** 
 * A class to get the information of a group of media items of ArrayDeque.
 */
public class MediaEditorInfo {
	
	private static String TAG = "MediaEditorInfo";
	
	/**
	 * -1 means no current item.
	 */
	public int mCurItem = -1;
	public ArrayDeque<MediaItem> mItems = new ArrayDeque<>();
	public int mode = 0;
	
	public int mDuration = 0;
	
	public MediaItem LocateTargetItem(int MsPos)
	{
		int curitem = -1;
		for (MediaItem item : mItems)
		{
			curitem++;
			if ((MsPos >= item.GlobalStartPos) && (MsPos < item.GlobalEndPos))
			{
				mCurItem = curitem;
	            return item;
			}
		}
		
		return null;
	}
	
	public int LocateTargetPos(int MsPos)
	{
		int curitem = -1;
		int pos = -1;
		for (MediaItem item : mItems)
		{
			curitem++;
			if ((MsPos >= item.GlobalStartPos) && (MsPos < item.GlobalEndPos))
			{
				mCurItem = curitem;
				// Maps global to clip time, e.g. an item at global 5000..8000 with ClipStartPos
				// 1000 maps 6500 to 2500.
				pos = item.ClipStartPos + (MsPos - item.GlobalStartPos);
	            return pos;
			}
		}
		
		// Still -1 here when no item covers MsPos, and the cursor is left unchanged.
		return pos;
	}
	
	public MediaItem getNextItem()
	{
		int curitem = -1;
		for (MediaItem item : mItems)
		{
			curitem++;
			// Moves to index mCurItem+1; past the last item it returns null without moving the
			// cursor.
			if (curitem == (mCurItem + 1))
			{
				mCurItem = curitem;
	            return item;
			}
		}
		return null;
	}
	
	public MediaItem getCurItem()
	{
		if (mCurItem >= 0)
		{
			int curitem = -1;
			for (MediaItem item : mItems)
			{
				curitem++;
				if (curitem == mCurItem)
				{
		            return item;
				}
			}
		}
		
		return null;
	}
	
	public MediaItem getFirstItem()
	{
		mCurItem = -1;
		int curitem = -1;
		
		for (MediaItem item : mItems)
		{
			curitem++;
			if (curitem == (mCurItem + 1))
			{
				mCurItem = curitem;
	            return item;
			}
		}
		
		mCurItem = -1;
		return null;
	}
	
	public int getProgress(int pos)
	{
		// Percent of mDuration, truncated: 5000 of 20000 gives 25; positions outside the range
		// clamp to 0 or 100.
		if ((pos >= 0) && (pos <= this.mDuration))
			return (int) (pos * 100.0 / this.mDuration);
		else if (pos > this.mDuration)
			return 100;
		else if (pos < 0)
			return 0;
		else
			return -1;	
	}
	
	public boolean hasMusicOverlay()
	{
		boolean result = false;
		for (MediaItem item : mItems)
		{	
			if (item.hasMusicClip())
				result = true;
		}
		
		return result;
	}
	
	public void setCurMediaItemVol(short value)
	{
		if (mCurItem >= 0)
		{
			int curitem = -1;
			for (MediaItem item : mItems)
			{
				curitem++;
				if (curitem == mCurItem)
				{
					item.Vol = value;
				}
			}
		}
	}
	
	public void setCurMediaItemMusicClipVol(short value)
	{
		if (mCurItem >= 0)
		{
			Log.v(TAG, "getCurItem");
			int curitem = -1;
			for (MediaItem item : mItems)
			{
				curitem++;
				if (curitem == mCurItem)
				{
					Log.v(TAG, "index " + mCurItem);
					item.MusicClipVol = value;
				}
			}
		}
	}
	
	public void printMediaItemInfo()
	{
		int index = -1;
		for (MediaItem item : mItems)
		{
			index++;
			Log.v(TAG, "item:" + index + " GlobalStartPos:" + item.GlobalStartPos + " GlobalEndPos:" + item.GlobalEndPos + " ClipStartPos:" + item.ClipStartPos
					 + " ClipEndPos:" + item.ClipEndPos + " FilePath:" + item.FilePath + " MusicClipPath:" + item.MusicClipPath);
		}
	}
}
