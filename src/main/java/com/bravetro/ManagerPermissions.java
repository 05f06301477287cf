/*
 * Keeps a static map of Permission entries and asks the system for those not yet granted, then
 * reads the answer back. A caller registers entries with addPermission, calls requestPermissions
 * from an Activity, and forwards the Activity's permission-result callback to
 * onRequestPermissionsResult. That method reports failure only for denied permissions that are
 * mandatory or not found in the map. Below API 23 there are no runtime permissions, so nothing is
 * requested and every check passes.
 */
package com.bravetro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ManagerPermissions
{
    /**
     * Request code sent with every request; onRequestPermissionsResult does not compare it.
     */
    private static final int REQUEST_ALL = 1;

    /**
     * clear swaps in a new empty map rather than emptying this one.
     */
    private static Map<String, Permission> permissionsMap = new HashMap<>();

    /**
     * A repeated key replaces the earlier entry. The result handler looks entries up by permission
     * name, so a mandatory flag only takes effect when the key is the permission string.
     */
    public static void addPermission( String key, Permission permission )
    {
        permissionsMap.put( key, permission );
    }

    public static void clear()
    {
        permissionsMap = new HashMap<>();
    }

    /**
     * Returns true only when a system request was actually started; false means either an old
     * platform or nothing left to ask.
     */
    public static boolean requestPermissions( final Activity activity )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return requestPermissions( permissionsMap, activity );
        else
            return false;
    }

    /**
     * Every entry not granted now is sent in one request. Example: three entries with one already
     * granted give a request with two strings. A null value in the map would throw.
     */
    public static boolean requestPermissions( final Map<String, Permission> permissionsMap, final Activity activity )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            ArrayList<String> arrayList = new ArrayList<>();
            int counter = 0;
            for( String key : permissionsMap.keySet() )
            {
                Permission permission = permissionsMap.get( key );
                if( !checkPermission( permission.permission, activity ) )
                {
                    arrayList.add( permission.permission );
                    counter++;
                }
            }

            // counter always equals the list size, so this means at least one permission is
            // missing.
            if( counter > 0 )
            {
                String[] requests = new String[arrayList.size()];
                requests = arrayList.toArray( requests );
                ActivityCompat.requestPermissions( activity, requests, REQUEST_ALL );
                return true;
            }
        }
        return false;
    }

    public static boolean checkPermission( String permission, Context context )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return ContextCompat.checkSelfPermission( context, permission ) == PackageManager.PERMISSION_GRANTED;
        else
            return true;
    }

    /**
     * A denied permission that is optional and found in the map is ignored. Example: camera denied
     * and mandatory, storage denied and optional, gives false. An empty grantResults, as from a
     * cancelled request, gives true.
     */
    public static boolean onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults, final Activity activity )
    {
        boolean granted = true;
        boolean show = false;
        for( int i = 0; i < grantResults.length; i++ )
        {
            if( grantResults[i] != PackageManager.PERMISSION_GRANTED )
            {
                // The lookup is by permission name; a permission that is not found under its name,
                // as from another map or another key given to addPermission, counts as mandatory.
                Permission permission = permissionsMap.get( permissions[i] );
                if( permission == null || permission.mandatory )
                {
                    granted = false;
                    // This is false once the user chose not to be asked again, so the warning
                    // appears only while asking again is still possible.
                    if( ActivityCompat.shouldShowRequestPermissionRationale( activity, permissions[i] ) )
                    {
                        show = true;
                    }
                }
            }
        }

        // At most one dialog is shown per result, however many mandatory permissions were denied.
        if( show )
        {
            showDialog( "Warning", "If not all permissions are granted this functionality of the app will not work!", activity );
        }

        return granted;
    }

    /**
     * The dialog is built on the activity, so the activity must still be alive; the neutral button
     * only dismisses it.
     */
    public static void showDialog( final String title, final String message, final Activity activity )
    {
        AlertDialog dialog = new AlertDialog.Builder( activity ).create();
        dialog.setTitle( title );
        dialog.setMessage( message );
        dialog.setButton( DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialogInterface, int i )
            {
                dialogInterface.dismiss();
            }
        } );
        dialog.show();
    }
}
