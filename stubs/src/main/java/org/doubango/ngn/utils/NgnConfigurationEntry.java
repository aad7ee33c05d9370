/* Stand-in for the doubango NGN engine (org.doubango.ngn): the configuration keys the app writes. */
package org.doubango.ngn.utils;

public final class NgnConfigurationEntry {
    public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
    public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
    public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";
    public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
    public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
    public static final String NETWORK_REALM = "NETWORK_REALM";
    public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
    public static final String NETWORK_USE_EARLY_IMS = "NETWORK_USE_EARLY_IMS";
    public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
    public static final String NATT_USE_STUN = "NATT_USE_STUN";
    public static final String NATT_STUN_DISCO = "NATT_STUN_DISCO";
    public static final String NATT_STUN_SERVER = "NATT_STUN_SERVER";
    public static final String NATT_STUN_PORT = "NATT_STUN_PORT";
    public static final String GENERAL_AEC = "GENERAL_AEC";
    public static final String GENERAL_NR = "GENERAL_NR";

    private NgnConfigurationEntry() {
    }
}
