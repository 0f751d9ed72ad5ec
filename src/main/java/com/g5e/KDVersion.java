/*
 * Holds the build timestamp as a compile-time string constant.
 */
package com.g5e;

public final class KDVersion {
    public static final String BUILD_DATE = "Mar 18 2014 17:35:39";
}
