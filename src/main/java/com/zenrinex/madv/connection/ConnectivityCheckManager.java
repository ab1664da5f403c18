/*
 * Watches Android connectivity broadcasts through one process-wide instance and forwards each
 * change to registered callbacks. The receiver is registered on the Context passed to the first
 * getInstance call. Each broadcast reads the active network and posts one UiThreadExecutor task
 * that tells every callback whether the network is Wi-Fi, mobile or lost. A connected network of
 * any other type produces no callback. activeNetworkInfoIsWeakNetwork answers the same query on
 * demand instead of through callbacks.
 */
package com.zenrinex.madv.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zenrinex.madv.common.UiThreadExecutor;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityCheckManager {

    public static interface ConnectivityCallBack{
        public void onConnectivityWifiNetwork();
        public void onConnectivityMobileNetwork();
        public void onConnectivityLost();
    }

    private static ConnectivityCheckManager instance = null;

    private ConnectivityManager mConnectivityManager;
    private final IntentFilter mConnectivityFilter;
    private Context mContext;
    private final BroadcastReceiver mConnectivityReceiver;
    /**
     * Duplicates are kept out on registration. Each dispatch reads this list when its posted task
     * runs, not when the broadcast arrives.
     */
    private List<ConnectivityCallBack> callBacks = new ArrayList<>();


    /**
     * Synchronized so that concurrent first calls build a single instance; the context of any
     * later call is ignored.
     */
    public static synchronized  ConnectivityCheckManager getInstance(Context context){
        if (instance == null){
            instance = new ConnectivityCheckManager(context);
        }
        return instance;
    }

    private ConnectivityCheckManager(Context context){
        this.mContext = context;
        this.mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.mConnectivityFilter = new IntentFilter();
        this.mConnectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleConnectivityBroadcast();
            }
        };
        // Registration happens in the constructor, so broadcasts start arriving as soon as the
        // instance exists, even before any callback is added.
        this.mContext.registerReceiver(this.mConnectivityReceiver, this.mConnectivityFilter);
    }

    /**
     * Membership is decided by equals, so registering the same callback twice leaves one entry.
     */
    public void registerCallBack(ConnectivityCallBack cb){
        if (!callBacks.contains(cb)){
            callBacks.add(cb);
        }
    }

    public void unregisterCallBack(ConnectivityCallBack cb){
        if (callBacks.contains(cb)){
            callBacks.remove(cb);
        }
    }

    /**
     * No active network and a disconnected one both count as lost. Connected networks other than
     * Wi-Fi or mobile are dropped without notice.
     */
    private void handleConnectivityBroadcast(){
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            onConnectivityLost();
        }else {
            if (networkInfo.isConnected()) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    onConnectivityWifiNetwork();
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    onConnectivityMobileNetwork();
                }
            }
        }
    }

   /**
    * Returns true only for a connected mobile network whose subtype is one of the five listed. No
    * network, Wi-Fi, any other type or any other subtype gives false.
    */
   public boolean  activeNetworkInfoIsWeakNetwork(){
       boolean weakNetwork = false;
       NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
       if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()){
           return weakNetwork;
       }
       int type = activeNetworkInfo.getType();
       if (type == ConnectivityManager.TYPE_WIFI){
           weakNetwork = false;
       }else if(type == ConnectivityManager.TYPE_MOBILE){
           int subType = activeNetworkInfo.getSubtype();
           // 2G mobile network types count as weak
           switch (subType) {
               case TelephonyManager.NETWORK_TYPE_GPRS:
               case TelephonyManager.NETWORK_TYPE_CDMA:
               case TelephonyManager.NETWORK_TYPE_EDGE:
               case TelephonyManager.NETWORK_TYPE_1xRTT:
               case TelephonyManager.NETWORK_TYPE_IDEN:
                   weakNetwork = true;
                   break;
           }
       }
       return weakNetwork;
   }

    /**
     * All three dispatchers post a task named "ConnectivityTask" with delay 0, skip null entries
     * and differ only in the callback method they call.
     */
    private void onConnectivityLost(){
        UiThreadExecutor.runTask("ConnectivityTask",new Runnable() {
            @Override
            public void run() {
                for (ConnectivityCallBack cb : callBacks){
                    if (cb != null){
                        cb.onConnectivityLost();
                    }
                }
            }
        },0);
    }

    /**
     * Notifies every registered callback that the active network is Wi-Fi.
     */
    private void onConnectivityWifiNetwork(){
        UiThreadExecutor.runTask("ConnectivityTask", new Runnable() {
            @Override
            public void run() {
                for (ConnectivityCallBack cb : callBacks){
                    if (cb != null){
                        cb.onConnectivityWifiNetwork();
                    }
                }
            }
        },0);
    }

    /**
     * Notifies every registered callback that the active network is mobile.
     */
    private void onConnectivityMobileNetwork(){
        UiThreadExecutor.runTask("ConnectivityTask", new Runnable() {
            @Override
            public void run() {
                for (ConnectivityCallBack cb : callBacks){
                    if (cb != null){
                        cb.onConnectivityMobileNetwork();
                    }
                }
            }
        },0);
    }
}
