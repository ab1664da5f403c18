/*
 * Keeps a process-wide singleton that starts or stops OTGService and relays the device status
 * events it receives to registered OTGListeners. register launches the service if it is not
 * already running and subscribes this object to EventHelper; unRegister stops the service and
 * unsubscribes, so the two calls are meant to be paired. Status events arrive in
 * onEventMainThread, which dispatches them per listener, and on Off it also closes the stored
 * device and clears the downloader. The isDocked, isOff and getOTGMedias queries read mOTGDevice
 * and return false or null while it is unset.
 */
package module.home.udisk;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import foundation.activeandroid.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import module.CustomMessageConstant;
import module.home.udisk.dl.OTGDownloader;

import uikit.component.EventHelper;
import uikit.component.Util;

public class OTGHelper {
    private String TAG = "Feng@OTGHelper";
    public static OTGHelper INSTANCE;
    private List<OTGListener> mListenerList = new ArrayList<>(2);
    /**
     * Package-private, so it can be set from within this package; every query here treats null as
     * no device.
     */
    OTGDevice mOTGDevice;

    private OTGHelper() {
    }

    public OTGDevice getDevice() {
        return mOTGDevice;
    }

    public List<OTGMedia> getOTGMedias() {
        return mOTGDevice != null ? mOTGDevice.data : null;
    }

    /**
     * Double-checked locking: the lock is taken only while INSTANCE is still null, and the second
     * check stops two threads that both passed the first check from building two instances.
     */
    public static OTGHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (OTGHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OTGHelper();
                }
            }
        }
        return INSTANCE;
    }

    public boolean isDocked() {
        boolean result = false;
        if (mOTGDevice != null) {
            Log.e(TAG, "isDocked =-> " + mOTGDevice.curStatus.toString());
            // Relies on the Status declaration order, so Docked, Preparing, Prepared, Error and
            // UpdateCapacity count as docked, while Off, Attach, Denied and NoCard do not.
            if (mOTGDevice.curStatus.ordinal() >= OTGDevice.Status.Docked.ordinal()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns false when no device is known, so isOff and isDocked can both be false at the same
     * time.
     */
    public boolean isOff() {
        boolean result = false;

        if (mOTGDevice != null) {
            Log.e(TAG, "isOff =-> " + mOTGDevice.curStatus.toString());
            if (mOTGDevice.curStatus == OTGDevice.Status.Off) {
                result = true;
            }
        }
        return result;
    }


    /**
     * Ignores null and duplicates, so adding the same listener twice still yields one callback per
     * event.
     */
    public void addListener(OTGListener listener) {
        if (listener != null && !mListenerList.contains(listener)) {
            mListenerList.add(listener);
        }
    }

    public void removeListener(OTGListener listener) {
        if (listener != null) {
            mListenerList.remove(listener);
        }
    }

    public void register(Activity activity) {
        // Skips a second startService call when OTGService is already running; the EventHelper
        // subscription happens either way.
        if (!Util.isServiceRunning(activity, OTGService.class.getName())) {
            Intent service = new Intent(activity, OTGService.class);
            activity.startService(service);
        }
        EventHelper.register(this);
    }

    public void unRegister(Activity activity) {
        Intent service = new Intent(activity, OTGService.class);
        activity.stopService(service);
        EventHelper.unRegister(this);
    }

    /**
     * Handles only Message objects with what UPDATE_OTG_DEVICE_STATUS carrying an OTGDevice. The
     * switch runs once per listener, so the Off steps (closing the device, clearing the downloader)
     * repeat for each listener and are skipped when none is registered. Preparing and
     * UpdateCapacity are not relayed.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(Object ev) {
        if (ev instanceof Message) {
            Message msg = ((Message) ev);
            if (msg.what == CustomMessageConstant.UPDATE_OTG_DEVICE_STATUS) {
                if (msg.obj instanceof OTGDevice) {
                    OTGDevice device = (OTGDevice) msg.obj;
                    Log.e(TAG, "onEventMainThread =-> " + device.curStatus.toString());

                    // The status picks the branch, but the loop runs over listeners, so each
                    // listener gets the same callback once per event.
                    for (OTGListener listener : mListenerList) {
                        switch (device.curStatus) {
                            case Off:
                                listener.onOff();
                                if (mOTGDevice != null) {
                                    if (mOTGDevice.device != null) {
                                        mOTGDevice.device.close();
                                        Log.e(TAG, "Off and close");
                                    }
                                }
                                OTGDownloader.getInstance().clear();
                                break;
                            case Docked:
                                listener.onDocked(device);
                                break;
                            case Prepared:
                                listener.onDataPrepared(device);
                                break;
                            // Denied drops the stored device handle instead of notifying the
                            // listener.
                            case Denied:
                                if (mOTGDevice != null) {
                                    mOTGDevice.device = null;
                                }
                                break;
                            case Attach:
                                listener.onAttach();
                                break;
                            case Error:
                                // Listeners always receive an empty message for Error, with no
                                // detail from the device.
                                listener.onError("");
                                break;
                            case NoCard:
                                listener.onNoSDCard();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the file on the USB storage first. On IOException it returns false and leaves the
     * media list unchanged; otherwise it removes the entry from the current device's list.
     */
    public boolean delete(OTGMedia media){
        try {
            media.usbFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Util.remove(getOTGMedias(),media);
        return true;
    }
}
