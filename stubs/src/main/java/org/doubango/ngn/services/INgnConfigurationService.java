/* Stand-in for the doubango NGN engine (org.doubango.ngn): the configuration service. */
package org.doubango.ngn.services;

public interface INgnConfigurationService {
    boolean putString(String entry, String value);

    boolean putInt(String entry, int value);

    boolean putBoolean(String entry, boolean value);

    String getString(String entry, String defaultValue);

    boolean commit();
}
