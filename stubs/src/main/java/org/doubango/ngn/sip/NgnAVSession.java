/*
 * Stand-in for the doubango NGN engine (org.doubango.ngn): an audio call. The registry of calls and
 * their state changes, each announced as an invite event; the media itself is not carried.
 */
package org.doubango.ngn.sip;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnPredicate;

public class NgnAVSession extends NgnInviteSession {
    private static final List<NgnAVSession> sSessions = new ArrayList<NgnAVSession>();

    private final NgnMediaType mMediaType;
    private boolean mLocalHeld;
    private long mStartTime;
    private Context mContext;

    NgnAVSession(NgnSipStack sipStack, NgnMediaType mediaType, boolean outgoing) {
        super(sipStack, outgoing);
        mMediaType = mediaType;
        synchronized (sSessions) {
            sSessions.add(this);
        }
    }

    public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        return new NgnAVSession(sipStack, mediaType, true);
    }

    public static NgnAVSession getSession(long id) {
        return getSession(session -> session.getId() == id);
    }

    public static NgnAVSession getSession(NgnPredicate<NgnAVSession> predicate) {
        synchronized (sSessions) {
            for (NgnAVSession session : sSessions) {
                if (predicate.apply(session)) {
                    return session;
                }
            }
        }
        return null;
    }

    public static boolean hasActiveSession() {
        return getSession(session -> session.isActive()) != null;
    }

    public static NgnAVSession getFirstActiveCallAndNot(long id) {
        return getSession(session -> session.isActive() && session.getId() != id);
    }

    /** Sets the state and announces it as an invite event; a terminated call leaves the registry. */
    void changeState(InviteState state, NgnInviteEventTypes event) {
        mState = state;
        if (state == InviteState.TERMINATED) {
            synchronized (sSessions) {
                sSessions.remove(this);
            }
        }
        NgnInviteEventArgs.broadcast(mId, event, mMediaType);
    }

    public boolean makeCall(String remoteUri) {
        mRemotePartyUri = remoteUri;
        if (!mSipStack.isRegistered()) {
            changeState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED);
            return false;
        }
        // Both events are announced before makeCall returns, with no network exchange, while in
        // the engine they follow the remote party's responses.
        changeState(InviteState.INPROGRESS, NgnInviteEventTypes.INPROGRESS);
        changeState(InviteState.REMOTE_RINGING, NgnInviteEventTypes.RINGING);
        return true;
    }

    public boolean acceptCall() {
        if (mState != InviteState.INCOMING) {
            return false;
        }
        connected();
        return true;
    }

    /** Both ends are talking from now on; the call's time starts. */
    void connected() {
        mStartTime = System.currentTimeMillis();
        changeState(InviteState.INCALL, NgnInviteEventTypes.CONNECTED);
    }

    /** The dialog ends as the engine reports it: terminating (TERMWAIT), then terminated. */
    public boolean hangUpCall() {
        changeState(InviteState.TERMINATING, NgnInviteEventTypes.TERMWAIT);
        changeState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED);
        return true;
    }

    public boolean holdCall() {
        mLocalHeld = true;
        changeState(mState, NgnInviteEventTypes.LOCAL_HOLD_OK);
        return true;
    }

    public boolean resumeCall() {
        mLocalHeld = false;
        changeState(mState, NgnInviteEventTypes.LOCAL_RESUME_OK);
        return true;
    }

    public void toggleSpeakerphone() {
        AudioManager audioManager = NgnApplication.getAudioManager();
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    }

    /** Sends one DTMF digit (0-9, 10 for star, 11 for sharp) while the call is up. */
    public boolean sendDTMF(int digit) {
        // Only the state and the range are checked here and nothing is sent, unlike the engine,
        // which sends the digit on the call.
        return mState == InviteState.INCALL && digit >= 0 && digit <= 11;
    }

    public boolean isLocalHeld() {
        return mLocalHeld;
    }

    public boolean isRemoteHeld() {
        // This is always false here, while the engine reports whether the far end has put the call
        // on hold.
        return false;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }
}
