/*
 * Builds the splash activity Splas2 after storing a random Android id in the secure settings. It
 * checks that the splash finishes and starts ServiziActivity, then builds ServiziActivity from
 * that very intent. The single test reads the WebView's last loaded URL and its installed clients,
 * prints them, and checks that the URL carries the Android id as DEVICE_ID.
 */
package it.telrelio.mobile.servizionline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.SecureRandom;

import it.telrelio.mobile.servizionline.ServiziActivity.R;
import it.telrelio.mobile.servizionline.ServiziActivity.Splas2;

/**
 * Starts the app as the launcher would, under Robolectric (the app's host here), and prints
 * what the main screen shows. Also the test of the launch and main-screen jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Gives the device an Android id, as a real device has one, and starts the launcher activity. */
	static ServiziActivity launch() {
		// Sixteen lowercase hex digits; %x prints a negative long as its unsigned two's-complement
		// value, so -1 gives ffffffffffffffff and the width never goes past 16.
		String androidId = String.format("%016x", new SecureRandom().nextLong());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, androidId);
		Activity splash = Robolectric.buildActivity(Splas2.class).setup().get();
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertTrue("the splash finishes", splash.isFinishing());
		assertEquals(ServiziActivity.class.getName(), started.getComponent().getClassName());
		// Passing on the splash's own intent keeps any extras it set, and setup() runs create,
		// start and resume, so the portal URL is already loaded when this returns.
		return Robolectric.buildActivity(ServiziActivity.class, started).setup().get();
	}

	@Test
	public void launcherOpensThePortalWithTheDeviceId() {
		ServiziActivity activity = launch();
		WebView webView = activity.findViewById(R.id.webview);
		Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
		String loaded = shadowOf(webView).getLastLoadedUrl();
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		System.out.println("ServiziActivity loaded: " + loaded);
		System.out.println("Toolbar is the action bar: " + (activity.getActionBar() != null)
				+ ", visible: " + toolbar.isShown());

		// The id is read back from the settings, since launch() does not return the value it
		// stored.
		assertEquals(activity.getString(R.string.appURL) + "?DEVICE_ID=" + androidId, loaded);
		assertTrue(shadowOf(webView).getWebViewClient() instanceof ServiziWebViewClient);
		assertTrue(shadowOf(webView).getWebChromeClient() instanceof AppWebChromeClient);
		assertEquals("the toolbar carries the action bar's title", activity.getTitle(), toolbar.getTitle());
	}
}
