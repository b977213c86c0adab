/*
 * Drives the encode screen through Robolectric. Typing text and pressing encode must write a
 * decodable PNG, store the text and open the preview. Scanning feeds the decode screen synthetic
 * camera frames, and the result must appear on the encode screen once it resumes. The decode
 * helper reads images back with zxing, and preferences opens the same preference file the
 * activities use.
 */
package com.selvania.qrprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The encode screen: encode, scan, and open a link. */
@RunWith(RobolectricTestRunner.class)
public class EncodeTest {
	/**
	 * Copies the bitmap's ARGB pixels row by row into an array for RGBLuminanceSource; if no code
	 * is found, the reader throws and fails the calling test.
	 */
	static String decode(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("QRPrint Share Preference Name", 0);
	}

	@Test
	public void encodeWritesTheImageStoresTheTextAndOpensThePreview() throws Exception {
		QRcodeEncodeActivity activity = Robolectric.setupActivity(QRcodeEncodeActivity.class);
		EditText content = (EditText) activity.findViewById(R.id.editTextContent);

		content.setText("");
		activity.findViewById(R.id.imageButtonEncode).performClick();
		// Empty content starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		content.setText("Hello QR ünïcode");
		activity.findViewById(R.id.imageButtonEncode).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreviewQRcodeActivity.class.getName(), started.getComponent().getClassName());
		String path = started.getStringExtra("QRcode image path");
		assertEquals(PreviewTest.external("/QRimage.png"), path);
		// Round-trips non-ASCII letters, which relies on the UTF-8 character set hint the encoder
		// sets.
		assertEquals("Hello QR ünïcode", decode(BitmapFactory.decodeFile(path)));
		assertEquals("Hello QR ünïcode", preferences(activity).getString("Pref key of QRcode content string", null));
	}

	@Test
	public void scannedLinkShowsOnTheEncodeScreenAndOpensInTheBrowser() throws Exception {
		ActivityController<QRcodeEncodeActivity> encode = Robolectric.buildActivity(QRcodeEncodeActivity.class).setup();
		View browser = encode.get().findViewById(R.id.imageButtonBrowser);
		assertEquals(View.GONE, browser.getVisibility());

		encode.get().findViewById(R.id.imageButtonScan).performClick();
		Intent scan = shadowOf(encode.get()).getNextStartedActivity();
		assertEquals(QRcodeDecodeActivity.class.getName(), scan.getComponent().getClassName());
		// Pausing and stopping the encode screen mimics leaving it for the scanner, so that
		// restart().resume() later runs its onResume again.
		encode.pause().stop();
		QRcodeDecodeActivity decode = Robolectric.buildActivity(QRcodeDecodeActivity.class, scan).setup().get();
		// The scanner keeps its camera in a private field, read by reflection to reach
		// Robolectric's shadow camera.
		Camera camera = ReflectionHelpers.getField(decode, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		// An NV21 frame holds width*height luminance bytes plus half as many chroma bytes; for
		// example, 640x480 gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// A uniform grey frame holds no code, so the scanner must stay open.
		Arrays.fill(frame, (byte) 200);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(decode.isFinishing());

		String url = "https://example.com/qr";
		// The code is drawn as a size.height square into the top-left of the luminance plane, with
		// black modules as 0 and the rest left at 200; indexing rows by size.width keeps each row
		// in place when the preview is at least as wide as it is tall.
		BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size.height, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.height; x++) {
				frame[y * size.width + x] = matrix.get(x, y) ? 0 : (byte) 200;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(decode.isFinishing());
		assertEquals(url, preferences(decode).getString("Pref key of QRcode content string", null));

		encode.restart().resume();
		assertEquals(url, ((EditText) encode.get().findViewById(R.id.editTextContent)).getText().toString());
		assertEquals(View.VISIBLE, browser.getVisibility());
		browser.performClick();
		Intent view = shadowOf(encode.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(url), view.getData());
	}
}
