/*
 * Holds the custom scheme that the app's deep-link URIs start with.
 */
package com.obvizo.v2;

public final class CommonConstants {
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "lookme4://";
}
