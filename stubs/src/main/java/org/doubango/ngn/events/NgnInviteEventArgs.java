/* Stand-in for the doubango NGN engine (org.doubango.ngn): an invite (call) event. */
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.doubango.ngn.media.NgnMediaType;

public class NgnInviteEventArgs extends NgnEventArgs {
    public static final String ACTION_INVITE_EVENT = "org.doubango.ngn.ACTION_INVITE_EVENT";

    private final long mSessionId;
    private final NgnInviteEventTypes mType;
    private final NgnMediaType mMediaType;

    public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes type, NgnMediaType mediaType) {
        mSessionId = sessionId;
        mType = type;
        mMediaType = mediaType;
    }

    public static void broadcast(long sessionId, NgnInviteEventTypes type, NgnMediaType mediaType) {
        send(ACTION_INVITE_EVENT, new NgnInviteEventArgs(sessionId, type, mediaType), null);
    }

    public long getSessionId() {
        return mSessionId;
    }

    public NgnInviteEventTypes getEventType() {
        return mType;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mSessionId);
        out.writeString(mType.name());
        out.writeString(mMediaType.name());
    }

    public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
        public NgnInviteEventArgs createFromParcel(Parcel in) {
            return new NgnInviteEventArgs(in.readLong(), NgnInviteEventTypes.valueOf(in.readString()),
                    NgnMediaType.valueOf(in.readString()));
        }

        public NgnInviteEventArgs[] newArray(int size) {
            return new NgnInviteEventArgs[size];
        }
    };
}
