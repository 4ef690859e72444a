/*
 * Makes scaled bitmap copies via a Matrix passed to Bitmap.createBitmap with filtering: a fixed
 * half size, or a size derived from targets.
 */
package com.galletor.yikouguo.tools;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ScaleImage {
	 /**
     * 缩放图片
     */
    public static Bitmap scaleImage(Bitmap bitmap){
    	 int bmpWidth = bitmap.getWidth(); 
    	 int bmpHeight = bitmap.getHeight();
    	 float sc;
    		 // Fixed factor 0.5 on both axes: a 200x100 source becomes 100x50.
    		 sc=(float)1/2;
    		 Matrix matrix = new Matrix(); 
    		     matrix.postScale(sc, sc);
	    	return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true); 
    }
    
    /**
     * 缩放图片
     */
    public static Bitmap scaleImage(Bitmap bitmap,int e_w,int e_h){
    	Bitmap mBitmap=null;
    	if(bitmap!=null){
    	 int bmpWidth = bitmap.getWidth(); 
    	 int bmpHeight = bitmap.getHeight();
    	     // Targets a quarter of e_w and a seventh of e_h, truncated: e_w=1080, e_h=1920 give
    	     // about 270x274 whatever the source size; null input returns null.
    	     e_w=e_w/4;
    	     e_h=e_h/7;
	    	float sc_w = (float)e_w/bmpWidth; 
	    	float sc_h=(float) e_h/bmpHeight;
	    	Matrix matrix = new Matrix(); 
	    	matrix.postScale(sc_w, sc_h);
		    mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true); 
    	}
	    return mBitmap; 
    }
 }
