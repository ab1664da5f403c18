/*
 * Callbacks that bracket and count transferred bytes, plus a bandwidth-estimate query.
 */
package com.zenrinex.android.media;

public interface BandwidthEstimator {
	public void onDataTransferred(long byteCount);

	public void onDataTransferStarted();

	public void onDataTransferEnded();

	public long getEstimatedBandwidth();
}
