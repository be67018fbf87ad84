/*
 * Holds the custom permission name string as a compile-time constant.
 */
package com.brivatia.pgymanager;

public final class Manifest {

    public static final class permission {

        public static final String pgymanager = "getui.permission.GetuiService.com.oray.pgymanager";
    }
}
