/*
 * Holds the permission name used for receiving push messages.
 */
package lt.solderel.android.akropolis;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="lt.solderel.android.akropolis.permission.C2D_MESSAGE";
    }
}
