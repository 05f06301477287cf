package com.bravetro;

import android.Manifest;
import android.hardware.Camera;

import com.bravetro.stubs.CameraDevice;
import com.bravetro.stubs.JpegYuvImage;
import com.bravetro.stubs.Start;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with the camera stand-in; the app's static state is reset first,
 * since it outlives a test in Robolectric's sandbox.
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = { CameraDevice.class, JpegYuvImage.class } )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public abstract class StartedApp
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Kept so that tests can drive lifecycle events such as configuration changes.
    ActivityController<MainActivity> controller;
    MainActivity activity;
    File frame;

    @Before
    public void reset() throws Exception
    {
        // A frame whose left half is red and right half blue.
        BufferedImage image = new BufferedImage( 640, 480, BufferedImage.TYPE_INT_RGB );
        Graphics2D graphics = image.createGraphics();
        graphics.setColor( Color.RED );
        graphics.fillRect( 0, 0, 320, 480 );
        graphics.setColor( Color.BLUE );
        graphics.fillRect( 320, 0, 320, 480 );
        // The file lives in the rule's temporary folder, which is deleted after each test.
        frame = new File( folder.getRoot(), "frame.png" );
        ImageIO.write( image, "png", frame );

        CameraDevice.install();
        // Static fields keep their values between tests, so each is cleared before every test.
        MainActivity.CAMERA = false;
        MyFaceDetectionListener.faces = null;
        MyFaceDetectionListener.count = 0;
        ToastHelper.mToast = null;
    }

    // Only the listed permissions are granted at launch; an empty list grants none, which makes
    // the activity ask.
    MainActivity start( String... permissions )
    {
        controller = Start.launch( permissions );
        activity = controller.get();
        return activity;
    }

    MainActivity start()
    {
        // Grants both permissions the activity registers, so setUp runs straight from onCreate.
        return start( Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE );
    }

    /** Reports the faces, then delivers the frame. */
    void play( Camera.Face... faces ) throws Exception
    {
        CameraDevice.faces( faces );
        CameraDevice.frame( frame );
        idle();
    }

    static void idle()
    {
        // Runs every task queued on the main looper, including work posted by the callbacks.
        shadowOf( getMainLooper() ).idle();
    }
}
