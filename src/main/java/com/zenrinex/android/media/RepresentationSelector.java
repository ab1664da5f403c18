/*
 * Contract that picks default track representations, then reselects representation indices at a
 * media time.
 */
package com.zenrinex.android.media;

public interface RepresentationSelector {
    void selectDefaultRepresentations(int[] trackGroupArray, TrackInfo[] trackInfo, int[] trackIsChosen);
    boolean selectRepresentations(long mediaTimeUs, int[] trackGroupArray, int[] reprIndices);
}
