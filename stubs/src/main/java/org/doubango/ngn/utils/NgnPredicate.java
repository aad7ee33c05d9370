/* Stand-in for the doubango NGN engine (org.doubango.ngn). */
package org.doubango.ngn.utils;

public interface NgnPredicate<T> {
    boolean apply(T object);
}
