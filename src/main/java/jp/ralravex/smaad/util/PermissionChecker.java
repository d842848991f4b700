/*
 * Answers permission checks from a set of the permissions this package requests in its manifest,
 * loaded once and then reused.
 */
package jp.ralravex.smaad.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;

public final class PermissionChecker {
    /**
     * Stays null until the first check; after that it is never rebuilt.
     */
    private static HashSet cachedPermissions = null;

    /**
     * Synchronized so that concurrent first calls build the set only once.
     */
    private synchronized static HashSet loadPermissions( Context context ) {
        if( cachedPermissions != null ) {
            return cachedPermissions;
        }

        // The empty set is stored before loading, so if reading the package info fails, the empty
        // set stays cached and every later check returns false.
        cachedPermissions = new HashSet();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = pi.requestedPermissions;
            if (permissions != null) {
                cachedPermissions.addAll(Arrays.asList(permissions));
            }
        } catch (Exception ex) {
            Logger.debug( ex );
        }
        return cachedPermissions;
    }

    public static boolean hasPermission( Context context, String name ) {
        HashSet permissions = loadPermissions( context );
        // This tests whether the manifest lists the permission, not whether it has been granted at
        // runtime.
        return permissions.contains( name );
    }
}
