/*
 * Permission names kept as string constants in a nested class, so they are referenced as
 * Manifest.permission.NAME.
 */
package com.selratix.dangran;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selratix.dangran.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.selratix.dangran.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.selratix.dangran.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.selratix.dangran.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.selratix.dangran.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.selratix.dangran.permission.PUSH_WRITE_PROVIDER";
        /**
         * Unlike its siblings, this value does not begin with the package name.
         */
        public static final String dangran = "getui.permission.GetuiService.com.selratix.dangran";
    }
}
