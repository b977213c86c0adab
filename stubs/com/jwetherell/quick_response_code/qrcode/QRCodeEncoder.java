/*
 * Stand-in for the QR encoder library that QRcodeEncodeActivity uses, which no registry serves: only the
 * members the app calls. The encoding itself is handed on to zxing core.
 */
package com.jwetherell.quick_response_code.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

public class QRCodeEncoder {
	private final String mContents;
	private final BarcodeFormat mFormat;
	private final int mDimension;

	/** Encodes data (of the given type, with no extra bundle used) in the named BarcodeFormat, dimension pixels square. */
	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		mContents = data;
		// type is ignored here, so data is encoded as given, whereas the library's encoder first
		// formats it by content type, such as phone or contact.
		mFormat = BarcodeFormat.valueOf(format);
		mDimension = dimension;
	}

	/** Returns the code as a black-on-white bitmap. */
	public Bitmap encodeAsBitmap() throws WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(mContents, mFormat, mDimension, mDimension,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
