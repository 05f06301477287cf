/*
 * A ViewGroup that hosts one SurfaceView child, opens a legacy android.hardware.Camera, sizes and
 * centres its preview, and runs face detection. surfaceCreated makes the first startPreview call
 * and sets CREATED; after that, onResume and onPause open and release the camera, and switchCamera
 * moves to the next camera id between them. setOrientation and setSizes compute the display
 * rotation and the preview and surface sizes into static fields, which OverlayView reads to place
 * face boxes. onPreviewFrame counts frames, clears the activity badge and restarts face detection
 * while no callback arrives. MA, overlayView and faceDetectionListener are used by these callbacks
 * and must be set before the preview starts.
 */
package com.bravetro;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

public class MyCameraManager extends ViewGroup implements Camera.PreviewCallback, SurfaceHolder.Callback
{
    /**
     * Latest preview frame, stored only while the listener holds a non-empty face array; it is
     * static and so shared by all instances.
     */
    static byte[] data;
    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    OverlayView overlayView;
    Camera mCamera;
    Context context;

    /**
     * display_orientation and real_rotation both receive the degrees computed by setOrientation.
     */
    static int display_orientation = 0;
    static int real_rotation = -1;
    /**
     * These sizes are static so OverlayView can read them without a reference to this view.
     */
    static int mPreviewWidth = 0, mPreviewHeight = 0;
    static int mViewGroupWidth = 0, mViewGroupHeight = 0;
    /**
     * Size given to the surface child; onLayout centres a child of this size inside the view.
     */
    static int mSurfaceWidth = 0, mSurfaceHeight = 0;
    List<Camera.Size> sizes;

    /**
     * Keeps face detection from being started or stopped twice on the camera.
     */
    boolean faceDetectionRunning;
    static boolean front = false;
    MyFaceDetectionListener faceDetectionListener;

    MainActivity MA;

    /**
     * count holds preview frames since the last restart or resume, and resets holds the restarts
     * so far; together they set the restart backoff.
     */
    int count = 0;
    int resets = 0;

    public MyCameraManager( Context context )
    {
        super( context );
        construct( context );
    }

    public MyCameraManager( Context context, AttributeSet attributeSet )
    {
        super( context, attributeSet );
        construct( context );
    }

    public MyCameraManager( Context context, AttributeSet attributeSet, int style )
    {
        super( context, attributeSet, style );
        construct( context );
    }

    /**
     * Shared by all three constructors. The surface callback, not the constructor, triggers the
     * first startPreview.
     */
    public void construct(Context context)
    {
        surfaceView = new SurfaceView( context );
        addView( surfaceView );

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback( this );

        this.context = context;
    }

    /**
     * After release, startPreview sees mCamera as null and opens the new camera_id.
     */
    public void switchCamera()
    {
        onPause();
        nextCamera();
        onResume();
    }

    /**
     * Before the surface exists CREATED is false, and surfaceCreated starts the preview instead.
     * Resetting the counters starts the detection-restart backoff from its shortest wait.
     */
    public void onResume()
    {
        if( CREATED )
            startPreview();

        MyFaceDetectionListener.count = 0;
        resets = 0;
        count = 0;
    }

    /**
     * Face detection is stopped while the camera still exists. Removing the preview callback keeps
     * onPreviewFrame from running against a released camera. mCamera is set to null so the next
     * startPreview opens the camera again.
     */
    public void onPause()
    {
        stopFaceDetection();
        if( mCamera != null )
        {
            mCamera.setPreviewCallback( null );
            mCamera.stopPreview();
            mCamera.lock();
            mCamera.release();

            mCamera = null;
        }
    }

    /**
     * Index passed to Camera.open; nextCamera cycles it.
     */
    int camera_id = 0;

    /**
     * ROTATED and SCREEN_CHANGE are one-shot flags that onLayout consumes and clears. START_UP
     * records the size at the first layout, and CREATED becomes true once the surface exists.
     */
    boolean ROTATED = false;
    boolean START_UP = true;
    boolean CREATED = false;
    boolean SCREEN_CHANGE = false;

    /**
     * Before the surface is created, the child takes the bounds passed in. Afterwards it is
     * centred: a 1080x1920 view with a 1080x1440 surface places the child at (0,240)-(1080,1680).
     */
    @Override
    protected void onLayout( boolean b, int left, int top, int right, int bottom )
    {
        final int width = right - left;
        final int height = bottom - top;

        if( START_UP )
        {
            mViewGroupWidth = width;
            mViewGroupHeight = height;
            START_UP = false;
        }

        if( SCREEN_CHANGE )
        {
            mViewGroupWidth = width;
            mViewGroupHeight = height;
            SCREEN_CHANGE = false;

            setSizes();
        }

        if( ROTATED )
        {
            mViewGroupWidth = width;
            mViewGroupHeight = height;

            // mCamera must be open whenever MainActivity.CAMERA is set, or these calls throw.
            if( MainActivity.CAMERA )
            {
                // The preview size must be changed while preview is stopped, so the camera is
                // stopped around the orientation and size update. Stopping the preview stops face
                // detection too, so it is started again after.
                stopFaceDetection();
                mCamera.stopPreview();
                setOrientation();
                setSizes();
                mCamera.startPreview();
                startFaceDetection();
            }

            ROTATED = false;
        }

        if( CREATED )
        {
            left = ( width - mSurfaceWidth ) / 2;
            top = ( height - mSurfaceHeight ) / 2;
            right = ( width + mSurfaceWidth ) / 2;
            bottom = ( height + mSurfaceHeight ) / 2;
        }

        View child = getChildAt( 0 );
        child.layout( left, top, right, bottom );
    }

    /**
     * The unsupported-face-detection dialog is shown at most once per instance.
     */
    boolean WARNING = true;

    /**
     * Runs for every preview frame. It refreshes the stored preview size and invalidates the
     * overlay so boxes follow the latest faces.
     */
    @Override
    public void onPreviewFrame( byte[] data, Camera camera )
    {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        overlayView.invalidate();

        count++;

        if( MA.FULLSCREEN && MA.badge_count > 0)
        {
            // In fullscreen, the badge is cleared once no face has been seen for more than 500 ms.
            if( System.currentTimeMillis() - MyFaceDetectionListener.time > 500 )
            {
                MA.badge_count = 0;
                MA.invalidateOptionsMenu();
            }
        }

        // restart face detection while no detection callback has arrived, waiting longer after each reset
        if( MyFaceDetectionListener.count == 0 && count > Math.pow( resets + 1, 2 ) * 20 )
        {
            try
            {
                mCamera.stopFaceDetection();
                mCamera.startFaceDetection();
            }
            catch( Exception e )
            {

            }
            // The threshold is 20*(resets+1)^2 frames, so 20, 80, then 180 frames; camera errors
            // are ignored. Restarts stop once any detection callback has arrived.
            count = 0;
            resets++;
        }

        // The frame is kept only while faces are present, so MyCameraManager.data holds the last
        // frame with faces.
        if( MyFaceDetectionListener.faces != null && MyFaceDetectionListener.faces.length != 0 )
        {
            MyCameraManager.data = data;
        }
    }

    public void stopFaceDetection()
    {
        if( faceDetectionRunning )
        {
            mCamera.stopFaceDetection();
            faceDetectionRunning = false;
        }
    }

    /**
     * getMaxNumDetectedFaces of 0 means the camera cannot detect faces. Detection needs an open
     * camera with a running preview.
     */
    public void startFaceDetection()
    {
        if( faceDetectionRunning == false )
        {
            Camera.Parameters params = mCamera.getParameters();
            if( params.getMaxNumDetectedFaces() > 0 )
            {
                mCamera.setFaceDetectionListener( faceDetectionListener );
                mCamera.startFaceDetection();
                faceDetectionRunning = true;
            }
            else
            {
                faceDetectionRunning = false;

                if( WARNING )
                {
                    new AlertDialog.Builder( context ).setTitle( "Warning" ).setMessage( "Face detection is not supported on your device!" ).setNegativeButton( "ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {

                        }
                    } ).setIcon( android.R.drawable.ic_dialog_alert ).show();
                    WARNING = false;
                }
            }
        }
    }

    /**
     * Computes the display rotation for the current camera. Back camera with sensor orientation 90
     * and ROTATION_0: (90-0+360)%360 = 90. Front camera with orientation 270 and ROTATION_90:
     * (270+90)%360 = 0, then (360-0)%360 = 0.
     */
    public void setOrientation()
    {
        int degrees = 0, result;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo( camera_id, info );

        final int rotation = ( (WindowManager) context.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay().getRotation();
        switch( rotation )
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
        {
            result = ( info.orientation + degrees ) % 360;
            // A front camera image is mirrored, so the angle is turned the other way.
            result = ( 360 - result ) % 360;
        }
        else
        {
            result = ( info.orientation - degrees + 360 ) % 360;
        }

        real_rotation = result;
        display_orientation = result;

        mCamera.setDisplayOrientation( result );
    }

    public void setSizes()
    {
        sizes = mCamera.getParameters().getSupportedPreviewSizes();

        boolean STACK = false;
        if( STACK )
        {
            Camera.Size optimal_size = null;

            int pref_width = 0;
            final int pref_height = mViewGroupWidth;

            final double ASPECT_RATIO_TOLERANCE = 0.05;
            final double target_ratio = (double) mViewGroupWidth / mViewGroupHeight;
            double min_diff = Double.MAX_VALUE;

            for( Camera.Size size : sizes)
            {
                //select correct surface ratio
                final double ratio = (double) size.width / size.height;
                if( Math.abs( ratio - target_ratio ) > ASPECT_RATIO_TOLERANCE )
                    continue;

                final double height_diff = Math.abs( size.height - pref_height );
                if( height_diff < min_diff )
                {
                    optimal_size = size;
                    min_diff = height_diff;
                }
            }

            // if none was found, relax constrains
            if( optimal_size == null )
            {
                min_diff = Double.MAX_VALUE;
                for( Camera.Size size : sizes)
                {
                    final double height_diff = Math.abs( size.height - pref_height );
                    if( height_diff < min_diff )
                    {
                        optimal_size = size;
                        min_diff = height_diff;
                    }
                }
            }

            final int width = optimal_size.width;
            final int height = optimal_size.height;

            if( real_rotation % 180 != 0 )
            {
                pref_width = optimal_size.height;
            }
            else
            {
                pref_width = optimal_size.width;
            }
        }

        int surface_width = 0, surface_height = 0, preview_width = 0, preview_height = 0;

        int max_pixels = Integer.MIN_VALUE;

        // Preview sizes are in the camera's own orientation. With a 90 or 270 degree rotation the
        // view's sides are swapped to compare like with like, and the result is swapped back after
        // the loop.
        int surface_w = mViewGroupWidth;
        int surface_h = mViewGroupHeight;
        if( real_rotation % 180 != 0 )
        {
            final int holder = surface_w;
            surface_w = surface_h;
            surface_h = holder;
        }

        for( Camera.Size size : sizes )
        {
            //search for perfect fitting size
            final int preview_w = size.width;
            final int preview_h = size.height;

            final int max_pixels_preview = preview_w * preview_h;
            // Each preview size is scaled to fit inside the surface, with the smaller ratio
            // deciding. Surface 1920x1080 and preview 640x480 give ratios 3 and 2.25, so the
            // fitted size is 1440x1080.
            final double ratio_width = ( surface_w * 1.0 ) / preview_w;
            final double ratio_height = ( surface_h * 1.0 ) / preview_h;

            int new_width = surface_w;
            int new_height = surface_h;
            if( ratio_width < ratio_height )
            {
                new_height = (int) Math.round( ( preview_h * ratio_width ) );
            }
            else
            {
                new_width = (int) Math.round( ( preview_w * ratio_height ) );
            }

            final int max_pixels_surface = new_width * new_height;

            // The score is preview pixels plus fitted pixels. 1280x720 scores 921600+2073600 =
            // 2995200, which beats 640x480 at 307200+1555200 = 1862400. The strict > keeps the
            // first of equal scores, and an empty size list leaves every value at zero.
            if( max_pixels_preview + max_pixels_surface > max_pixels )
            {
                max_pixels = max_pixels_preview + max_pixels_surface;
                preview_width = preview_w;
                preview_height = preview_h;
                surface_width = new_width;
                surface_height = new_height;
            }
        }

        if( real_rotation % 180 != 0 )
        {
            final int holder = surface_width;
            surface_width = surface_height;
            surface_height = holder;
        }

        mSurfaceWidth = surface_width;
        mSurfaceHeight = surface_height;
        mPreviewWidth = preview_width;
        mPreviewHeight = preview_height;

        // The surface buffer gets the fitted on-screen size while the camera gets the chosen
        // preview size; onLayout then centres the surface.
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize( mPreviewWidth, mPreviewHeight );
        mCamera.setParameters( parameters );
        surfaceHolder.setFixedSize( mSurfaceWidth, mSurfaceHeight );
    }

    /**
     * Opens camera_id if no camera is open and records whether it faces front. setOrientation runs
     * before setSizes because setSizes reads real_rotation. Failures from setting the callback, an
     * unsupported focus mode or the preview display are ignored.
     */
    public void startPreview()
    {
        if( mCamera == null )
        {
            mCamera = Camera.open( camera_id );

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( camera_id, info );
            if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
                front = true;
            else
                front = false;
        }

        if( mCamera != null )
        {
            setOrientation();

            try
            {
                mCamera.setPreviewCallback( this );
            }
            catch( Exception e )
            {

            }

            try
            {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO );
                mCamera.setParameters( parameters );
            }
            catch( Exception e )
            {

            }

            // Sizing waits until onLayout has recorded a nonzero view size.
            if( mViewGroupWidth > 0 && mViewGroupHeight > 0 )
            {
                setSizes();
                try
                {
                    mCamera.setPreviewDisplay( surfaceHolder );
                }
                catch( Exception e )
                {

                }
            }

            mCamera.startPreview();
            // Face detection runs only on a running preview.
            startFaceDetection();
        }
    }

    int camera_counter = 0;

    /**
     * camera_counter only grows, and the modulo wraps it: with two cameras the ids go 0, 1, 0.
     */
    public void nextCamera()
    {
        camera_counter++;
        camera_id = camera_counter % Camera.getNumberOfCameras();
    }

    /**
     * CREATED is set after the first start, so later onResume calls and onLayout centring apply
     * only once the surface exists.
     */
    @Override
    public void surfaceCreated( SurfaceHolder holder )
    {
        startPreview();
        CREATED = true;
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
    {

    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder )
    {

    }
}
