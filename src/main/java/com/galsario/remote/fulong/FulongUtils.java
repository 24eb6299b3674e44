/*
 * Empty holder that cannot be instantiated: the private constructor blocks instances, and the
 * class defines no members.
 */
package com.galsario.remote.fulong;

public final class FulongUtils {
    private FulongUtils() {

    }

}
