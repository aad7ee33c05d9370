/* Stand-in for the doubango NGN engine (org.doubango.ngn): MSRP (chat, file) sessions; this app opens none. */
package org.doubango.ngn.sip;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnPredicate;

public class NgnMsrpSession {
    private static final List<NgnMsrpSession> sSessions = new ArrayList<NgnMsrpSession>();

    private NgnMediaType mMediaType;

    public static int getSize(NgnPredicate<NgnMsrpSession> predicate) {
        int size = 0;
        // No session is ever added, so this stub always counts 0; doubango counts its open MSRP
        // sessions.
        for (NgnMsrpSession session : sSessions) {
            if (predicate.apply(session)) {
                size++;
            }
        }
        return size;
    }

    public static boolean hasActiveSession(NgnPredicate<NgnMsrpSession> predicate) {
        return getSize(predicate) > 0;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }
}
