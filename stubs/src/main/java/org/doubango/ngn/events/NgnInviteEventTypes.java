/* Stand-in for the doubango NGN engine (org.doubango.ngn). */
package org.doubango.ngn.events;

public enum NgnInviteEventTypes {
    INCOMING, INPROGRESS, RINGING, EARLY_MEDIA, CONNECTED, TERMWAIT, TERMINATED,
    LOCAL_HOLD_OK, LOCAL_RESUME_OK
}
