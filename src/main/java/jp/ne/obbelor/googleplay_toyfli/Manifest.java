/*
 * Holds the name of the app's custom message permission as a string constant.
 */
package jp.ne.obbelor.googleplay_toyfli;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.ne.obbelor.googleplay_toyfli.permission.C2D_MESSAGE";
    }
}
