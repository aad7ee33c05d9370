/* Stand-in for the doubango NGN engine (org.doubango.ngn). */
package org.doubango.ngn.events;

public enum NgnMessagingEventTypes {
    INCOMING, SUCCESS, FAILURE
}
