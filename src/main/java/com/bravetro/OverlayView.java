/*
 * Draws a box, and a label for faces that have an id, over the camera surface for each face in
 * MyFaceDetectionListener. It reads the surface size, view size, orientation and facing from
 * static fields of MyCameraManager. Redraws come from invalidate calls by the listener and by each
 * preview frame, and faces last seen more than 250 ms ago are not drawn.
 */
package com.bravetro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.View;

public class OverlayView extends View
{
    /**
     * All paints use stroke width 3; paint has its colour reset for each face.
     */
    Context context; Paint paint, paintR, paintG, paintB, paintW;

    public OverlayView( Context context )
    {
        super( context );
        this.context = context;

        paint = new Paint();
        paint.setColor( Color.BLACK );
        paint.setStrokeWidth( 3 );

        paintR = new Paint();
        paintR.setColor( Color.RED );
        paintR.setStrokeWidth( 3 );

        paintG = new Paint();
        paintG.setColor( Color.GREEN );
        paintG.setStrokeWidth( 3 );

        paintB = new Paint();
        paintB.setColor( Color.BLUE );
        paintB.setStrokeWidth( 3 );

        paintW = new Paint();
        paintW.setColor( Color.WHITE );
        paintW.setStrokeWidth( 3 );
    }

    /**
     * Draws circles of radius 20 in the corners: red top-left, blue top-right, green bottom-right
     * and white bottom-left.
     */
    public void drawOrientation( Canvas canvas )
    {
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        final int radius = 20;

        canvas.drawCircle( radius, radius, radius, paintR );
        canvas.drawCircle( width - radius, height - radius, radius, paintG );
        canvas.drawCircle( width - radius, radius, radius, paintB );
        canvas.drawCircle( radius, height - radius, radius, paintW );
    }

    int count = 0;

    @Override
    protected void onDraw( Canvas canvas )
    {
        int width = MyCameraManager.mSurfaceWidth;
        int height = MyCameraManager.mSurfaceHeight;

        // These offsets match the centring done in onLayout. A 1920-tall view with a 1440-tall
        // surface gives vertical_adjust 240.
        int vertical_adjust = 0;
        int horizontal_adjust = 0;
        if( MyCameraManager.mViewGroupHeight > MyCameraManager.mSurfaceHeight )
            vertical_adjust = (int) ( ( MyCameraManager.mViewGroupHeight - MyCameraManager.mSurfaceHeight ) / 2.0 );
        if( MyCameraManager.mViewGroupWidth > MyCameraManager.mSurfaceWidth )
            horizontal_adjust = (int) ( ( MyCameraManager.mViewGroupWidth - MyCameraManager.mSurfaceWidth ) / 2.0 );

        canvas.save();

        count++;

        long diff = System.currentTimeMillis() - MyFaceDetectionListener.time;

        // The time check makes boxes disappear shortly after faces stop being reported, even if a
        // non-empty array remains.
        if( MyFaceDetectionListener.faces != null && diff < 250 )
        {

            for( int i = 0, size = MyFaceDetectionListener.faces.length; i < size; i++ )
            {
                Camera.Face face = MyFaceDetectionListener.faces[i];

                RectF rect_src = new RectF( face.rect );
                Matrix matrix = new Matrix();

                // Mirroring comes before rotation and scaling. Example: back camera, orientation
                // 0, surface 1080x1440, face (-500,-500,500,500) scales to (-270,-360,270,360) and
                // moves to (270,360,810,1080).
                if( MyCameraManager.front )
                {
                    matrix.setScale( -1, 1 );
                }
                else
                {
                    matrix.setScale( 1, 1 );
                }

                if( MyCameraManager.display_orientation != 0 )
                    matrix.postRotate( MyCameraManager.display_orientation );

                // face coordinates range from -1000 to 1000 on both axes
                matrix.postScale( width / 2000f, height / 2000f );
                matrix.postTranslate( width / 2f, height / 2f );

                RectF rect_dst = new RectF();
                matrix.mapRect( rect_dst, rect_src );

                rect_dst.left += horizontal_adjust;
                rect_dst.right += horizontal_adjust;
                rect_dst.top += vertical_adjust;
                rect_dst.bottom += vertical_adjust;

                // Faces with an id of 0 or less share colour index 0 and get no label.
                int color_index = 0;
                if( face.id > 0 )
                    color_index = face.id;

                paint.setColor( ColorHelper.getPaintColor( color_index ) );
                drawRect( rect_dst, canvas, paint );

                if( color_index > 0 )
                {
                    float width_offset = ( Math.abs( rect_dst.right - rect_dst.left ) / 2 );
                    float height_offset = ( Math.abs( rect_dst.bottom - rect_dst.top ) / 2 );

                    float hor_middle = width_offset + rect_dst.left;
                    float ver_middle = height_offset + rect_dst.top;

                    paint.setTextSize( 50 );
                    // ascent is negative, so this half-sum is usually negative too; subtracting it
                    // lowers the baseline so the digits sit centred on the box.
                    float bottom_height = ( paint.descent() + paint.ascent() ) / 2;
                    float ver_ad_middle = ver_middle - bottom_height;

                    paint.setTextAlign( Paint.Align.CENTER );
                    canvas.drawText( "" + face.id, hor_middle, ver_ad_middle, paint );
                }
            }
        }

        super.onDraw( canvas );
    }

    public void drawRect( RectF r, Canvas canvas, Paint paint )
    {
        drawRect( r.left, r.top, r.right, r.bottom, canvas, paint );
    }

    /**
     * Four lines draw only the outline, whatever the paint's style.
     */
    public void drawRect( float left, float top, float right, float bottom, Canvas canvas, Paint paint )
    {
        canvas.drawLine( left, top, right, top, paint );
        canvas.drawLine( left, bottom, right, bottom, paint );
        canvas.drawLine( left, top, left, bottom, paint );
        canvas.drawLine( right, bottom, right, top, paint );
    }
}
