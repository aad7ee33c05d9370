/*
 * Stand-in for the doubango NGN engine (org.doubango.ngn): a plain replacement written from the
 * app's calls. The engine holds the services; the SIP side is the stand-in registrar of NgnSipService.
 */
package org.doubango.ngn;

import android.app.NotificationManager;
import android.content.Context;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.impl.NgnConfigurationService;
import org.doubango.ngn.services.impl.NgnNetworkService;
import org.doubango.ngn.services.impl.NgnSipService;
import org.doubango.ngn.services.impl.NgnSoundService;

public class NgnEngine {
    protected static NgnEngine sInstance;
    protected boolean mStarted;
    protected NotificationManager mNotifManager;

    private final NgnConfigurationService mConfigurationService = new NgnConfigurationService();
    private final NgnSipService mSipService = new NgnSipService(this, mConfigurationService);
    private final NgnNetworkService mNetworkService = new NgnNetworkService();
    private final NgnSoundService mSoundService = new NgnSoundService();

    protected NgnEngine() {
        mNotifManager = (NotificationManager) NgnApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NgnEngine getInstance() {
        if (sInstance == null) {
            sInstance = new NgnEngine();
        }
        return sInstance;
    }

    public boolean start() {
        // Only the flag is set here, whereas the engine's start() also starts each of its
        // services.
        mStarted = true;
        return true;
    }

    public boolean stop() {
        mSipService.stopStack();
        mStarted = false;
        return true;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public INgnConfigurationService getConfigurationService() {
        return mConfigurationService;
    }

    public INgnSipService getSipService() {
        return mSipService;
    }

    public INgnNetworkService getNetworkService() {
        return mNetworkService;
    }

    public NgnSoundService getSoundService() {
        return mSoundService;
    }
}
