/*
 * Runs a camera preview and tries to decode a QR code from every preview frame until one succeeds.
 * The camera is opened in onResume and released in onPause, while the surface callbacks track
 * whether a display surface exists. onResume starts the preview itself only if mHasSurface says a
 * surface is already there; otherwise surfaceCreated starts it. onPreviewFrame is the only
 * consumer of frames: on the first success it detaches itself from the camera, writes the text to
 * the shared preferences and finishes.
 */
package com.selvania.qrprint;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code from the camera preview. The decoded text is stored under the unnumbered content
 * key, which QRcodeEncodeActivity shows on its next resume, and the screen closes.
 */
@SuppressWarnings("deprecation")
public class QRcodeDecodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private String TAG = QRcodeDecodeActivity.class.getSimpleName();
	private Camera mCamera;
	private Camera.Size mPreviewSize;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Kept across pause and resume because surfaceCreated does not fire again for a surface that
	 * outlived the pause, so onResume must restart the preview itself.
	 */
	private boolean mHasSurface = false;
	private QRCodeReader mQRCodeReader = new QRCodeReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.decode);
		mSurfaceHolder = ((SurfaceView) findViewById(R.id.surfaceViewPreview)).getHolder();
		mSurfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera = Camera.open();
		mPreviewSize = mCamera.getParameters().getPreviewSize();
		mCamera.setPreviewCallback(this);
		if (mHasSurface) {
			startPreview();
		}
	}

	@Override
	public void onPause() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Each preview frame's luminance plane is searched for a QR code; a frame without one is
	// skipped and the preview keeps delivering frames.
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only the first width*height bytes are read, as the luminance plane of the default NV21
		// preview format; for 640x480 that is 307200 of the 460800 bytes, so the preview size read
		// in onResume must match the frame.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width,
				mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false);
		try {
			Result result = mQRCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Detached first so that later frames can't decode and write again before finish takes
			// effect.
			camera.setPreviewCallback(null);
			Log.d(TAG, "decoded = " + result.getText());
			SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name",
					MODE_PRIVATE);
			SharedPreferences.Editor spEditor = sharedPreferences.edit();
			spEditor.putString("Pref key of QRcode content string", result.getText());
			spEditor.commit();
			finish();
		} catch (ReaderException e) {
			Log.d(TAG, "no QR code in this frame");
		} finally {
			mQRCodeReader.reset();
		}
	}
}
