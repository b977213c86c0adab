/*
 * Turns typed text into a QR code image and hands it to the preview screen. onCreate sizes the
 * code to 7/8 of the display's shorter side. The encode button stores the text under the shared
 * content key, renders it through QRCodeEncoder, writes a PNG to external storage and starts
 * PreviewQRcodeActivity with that path. onResume reads the same key back into the text field, so
 * content stored by other screens appears here on return.
 */
package com.selvania.qrprint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.jwetherell.quick_response_code.qrcode.QRCodeEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint({ "WorldWriteableFiles", "WorldReadableFiles" })
public class QRcodeEncodeActivity extends Activity {
	private ImageButton mButtonScan, mButtonEncode, mButtonBrowser;
	private EditText mEditTextContent;
	// Side length passed to the encoder, fixed when the activity is created.
	private int mSmallerDimension;
	private String mSdCardPath = "";
	private String TAG = QRcodeEncodeActivity.class.getSimpleName();
	private String mQRimagePath;
	private QRCodeEncoder mQRCodeEncoder = null;
	private String mContentString = "";
	private String mContents;
	private AdView mAdMobView;
	private LinearLayout mAdLinearLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encode);
		String title = getString(R.string.app_name) + " - " + getString(R.string.encode_title);
		setTitle(title);

		// calculate dimension of QR code through system display size
		WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		mSmallerDimension = width < height ? width : height;
		// Example: a 1080x1920 display gives 1080, then 1080*7/8 = 945 pixels, using integer
		// division.
		mSmallerDimension = mSmallerDimension * 7 / 8;

		findViews();
		setListeners();
		mAdLinearLayout = (LinearLayout) findViewById(R.id.adViewInEncode);
		AdMobBanner();
	}

	@Override
	public void onPause() {
		if (mAdMobView != null) {
			mAdMobView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mAdMobView != null) {
			mAdMobView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdMobView != null) {
			mAdMobView.resume();
		}
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name",
				MODE_PRIVATE);
		// Runs each time the screen returns, so the stored content replaces whatever the field
		// held, including unsubmitted edits.
		mContentString = sharedPreferences.getString("Pref key of QRcode content string", "");
		mEditTextContent.setText(mContentString);
		Log.d(TAG, "content = " + mContentString);
		if (isALink(mContentString)) {
			mButtonBrowser.setVisibility(View.VISIBLE);
		} else {
			mButtonBrowser.setVisibility(View.GONE);
		}
	}

	private boolean isALink(String string) {
		return string.startsWith("http://") || string.startsWith("https://");
	}

	private void findViews() {
		mButtonScan = (ImageButton) findViewById(R.id.imageButtonScan);
		mEditTextContent = (EditText) findViewById(R.id.editTextContent);
		mButtonEncode = (ImageButton) findViewById(R.id.imageButtonEncode);
		mButtonBrowser = (ImageButton) findViewById(R.id.imageButtonBrowser);
	}

	private void setListeners() {
		mButtonScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(QRcodeEncodeActivity.this, QRcodeDecodeActivity.class);
				startActivity(intent);
			}
		});

		mButtonEncode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mContents = mEditTextContent.getText().toString();
				// Empty text does nothing: no image, no stored content, no navigation.
				if (mContents.length() != 0) {
					getSdCardPath();
					// The same fixed file every time, so a new code replaces the previous image.
					mQRimagePath = mSdCardPath + "/QRimage.png";
					mQRCodeEncoder = new QRCodeEncoder(mContents, null, "TEXT_TYPE", BarcodeFormat.QR_CODE
							.toString(), mSmallerDimension);
					SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name",
							MODE_PRIVATE);
					SharedPreferences.Editor spEditor = sharedPreferences.edit();
					// Stored before encoding so the preview's onResume finds the content, since
					// the preview receives only the image path.
					spEditor.putString("Pref key of QRcode content string", mContents);
					spEditor.commit();
					try {
						Bitmap bitmap = mQRCodeEncoder.encodeAsBitmap();
						FileOutputStream out = new FileOutputStream(mQRimagePath);
						// PNG is lossless, so the quality argument does not change the output.
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.close();
						// The preview starts only after the file is written; on either exception
						// the user stays on this screen.
						Intent intent = new Intent(QRcodeEncodeActivity.this, PreviewQRcodeActivity.class);
						intent.putExtra("QRcode image path", mQRimagePath);
						startActivity(intent);
					} catch (WriterException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		mButtonBrowser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Uses the field's current text, which may differ from the content onResume
				// loaded.
				String urlString = mEditTextContent.getText().toString();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
				startActivity(browserIntent);
			}
		});

	}

	private void getSdCardPath() {
		mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.d(TAG, "mSdCardPath = " + mSdCardPath);
	}

	// Same banner setup as the preview screen, placed in this layout's ad container; the lifecycle
	// methods above pause, resume and destroy it.
	private void AdMobBanner() {
		mAdLinearLayout = (LinearLayout) findViewById(R.id.adViewInEncode);
		mAdMobView = new AdView(this);
		mAdMobView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		mAdMobView.setAdSize(AdSize.BANNER);
		mAdLinearLayout.addView(mAdMobView);
		AdRequest adRequest = (new AdRequest.Builder())
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		mAdMobView.loadAd(adRequest);
	}

}
