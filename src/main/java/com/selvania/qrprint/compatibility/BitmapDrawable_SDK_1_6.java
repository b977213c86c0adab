/*
 * Creates a BitmapDrawable through its Resources-taking constructor, kept in its own class so a
 * caller can catch a VerifyError.
 */
package com.selvania.qrprint.compatibility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class BitmapDrawable_SDK_1_6 {
	public static BitmapDrawable getNewBitmapDrawable(Resources res, Bitmap bitmap) {
		return new BitmapDrawable(res, bitmap);
	}
}
