/*
 * Shows a generated QR image and lets the user name it, save it to a numbered list kept in shared
 * preferences, open its content in a browser, or send a tiled sheet of copies to a separate
 * printing app. The encoder screen passes the image path as an intent extra and stores the content
 * under a shared preferences key. onResume reads that key into mContent, which a save then
 * records. Printing runs in stages: a dialog picks columns and rows, a worker thread writes the
 * tiled PNG, and the main-thread handler hands the file to the print app only after a successful
 * write.
 */
package com.selvania.qrprint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint({ "WorldWriteableFiles", "WorldReadableFiles" })
public class PreviewQRcodeActivity extends Activity {
	private ImageButton mButtonSave, mButtonPrint, mButtonBrowser;
	private EditText mEditTextLabel;
	private TextView mTextViewLabelTitle, mTextViewContentTitle, mTextViewContent;
	private ImageView mImageViewPreviewQR;
	// Filled by getSdCardPath, which every path-building method calls just before it builds its
	// path.
	private String mSdCardPath = "";
	private String TAG = PreviewQRcodeActivity.class.getSimpleName();
	private String mLabel = "";
	// mQRimagePath is the encoder's image, handed in by intent; each save sets mQRFolderPath and
	// mQRimageFilePath to the folder and to the numbered copy.
	private String mQRimagePath = "", mQRFolderPath = "", mQRimageFilePath = "";
	// Current content, read from preferences in onResume and written out with each saved entry.
	private String mContent = "";
	// Fixed name, so each print request overwrites the previous sheet.
	private static final String PRINT_IMAGE_NAME = "/QRprintImage.png";
	// Written by the worker thread before it posts its message, and read by printImage on the main
	// thread after that message arrives.
	private String mPrintImagePath = "";
	private ProgressDialog mProgressdialog;
	// The worker sets this code only after the sheet is written; an unset what of 0 means the
	// write failed.
	private static final int PREPARE_PRINT_IMAGE_DONE = 1;
	private AdView mAdMobView;
	private LinearLayout mAdLinearLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.previewqrcode);
		String title = getString(R.string.app_name) + " - " + getString(R.string.preview_title);
		setTitle(title);
		findViews();
		setListeners();
		// This key must match the extra the encoder screen puts on its intent.
		mQRimagePath = this.getIntent().getStringExtra("QRcode image path");
		Bitmap bitmap = BitmapFactory.decodeFile(mQRimagePath);
		mImageViewPreviewQR.setImageBitmap(bitmap);
		Log.d(TAG, "QR code image path = " + mQRimagePath);
		mAdLinearLayout = (LinearLayout) findViewById(R.id.adviewInPreviewQRcode);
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
		// The label is set first because it may come from a selected saved entry; the page-title
		// callback started by setContentTextView writes only into an empty label, so it keeps that
		// value.
		setLabelEditText();
		setContentTextView();		
	}		

	private void findViews() {
		mButtonSave = (ImageButton) findViewById(R.id.imageButtonSave);
		mButtonPrint = (ImageButton) findViewById(R.id.imageButtonPrint);
		mButtonBrowser = (ImageButton) findViewById(R.id.imageButtonBrowser);
		mTextViewLabelTitle = (TextView) findViewById(R.id.textViewLabelTitle);
		mEditTextLabel = (EditText) findViewById(R.id.editTextLabel);
		mTextViewContentTitle = (TextView) findViewById(R.id.textViewContentTitle);
		mTextViewContent = (TextView) findViewById(R.id.textViewContent);
		mImageViewPreviewQR = (ImageView) findViewById(R.id.imageViewPreviewQRcode);
		mTextViewLabelTitle.setText(R.string.label_title);
		mTextViewContentTitle.setText(R.string.content_title);
	}

	private void setListeners() {
		mButtonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Saves, then opens the list screen whether or not the image write succeeded.
				saveQRcodeToImageFile();
				Intent intent = new Intent(PreviewQRcodeActivity.this, QRcodeManagerActivity.class);
				startActivity(intent);
			}
		});

		mButtonPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String packageName = "com.selvania.ezprint";
				PackageManager packageManager = getPackageManager();
				// A null launch intent means the print app isn't installed, so the else branch
				// opens its store page instead.
				Intent intent = packageManager.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					final Dialog dialog = new Dialog(PreviewQRcodeActivity.this);
					dialog.setContentView(R.layout.customdialog);
					dialog.setTitle(getString(R.string.multiqr_dialog_title));
		            final NumberPicker numberPickerX = (NumberPicker) dialog.findViewById(R.id.numberPickerX);
		            final NumberPicker numberPickerY = (NumberPicker) dialog.findViewById(R.id.numberPickerY);
		            // Each picker allows 1 to 4, with a default of 2 columns by 3 rows, a sheet of
		            // six codes.
		            numberPickerX.setMinValue(1);
		            numberPickerX.setMaxValue(4);
		            numberPickerY.setMinValue(1);
		            numberPickerY.setMaxValue(4);
		            numberPickerX.setValue(2);
		            numberPickerY.setValue(3);
		            Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		            buttonOK.setText(android.R.string.ok);
		            buttonOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int x = numberPickerX.getValue();
							int y = numberPickerY.getValue();
							// On an out-of-range pair the dialog stays open and its title shows
							// the error.
							if ( invalidXY(x, y) ) {
					            dialog.setTitle(getString(R.string.multiqr_dialog_invalidnumber));
							} else {
								dialog.dismiss();
								preparePrintImage(x, y);								
							}
						}
					});
		            dialog.show();
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					startActivity(intent);
				}
			}
		});

		mButtonBrowser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String urlString = mTextViewContent.getText().toString();
				Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(urlString) );
				startActivity(browserIntent);
			}
		});
	}
	
	private void preparePrintImage(final int x, final int y) {
		// msgHandler dismisses this dialog once the worker posts its message.
		mProgressdialog = ProgressDialog.show(PreviewQRcodeActivity.this, null, getString(R.string.processing));
		mProgressdialog.setIcon(R.drawable.ic_wait);
		// Decoding, tiling and writing run off the main thread, and the result comes back only
		// through msgHandler.
		Thread mThread = new Thread() {
			public void run() {
				Bitmap singleQR = BitmapFactory.decodeFile(mQRimagePath);
				int singleWidth = singleQR.getWidth();
				int singleHeight = singleQR.getHeight();
				// The sheet size is the single size times the counts: a 300x300 code with x=2 and
				// y=3 gives a 600x900 bitmap.
				int newWidth = singleWidth * x;
				int newHeight = singleHeight * y;
				Bitmap multipleQR = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(multipleQR);
				for (int i = 0; i < x; i++) {
					for (int j = 0; j < y; j++) {
						// Each copy goes to its grid cell; in the example, column 1, row 2 is
						// drawn at (300, 600).
						canvas.drawBitmap(singleQR, i * singleWidth, j * singleHeight, null);
					}
				}
				getSdCardPath();
				mPrintImagePath = mSdCardPath + PRINT_IMAGE_NAME;
				// A fresh Message has what 0, which the handler treats as not done.
				Message msg = new Message();  
				try {
					FileOutputStream out = new FileOutputStream(mPrintImagePath);
					multipleQR.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					msg.what = PREPARE_PRINT_IMAGE_DONE;  
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The message is sent after the write attempt. It is the done message only when the
				// write succeeded; otherwise the handler just dismisses the progress dialog.
				msgHandler.sendMessage(msg);
			}
		};
		mThread.start();
	}

	// Accepts only 1 to 4 on each axis, the same range the pickers allow.
	private boolean invalidXY(int x, int y) {
		return x<=0 || x>=5 || y<=0 || y>=5;
	}

	// Created while the activity is built on the main thread, so handleMessage runs there, where
	// dismissing the dialog and starting an activity are allowed.
	private Handler msgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Dismisses on every message, so a failed write doesn't leave the spinner showing.
			if ( mProgressdialog.isShowing() )
				mProgressdialog.dismiss();
			Log.d(TAG, "handleMessage(" + String.valueOf(msg.what) + ")" );
			switch ( msg.what ) {
			case PREPARE_PRINT_IMAGE_DONE:
				printImage();
				break;
			default:
				break;
			}
		}
	};
	
	private void printImage() {
		Intent sendIntent = new Intent();	
		// Points at the file the worker just wrote, as a file URI.
		String uriString = "file://" + mPrintImagePath;
		Uri imageUri = Uri.parse(uriString);
        // Targets one activity of the print app directly, so no chooser appears; the print
        // listener checks that the app is installed before this can run.
        sendIntent.setComponent(new ComponentName("com.selvania.ezprint", "com.selvania.ezprint.FileManagerActivity"));
		sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(sendIntent);
	}

	// Entries are numbered from 1. The new count is stored before the image is written, and put
	// back if the write fails. The label, content and file name are stored under keys that end in
	// that number.
	private void saveQRcodeToImageFile() {
		getSdCardPath();
		mQRFolderPath = mSdCardPath + "/QRPrintFolder/";
		File qrImageFolder = new File(mQRFolderPath);
        if (!qrImageFolder.exists()) {
        	qrImageFolder.mkdirs();
        }
		getLabel();
		// Example: a stored count of 4 gives entry 5, the file QR5.png, and keys ending in 5.
		int QRcount = getQRcodeCount() + 1;
		mQRimageFilePath = mQRFolderPath + "QR" + String.valueOf(QRcount) + ".png";
		setQRcodeCount(QRcount);
		setQRcodeLabel(QRcount, mLabel);
		setQRcodeContent(QRcount, mContent);
		setQRcodeImageFileName(QRcount, mQRimageFilePath);
		try {
			// Decodes the encoder's image again and writes a full-quality copy under the numbered
			// name.
			Bitmap bitmap = BitmapFactory.decodeFile(mQRimagePath);
			FileOutputStream out = new FileOutputStream(mQRimageFilePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			Log.d(TAG, "QR has saved to " + mQRimageFilePath);
		} catch (IOException e) {
			e.printStackTrace();
			// Only the count is rolled back; the label, content and file-name keys for this number
			// stay, and the next save overwrites them because it reuses the number.
			setQRcodeCount(QRcount - 1);
		}
	}

	// Sets mLabel from the typed text, or else from the current content cut to 30 characters plus
	// "...". A 40-character content gives its first 30 characters and "...", 33 in all; content of
	// 30 characters or fewer stays whole.
	private void getLabel() {
		String label = mEditTextLabel.getText().toString();
		if (label.length() > 0) {
			mLabel = label;
		} else {
			SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
			label = sharedPreferences.getString("Pref key of QRcode content string", "");
			if (label.length() > 30) {
				mLabel = label.substring(0,  30) + "...";
			} else {
				mLabel = label;
			}
		}
		Log.d(TAG, "label = " + mLabel);
	}

	private int getQRcodeCount() {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		// Highest entry number saved so far, 0 when nothing has been saved.
		int count = sharedPreferences.getInt("amount of QR code", 0);
        return count;
	}

	private void setQRcodeCount(int count) {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		spEditor.putInt("amount of QR code", count);
		spEditor.commit();
	}
	
	private void setQRcodeLabel(int n, String label) {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		spEditor.putString("label of QR code number " + String.valueOf(n), label);
		spEditor.commit();
	}
	
	private void setQRcodeContent(int n, String content) {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		// The per-entry key is the bare current-content key with the number appended directly, so
		// entry 5 is stored under the key ending in "string5".
		spEditor.putString("Pref key of QRcode content string" + String.valueOf(n), content);
		spEditor.commit();
	}
	
	private void setQRcodeImageFileName(int n, String  imageFileName) {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		spEditor.putString("image file name of QR code number " + String.valueOf(n), imageFileName );
		spEditor.commit();
	}
	
	// Fills the label from the entry whose index another screen stored, then resets the index to 0
	// so it applies to this resume only; 0 means nothing was selected.
	private void setLabelEditText() {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		int n = sharedPreferences.getInt("index of selected QR code", 0);
		if ( n > 0 ) {
			String label = sharedPreferences.getString("label of QR code number " + String.valueOf(n), "");
			mEditTextLabel.setText(label);
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("index of selected QR code", 0);
		editor.commit();
	}
	
	// Reads the current content into mContent, which saving uses, and shows the browser button and
	// starts the title lookup only for http or https content.
	private void setContentTextView() {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		mContent = sharedPreferences.getString("Pref key of QRcode content string", "");
		mTextViewContent.setText(mContent);
		if ( isALink(mContent) ) {
			mButtonBrowser.setVisibility(View.VISIBLE);
			setLabel(mContent);
		} else {
			mButtonBrowser.setVisibility(View.GONE);
		}
	}
	
	// Loads the link in a hidden WebView only to learn the page title; the title fills the label
	// only while it is empty, so a typed or restored label is kept.
	private void setLabel(String url) {
		Log.d(TAG, "setLabel: " + url);
		final WebView mWebView = (WebView) findViewById(R.id.invisibleWebview);
		mWebView.loadUrl(url);
		
		WebChromeClient mWebChromeClient = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if ( mEditTextLabel.getText().toString().isEmpty() && title.length() > 0 ) {
					Log.d(TAG, "title = " + title);
					mEditTextLabel.setText(title);
				}
			}
		};
		mWebView.setWebChromeClient(mWebChromeClient);
		
		WebViewClient mWebViewClient = new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mWebView.loadUrl(url);
				return true;
			}
		};
		mWebView.setWebViewClient(mWebViewClient);
	}	

	// A case-sensitive prefix test, so an uppercase scheme is not treated as a link.
	private boolean isALink(String string) {
		return string.startsWith("http://") || string.startsWith("https://");
	}

	private void getSdCardPath() {
		mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.d(TAG, "mSdCardPath = " + mSdCardPath);
	}

	// Adds a banner to the layout's ad container and requests an ad, with the emulator registered
	// as a test device; onPause, onResume and onDestroy forward to this view.
	private void AdMobBanner() {
		mAdLinearLayout = (LinearLayout) findViewById(R.id.adviewInPreviewQRcode);
		mAdMobView = new AdView(this);
		mAdMobView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		mAdMobView.setAdSize(AdSize.BANNER);
		mAdLinearLayout.addView(mAdMobView);
		AdRequest adRequest = (new AdRequest.Builder())
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		mAdMobView.loadAd(adRequest);
	}
	
}
