/*
 * Checks the path from reported faces to what the user sees: coloured boxes on the camera overlay,
 * cropped images in the Faces tab, and the messages shown when nothing can be cropped. It also
 * checks how detection restarts when no face is found and the warning when detection is
 * unsupported. Each test starts the app through StartedApp, feeds face rectangles and the red and
 * blue frame with play, and then reads the views. Rectangles are in camera coordinates from -1000
 * to 1000, so the expected crop sizes follow from the 640x480 frame.
 */
package com.bravetro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetro.stubs.CameraDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class DetectionTest extends StartedApp
{
    // In the frame's red and blue halves.
    static final Camera.Face RED = CameraDevice.face( 1, -900, -900, -100, -100 );
    /**
     * Ids 1 and 2 choose both the overlay colours and the labels that assertCrop checks.
     */
    static final Camera.Face BLUE = CameraDevice.face( 2, 100, 100, 900, 900 );

    @Test
    public void overlayBoxesEachFaceInItsColour() throws Exception
    {
        start();
        play( RED, BLUE );

        final List<Integer> colours = new ArrayList<>();
        OverlayView overlay = activity.adapter.tabCamera.overlay;
        // Overriding drawLine records the colour of each stroke without reading any pixels. Four
        // entries per face show that each box is drawn as four lines, face by face in detection
        // order.
        overlay.draw( new Canvas( Bitmap.createBitmap( overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888 ) )
        {
            @Override
            public void drawLine( float startX, float startY, float stopX, float stopY, Paint paint )
            {
                colours.add( paint.getColor() );
            }
        } );

        // ColorHelper turns the hue by 137.508 degrees per id, so id 1 gets hue 137.508 and id 2
        // gets 275.016, two different colours.
        int one = ColorHelper.getPaintColor( 1 ), two = ColorHelper.getPaintColor( 2 );
        assertNotEquals( one, two );
        assertEquals( Arrays.asList( one, one, one, one, two, two, two, two ), colours );
    }

    @Test
    public void facesTabCropsEachFaceFromTheFrame() throws Exception
    {
        start();
        play( RED, BLUE );
        // Selecting page 1 fires the listener from setUp, which fills the tab; idle then runs the
        // queued main-looper work before the views are read.
        activity.viewPager.setCurrentItem( 1 );
        idle();

        LinearLayout holder = activity.findViewById( R.id.facesHolder );
        // One row per face, in the order the faces were reported.
        assertEquals( 2, holder.getChildCount() );
        assertCrop( holder.getChildAt( 0 ), "1", Color.RED );
        assertCrop( holder.getChildAt( 1 ), "2", Color.BLUE );

        // A face reaching past the frame's edge is cropped to the part inside it: 288 of 352 high.
        play( CameraDevice.face( 3, -1100, -900, -100, -100 ) );
        // onPageSelected fires only on a change of page, so the test leaves the Faces tab and
        // comes back to make it refill.
        activity.viewPager.setCurrentItem( 0 );
        activity.viewPager.setCurrentItem( 1 );
        idle();
        // Horizontally only -1000 to -100 of the requested -1100 lies inside the frame:
        // (900/2000)*640 = 288 pixels, which the 90-degree turn makes the height. The width stays
        // 192, so (96,144) is the centre.
        Bitmap crop = crop( holder.getChildAt( 0 ) );
        assertEquals( 288, crop.getHeight() );
        assertNear( Color.RED, crop.getPixel( 96, 144 ) );
    }

    /** The back camera turns the 640x480 frame by 90 degrees: an 800x800 face crops 192 wide and 256 high. */
    static void assertCrop( View row, String id, int colour )
    {
        Bitmap crop = crop( row );
        assertEquals( 192, crop.getWidth() );
        assertEquals( 256, crop.getHeight() );
        // (96,128) is the centre of the 192x256 crop.
        assertNear( colour, crop.getPixel( 96, 128 ) );
        assertEquals( id, ( (TextView) row.findViewById( R.id.id ) ).getText().toString() );
    }

    static Bitmap crop( View row )
    {
        return ( (BitmapDrawable) ( (ImageView) row.findViewById( R.id.row_faces_image ) ).getDrawable() ).getBitmap();
    }

    /** Within what NV21 and JPEG lose. */
    static void assertNear( int colour, int pixel )
    {
        // The pixel is printed in hex when the check fails; each channel may stray by up to 39.
        assertTrue( Integer.toHexString( pixel ), Math.abs( Color.red( pixel ) - Color.red( colour ) ) < 40
                && Math.abs( Color.green( pixel ) - Color.green( colour ) ) < 40 && Math.abs( Color.blue( pixel ) - Color.blue( colour ) ) < 40 );
    }

    @Test
    public void facesTabExplainsWhenThereIsNothingToCrop() throws Exception
    {
        start();
        TabFaces tabFaces = activity.adapter.tabFaces;
        activity.viewPager.setCurrentItem( 1 );
        idle();
        // No play has run yet, so there is no detection at all.
        assertEquals( "No faces detected yet!", tabFaces.textView.getText().toString() );

        play( RED );
        // The app reads the real clock: the detection is moved back instead.
        MyFaceDetectionListener.time -= 2001;
        // Leaving and reselecting the tab makes it refill with the aged detection.
        activity.viewPager.setCurrentItem( 0 );
        activity.viewPager.setCurrentItem( 1 );
        idle();
        assertEquals( "Face detection was too long ago!", tabFaces.textView.getText().toString() );
        // A stale detection also adds no rows.
        assertEquals( 0, ( (LinearLayout) activity.findViewById( R.id.facesHolder ) ).getChildCount() );
    }

    @Test
    public void detectionRestartsWithGrowingPauses() throws Exception
    {
        start();
        MyCameraManager cameraManager = activity.adapter.tabCamera.mCameraManager;
        // Without any detection, detection restarts after more than 20 frames, then after more than 80.
        for( int frames = 1; frames <= 102; frames++ )
        {
            CameraDevice.frame( frame );
            // Frames 1 to 20 give no reset, frame 21 gives the first reset, and the second comes
            // 81 frames later at frame 102, where the loop stops.
            assertEquals( "after " + frames + " frames", frames <= 20 ? 0 : frames <= 101 ? 1 : 2, cameraManager.resets );
        }
    }

    @Test
    public void unsupportedFaceDetectionWarnsOnce()
    {
        // Set before start, because the flag applies only to cameras opened afterwards.
        CameraDevice.faceDetection = false;
        start();
        assertTrue( ShadowDialog.getLatestDialog().isShowing() );
        assertEquals( "Face detection is not supported on your device!",
                ( (TextView) ShadowDialog.getLatestDialog().findViewById( android.R.id.message ) ).getText().toString() );

        // Switching reopens a camera that also lacks detection, yet the count of shown dialogs
        // stays at one.
        activity.adapter.tabCamera.mCameraManager.switchCamera();
        assertEquals( 1, ShadowDialog.getShownDialogs().size() );
    }
}
