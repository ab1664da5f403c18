/*
 * Callbacks for USB storage state changes, delivered through OTGHelper to each registered
 * listener.
 */
package module.home.udisk;

import com.zenrinex.madv.media.MVMedia;

public interface OTGListener {
    void onAttach();

    void onDocked(OTGDevice device);
    void onNoSDCard();
    void onFetchCapacity(OTGDevice device);
    void onDataPrepared(OTGDevice device);
    void onError(String err);
    void onOff();
    void onDelete(MVMedia media, boolean success);
}
