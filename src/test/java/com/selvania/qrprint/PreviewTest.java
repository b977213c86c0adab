/*
 * Checks the preview screen that the encode button opens: what it shows, how it fills the label,
 * how saving numbers entries, and how printing either tiles the image or sends the user to the
 * print app's store page. encodeAndPreview and external are shared with the other tests, which use
 * them to create entries and to build the storage paths the activities write.
 */
package com.selvania.qrprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The preview screen, reached from the encode button. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	/** Encodes text on the encode screen and opens the preview it starts. */
	static PreviewQRcodeActivity encodeAndPreview(String text) {
		// The preview intent that the encode button starts carries the image path, so the preview
		// is built from that intent as the app would build it.
		QRcodeEncodeActivity encode = Robolectric.setupActivity(QRcodeEncodeActivity.class);
		((EditText) encode.findViewById(R.id.editTextContent)).setText(text);
		encode.findViewById(R.id.imageButtonEncode).performClick();
		Intent preview = shadowOf(encode).getNextStartedActivity();
		return Robolectric.buildActivity(PreviewQRcodeActivity.class, preview).setup().get();
	}

	static String external(String name) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + name;
	}

	@Test
	public void previewShowsImageContentAndFillsAnEmptyLabelWithThePageTitle() {
		String url = "https://example.com/page";
		PreviewQRcodeActivity activity = encodeAndPreview(url);
		assertNotNull(((ImageView) activity.findViewById(R.id.imageViewPreviewQRcode)).getDrawable());
		assertEquals(url, ((TextView) activity.findViewById(R.id.textViewContent)).getText().toString());
		// The browser button shows for URL content; for plain text it is gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonBrowser).getVisibility());
		assertTrue(((LinearLayout) activity.findViewById(R.id.adviewInPreviewQRcode)).getChildAt(0) instanceof AdView);

		WebView webView = (WebView) activity.findViewById(R.id.invisibleWebview);
		// The URL is loaded in the hidden WebView, whose reported title becomes the label.
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		EditText label = (EditText) activity.findViewById(R.id.editTextLabel);
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Example Page");
		assertEquals("Example Page", label.getText().toString());
		// A later title does not overwrite a label that is no longer empty.
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Other Title");
		assertEquals("Example Page", label.getText().toString());

		activity.findViewById(R.id.imageButtonBrowser).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(url), view.getData());
	}

	@Test
	public void saveStoresANumberedEntryWithACutLabelAndOpensTheManager() {
		// This content is 45 characters and offers no web title, so the label becomes its first 30
		// characters plus "...".
		String content = "0123456789012345678901234567890123456789 text";
		PreviewQRcodeActivity activity = encodeAndPreview(content);
		assertEquals(View.GONE, activity.findViewById(R.id.imageButtonBrowser).getVisibility());
		activity.findViewById(R.id.imageButtonSave).performClick();

		SharedPreferences preferences = EncodeTest.preferences(activity);
		// The first save sets the count to 1 and suffixes every key and the file name with 1.
		assertEquals(1, preferences.getInt("amount of QR code", 0));
		assertEquals("012345678901234567890123456789...", preferences.getString("label of QR code number 1", null));
		assertEquals(content, preferences.getString("Pref key of QRcode content string1", null));
		String saved = external("/QRPrintFolder/QR1.png");
		assertEquals(saved, preferences.getString("image file name of QR code number 1", null));
		// The saved copy has the same pixels as the encoded QRimage.png.
		assertTrue(BitmapFactory.decodeFile(saved).sameAs(BitmapFactory.decodeFile(external("/QRimage.png"))));
		assertEquals(QRcodeManagerActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void printTilesTheImageForThePrintAppOrOpensItsStorePage() throws Exception {
		PreviewQRcodeActivity activity = encodeAndPreview("print me");
		activity.findViewById(R.id.imageButtonPrint).performClick();
		// With the print app not installed, printing opens its store page instead.
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.selvania.ezprint"), market.getData());

		ComponentName printApp = new ComponentName("com.selvania.ezprint", "com.selvania.ezprint.FileManagerActivity");
		// Registering the app's activity with a launcher filter makes the package manager report
		// it as installed, so the second print shows the tiling dialog.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(printApp);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(printApp, launcher);

		activity.findViewById(R.id.imageButtonPrint).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog starts at 2 columns and 3 rows.
		assertEquals(2, ((NumberPicker) dialog.findViewById(R.id.numberPickerX)).getValue());
		assertEquals(3, ((NumberPicker) dialog.findViewById(R.id.numberPickerY)).getValue());
		dialog.findViewById(R.id.buttonOK).performClick();

		Intent send = null;
		// Waits up to 200 rounds of 20 ms (about 4 s), idling the main looper each round so that
		// work posted to it runs, until an activity is started; if none is, send stays null and
		// the next line fails.
		for (int i = 0; i < 200 && send == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			send = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(printApp, send.getComponent());
		assertEquals("image/*", send.getType());
		String printed = external("/QRprintImage.png");
		assertEquals(Uri.parse("file://" + printed), send.getParcelableExtra(Intent.EXTRA_STREAM));
		Bitmap single = BitmapFactory.decodeFile(external("/QRimage.png"));
		Bitmap grid = BitmapFactory.decodeFile(printed);
		// The tiled image is the single code repeated 2 across and 3 down, so a 300-pixel code
		// gives a 600 by 900 image.
		assertEquals(2 * single.getWidth(), grid.getWidth());
		assertEquals(3 * single.getHeight(), grid.getHeight());
	}
}
