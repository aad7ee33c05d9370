/* Stand-in for the doubango NGN engine (org.doubango.ngn): a registration event. */
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnRegistrationEventArgs extends NgnEventArgs {
    public static final String ACTION_REGISTRATION_EVENT = "org.doubango.ngn.ACTION_REGISTRATION_EVENT";

    private final NgnRegistrationEventTypes mType;
    private final short mSipCode;

    public NgnRegistrationEventArgs(NgnRegistrationEventTypes type, short sipCode) {
        mType = type;
        mSipCode = sipCode;
    }

    public static void broadcast(NgnRegistrationEventTypes type, short sipCode) {
        send(ACTION_REGISTRATION_EVENT, new NgnRegistrationEventArgs(type, sipCode), null);
    }

    public NgnRegistrationEventTypes getEventType() {
        return mType;
    }

    public short getSipCode() {
        return mSipCode;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mType.name());
        out.writeInt(mSipCode);
    }

    public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
        public NgnRegistrationEventArgs createFromParcel(Parcel in) {
            return new NgnRegistrationEventArgs(NgnRegistrationEventTypes.valueOf(in.readString()), (short) in.readInt());
        }

        public NgnRegistrationEventArgs[] newArray(int size) {
            return new NgnRegistrationEventArgs[size];
        }
    };
}
