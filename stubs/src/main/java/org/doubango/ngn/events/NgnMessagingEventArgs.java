/* Stand-in for the doubango NGN engine (org.doubango.ngn): a pager-mode message event. */
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnMessagingEventArgs extends NgnEventArgs {
    public static final String ACTION_MESSAGING_EVENT = "org.doubango.ngn.ACTION_MESSAGING_EVENT";
    public static final String EXTRA_REMOTE_PARTY = "EXTRA_REMOTE_PARTY";

    private final NgnMessagingEventTypes mType;
    private final byte[] mPayload;

    public NgnMessagingEventArgs(NgnMessagingEventTypes type, byte[] payload) {
        mType = type;
        mPayload = payload;
    }

    public static void broadcast(NgnMessagingEventTypes type, byte[] payload, String remoteParty) {
        send(ACTION_MESSAGING_EVENT, new NgnMessagingEventArgs(type, payload), remoteParty);
    }

    public NgnMessagingEventTypes getEventType() {
        return mType;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mType.name());
        out.writeByteArray(mPayload);
    }

    public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR = new Parcelable.Creator<NgnMessagingEventArgs>() {
        public NgnMessagingEventArgs createFromParcel(Parcel in) {
            return new NgnMessagingEventArgs(NgnMessagingEventTypes.valueOf(in.readString()), in.createByteArray());
        }

        public NgnMessagingEventArgs[] newArray(int size) {
            return new NgnMessagingEventArgs[size];
        }
    };
}
