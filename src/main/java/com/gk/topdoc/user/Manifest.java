/*
 * Holds the app's custom permission name as a string constant for code to reference.
 */
package com.gk.topdoc.user;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.gk.topdoc.user.permission.JPUSH_MESSAGE";
    }
}
