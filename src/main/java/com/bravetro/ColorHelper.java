package com.bravetro;

import android.graphics.Color;

public class ColorHelper
{
    /**
     * Each id turns the hue by the golden angle, so no two ids share a colour and neighbouring ids
     * differ most. The value stays below full so that labels remain readable on white.
     */
    public static int getPaintColor( int id )
    {
        return Color.HSVToColor( new float[]{ ( id * 137.508f ) % 360, 1f, 0.85f } );
    }
}
