package foundation.eventbus;

/**
 * The app's event bus: greenrobot EventBus 2.4 (subscribers declare onEvent/onEventMainThread)
 * with its own default instance and an isregister check.
 */
public class EventBus extends de.greenrobot.event.EventBus {
    private static volatile EventBus sDefault;

    public EventBus() {
        super();
    }

    public static EventBus getDefault() {
        if (sDefault == null) {
            synchronized (EventBus.class) {
                if (sDefault == null) {
                    sDefault = new EventBus();
                }
            }
        }
        return sDefault;
    }

    public boolean isregister(Object subscriber) {
        return isRegistered(subscriber);
    }
}
