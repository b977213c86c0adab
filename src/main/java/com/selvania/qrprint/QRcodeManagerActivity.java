/*
 * Lists the QR codes stored in the app's private SharedPreferences and lets the user open, edit,
 * delete or share each one through a long-press context menu. Each code is kept as three string
 * entries whose keys end in a 1-based index, plus one count entry. prepareList reads these into
 * parallel arrays, and setAdapter builds the list rows from those arrays. Open and edit write the
 * chosen content into a shared key and then start another activity. Delete lowers the count,
 * removes the image file, shifts later entries down one slot and rebuilds the list. A banner ad is
 * attached in onCreate and is paused, resumed and destroyed along with the activity.
 */
package com.selvania.qrprint;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

@SuppressLint({ "WorldWriteableFiles", "WorldReadableFiles" })
public class QRcodeManagerActivity extends ListActivity {
	private static final String TAG = QRcodeManagerActivity.class.getSimpleName();

	// Absolute path of external storage, filled in by getSdCardPath during onCreate.
	private String mSdCardPath = "";
	// Parallel arrays: position i holds the item stored under index i+1.
	private String mListItemName[], mListItemExtInfo[];
	// mListCount also sizes the adapter's view array, so it must be set before an adapter is
	// built.
	private int mResIds[], mListCount;
	private ListView mListview;
	
	private LinearLayout mAdLinearLayout;          // layout for Google AdMob
	private AdView mAdMobView;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcodemanager);
    	String title = new StringBuilder()
    		.append(getString(R.string.app_name)).append(" - ")
    		.append(getString(R.string.manager_title)).toString();	
    	setTitle(title);
		
		mListview = getListView();        
		mListview.setOnCreateContextMenuListener(this);
    	getSdCardPath();
		// prepareList must run before setAdapter, because the adapter reads mListCount and the
		// arrays when it is constructed.
		prepareList();
		setAdapter();
		
		// Setup AdMob
		mAdLinearLayout = (LinearLayout) findViewById(R.id.adviewInQRcodeManager);
		AdMobBanner();
	}	
    @Override
    public void onPause() {
        if (mAdMobView != null) mAdMobView.pause();
        super.onPause();
    }    
    @Override
    public void onDestroy() {
        if (mAdMobView != null) mAdMobView.destroy();
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdMobView != null) mAdMobView.resume();
    }    	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 1 to 4 are the cases matched in onContextItemSelected.
		menu.setHeaderTitle(R.string.context_menu_title);
		menu.add(0,1,0, R.string.menu_open);
		menu.add(0,2,0, R.string.menu_edit);
		menu.add(0,3,0, R.string.menu_delete);
		menu.add(0,4,0, R.string.menu_share);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handle = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The adapter's id equals the row position, so adding 1 gives the 1-based stored index;
		// for example, the third row (id 2) maps to index 3.
		int index = (int)info.id + 1;
		
		switch(item.getItemId()) {
		case 1:	// Open			
			openQRcodeIndex(index);
			break;				
		case 2:	// Edit
			editQRcodeIndex(index);
			break;
		case 3:	// Delete
			deleteQRcodeIndex(index);		
			break;
		case 4:	// Share
			shareQRcodeIndex(index);
			break;
		// Returning false leaves any other menu item unhandled.
		default:
			handle = false;
		}
		return handle;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// This is the same position-to-index conversion used for the context menu.
		int index = (int)id + 1;
		openQRcodeIndex(index);
	}
	
	private void setAdapter() {
		// A new adapter is built on each call, so after a delete the list shows the re-read
		// arrays.
		mListview.setAdapter(new ListViewAdapter(mListItemName, mListItemExtInfo, mResIds));
		Log.d(TAG, "did run setAdapter");
	}
	
	// If the stored count is 0, all arrays are empty and the list shows no rows.
	private void prepareList() {
		mListCount = getQRcodeCount();
		mListItemName = new String[mListCount];
		mListItemExtInfo = new String[mListCount];
		mResIds = new int[mListCount];	
		
		// stored QR codes are numbered from 1
		for(int i=0; i< mListCount; i++) {
			mListItemName[i] = getQRLabelOfIndex(i+1);
			mListItemExtInfo[i] = getQRContentOfIndex(i+1);	
			// Every row uses the same icon.
			mResIds[i] = R.drawable.ic_qrcode;
		}
		
		Log.d(TAG, "List length = " + String.valueOf(mListItemName.length));
	}
	
	private void openQRcodeIndex(int index) {
		
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();		
		// Unlike the per-item keys, this key has no index suffix. commit writes synchronously
		// before the preview activity is started, and the image path travels as an intent extra.
		spEditor.putString("Pref key of QRcode content string", getQRContentOfIndex(index));
		spEditor.putInt("index of selected QR code", index);
		spEditor.commit();
		
		String imagePath = getQRImagePathOfIndex(index);
		
		Intent intent = new Intent(this, PreviewQRcodeActivity.class);
		intent.putExtra("QRcode image path", imagePath);
		startActivity(intent);
	}
	private void editQRcodeIndex(int index) {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();		
		// Only the content is written here; unlike open, the index key is not updated.
		spEditor.putString("Pref key of QRcode content string", getQRContentOfIndex(index));
		spEditor.commit();	
		
		Intent intent = new Intent(this, QRcodeEncodeActivity.class);
		startActivity(intent);
	}	
	private void deleteQRcodeIndex(int index) {
		// The count is clamped so it never drops below 0.
		int amount = getQRcodeCount() - 1;
		if(amount < 0) { amount = 0;} 
		setQRcodeCount(amount);
		
		// delete index
		deleteQRimageFileOfIndex(index);
		
		// re-order the rest of qrcode items after delete
		for(int i=index; i<=amount; i++) {
			// The image file was deleted first because this loop overwrites slot index's path.
			// Each slot i takes the values of slot i+1, up to the new count. For example, with 4
			// items and index 2 deleted, amount is 3, so slots 2 and 3 receive the entries of 3
			// and 4, while slot 4's keys stay in place beyond the count.
			setQRcodeLabel(i, getQRLabelOfIndex(i+1));
			setQRcodeContent(i, getQRContentOfIndex(i+1));
			setQRcodeImageFileName(i, getQRImagePathOfIndex(i+1));
		}
		// The arrays and adapter are rebuilt so that row positions match the new numbering.
		prepareList();
		setAdapter();
		
		Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show();
	}	
	private void shareQRcodeIndex(int index) {
		String imageFilePath = getQRImagePathOfIndex(index);
		File imageFile = new File(imageFilePath);
		
	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("image/png");
	    // Uri.fromFile builds a file URI from the stored path, sent with the image/png type
	    // through a chooser.
	    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
	    startActivity(Intent.createChooser(share, "Share Image"));		
	}	
	// Each getter reopens the same preferences file, appends the index as a decimal number and
	// returns "" when the key is missing.
	private String getQRLabelOfIndex(int index) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"QRPrint Share Preference Name", 
				MODE_PRIVATE);		
		return sharedPreferences.getString("label of QR code number " + String.valueOf(index), "");
	}	
	private String getQRContentOfIndex(int index) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"QRPrint Share Preference Name", 
				MODE_PRIVATE);		
		// The index is joined with no space; for example, index 12 gives a key ending in
		// "string12".
		return sharedPreferences.getString("Pref key of QRcode content string" + String.valueOf(index), "");
	}
	private String getQRImagePathOfIndex(int index) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"QRPrint Share Preference Name", 
				MODE_PRIVATE);		
		return sharedPreferences.getString("image file name of QR code number " + String.valueOf(index), "");	
	}
	// Each setter commits a single key, so the delete loop performs three commits per shifted
	// item.
	private void setQRcodeLabel(int index, String label) {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		
		spEditor.putString("label of QR code number " + String.valueOf(index), label);
		spEditor.commit();		
	}	
	private void setQRcodeContent(int index, String content) {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		
		spEditor.putString("Pref key of QRcode content string" + String.valueOf(index), content);
		spEditor.commit();
	}	
	private void setQRcodeImageFileName(int index, String imageFileName) {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		
		spEditor.putString("image file name of QR code number " + String.valueOf(index), imageFileName);
		spEditor.commit();		
	}		
	private void deleteQRimageFileOfIndex(int index) {
		File imageFile = new File(getQRImagePathOfIndex(index));	
		// The exists check skips the delete when there is no file at the path, and the result of
		// delete is ignored.
		if(imageFile.exists()) imageFile.delete();	
	}	
	private int getQRcodeCount() {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		// The count defaults to 0 when it was never stored.
		return sharedPreferences.getInt("amount of QR code", 0);		
	}
	private void setQRcodeCount(int amount) {
		SharedPreferences sharedPreferences = getSharedPreferences("QRPrint Share Preference Name", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		
		spEditor.putInt("amount of QR code", amount);
		spEditor.commit();
	}	
	
	private void getSdCardPath() {
		mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.i(TAG, "mSdCardPath = " + mSdCardPath);
	}	
    // All row views are built once, in the constructor, rather than recycled. The array is sized
    // from the outer mListCount at that moment, and each passed array must have at least that many
    // entries.
    private class ListViewAdapter extends BaseAdapter{
        View itemViews[] = new View[mListCount];
        
        public ListViewAdapter(String title[], String text[], int resIds[]){
            for(int index=0;index<mListCount; index++){
               itemViews[index] = makeItemView(title[index], text[index], resIds[index]);
            	Log.d(TAG, "itemView[" + String.valueOf(index) + "]: title=" + title[index] + ", text=" + text[index]);
            }
        }

        @Override
        public int getCount() {
            // This equals mListCount as it was when the adapter was constructed.
            return itemViews.length;
        }

        @Override
        public View getItem(int index) {
            return itemViews[index];
        }

        @Override
        public long getItemId(int index) {
            // The id equals the position, which the activity relies on when it adds 1.
            return index;
        }

        public View makeItemView(String strTitle, String strText, int resId) {
            LayoutInflater inflater = (LayoutInflater) QRcodeManagerActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The view is inflated with no parent and then placed into the list by getView.
            View itemView = inflater.inflate(R.layout.item, null);
            
            TextView title = (TextView) itemView.findViewById(R.id.itemTitle);
            title.setText(strTitle);

            TextView text = (TextView) itemView.findViewById(R.id.itemText);
            text.setText(strText);
            ImageView image = (ImageView) itemView.findViewById(R.id.itemImage);
            image.setImageResource(resId);
            
            return itemView;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView and parent are ignored, and the prebuilt view for the position is
			// returned.
			return itemViews[position];
		}
    };  
    
	private void AdMobBanner() {
        // Setup AdMob
		mAdLinearLayout = (LinearLayout) findViewById(R.id.adviewInQRcodeManager);
  
		// The banner is created in code and added to the container found above.
		mAdMobView = new AdView(this);
		mAdMobView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		mAdMobView.setAdSize(AdSize.BANNER);        
        
        // Add the AdView to the view hierarchy. The view will have no size
        // until the ad is loaded.
        mAdLinearLayout.addView(mAdMobView);
        
        // Initiate a generic request to load it with an ad.
        AdRequest adRequest = new AdRequest.Builder()
       			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        			.build();
        // The request registers the emulator as a test device.
        mAdMobView.loadAd(adRequest);	      
	}    
}
