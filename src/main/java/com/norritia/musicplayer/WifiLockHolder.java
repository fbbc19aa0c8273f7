/*
 * Counts holders of one full Wi-Fi lock: the first acquire takes the system lock and the release
 * that brings the count to zero frees it. A release at count zero is ignored, and all three
 * methods synchronise on the holder.
 */
package com.norritia.musicplayer;

import android.content.Context;
import android.net.wifi.WifiManager;

class WifiLockHolder {
    private volatile int refCount;
    private WifiManager.WifiLock wifiLock;

    public WifiLockHolder(Context context) {
        wifiLock = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "smp_lock");
    }

    synchronized void acquire() {
        refCount++;
        if (refCount == 1)
            wifiLock.acquire();
    }

    synchronized void release() {
        if (refCount > 0) {
            refCount--;
            if (refCount == 0)
                wifiLock.release();
        }
    }

    synchronized boolean isHeld() {
        return refCount > 0;
    }
}
