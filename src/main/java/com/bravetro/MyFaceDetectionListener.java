/*
 * Receives face detection callbacks and publishes them through static fields: the latest faces, a
 * callback count that stops the restarts in MyCameraManager, and the last time faces were seen.
 */
package com.bravetro;

import android.hardware.Camera;

public class MyFaceDetectionListener implements Camera.FaceDetectionListener
{
    static Camera.Face[] faces;
    static int count = 0;
    OverlayView overlayView;
    MainActivity MA;
    static long time;

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera)
    {
        count++;
        MyFaceDetectionListener.faces = faces;

        if( faces.length > 0 )
        {
            time = System.currentTimeMillis();
            MA.invalidateOptionsMenu();
        }
        overlayView.invalidate();
    }

    public void setOverlay( OverlayView overlayView )
    {
        this.overlayView = overlayView;
    }
}
