/*
 * Fragment that inflates the camera layout, adds an OverlayView to its frame, and wires a new face
 * detection listener and the inflated MyCameraManager to that overlay and to MA. MA must be set
 * before onCreateView, because it is copied into both objects there. onPause and onResume are
 * forwarded so the camera is released and reopened with the fragment.
 */
package com.bravetro;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TabCamera extends Fragment
{
    OverlayView overlay;
    MyCameraManager mCameraManager;

    MainActivity MA;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.camera_tab, container, false );
        Context context = v.getContext();

        overlay = new OverlayView( context );

        FrameLayout frameLayout = v.findViewById( R.id.frameLayout );
        frameLayout.addView( overlay );

        MyFaceDetectionListener faceDetectionListener = new MyFaceDetectionListener();
        faceDetectionListener.setOverlay( overlay );
        faceDetectionListener.MA = MA;

        // The layout's surfaceView element is the MyCameraManager itself.
        mCameraManager = v.findViewById( R.id.surfaceView );
        mCameraManager.MA = MA;
        mCameraManager.overlayView = overlay;
        mCameraManager.faceDetectionListener = faceDetectionListener;

        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if( mCameraManager != null )
            mCameraManager.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if( mCameraManager != null )
            mCameraManager.onResume();
    }
}
