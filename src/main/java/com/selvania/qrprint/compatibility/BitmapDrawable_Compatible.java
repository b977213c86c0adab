package com.selvania.qrprint.compatibility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Prefers the BitmapDrawable constructor that takes Resources. If the helper class fails
 * verification, it falls back to the bitmap-only constructor.
 */
public class BitmapDrawable_Compatible {
	// flag to use or not use API_v1.6 BitmapDrawable 
    private static boolean use_SDK_1_6 = true;	
    
    public static BitmapDrawable getNewBitmapDrawable(Resources res, Bitmap bitmap)    
    {
    	BitmapDrawable bmDrawable;

        if(use_SDK_1_6) {
        	try{
        		bmDrawable = BitmapDrawable_SDK_1_6.getNewBitmapDrawable(res, bitmap);
        	}
        	catch(VerifyError e)
        	{
        		// Resources-based constructor unavailable; fall back to the bitmap-only one
        		use_SDK_1_6 = false;
        		bmDrawable = new BitmapDrawable(bitmap);
        	}
        }
        else bmDrawable = new BitmapDrawable(bitmap);
        
    	return bmDrawable;
    }
}
