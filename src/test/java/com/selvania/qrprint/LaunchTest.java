/*
 * Resolves the launcher activity from the manifest through the package manager, builds it with the
 * launch intent, and checks that it is the encode screen with its title and an ad view in its
 * banner container.
 */
package com.selvania.qrprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: starts the manifest's launcher activity as Android does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	@SuppressWarnings("unchecked")
	public void launcherOpensTheEncodeScreenWithItsAdBanner() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A null intent here would mean the manifest declares no launcher activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The intent gives only a class name, so the class is loaded and cast unchecked to an
		// Activity class.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		assertEquals(QRcodeEncodeActivity.class, activity.getClass());
		assertEquals("QRPrint - Encode", activity.getTitle().toString());
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.adViewInEncode);
		assertTrue(ad.getChildAt(0) instanceof AdView);
	}
}
