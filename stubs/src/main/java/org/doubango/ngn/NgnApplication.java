/*
 * Stand-in for the doubango NGN engine (org.doubango.ngn): a plain replacement written from the
 * app's calls, not the engine itself. It keeps the application and its system services.
 */
package org.doubango.ngn;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

public class NgnApplication extends Application {
    private static NgnApplication sInstance;
    private static PowerManager.WakeLock sPowerLock;

    public NgnApplication() {
        sInstance = this;
    }

    public static Context getContext() {
        return sInstance;
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) sInstance.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void acquirePowerLock() {
        if (sPowerLock == null) {
            PowerManager pm = (PowerManager) sInstance.getSystemService(Context.POWER_SERVICE);
            sPowerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NgnApplication");
        }
        if (!sPowerLock.isHeld()) {
            sPowerLock.acquire();
        }
    }

    public static void releasePowerLock() {
        if (sPowerLock != null && sPowerLock.isHeld()) {
            sPowerLock.release();
        }
    }
}
