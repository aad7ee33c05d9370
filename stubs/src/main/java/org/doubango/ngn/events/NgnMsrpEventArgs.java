/* Stand-in for the doubango NGN engine (org.doubango.ngn): MSRP events; this app opens no MSRP session. */
package org.doubango.ngn.events;

public final class NgnMsrpEventArgs {
    public static final String ACTION_MSRP_EVENT = "org.doubango.ngn.ACTION_MSRP_EVENT";

    private NgnMsrpEventArgs() {
    }
}
