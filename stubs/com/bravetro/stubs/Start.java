/*
 * The start: does Android's part in launching the app under Robolectric, its host here, and no more.
 * It grants the permissions, creates MainActivity as Android would, lets the camera surface be
 * created, plays frames and detections on the camera stand-in, taps the named menu items, then
 * writes a PNG screenshot of the window and prints what the screen shows.
 *
 *   mvn -q test -Dtest=Start -Dimage=face.png -Dfaces="1:-600,-400,-100,300;2:100,-300,500,200" \
 *       [-Dtap=fullscreen,switch_camera] [-Dtab=1] [-Dscreenshot=screen.png]
 *
 * faces: id:left,top,right,bottom per face, in the camera's -1000..1000 coordinates.
 * tap: ids of menu items from res/menu/main.xml. tab: the page to show, 0 Camera, 1 Faces.
 */
package com.bravetro.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravetro.MainActivity;
import com.bravetro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = { CameraDevice.class, JpegYuvImage.class } )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class Start
{
    @Test
    public void start() throws Exception
    {
        CameraDevice.install();
        Activity activity = launch( Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE ).get();

        List<Camera.Face> faces = new ArrayList<>();
        for( String face : System.getProperty( "faces", "" ).split( ";" ) )
        {
            if( face.trim().isEmpty() )
                continue;
            String[] idAndRect = face.trim().split( ":" );
            String[] rect = idAndRect[1].split( "," );
            faces.add( CameraDevice.face( Integer.parseInt( idAndRect[0] ), Integer.parseInt( rect[0] ), Integer.parseInt( rect[1] ),
                    Integer.parseInt( rect[2] ), Integer.parseInt( rect[3] ) ) );
        }
        String image = System.getProperty( "image", "" );
        for( int i = 0; i < 3; i++ )
        {
            CameraDevice.faces( faces.toArray( new Camera.Face[0] ) );
            if( !image.isEmpty() )
                CameraDevice.frame( new File( image ) );
            shadowOf( getMainLooper() ).idle();
        }

        for( String item : System.getProperty( "tap", "" ).split( "," ) )
        {
            if( !item.trim().isEmpty() )
                shadowOf( activity ).clickMenuItem( activity.getResources().getIdentifier( item.trim(), "id", activity.getPackageName() ) );
            shadowOf( getMainLooper() ).idle();
        }
        String tab = System.getProperty( "tab", "" );
        if( !tab.isEmpty() )
            ( (ViewPager) activity.findViewById( R.id.viewPager ) ).setCurrentItem( Integer.parseInt( tab ) );
        // Lets the page scroll end.
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap( window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888 );
        window.draw( new Canvas( screenshot ) );
        String path = System.getProperty( "screenshot", "screenshot.png" );
        try( FileOutputStream out = new FileOutputStream( path ) )
        {
            screenshot.compress( Bitmap.CompressFormat.PNG, 100, out );
        }

        System.out.println( "Screenshot: " + new File( path ).getAbsolutePath() );
        System.out.println( "Screen: " + texts( window, new ArrayList<>() ) );
        Dialog dialog = ShadowDialog.getLatestDialog();
        if( dialog != null && dialog.isShowing() )
            System.out.println( "Dialog: " + texts( dialog.getWindow().getDecorView(), new ArrayList<>() ) );
        if( ShadowToast.getLatestToast() != null )
            System.out.println( "Toast: " + ShadowToast.getTextOfLatestToast() );
    }

    /** Android's part in a start: the permissions granted, MainActivity created and shown, its surface created. */
    public static ActivityController<MainActivity> launch( String... permissions )
    {
        Robolectric.setupContentProvider( MediaStoreProvider.class, MediaStore.AUTHORITY );
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( permissions );
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
        shadowOf( getMainLooper() ).idle();
        CameraDevice.createSurfaces( controller.get().getWindow().getDecorView() );
        shadowOf( getMainLooper() ).idle();
        return controller;
    }

    static List<String> texts( View view, List<String> texts )
    {
        if( view.isShown() && view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
            texts.add( ( (TextView) view ).getText().toString() );
        else if( view instanceof ViewGroup )
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
                texts( ( (ViewGroup) view ).getChildAt( i ), texts );
        return texts;
    }
}
