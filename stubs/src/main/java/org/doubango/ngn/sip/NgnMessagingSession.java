/*
 * Stand-in for the doubango NGN engine (org.doubango.ngn): a pager-mode text message. The stand-in
 * network delivers it while registered and answers with a messaging event.
 */
package org.doubango.ngn.sip;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMessagingEventTypes;

public class NgnMessagingSession {
    /** The open sessions: each created one stays here until it is released. */
    static final List<NgnMessagingSession> sSessions = new ArrayList<NgnMessagingSession>();

    private final NgnSipStack mSipStack;
    private final String mToUri;

    private NgnMessagingSession(NgnSipStack sipStack, String toUri) {
        mSipStack = sipStack;
        mToUri = toUri;
    }

    public static NgnMessagingSession createOutgoingSession(NgnSipStack sipStack, String toUri) {
        NgnMessagingSession session = new NgnMessagingSession(sipStack, toUri);
        synchronized (sSessions) {
            sSessions.add(session);
        }
        return session;
    }

    public static void releaseSession(NgnMessagingSession session) {
        synchronized (sSessions) {
            sSessions.remove(session);
        }
    }

    public boolean sendTextMessage(String text) {
        // Success here depends only on registration, and the event is broadcast before this
        // returns; doubango reports the result later, from the network's answer.
        boolean sent = mSipStack.isRegistered();
        NgnMessagingEventArgs.broadcast(sent ? NgnMessagingEventTypes.SUCCESS : NgnMessagingEventTypes.FAILURE,
                text.getBytes(), mToUri);
        return sent;
    }
}
