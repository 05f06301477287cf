package com.bravetro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.view.PagerTabStrip;
import android.widget.TextView;

import com.bravetro.connection.GatherInfo;
import com.bravetro.stubs.CameraDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends StartedApp
{
    @Test
    public void grantedCameraShowsTabsAndOpensIt()
    {
        start();

        // Only setUp sets this flag.
        assertTrue( MainActivity.CAMERA );
        PagerTabStrip strip = activity.findViewById( R.id.tabStrip );
        List<String> titles = new ArrayList<>();
        // Only TextView children carry page titles, so any other children are skipped.
        for( int i = 0; i < strip.getChildCount(); i++ )
            if( strip.getChildAt( i ) instanceof TextView )
                titles.add( ( (TextView) strip.getChildAt( i ) ).getText().toString() );
        assertTrue( titles.toString(), titles.contains( "Camera" ) && titles.contains( "Faces" ) );
        assertSame( CameraDevice.opened, activity.adapter.tabCamera.mCameraManager.mCamera );
        assertTrue( shadowOf( CameraDevice.opened ).isPreviewing() );
    }

    @Test
    public void deniedCameraOpensNothingAndWarns()
    {
        // Started without permissions, the app asks for both and waits for the answer.
        activity = start( new String[0] );
        // Launched with nothing granted, the activity asks for both registered permissions in one
        // request.
        assertEquals( 2, shadowOf( activity ).getLastRequestedPermission().requestedPermissions.length );

        // From here shouldShowRequestPermissionRationale returns true for the camera, as Android
        // reports after a denial without "don't ask again".
        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.CAMERA, true );
        activity.onRequestPermissionsResult( 1, new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[]{ PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED } );

        assertFalse( MainActivity.CAMERA );
        // setUp never ran, so there is no adapter, and the menu handlers fall through to the
        // default.
        assertNull( activity.adapter );
        assertNull( CameraDevice.opened );
        assertTrue( ShadowDialog.getLatestDialog().isShowing() );
    }

    @Test
    public void deniedSharingStillStartsTheCamera()
    {
        activity = start( new String[0] );
        activity.onRequestPermissionsResult( 1, new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[]{ PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED } );

        assertTrue( MainActivity.CAMERA );
        assertEquals( 2, activity.adapter.getCount() );
        // A denied optional permission brings no dialog.
        assertNull( ShadowDialog.getLatestDialog() );
    }

    @Test
    public void deniedPermissionThatTheAppDidNotRegisterCountsAsMandatory()
    {
        activity = start( new String[0] );
        // ACCESS_FINE_LOCATION was never passed to addPermission, yet denying it still stops
        // setUp.
        activity.onRequestPermissionsResult( 1, new String[]{ Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION },
                new int[]{ PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED } );

        assertFalse( MainActivity.CAMERA );
    }

    @Test
    public void gatherInfoReportsTheFirstCallOnce() throws Exception
    {
        // Two separate instances on the same application: the first-call mark must be kept outside
        // a single GatherInfo object for the second report to differ.
        JSONObject first = new JSONObject( new GatherInfo( RuntimeEnvironment.getApplication() ).get() );
        JSONObject second = new JSONObject( new GatherInfo( RuntimeEnvironment.getApplication() ).get() );

        assertEquals( "face detection", first.getString( "app" ) );
        assertEquals( "1.0", first.getString( "version" ) );
        // The values are read back as strings.
        assertEquals( "true", first.getString( "first" ) );
        assertEquals( "false", second.getString( "first" ) );
    }
}
