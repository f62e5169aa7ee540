/*
 * Builds ServiziActivity and RetryConnection under Robolectric and drives them through their
 * shadows. Network state is set on the shadow ConnectivityManager, while WebView clients, menu
 * items and back presses are called directly. Each test checks what starts, what is shown and what
 * the WebView last loaded.
 */
package it.telrelio.mobile.servizionline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import it.app.library.core.network.ConnectionUtility;
import it.telrelio.mobile.servizionline.ServiziActivity.R;

/** The screens: offline start, retry screen, back to exit, the SPID menu item, page errors, page helpers. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Null stands for no active network at all.
	 */
	private static void setNetwork(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	private static void assertRetryScreenStarted(ServiziActivity activity) {
		Intent retry = shadowOf(activity).getNextStartedActivity();
		assertEquals(RetryConnection.class.getName(), retry.getComponent().getClassName());
		// The extra's key is the package name, a dot and the ERR_MSG_TO_RETRY_ACTIVITY string.
		assertEquals(activity.getString(R.string.PAGE_NOT_AVALAIBLE), retry.getStringExtra(
				activity.getPackageName() + "." + activity.getString(R.string.ERR_MSG_TO_RETRY_ACTIVITY)));
		// The main activity finishes instead of staying under the retry screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineStartOpensTheRetryScreen() {
		setNetwork(null);
		ServiziActivity activity = Robolectric.buildActivity(ServiziActivity.class).setup().get();
		assertRetryScreenStarted(activity);
	}

	@Test
	public void offlineErrorPageIsTheLocalPageShownAtOnce() {
		setNetwork(null);
		ServiziActivity activity = Robolectric.buildActivity(ServiziActivity.class).setup().get();
		activity.errorPageType = 0;
		long start = System.currentTimeMillis();
		activity.showErrorPage();
		// With errorPageType 0 and no network, the bundled asset page must load without waiting;
		// the 5 second bound catches any delay before it.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals("file:///android_asset/site/error_page.html",
				shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void retryButtonReopensThePortal() {
		ActivityController<ServiziActivity> main = Robolectric.buildActivity(ServiziActivity.class).setup();
		WebView webView = main.get().findViewById(R.id.webview);
		// Moving away from the portal makes the later reload visible in the last loaded URL.
		webView.loadUrl("http://localhost:8080/elsewhere");

		RetryConnection retry = Robolectric.buildActivity(RetryConnection.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(retry.getString(R.string.NET_NOT_AVALAIBLE), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets work queued on the main thread by the click run before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(retry.getString(R.string.ERRORE_SFONDO_FISSO),
				((TextView) retry.findViewById(R.id.tipoErroreSfondoRetry)).getText().toString());
		Button button = retry.findViewById(R.id.retryButton);
		assertEquals(retry.getString(R.string.valueRetryButton), button.getText().toString());

		button.performClick();
		// reloadOnResume is static, so the flag set from RetryConnection reaches the main activity
		// that was already built.
		assertTrue(ServiziActivity.reloadOnResume);
		assertEquals(ServiziActivity.class.getName(),
				shadowOf(retry).getNextStartedActivity().getComponent().getClassName());
		assertTrue(retry.isFinishing());

		// Resuming consumes the flag and loads appURL with a DEVICE_ID query again.
		main.pause().resume();
		assertFalse(ServiziActivity.reloadOnResume);
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(main.get().getString(R.string.appURL) + "?DEVICE_ID="));
	}

	@Test
	public void backTwiceClosesEitherActivity() {
		// Both activities follow the same double-press rule.
		Activity[] activities = {
				Robolectric.buildActivity(ServiziActivity.class).setup().get(),
				Robolectric.buildActivity(RetryConnection.class).setup().get() };
		for (Activity activity : activities) {
			activity.onBackPressed();
			// The first press only shows the doubleBackExit toast; the second, straight after it,
			// finishes the activity.
			assertEquals(activity.getString(R.string.doubleBackExit), ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
			activity.onBackPressed();
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void exitSpidMenuItemHidesTheBarAndReloadsThePortal() {
		ServiziActivity activity = Robolectric.buildActivity(ServiziActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		View toolbar = activity.findViewById(R.id.my_toolbar);
		// Taken before navigating away, so the menu item can be shown to return to the first URL.
		String appUrl = shadowOf(webView).getLastLoadedUrl();
		// The bar is made visible by hand, as a SPID link would do.
		toolbar.setVisibility(View.VISIBLE);
		webView.loadUrl("http://localhost:8080/spid");

		assertTrue(shadowOf(activity).clickMenuItem(R.id.exit_spid_context));
		assertEquals(View.GONE, toolbar.getVisibility());
		assertEquals(appUrl, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void hostNotFoundWhileLoadingOpensTheRetryScreen() {
		ServiziActivity activity = Robolectric.buildActivity(ServiziActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
				"net::ERR_NAME_NOT_RESOLVED", "http://localhost:8080/");
		assertRetryScreenStarted(activity);
		// A host lookup failure blanks the WebView with about:blank as well as opening the retry
		// screen.
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pageHelpersGrantGeolocationAndLogAlerts() {
		ServiziActivity activity = Robolectric.buildActivity(ServiziActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		boolean[] granted = new boolean[2];
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
			granted[0] = allow;
			granted[1] = retain;
		};
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8080", callback);
		assertTrue(granted[0]);
		// Location is granted for this request only and is not remembered for the origin.
		assertFalse(granted[1]);

		// Returning false leaves the alert to the WebView's default handling; the message is
		// logged under the ServiziActivity tag with the prefix alert message:.
		assertFalse(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://localhost:8080", "Sessione scaduta", null));
		assertTrue(ShadowLog.getLogsForTag("ServiziActivity").stream()
				.anyMatch(log -> log.msg.equals("alert message:Sessione scaduta")));
	}

	@Test
	public void networkCheckTellsNoneFromConnecting() {
		Context context = RuntimeEnvironment.getApplication();
		setNetwork(null);
		assertFalse(ConnectionUtility.getInstance().isInternetOn(context));
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		// A network that is still connecting already counts as on.
		assertTrue(ConnectionUtility.getInstance().isInternetOn(context));
	}
}
