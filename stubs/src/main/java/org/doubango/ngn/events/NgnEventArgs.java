/* Stand-in for the doubango NGN engine (org.doubango.ngn): the base of the engine's event args. */
package org.doubango.ngn.events;

import android.content.Intent;
import android.os.Parcelable;

import org.doubango.ngn.NgnApplication;

public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "EXTRA_EMBEDDED";

    @Override
    public int describeContents() {
        return 0;
    }

    /** Sends the args as the engine does, from the application context. */
    protected static void send(String action, NgnEventArgs args, String remoteParty) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_EMBEDDED, args);
        if (remoteParty != null) {
            intent.putExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY, remoteParty);
        }
        NgnApplication.getContext().sendBroadcast(intent);
    }
}
