/*
 * Exposes whole-media and per-index track metadata, and release to free it.
 */
package com.zenrinex.android.media;

public interface MetaDataParser {
	public MetaData getMetaData();

	public int getTrackCount();

	public MetaData getTrackMetaData(int index);

	public void release();
}
