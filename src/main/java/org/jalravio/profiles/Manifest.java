/*
 * Exposes one permission name as a constant under the app's package namespace.
 */
package org.jalravio.profiles;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.jalravio.profiles.permission.C2D_MESSAGE";
    }
}
