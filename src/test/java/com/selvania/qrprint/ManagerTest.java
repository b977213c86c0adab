/*
 * Builds real entries through the encode and preview screens, then checks the manager's list, its
 * tap action and its context menu. select fakes a context menu choice on one row; the item ids the
 * tests use are 1 open, 2 edit, 3 delete and 4 share. List positions count from 0 while stored
 * entries and image files count from 1, so position 1 is entry 2 and QR2.png.
 */
package com.selvania.qrprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.selvania.qrprint.compatibility.BitmapDrawable_Compatible;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The manager screen, reached by saving entries on the preview screen. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
	/** Saves each label's entry (content "content of " + label) and opens the manager the last save starts. */
	private static QRcodeManagerActivity save(String... labels) {
		// Every save starts the manager, but only the last intent is kept; since each save adds to
		// the shared preferences, the manager built from it lists all entries.
		Intent manager = null;
		for (String label : labels) {
			PreviewQRcodeActivity preview = PreviewTest.encodeAndPreview("content of " + label);
			((EditText) preview.findViewById(R.id.editTextLabel)).setText(label);
			preview.findViewById(R.id.imageButtonSave).performClick();
			manager = shadowOf(preview).getNextStartedActivity();
		}
		return Robolectric.buildActivity(QRcodeManagerActivity.class, manager).setup().get();
	}

	private static void select(QRcodeManagerActivity activity, int itemId, final int row) {
		// The menu info reports row as both position and id, as a long press on that row would; no
		// target view is given.
		activity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		});
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsOneRowPerSavedEntry() {
		// Before any save, the list is empty.
		assertEquals(0, Robolectric.setupActivity(QRcodeManagerActivity.class).getListView().getAdapter().getCount());
		QRcodeManagerActivity activity = save("A", "B");
		ListView list = activity.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("B", text(row, R.id.itemTitle));
		assertEquals("content of B", text(row, R.id.itemText));
		// Each row shows the fixed ic_qrcode icon rather than its own code image.
		assertEquals(R.drawable.ic_qrcode, shadowOf(((ImageView) row.findViewById(R.id.itemImage)).getDrawable()).getCreatedFromResId());
		assertTrue(((LinearLayout) activity.findViewById(R.id.adviewInQRcodeManager)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void tapOrOpenShowsTheEntryInThePreviewWithItsLabel() {
		QRcodeManagerActivity activity = save("A", "B");
		ListView list = activity.getListView();
		// A tap and the open menu item (id 1) on the same row must open the same image.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent tapped = shadowOf(activity).getNextStartedActivity();
		select(activity, 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreviewTest.external("/QRPrintFolder/QR2.png"), opened.getStringExtra("QRcode image path"));
		assertEquals(tapped.getStringExtra("QRcode image path"), opened.getStringExtra("QRcode image path"));

		// A preview opened from a saved entry shows the stored label and content.
		PreviewQRcodeActivity preview = Robolectric.buildActivity(PreviewQRcodeActivity.class, opened).setup().get();
		assertEquals("B", ((EditText) preview.findViewById(R.id.editTextLabel)).getText().toString());
		assertEquals("content of B", ((TextView) preview.findViewById(R.id.textViewContent)).getText().toString());
	}

	@Test
	public void editOpensTheEncodeScreenWithTheEntrysContent() {
		QRcodeManagerActivity activity = save("A", "B");
		// Edit (id 2) on row 0 opens the encode screen filled with entry 1's content.
		select(activity, 2, 0);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		QRcodeEncodeActivity encode = Robolectric.buildActivity(QRcodeEncodeActivity.class, edit).setup().get();
		assertEquals("content of A", ((EditText) encode.findViewById(R.id.editTextContent)).getText().toString());
	}

	@Test
	public void deleteRemovesTheImageAndShiftsLaterEntriesDown() {
		QRcodeManagerActivity activity = save("A", "B", "C");
		File second = new File(PreviewTest.external("/QRPrintFolder/QR2.png"));
		assertTrue(second.exists());
		// Deleting position 1 removes entry 2: its image file goes, the count drops from 3 to 2,
		// and entry 3's label, content and image path move to number 2. The path still names
		// QR3.png, so entries are renumbered in the preferences only, and entry 1 is untouched.
		select(activity, 3, 1);

		assertFalse(second.exists());
		SharedPreferences preferences = EncodeTest.preferences(activity);
		assertEquals(2, preferences.getInt("amount of QR code", 0));
		assertEquals("C", preferences.getString("label of QR code number 2", null));
		assertEquals("content of C", preferences.getString("Pref key of QRcode content string2", null));
		assertEquals(PreviewTest.external("/QRPrintFolder/QR3.png"), preferences.getString("image file name of QR code number 2", null));
		assertEquals("A", preferences.getString("label of QR code number 1", null));
		ListView list = activity.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("C", text(list.getAdapter().getView(1, null, list), R.id.itemTitle));
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheEntryImageThroughAChooser() {
		QRcodeManagerActivity activity = save("A");
		select(activity, 4, 0);
		// Share (id 4) wraps an ACTION_SEND of the entry's PNG file URI in a chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertEquals(Uri.fromFile(new File(PreviewTest.external("/QRPrintFolder/QR1.png"))),
				share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void compatibleBitmapDrawableUsesTheGivenResources() {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// Under xhdpi (320 dpi), a 160-dpi bitmap is scaled by 320/160, so its 10-pixel width
		// reports as 20; a drawable built without these resources would target the default 160 dpi
		// and report 10.
		bitmap.setDensity(160);
		BitmapDrawable drawable = BitmapDrawable_Compatible.getNewBitmapDrawable(resources, bitmap);
		assertSame(bitmap, drawable.getBitmap());
		assertEquals(20, drawable.getIntrinsicWidth());
	}
}
