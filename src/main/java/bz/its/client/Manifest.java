/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package bz.its.client;

public final class Manifest {
        public static final class permission {
            public static final String C2D_MESSAGE="bz.its.client.permission.C2D_MESSAGE";
        }
    }
