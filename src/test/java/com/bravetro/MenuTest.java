/*
 * Drives the options menu and device rotation through Robolectric. It checks their effect on the
 * camera manager's static state and on the window: which camera is open, the display orientation,
 * the surface and view sizes, the fullscreen badge and the share intents. Menu items are clicked
 * through the activity shadow, which calls onOptionsItemSelected. badge builds a fresh RoboMenu
 * and runs the activity's own create and prepare methods on it. Sharing is checked end to end by
 * reading the stored image back through the content resolver.
 */
package com.bravetro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;

import static com.bravetro.DetectionTest.BLUE;
import static com.bravetro.DetectionTest.RED;
import static com.bravetro.DetectionTest.assertNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends StartedApp
{
    @Test
    public void switchCameraTurnsToTheFrontCameraAndBack()
    {
        start();
        shadowOf( activity ).clickMenuItem( R.id.switch_camera );
        // CameraDevice.install registered id 0 as the back camera and id 1 as the front camera, so
        // each click flips between them.
        assertEquals( 1, ShadowCamera.getLastOpenedCameraId() );
        assertTrue( MyCameraManager.front );

        shadowOf( activity ).clickMenuItem( R.id.switch_camera );
        assertEquals( 0, ShadowCamera.getLastOpenedCameraId() );
        assertFalse( MyCameraManager.front );
    }

    @Test
    public void turningTheDeviceTurnsThePreview() throws Exception
    {
        start();
        // The values match (orientation - rotation + 360) % 360 for the back camera with
        // orientation 90: rotation 0 gives 90 here, and a 90-degree rotation gives 0 after the
        // turn.
        assertEquals( 90, MyCameraManager.display_orientation );

        // The shadow display supplies the new rotation, and configurationChange delivers the
        // landscape configuration to the activity.
        shadowOf( activity.getWindowManager().getDefaultDisplay() ).setRotation( Surface.ROTATION_90 );
        RuntimeEnvironment.setQualifiers( "+land" );
        controller.configurationChange( RuntimeEnvironment.getApplication().getResources().getConfiguration() );
        idle();

        assertEquals( 0, MyCameraManager.display_orientation );
        // In landscape the preview surface is wider than it is high.
        assertTrue( MyCameraManager.mSurfaceWidth > MyCameraManager.mSurfaceHeight );
        // Faces are still detected on the restarted preview.
        play( RED );
        // The listener still receives and keeps detections after the preview restarts.
        assertEquals( 1, MyFaceDetectionListener.faces.length );
    }

    @Test
    public void fullscreenCountsTheFacesInView() throws Exception
    {
        start();
        // The height before fullscreen, for comparison.
        int height = MyCameraManager.mViewGroupHeight;
        shadowOf( activity ).clickMenuItem( R.id.fullscreen );
        idle();
        assertTrue( ( activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );
        assertEquals( View.GONE, activity.findViewById( R.id.tabStrip ).getVisibility() );
        // With the status bar and the tab strip gone, the view group gains height.
        assertTrue( MyCameraManager.mViewGroupHeight > height );

        play( RED, BLUE );
        // Both faces were reported within the last 500 ms, so the badge takes their count.
        assertEquals( "2", badge().getTitle().toString() );
        assertTrue( badge().isVisible() );

        // No face for over 500 ms: the next frame clears the badge.
        MyFaceDetectionListener.time -= 501;
        play();
        assertEquals( "0", badge().getTitle().toString() );
    }

    MenuItem badge()
    {
        // Each call builds a fresh menu, so the badge reflects the activity's state at that
        // moment.
        Menu menu = new RoboMenu( activity );
        activity.onCreateOptionsMenu( menu );
        activity.onPrepareOptionsMenu( menu );
        return menu.findItem( R.id.badge );
    }

    @Test
    public void shareSendsTheTickedFaces() throws Exception
    {
        start();
        play( RED, BLUE );
        activity.viewPager.setCurrentItem( 1 );
        idle();

        shadowOf( activity ).clickMenuItem( R.id.share );
        // Nothing is ticked yet, so share only shows a toast.
        assertEquals( "Tick the faces you want to share!", ShadowToast.getTextOfLatestToast() );

        LinearLayout holder = activity.findViewById( R.id.facesHolder );
        // Row 1 holds the blue face, the second one reported.
        holder.getChildAt( 1 ).findViewById( R.id.checkBox ).performClick();
        shadowOf( activity ).clickMenuItem( R.id.share );
        // The chooser wraps the share intent in EXTRA_INTENT.
        Intent one = shadowOf( activity ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_SEND, one.getAction() );
        // The blue crop, stored in the media store.
        Uri stream = one.getParcelableExtra( Intent.EXTRA_STREAM );
        Bitmap shared;
        try( InputStream in = activity.getContentResolver().openInputStream( stream ) )
        {
            shared = BitmapFactory.decodeStream( in );
        }
        // The stored image is the 192-wide crop, not the whole frame.
        assertEquals( 192, shared.getWidth() );
        assertNear( Color.BLUE, shared.getPixel( 96, 128 ) );

        // Ticking the red row as well makes two, which switches to ACTION_SEND_MULTIPLE.
        holder.getChildAt( 0 ).findViewById( R.id.checkBox ).performClick();
        shadowOf( activity ).clickMenuItem( R.id.share );
        Intent two = shadowOf( activity ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_SEND_MULTIPLE, two.getAction() );
        ArrayList<Uri> streams = two.getParcelableArrayListExtra( Intent.EXTRA_STREAM );
        assertEquals( 2, streams.size() );
    }
}
