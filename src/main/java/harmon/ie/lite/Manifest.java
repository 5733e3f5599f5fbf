/*
 * Holds the C2D_MESSAGE permission name as a static string constant.
 */
package harmon.ie.lite;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="harmon.ie.permission.C2D_MESSAGE";
    }
}
