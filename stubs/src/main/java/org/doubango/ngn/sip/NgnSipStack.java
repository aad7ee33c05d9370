/*
 * Stand-in for the doubango NGN engine (org.doubango.ngn) and the far end of the operator's SIP
 * network. receiveCall, receiveMessage, answer and hangUp play the remote party; they act only
 * while registered. The start, the tests and anyone trying the app drive them.
 */
package org.doubango.ngn.sip;

import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMessagingEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnSipService;

public class NgnSipStack {
    private final INgnSipService mSipService;

    public NgnSipStack(INgnSipService sipService) {
        mSipService = sipService;
    }

    public boolean isRegistered() {
        return mSipService.isRegistered();
    }

    /** A remote party calls this account; returns the new incoming session. */
    public NgnAVSession receiveCall(String remoteUri) {
        if (!isRegistered()) {
            return null;
        }
        NgnAVSession session = new NgnAVSession(this, NgnMediaType.Audio, false);
        session.mRemotePartyUri = remoteUri;
        session.changeState(NgnInviteSession.InviteState.INCOMING, NgnInviteEventTypes.INCOMING);
        return session;
    }

    /** A remote party sends a text message to this account. */
    public boolean receiveMessage(String remoteUri, String text) {
        if (!isRegistered()) {
            return false;
        }
        NgnMessagingEventArgs.broadcast(NgnMessagingEventTypes.INCOMING, text.getBytes(), remoteUri);
        return true;
    }

    /** The callee of an outgoing call picks up. */
    public boolean answer(NgnAVSession session) {
        if (!isRegistered() || session.getState() != NgnInviteSession.InviteState.REMOTE_RINGING) {
            return false;
        }
        session.connected();
        return true;
    }

    /** The remote party hangs up. */
    public boolean hangUp(NgnAVSession session) {
        if (!session.isActive()) {
            return false;
        }
        return session.hangUpCall();
    }
}
