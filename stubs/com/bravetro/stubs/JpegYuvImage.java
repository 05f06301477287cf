/*
 * Stand-in for YuvImage's JPEG encoding, which Robolectric lacks (its compressToJpeg writes
 * nothing): a Robolectric shadow that turns the NV21 data within the rectangle into RGB and
 * encodes it as JPEG at the given quality with javax.imageio.
 */
package com.bravetro.stubs;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements( YuvImage.class )
public class JpegYuvImage
{
    @RealObject
    YuvImage yuvImage;

    /**
     * Unlike YuvImage, which throws IllegalArgumentException for a quality outside 0..100 or a
     * rectangle not inside the image, this stub checks neither, and it reads the data as NV21
     * whatever format the image has.
     */
    @Implementation
    protected boolean compressToJpeg( Rect rectangle, int quality, OutputStream stream )
    {
        byte[] data = yuvImage.getYuvData();
        int width = yuvImage.getWidth(), height = yuvImage.getHeight();

        BufferedImage image = new BufferedImage( rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB );
        for( int y = rectangle.top; y < rectangle.bottom; y++ )
        {
            for( int x = rectangle.left; x < rectangle.right; x++ )
            {
                int c = 298 * ( ( data[y * width + x] & 0xff ) - 16 );
                int chroma = width * height + ( y / 2 ) * width + ( x & ~1 );
                int v = ( data[chroma] & 0xff ) - 128, u = ( data[chroma + 1] & 0xff ) - 128;
                int r = clamp( ( c + 409 * v + 128 ) >> 8 );
                int g = clamp( ( c - 100 * u - 208 * v + 128 ) >> 8 );
                int b = clamp( ( c + 516 * u + 128 ) >> 8 );
                image.setRGB( x - rectangle.left, y - rectangle.top, ( r << 16 ) | ( g << 8 ) | b );
            }
        }

        ImageWriter writer = ImageIO.getImageWritersByFormatName( "jpeg" ).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
        param.setCompressionQuality( quality / 100f );
        try( ImageOutputStream out = ImageIO.createImageOutputStream( stream ) )
        {
            writer.setOutput( out );
            writer.write( null, new IIOImage( image, null, null ), param );
            return true;
        }
        catch( IOException e )
        {
            return false;
        }
        finally
        {
            writer.dispose();
        }
    }

    static int clamp( int value )
    {
        return Math.max( 0, Math.min( 255, value ) );
    }
}
