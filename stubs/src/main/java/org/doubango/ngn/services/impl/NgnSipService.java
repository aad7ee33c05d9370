/*
 * Stand-in for the doubango NGN engine (org.doubango.ngn) and the operator's SIP registrar: a
 * register is accepted (200) when identity, password and proxy are configured, and refused
 * otherwise. Outcomes are broadcast as the engine's registration events.
 */
package org.doubango.ngn.services.impl;

import android.content.Context;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;

public class NgnSipService implements INgnSipService {
    private final NgnEngine mEngine;
    private final INgnConfigurationService mConfiguration;
    private final NgnSipStack mSipStack = new NgnSipStack(this);
    private boolean mRegistered;

    public NgnSipService(NgnEngine engine, INgnConfigurationService configuration) {
        mEngine = engine;
        mConfiguration = configuration;
    }

    @Override
    public boolean register(Context context) {
        if (!mEngine.isStarted()) {
            return false;
        }
        NgnRegistrationEventArgs.broadcast(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, (short) 0);
        if (isConfigured(NgnConfigurationEntry.IDENTITY_IMPI) && isConfigured(NgnConfigurationEntry.IDENTITY_IMPU)
                && isConfigured(NgnConfigurationEntry.IDENTITY_PASSWORD) && isConfigured(NgnConfigurationEntry.NETWORK_PCSCF_HOST)) {
            mRegistered = true;
            NgnRegistrationEventArgs.broadcast(NgnRegistrationEventTypes.REGISTRATION_OK, (short) 200);
        } else {
            mRegistered = false;
            NgnRegistrationEventArgs.broadcast(NgnRegistrationEventTypes.REGISTRATION_NOK, (short) 403);
        }
        return true;
    }

    private boolean isConfigured(String entry) {
        return !NgnStringUtils.isNullOrEmpty(mConfiguration.getString(entry, null));
    }

    @Override
    public boolean unRegister() {
        NgnRegistrationEventArgs.broadcast(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS, (short) 0);
        mRegistered = false;
        NgnRegistrationEventArgs.broadcast(NgnRegistrationEventTypes.UNREGISTRATION_OK, (short) 200);
        return true;
    }

    @Override
    public boolean isRegistered() {
        return mRegistered;
    }

    @Override
    public boolean stopStack() {
        NgnAVSession session;
        while ((session = NgnAVSession.getSession(s -> s.isActive())) != null) {
            session.hangUpCall();
        }
        if (mRegistered) {
            unRegister();
        }
        return true;
    }

    @Override
    public NgnSipStack getSipStack() {
        return mSipStack;
    }
}
