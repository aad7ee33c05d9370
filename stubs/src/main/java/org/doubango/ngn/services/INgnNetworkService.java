/* Stand-in for the doubango NGN engine (org.doubango.ngn): the network service. */
package org.doubango.ngn.services;

public interface INgnNetworkService {
    boolean acquire();
}
