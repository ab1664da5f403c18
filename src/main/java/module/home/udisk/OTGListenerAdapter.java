/*
 * Implements every OTGListener method as empty, so a listener can extend this class and override
 * only the events it handles.
 */
package module.home.udisk;

import com.zenrinex.madv.media.MVMedia;

public class OTGListenerAdapter implements OTGListener {
    @Override
    public void onAttach() {

    }

    @Override
    public void onDocked(OTGDevice device) {

    }

    @Override
    public void onNoSDCard() {

    }

    @Override
    public void onFetchCapacity(OTGDevice device) {

    }

    @Override
    public void onDataPrepared(OTGDevice device) {

    }

    @Override
    public void onError(String err) {

    }

    @Override
    public void onOff() {

    }

    @Override
    public void onDelete(MVMedia media, boolean success) {

    }
}
