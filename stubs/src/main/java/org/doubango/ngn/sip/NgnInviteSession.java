/* Stand-in for the doubango NGN engine (org.doubango.ngn): the state an invite session is in. */
package org.doubango.ngn.sip;

import org.doubango.ngn.utils.NgnUriUtils;

public abstract class NgnInviteSession {
    public enum InviteState {
        NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
    }

    private static long sLastId;

    protected final long mId = ++sLastId;
    protected final NgnSipStack mSipStack;
    protected final boolean mOutgoing;
    protected InviteState mState = InviteState.NONE;
    protected String mRemotePartyUri;
    private int mRefCount = 1;

    protected NgnInviteSession(NgnSipStack sipStack, boolean outgoing) {
        mSipStack = sipStack;
        mOutgoing = outgoing;
    }

    public long getId() {
        return mId;
    }

    public InviteState getState() {
        return mState;
    }

    public boolean isActive() {
        return mState != InviteState.NONE && mState != InviteState.TERMINATING && mState != InviteState.TERMINATED;
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    public String getRemotePartyDisplayName() {
        return NgnUriUtils.getDisplayName(mRemotePartyUri);
    }

    public int incRef() {
        return ++mRefCount;
    }

    public int decRef() {
        return --mRefCount;
    }
}
