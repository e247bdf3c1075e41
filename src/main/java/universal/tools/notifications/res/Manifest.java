/*
 * Holds the same app-scoped C2D_MESSAGE permission name as a constant for this package.
 */
package universal.tools.notifications.res;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.garvetro.crashers.permission.C2D_MESSAGE";
    }
}
