/* Stand-in for the doubango NGN engine (org.doubango.ngn): the SIP service. */
package org.doubango.ngn.services;

import android.content.Context;

import org.doubango.ngn.sip.NgnSipStack;

public interface INgnSipService {
    boolean register(Context context);

    boolean unRegister();

    boolean isRegistered();

    boolean stopStack();

    NgnSipStack getSipStack();
}
