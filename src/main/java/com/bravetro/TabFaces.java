/*
 * Crops each detected face out of the latest camera preview frame and shows it as a row with a
 * number and a checkbox. Detection results come from static fields in MyFaceDetectionListener, and
 * the frame and its geometry come from static fields in MyCameraManager. insert must run after
 * onCreateView, because it uses the inflated view, textView and inflater. Checking a row adds its
 * crop to faces, and the accessors at the end report that selection to callers.
 */
package com.bravetro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class TabFaces extends Fragment {

	View view;
	Context context;
	/**
	 * Crops the user has checked, in the order they were checked. insert replaces this with an
	 * empty list, so checks made on earlier rows are dropped along with those rows.
	 */
	ArrayList<Bitmap> faces;
	TextView textView;
	LayoutInflater inflater;

	Typeface GoodDog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {         
    	
    	// Kept so insert can inflate one row per face later, after this method has returned.
    	this.inflater = inflater;
    	view = inflater.inflate(R.layout.faces_tab, container, false);
    	context = view.getContext();
    	textView = view.findViewById(R.id.textView);
    	GoodDog = Typeface.createFromAsset(context.getAssets(),"fonts/GoodDog.otf");
        textView.setTypeface(GoodDog);

        return view;
    }
    

	/**
	 * Rebuilds every face row from scratch. It shows a message instead when there are no detection
	 * results or when they are stale.
	 */
	public void insert() 
    {
    	LinearLayout facesHolder = view.findViewById(R.id.facesHolder);
    	facesHolder.removeAllViews(); // If called before, this removes all the views inside it
    	    	
    	faces = new ArrayList<Bitmap>();
    	if(MyFaceDetectionListener.faces == null)
    	{
    		textView.setText("No faces detected yet!");
    		textView.setVisibility(View.VISIBLE);
    	}
    	else if(MyFaceDetectionListener.faces.length == 0)
    	{
    		textView.setText("No faces detected yet!");
    		textView.setVisibility(View.VISIBLE);
    	}
    	else if(System.currentTimeMillis() - MyFaceDetectionListener.time > 2000) 
    	{
    		textView.setText("Face detection was too long ago!");
    		textView.setVisibility(View.VISIBLE);
		}
	   	else
    	{
	    	textView.setVisibility(View.GONE);
			
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        // BitmapFactory cannot decode raw NV21 bytes, so the preview is compressed to a JPEG
	        // at quality 90 and then decoded back.
	        YuvImage yuvImage = new YuvImage(MyCameraManager.data, ImageFormat.NV21, MyCameraManager.mPreviewWidth, MyCameraManager.mPreviewHeight, null);
	        yuvImage.compressToJpeg(new Rect(0, 0, MyCameraManager.mPreviewWidth, MyCameraManager.mPreviewHeight), 90, out);
	        byte[] imageBytes = out.toByteArray();
	        
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // RGB_565 uses two bytes per pixel, half of the default ARGB_8888.
	        options.inPreferredConfig = Bitmap.Config.RGB_565;
	        Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);    
	        
	        if(MyCameraManager.display_orientation != 0)
	        {
	      		// Rotate depending on display orientation
	    		Matrix matrix_r = new Matrix(); // Create a Matrix for manipulation
	    		matrix_r.postRotate(MyCameraManager.display_orientation); // Apply rotation
	    		image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix_r, true); // Rotate image using matrix
	 		}
	        
	        // Get the bounding rectangle for each detected face   
	        RectF[] rectangles = new RectF[MyFaceDetectionListener.faces.length];    
	        // Width of the widest mapped face, measured before clipping. Every row's image
	        // container gets this width so the rows line up.
	        int biggest_width = 0;
	        for (int i = 0; i < rectangles.length; i++) 
	        {   
	        	Camera.Face face = MyFaceDetectionListener.faces[i];
	            RectF rect_src = new RectF(face.rect);           
	            
	            // Map from camera face coordinates (-1000..1000) to image pixels
	            Matrix matrix = new Matrix(); 
	            matrix.setScale(1, 1);
	            if(MyCameraManager.display_orientation != 0)
	            	matrix.postRotate(MyCameraManager.display_orientation);           
	            // Camera coordinates are centred on zero, so rotation comes first, then scaling by
	            // size/2000 and a shift by half the size. For example, in a 640x480 image the rect
	            // (-500,-500,500,500) maps to left -500*0.32+320=160, right 480, top
	            // -500*0.24+240=120 and bottom 360.
	            matrix.postScale(image.getWidth() / 2000f, image.getHeight() / 2000f);
				matrix.postTranslate(image.getWidth() / 2f, image.getHeight() / 2f);
	            
	            RectF rect_dst = new RectF();
	            matrix.mapRect(rect_dst, rect_src);
	            
	            int width = (int)(rect_dst.right - rect_dst.left);
	            if(width > biggest_width)
	            	biggest_width = width;
	            
	            rectangles[i] = rect_dst;
	        }   
	        
	        for (int i = 0; i < rectangles.length; i++) 
	        { 	     
	        	Camera.Face face = MyFaceDetectionListener.faces[i];
	        	int id;
	        	// Camera.Face.id is -1 when the device gives no tracking id, so the array index is
	        	// shown instead.
	        	if(face.id == -1)
	        		id = i;
	        	else
	        		id = face.id;

	        	RectF rect = rectangles[i];
	        	// A face partly outside the frame is cropped to the part inside it.
	        	rect.intersect(0, 0, image.getWidth(), image.getHeight());
	            int width = (int)(rect.right - rect.left);
	            int height = (int)(rect.bottom - rect.top);
	            
	        	View row = inflater.inflate(R.layout.list_faces, null);
	        	
	        	RelativeLayout layout_image = row.findViewById(R.id.layout_image);
	        	ViewGroup.LayoutParams layoutParams = layout_image.getLayoutParams();
	        	layoutParams.width = biggest_width;
	        	layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	        	layout_image.setLayoutParams(layoutParams);
	
	        	ImageView imageView = row.findViewById(R.id.row_faces_image);
	        	final Bitmap local;
	        	// With the front camera and a rotated display, the crop is also turned 180
	        	// degrees. Otherwise it is cut straight from the image.
	        	if(MyCameraManager.front && MyCameraManager.display_orientation != 0)
	        	{
	        		Matrix matrix_r = new Matrix();
	        		matrix_r.postRotate(180);
	        		local = Bitmap.createBitmap(image, (int) rect.left, (int) rect.top, width, height, matrix_r, true);
	        	}
	        	else
	        	{
		        	local = Bitmap.createBitmap(image, (int) rect.left, (int) rect.top, width, height);
	 			}
	        	imageView.setImageBitmap(local);
	
	        	TextView textView_id = row.findViewById(R.id.id);
	        	textView_id.setText(id + "");
	            if(face.id == -1) // Color faces without a tracking id black
	        	{
	        		textView_id.setTextColor(Color.BLACK);
	        	}
	        	else
	        	{
	            	textView_id.setTextColor(ColorHelper.getPaintColor(id));  
	        	}
	            
	            CheckBox checkBox = row.findViewById(R.id.checkBox);
	            // The listener captures this row's crop and toggles it in faces, so each click
	            // adds or removes it.
	            checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						if(faces.contains(local))
							faces.remove(local);
						else
							faces.add(local);
					}
				});
	            
	            facesHolder.addView(row);
	        }
    	}  	
    }
	
   	/**
   	 * True when at least one crop from the rows built by the last insert is checked.
   	 */
   	public boolean isChecked()
   	{
   		return  faces.size() > 0;
   	}
   	
   	public boolean isMultiple()
   	{
   		return  faces.size() > 1;
   	}
   	
   	/**
   	 * Returns the earliest-checked crop that is still checked. Callers should test isChecked
   	 * first, because an empty list has no index 0.
   	 */
   	public Bitmap getFace()
   	{
   		return  faces.get(0);
   	}
   	
   	/**
   	 * Returns the list itself, so later clicks change what the caller holds until the next insert
   	 * replaces the field.
   	 */
   	public ArrayList<Bitmap> getFaces()
   	{
   		return faces;
   	}
   	
    @Override
    public void onPause() 
    {
        super.onPause();
    }

    @Override
    public void onResume() 
    {
        super.onResume();
    } 
}
