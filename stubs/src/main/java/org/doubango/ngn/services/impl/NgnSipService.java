/*
 * Stand-in for the doubango NGN engine (org.doubango.ngn) and the operator's SIP registrar: a
 * register is accepted (200) when the configured identity (IMPI) is an account of
 * sip-accounts.properties and the configured password is its password, and refused with 404
 * otherwise. Outcomes are broadcast as the engine's registration events.
 */
package org.doubango.ngn.services.impl;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;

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
        // All of these events are broadcast before register() returns; the engine's register only
        // sends the request, and its outcome arrives later as an event.
        NgnRegistrationEventArgs.broadcast(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, (short) 0);
        String impi = mConfiguration.getString(NgnConfigurationEntry.IDENTITY_IMPI, null);
        String password = mConfiguration.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, null);
        if (impi != null && password != null && password.equals(accounts().getProperty(impi))) {
            mRegistered = true;
            NgnRegistrationEventArgs.broadcast(NgnRegistrationEventTypes.REGISTRATION_OK, (short) 200);
        } else {
            mRegistered = false;
            NgnRegistrationEventArgs.broadcast(NgnRegistrationEventTypes.UNREGISTRATION_OK, (short) 404);
        }
        return true;
    }

    private static Properties accounts() {
        Properties accounts = new Properties();
        try (InputStream in = NgnSipService.class.getResourceAsStream("sip-accounts.properties")) {
            accounts.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return accounts;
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
