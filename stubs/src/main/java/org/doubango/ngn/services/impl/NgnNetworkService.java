/* Stand-in for the doubango NGN engine (org.doubango.ngn): the network is the active connection. */
package org.doubango.ngn.services.impl;

import android.net.NetworkInfo;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.services.INgnNetworkService;

public class NgnNetworkService implements INgnNetworkService {
    @Override
    public boolean acquire() {
        NetworkInfo info = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
