/*
 * Keeps one process-wide watcher of network connectivity. The first getInstance call builds it
 * from the application context, registers a receiver for connectivity broadcasts, and records the
 * current network type. Each broadcast refreshes mNetworkType and pushes it to every registered
 * client. Clients such as CaptureExtender add themselves when created and remove themselves when
 * destroyed.
 */
package com.ss.android.qrscan.barcodescanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.collection.WeakContainer;

public class NetworkStatusSingletonMonitor {

   private static NetworkStatusSingletonMonitor sInstance;

   final Context mContext;
   boolean mReceiverOn;
   /**
    * Holds MOBILE only until the constructor reads the real type.
    */
   NetworkUtils.NetworkType mNetworkType = NetworkUtils.NetworkType.MOBILE;
   private WeakContainer<NetworkStatusClient> mClients = new WeakContainer<>();

   BroadcastReceiver mNetworkStateReceiver;

   private NetworkStatusSingletonMonitor(Context context) {
      // Uses the application context so the singleton never holds an activity.
      mContext = context.getApplicationContext();
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      mNetworkStateReceiver = new BroadcastReceiver() {

         @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
               // Exceptions from the lookup or from any client are swallowed, so none escape
               // onReceive.
               try {
                  mNetworkType = NetworkUtils.getNetworkType(mContext);
                  notifyClients(mNetworkType);
               } catch (Exception e) {
               }
            }

         }
      };
      // If registration fails, mReceiverOn stays false and the instance still works, but it
      // receives no updates.
      try {
         mContext.registerReceiver(mNetworkStateReceiver, intentFilter);
         mReceiverOn = true;
      } catch (Throwable e) {
         mReceiverOn = false;
      }
      mNetworkType = NetworkUtils.getNetworkType(mContext);
   }

   /**
    * Synchronized, so concurrent first calls create only one instance. Later calls ignore their
    * context argument.
    */
   public static synchronized NetworkStatusSingletonMonitor getInstance(Context context) {
      if (sInstance == null) {
         sInstance = new NetworkStatusSingletonMonitor(context);
      }
      return sInstance;
   }

   public void registerClient(NetworkStatusClient client) {
      // The instanceof test fails only for null, so null clients are never stored.
      if (client instanceof NetworkStatusClient) {
         mClients.add(client);
      }
   }

   public void unregisterClient(NetworkStatusClient client) {
      if (client instanceof NetworkStatusClient) {
         mClients.remove(client);
      }
   }

   public void notifyClients(NetworkUtils.NetworkType networkType) {
      if (mClients == null) {
         return;
      }
      for (NetworkStatusClient statusClient : mClients) {
         if (statusClient != null) {
            statusClient.onNetworkStatusChanged(networkType);
         }
      }
   }

   public interface NetworkStatusClient {
      void onNetworkStatusChanged(NetworkUtils.NetworkType networkType);
   }
}
