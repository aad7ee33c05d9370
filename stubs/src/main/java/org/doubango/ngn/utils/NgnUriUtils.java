/* Stand-in for the doubango NGN engine (org.doubango.ngn): SIP URI helpers. */
package org.doubango.ngn.utils;

public final class NgnUriUtils {
    private NgnUriUtils() {
    }

    /** The user part of a SIP URI: "sip:041123456@host" gives "041123456". */
    public static String getDisplayName(String uri) {
        if (uri == null) {
            return null;
        }
        String user = uri.replaceFirst("^<?sips?:", "");
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }

    /** The URI itself when it is a sip:user@host URI, else null. */
    public static String makeValidSipUri(String uri) {
        return uri != null && uri.matches("sips?:[^@\\s]+@[^@\\s]+") ? uri : null;
    }
}
