/*
 * Holds an app-defined permission name as a string constant that code can reference.
 */
package com.zalvazo.smartwatch.mobile;



public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.zalvazo.smartwatch.mobile.permission.JPUSH_MESSAGE";
    }
}
