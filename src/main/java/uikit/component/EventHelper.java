/*
 * Static helpers that pack event data into an android.os.Message and post it to the default
 * EventBus, plus guarded register and unregister. The post overloads differ only in which of what,
 * arg1, arg2 and obj they fill. Fields left unset keep Message defaults of 0 or null.
 */
package uikit.component;

import android.os.Message;

import foundation.eventbus.EventBus;

public class EventHelper {
    private EventHelper() {
    }

    public static void post(int msgType) {
        Message successMsg = new Message();
        successMsg.what = msgType;
        EventBus.getDefault().post(successMsg);
    }

    public static void post(int msgType, Object obj) {
        Message successMsg = new Message();
        successMsg.what = msgType;
        successMsg.obj = obj;
        EventBus.getDefault().post(successMsg);
    }

    public static void post(int what, int arg1, int arg2) {
        Message successMsg = new Message();
        successMsg.what = what;
        successMsg.arg1 = arg1;
        successMsg.arg2 = arg2;
        EventBus.getDefault().post(successMsg);
    }

    public static void post(int what, int arg1, int arg2, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        EventBus.getDefault().post(msg);
    }

    /**
     * Argument order differs from the four-argument form: obj comes before arg1 and there is no
     * arg2.
     */
    public static void post(int what,  Object obj, int arg1) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = obj;
        EventBus.getDefault().post(msg);
    }

    public static void register(Object obj) {
        // Null is ignored, and a subscriber already registered is not registered again, so
        // repeated calls are harmless.
        if(obj != null && !EventBus.getDefault().isregister(obj)){
            EventBus.getDefault().register(obj);
        }
    }

    public static void unRegister(Object obj) {
        // Only a registered, non-null subscriber is unregistered, so calling this without
        // registering first does nothing.
        if(obj != null && EventBus.getDefault().isregister(obj)) {
            EventBus.getDefault().unregister(obj);
        }
    }
}
