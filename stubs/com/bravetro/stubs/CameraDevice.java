/*
 * Stand-in for the camera device, which these machines lack: a Robolectric shadow of
 * android.hardware.Camera. It registers a back camera (id 0) and a front camera (id 1), reports
 * hardware face detection as supported, and plays the device: a frame read from an image file goes
 * to the app's preview callback as NV21 at the current preview size, and the face rectangles it is
 * given (camera coordinates, -1000..1000) go to the face detection listener that the app set, while
 * detection runs. As on a device, detection starts only while the preview runs, and stopping the
 * preview stops it.
 */
package com.bravetro.stubs;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

@Implements( Camera.class )
public class CameraDevice extends ShadowCamera
{
    /** The camera that the app opened last. */
    public static Camera opened;
    /** Whether the cameras opened from now on report hardware face detection. */
    public static boolean faceDetection;

    @RealObject
    Camera camera;

    public static void install()
    {
        addCameraInfo( 0, info( Camera.CameraInfo.CAMERA_FACING_BACK, 90 ) );
        addCameraInfo( 1, info( Camera.CameraInfo.CAMERA_FACING_FRONT, 270 ) );
        faceDetection = true;
        opened = null;
    }

    static Camera.CameraInfo info( int facing, int orientation )
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Implementation
    protected static Camera open( int id )
    {
        opened = ShadowCamera.open( id );
        opened.getParameters().set( "max-num-detected-faces-hw", faceDetection ? 16 : 0 );
        return opened;
    }

    @Implementation
    protected void _startFaceDetection( int type )
    {
        if( !isPreviewing() )
            throw new RuntimeException( "start face detection failed" );
    }

    @Implementation
    protected void stopPreview()
    {
        super.stopPreview();
        ReflectionHelpers.setField( camera, "mFaceDetectionRunning", false );
    }

    /** Android creates the surfaces once the window is shown; Robolectric leaves that to its host. */
    public static void createSurfaces( View view )
    {
        if( view instanceof SurfaceView )
        {
            SurfaceHolder holder = ( (SurfaceView) view ).getHolder();
            for( SurfaceHolder.Callback callback : shadowOf( (SurfaceView) view ).getFakeSurfaceHolder().getCallbacks() )
                callback.surfaceCreated( holder );
        }
        else if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
                createSurfaces( ( (ViewGroup) view ).getChildAt( i ) );
        }
    }

    /** Reads the image file, scales it to the preview size and delivers it as an NV21 frame. */
    public static void frame( File image ) throws IOException
    {
        Camera.Size size = opened.getParameters().getPreviewSize();
        BufferedImage frame = new BufferedImage( size.width, size.height, BufferedImage.TYPE_INT_RGB );
        frame.createGraphics().drawImage( ImageIO.read( image ), 0, 0, size.width, size.height, null );

        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for( int y = 0; y < size.height; y++ )
        {
            for( int x = 0; x < size.width; x++ )
            {
                int rgb = frame.getRGB( x, y );
                int r = ( rgb >> 16 ) & 0xff, g = ( rgb >> 8 ) & 0xff, b = rgb & 0xff;
                nv21[y * size.width + x] = (byte) ( ( ( 66 * r + 129 * g + 25 * b + 128 ) >> 8 ) + 16 );
                // One V,U pair per 2x2 block, interleaved after the luma plane.
                if( y % 2 == 0 && x % 2 == 0 )
                {
                    int chroma = size.width * size.height + ( y / 2 ) * size.width + x;
                    nv21[chroma] = (byte) ( ( ( 112 * r - 94 * g - 18 * b + 128 ) >> 8 ) + 128 );
                    nv21[chroma + 1] = (byte) ( ( ( -38 * r - 74 * g + 112 * b + 128 ) >> 8 ) + 128 );
                }
            }
        }
        ( (ShadowCamera) Shadow.extract( opened ) ).invokePreviewCallback( nv21 );
    }

    /** Reports the faces to the app's face detection listener, as the device does after each detection. */
    public static void faces( Camera.Face... faces )
    {
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField( opened, "mFaceListener" );
        if( listener != null && ReflectionHelpers.<Boolean>getField( opened, "mFaceDetectionRunning" ) )
            listener.onFaceDetection( faces, opened );
    }

    public static Camera.Face face( int id, int left, int top, int right, int bottom )
    {
        Camera.Face face = new Camera.Face();
        face.id = id;
        face.rect = new Rect( left, top, right, bottom );
        face.score = 100;
        return face;
    }
}
