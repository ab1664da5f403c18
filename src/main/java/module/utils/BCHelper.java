/*
 * Collects listeners per broadcast action and registers itself as one receiver for all of them.
 * Callers chain addAction calls and then call listen(), which builds the intent filter from the
 * actions collected so far. onReceive finds the entry for the incoming action and calls each of
 * its listeners. For the connectivity action it then queries the connectivity service. The
 * receiver is unregistered in onDestroy only if listen() ran, which ties it to the ILifeCycle
 * callbacks.
 */
package module.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import uikit.component.Util;
import uikit.component.base.ILifeCycle;

public class BCHelper extends BroadcastReceiver implements ILifeCycle {
    private Context mContext;
    /**
     * Holds one ListenEntity per distinct action, each with its own listeners; ListenEntity.equals
     * compares only the action, so addAction cannot add a second entry for the same action.
     */
    private List<ListenEntity> mEntityList;
    /**
     * Set by listen() so that onDestroy unregisters only after registering; Android throws
     * IllegalArgumentException when unregistering a receiver that was never registered.
     */
    private boolean mIsRegistered;

    /**
     * The callback takes no arguments, so a listener learns only that its action fired, not the
     * intent contents.
     */
    public interface BCListener {
        public void onListen();
    }

    public BCHelper(Context context) {
        mContext = context;
        mEntityList = new ArrayList<>(1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast with a null or empty action is ignored and no listener runs.
        if (!Util.isEmpty(action)) {
            for (ListenEntity en : mEntityList) {
                if (Util.isAllNotEmptyAndEquals(en.action, action)) {
                    for (BCListener listener : en.listenerList) {
                        if (listener != null) listener.onListen();
                    }
                    // Runs after that action's listeners, and only for an action that was added
                    // through addAction.
                    switch (action) {
                        case ConnectivityManager.CONNECTIVITY_ACTION:
                            handleConnectivityChange();
                            break;
                    }
                }
            }
        }
    }

    private void handleConnectivityChange() {
        ConnectivityManager connMgr =
                (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Below API 23 the wifi and mobile states are read through the legacy type constants; from
        // 23 on, every network the service reports is enumerated instead.
        if (Build.VERSION.SDK_INT < 23) {
            NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo dataNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean wifiConnected = wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
            boolean dataConnected = dataNetworkInfo != null && dataNetworkInfo.isConnected();
            if (wifiConnected && dataConnected) {
            } else if (wifiConnected && !dataConnected) {
            } else if (!wifiConnected && dataConnected) {
            } else {
            }
        } else {
            Network[] networks = connMgr.getAllNetworks();
            StringBuilder sb = new StringBuilder();
            for (Network network : networks) {
                NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
                sb.append(networkInfo.getTypeName() + " connect is " + networkInfo.isConnected());
            }
        }
    }

    /**
     * Returns the existing entry for the action, or a new entry that is not yet in mEntityList;
     * addAction adds it afterwards.
     */
    private ListenEntity getOrGenerateEntity(String action) {
        for (ListenEntity en : mEntityList) {
            if (Util.isAllNotEmptyAndEquals(en.action, action)) return en;
        }
        ListenEntity en = new ListenEntity();
        en.action = action;
        en.listenerList = new ArrayList<>(1);
        return en;
    }

    public BCHelper addAction(String action, BCListener listener) {
        // Precondition: the action must be non-null and non-empty, because it becomes both the
        // match key and an intent filter action.
        if (Util.isEmpty(action)) throw new IllegalArgumentException("action can not empty or null");
        ListenEntity entity = getOrGenerateEntity(action);
        // No duplicate check is done here, so a listener added twice is called twice per
        // broadcast; a null listener is kept but skipped in onReceive.
        entity.listenerList.add(listener);
        // A reused entry is already in the list and is not added again; only a newly built entry
        // is appended.
        Util.addIfNotContained(mEntityList, entity);
        return this;
    }

    /**
     * Only actions added before this call go into the filter; actions added later are never
     * delivered to this registration.
     */
    public void listen() {
        mIsRegistered = true;
        IntentFilter filter = new IntentFilter();
        for (ListenEntity en : mEntityList) {
            filter.addAction(en.action);
        }
        mContext.registerReceiver(this, filter);
    }

    /**
     * 网络改变了
     */
    public void onConnectivityChange(BCListener listener) {
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        if (mIsRegistered) mContext.unregisterReceiver(this);
    }

    /**
     * Equality and hash use only the action, so two entries with the same action count as one
     * however their listener lists differ.
     */
    private class ListenEntity {
        String action;
        List<BCListener> listenerList;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ListenEntity entity = (ListenEntity) o;

            return action != null ? action.equals(entity.action) : entity.action == null;

        }

        @Override
        public int hashCode() {
            return action != null ? action.hashCode() : 0;
        }
    }
}
