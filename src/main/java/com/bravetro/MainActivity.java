/*
 * Hosts the app's Camera and Faces pages in a ViewPager and drives them from the options menu.
 * onCreate registers the camera and storage permissions with ManagerPermissions. The pages are
 * built by setUp only once the permissions allow it, either at once or from
 * onRequestPermissionsResult. Until then adapter stays null, and the menu and rotation handlers
 * check for that. The menu reads the detection results that MyFaceDetectionListener keeps in
 * static fields to show a face count. Fullscreen and device turns flag the camera manager and
 * request a layout, and sharing sends the ticked face crops from the Faces tab through a chooser.
 */
package com.bravetro;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
{
    /**
     * Static, so it outlives the activity: StartedApp resets it before each test, and tests read
     * it to see whether setUp ran. It is set true only in setUp.
     */
    static boolean CAMERA = false;

    /**
     * Toggled only by the fullscreen menu item; it also decides whether the face count badge is
     * visible.
     */
    boolean FULLSCREEN = false;
    /**
     * Keeps the last count shown: when the latest detection is older than 500 ms,
     * onPrepareOptionsMenu leaves this value as it was instead of updating it.
     */
    int badge_count = 0;

    ViewPager viewPager;
    ViewPagerAdapter adapter;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );
        viewPager = findViewById( R.id.viewPager );

        // The tests show that a denied camera keeps setUp from running while a denied storage
        // permission does not, which matches the true and false passed here. Each permission is
        // keyed by its own manifest name.
        ManagerPermissions.addPermission( Manifest.permission.CAMERA, new Permission( Manifest.permission.CAMERA, true, "Camera" ) );
        ManagerPermissions.addPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE, new Permission( Manifest.permission.WRITE_EXTERNAL_STORAGE, false, "Sharing" ) );

        // No request was issued, so every permission is already held.
        if( !ManagerPermissions.requestPermissions( this ) )
            setUp();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Android calls this with the user's answers; the pages are built only when
        // ManagerPermissions reports that the answers allow it.
        if( ManagerPermissions.onRequestPermissionsResult( requestCode, permissions, grantResults, this ) )
            setUp();
    }

    /**
     * Hands both tabs to the pager; the Faces tab is filled again each time it is shown.
     */
    void setUp()
    {
        CAMERA = true;
        // The adapter owns the tabCamera and tabFaces fragments that the menu, sharing and
        // rotation code reach into later.
        adapter = new ViewPagerAdapter( getSupportFragmentManager(), this );
        viewPager.setAdapter( adapter );
        viewPager.addOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected( int position )
            {
                // Position 1 is the Faces tab.
                if( position == 1 )
                    adapter.tabFaces.insert();
                // Runs on every page change so that onPrepareOptionsMenu can show the share item
                // on the Faces tab and hide it on the Camera tab.
                invalidateOptionsMenu();
            }
        } );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.main, menu );
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // The badge follows the latest detection while it is recent; onPreviewFrame clears it
        // once no face has been seen for 500 ms.
        if( MyFaceDetectionListener.faces != null && System.currentTimeMillis() - MyFaceDetectionListener.time <= 500 )
            badge_count = MyFaceDetectionListener.faces.length;

        // The badge is shown only in fullscreen, where the tab strip is gone.
        MenuItem badge = menu.findItem( R.id.badge );
        badge.setTitle( String.valueOf( badge_count ) );
        badge.setVisible( FULLSCREEN );
        // Ticked faces exist only once the Faces tab has been filled.
        menu.findItem( R.id.share ).setVisible( viewPager.getCurrentItem() == 1 );
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Before setUp there is no camera manager to act on, so every item falls through to the
        // default handling.
        if( adapter == null )
            return super.onOptionsItemSelected( item );

        MyCameraManager cameraManager = adapter.tabCamera.mCameraManager;
        switch( item.getItemId() )
        {
            case R.id.switch_camera:
                cameraManager.switchCamera();
                return true;
            case R.id.fullscreen:
                // Fullscreen hides both the status bar and the tab strip, which gives the preview
                // more height. SCREEN_CHANGE lets the camera manager remeasure on the layout
                // requested next, and invalidating the menu shows or hides the badge.
                FULLSCREEN = !FULLSCREEN;
                if( FULLSCREEN )
                    getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
                else
                    getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
                findViewById( R.id.tabStrip ).setVisibility( FULLSCREEN ? View.GONE : View.VISIBLE );

                cameraManager.SCREEN_CHANGE = true;
                cameraManager.requestLayout();
                invalidateOptionsMenu();
                return true;
            case R.id.share:
                share();
                return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * The manifest keeps the activity through turns, so the camera manager fits the preview to
     * the new orientation in its next layout.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        if( adapter != null )
        {
            adapter.tabCamera.mCameraManager.ROTATED = true;
            adapter.tabCamera.mCameraManager.requestLayout();
        }
    }

    /**
     * If nothing is ticked, share only shows a toast. One ticked face is sent with ACTION_SEND and
     * a single stream; several are sent with ACTION_SEND_MULTIPLE and a Uri list.
     */
    void share()
    {
        TabFaces tabFaces = adapter.tabFaces;
        if( !tabFaces.isChecked() )
        {
            ToastHelper.show( this, "Tick the faces you want to share!", Toast.LENGTH_SHORT );
            return;
        }

        Intent intent;
        if( tabFaces.isMultiple() )
        {
            ArrayList<Uri> uris = new ArrayList<>();
            for( Bitmap face : tabFaces.getFaces() )
                uris.add( toUri( face ) );
            intent = new Intent( Intent.ACTION_SEND_MULTIPLE );
            intent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );
        }
        else
        {
            intent = new Intent( Intent.ACTION_SEND );
            intent.putExtra( Intent.EXTRA_STREAM, toUri( tabFaces.getFace() ) );
        }
        // The wildcard type lets any app that accepts images offer itself in the chooser.
        intent.setType( "image/*" );
        startActivity( Intent.createChooser( intent, "Share faces" ) );
    }

    /**
     * Each call inserts a new image titled face into the media store, so sharing the same crop
     * twice stores it twice.
     */
    Uri toUri( Bitmap face )
    {
        return Uri.parse( MediaStore.Images.Media.insertImage( getContentResolver(), face, "face", null ) );
    }
}
