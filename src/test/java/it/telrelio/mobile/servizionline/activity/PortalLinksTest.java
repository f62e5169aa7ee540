/*
 * Starts a local HTTP server on a free port and a ServiziActivity, then hands URLs straight to the
 * WebViewClient the activity installed. Each test checks what follows: started intents, toolbar
 * state, dialogs and what the server received. The server replies to every request with the bytes
 * in answer and records the body, Cookie header and request count on its own thread. waitUntil
 * bridges the two threads by running the main looper until the activity's background work is done.
 */
package it.telrelio.mobile.servizionline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import it.telrelio.mobile.servizionline.ServiziActivity.R;

/** The portal's links handed to the WebViewClient that ServiziActivity installed, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class PortalLinksTest {

	/** The files a user picks: the path "noname" gives no name from its provider. */
	public static class PickedFiles extends ContentProvider {
		static final String AUTHORITY = "it.telrelio.test.picked";
		static final byte[] CONTENT = "%PDF-ricevuta".getBytes(StandardCharsets.US_ASCII);

		@Override public boolean onCreate() { return true; }

		@Override public String getType(Uri uri) {
			// The noname path reports image/png, so the randomly named upload gets a .png
			// extension.
			return uri.getPath().endsWith("noname") ? "image/png" : "application/pdf";
		}

		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// A null cursor leaves the upload with no display name, which the last test expects to
			// be replaced by a random one.
			if (uri.getPath().endsWith("noname")) return null;
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			cursor.addRow(new Object[] {"ricevuta.pdf", CONTENT.length});
			return cursor;
		}

		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			try {
				// A new temp file is written on each open, because a ParcelFileDescriptor needs a
				// real file; it is opened read-only whatever mode is asked for.
				File file = File.createTempFile("picked", null);
				try (FileOutputStream out = new FileOutputStream(file)) { out.write(CONTENT); }
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException e) {
				// openFile may only throw FileNotFoundException, so other I/O failures are wrapped
				// in it.
				throw new java.io.FileNotFoundException(e.getMessage());
			}
		}

		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private HttpServer server;
	private String base;
	/**
	 * Reply body for every request, set by a test before its link reaches the server, since the
	 * handler reads its length. Volatile because the server thread reads it.
	 */
	private volatile byte[] answer;
	/**
	 * Written by the server thread and read by the test thread after waitUntil; each request
	 * overwrites the value left by the one before.
	 */
	private volatile byte[] received;
	private volatile String receivedCookie;
	/**
	 * Only ever compared with 0, to show that a declined upload sent nothing.
	 */
	private volatile int requests;

	private ServiziActivity activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void startServerAndApp() throws Exception {
		// FileProvider keeps the files folder of the first app it served; each test has its own
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// Port 0 lets the system pick a free port and backlog 0 takes the system default, so tests
		// never clash on a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received = exchange.getRequestBody().readAllBytes();
			receivedCookie = exchange.getRequestHeaders().getFirst("Cookie");
			requests++;
			// The status is always 200 with the given length, so errors reach the app only as body
			// content, as in pdfErrors and the UP codes.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Registered before the activity is built, so the picked content URIs resolve through
		// PickedFiles.
		Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
		activity = Robolectric.buildActivity(ServiziActivity.class).setup().get();
		webView = activity.findViewById(R.id.webview);
		client = shadowOf(webView).getWebViewClient();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Polls every 20 ms for up to 10 seconds. Each round first idles the main looper so callbacks
	 * posted by background work run, then tests the condition; on timeout it fails with an
	 * AssertionError.
	 */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}

	private String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Reads the file as the viewer app would: through the URI it was handed, with the read grant. */
	private String readAsViewer(Intent viewer) throws IOException {
		// The file must reach the viewer as a content URI with a read grant, not as a file path.
		assertEquals("content", viewer.getData().getScheme());
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = activity.getContentResolver().openInputStream(viewer.getData())) {
			return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	private static String closedPortUrl() throws IOException {
		// Binds a free port and closes it at once, so nothing listens there and a connection to it
		// is expected to be refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	@Test
	public void spidLinksShowAndHideTheBar() {
		Toolbar bar = activity.findViewById(R.id.my_toolbar);
		// A link with native=openSpid is loaded in the WebView as given and shows the bar titled
		// titleSPID; native=closeSpid hides it again.
		client.shouldOverrideUrlLoading(webView, base + "/login?native=openSpid");
		assertEquals(base + "/login?native=openSpid", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(activity.getString(R.string.titleSPID), bar.getTitle().toString());

		client.shouldOverrideUrlLoading(webView, base + "/done?native=closeSpid");
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void linksThatLeaveTheApp() {
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0612345678"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0612345678", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webView, "www.comune.example/orari?native=openbrowser"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.comune.example/orari", browser.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webView, "maps.example/?q=Roma&native=maps"));
		assertEquals("http://maps.example/?q=Roma&native=maps", shadowOf(activity).getNextStartedActivity().getDataString());

		// A portal link returns false, so the WebView loads it itself and no activity starts.
		assertFalse(client.shouldOverrideUrlLoading(webView, base + "/servizi"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pdfIsDownloadedWithTheCookieOpenedAndDeletedOnReturn() throws Exception {
		answer = "%PDF-1.4 bolletta".getBytes(StandardCharsets.US_ASCII);
		CookieManager.getInstance().setCookie(base, "JSESSIONID=s1");
		client.shouldOverrideUrlLoading(webView, base + "/doc?id=7&native=openpdf");
		// progressDialog going back to null marks the download as finished.
		waitUntil(() -> activity.progressDialog == null);

		assertEquals("JSESSIONID=s1", receivedCookie);
		IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
		// The viewer is started for a result with request code 1001; receiving that result below
		// deletes the saved copy.
		assertEquals(1001, viewer.requestCode);
		assertEquals("application/pdf", viewer.intent.getType());
		assertEquals("%PDF-1.4 bolletta", readAsViewer(viewer.intent));
		// The copy lives in the files folder under the last segment of the content URI.
		File saved = new File(activity.getFilesDir(), viewer.intent.getData().getLastPathSegment());
		assertTrue(saved.exists());

		shadowOf(activity).receiveResult(viewer.intent, Activity.RESULT_OK, null);
		assertFalse(saved.exists());

		// There is no native=openpdf here, yet the link is downloaded as a PDF named bolletta.pdf,
		// the text after the last slash in the query.
		client.shouldOverrideUrlLoading(webView, base + "/viewer?foo=archivio/bolletta.pdf");
		waitUntil(() -> activity.progressDialog == null);
		assertEquals("bolletta.pdf", shadowOf(activity).getNextStartedActivityForResult().intent.getData().getLastPathSegment());

		// The name in the query wins over the path: archivio.pdf?foo=rata.pdf is saved as
		// rata.pdf.
		client.shouldOverrideUrlLoading(webView, base + "/archivio.pdf?foo=rata.pdf");
		waitUntil(() -> activity.progressDialog == null);
		assertEquals("rata.pdf", shadowOf(activity).getNextStartedActivityForResult().intent.getData().getLastPathSegment());
	}

	@Test
	public void pdfErrors() throws Exception {
		// An HTML page in place of a PDF gives PDF_NOT_AVALAIBLE and must leave no file behind.
		answer = "<html>sessione scaduta</html>".getBytes(StandardCharsets.US_ASCII);
		client.shouldOverrideUrlLoading(webView, base + "/doc?native=openpdf");
		waitUntil(() -> activity.progressDialog == null);
		assertEquals(activity.getString(R.string.PDF_NOT_AVALAIBLE), latestDialogMessage());
		assertEquals(0, activity.getFilesDir().list().length);

		// A refused connection gives the more general PAGE_NOT_AVALAIBLE instead.
		client.shouldOverrideUrlLoading(webView, closedPortUrl() + "/doc?native=openpdf");
		waitUntil(() -> activity.progressDialog == null);
		assertEquals(activity.getString(R.string.PAGE_NOT_AVALAIBLE), latestDialogMessage());
	}

	@Test
	public void calendarIsDownloadedAndOpened() throws Exception {
		answer = "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".getBytes(StandardCharsets.US_ASCII);
		client.shouldOverrideUrlLoading(webView, base + "/scadenze?native=openics");
		// Waits for the viewer to start rather than for progressDialog; peek leaves the intent
		// queued for the get below.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

		IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1002, viewer.requestCode);
		assertEquals("text/calendar", viewer.intent.getType());
		// The calendar is saved under a fixed name, not one taken from the link, and its viewer
		// uses request code 1002.
		assertEquals("file_tmp_ics.ics", viewer.intent.getData().getLastPathSegment());
		assertEquals(new String(answer, StandardCharsets.US_ASCII), readAsViewer(viewer.intent));
	}

	@Test
	public void calendarServerUnreachable() throws Exception {
		client.shouldOverrideUrlLoading(webView, closedPortUrl() + "/scadenze?native=openics");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.PAGE_NOT_AVALAIBLE), latestDialogMessage());
	}

	/** Follows an upload link, picks the file and answers the confirm dialog. */
	private void upload(String pickedPath, int button) throws InterruptedException {
		// callerUrl is the page the WebView loads after the upload's answer, in every case the
		// tests try.
		client.shouldOverrideUrlLoading(webView, base + "/upload?native=upload&numeroDocumento=42&cfPiva=X&callerUrl="
				+ base + "/pratiche");
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The file chooser uses request code 1000, and the result sent below carries the picked
		// content URI as its data.
		assertEquals(1000, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://" + PickedFiles.AUTHORITY + "/" + pickedPath)));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msgInviaDocumento), shadowOf(confirm).getMessage().toString());
		confirm.getButton(button).performClick();
		waitUntil(() -> activity.progressDialog == null);
	}

	@Test
	public void uploadSendsTheFileAndReturnsToTheCaller() throws Exception {
		answer = "UP00".getBytes(StandardCharsets.US_ASCII);
		CookieManager.getInstance().setCookie(base, "JSESSIONID=s2");
		upload("ricevuta", AlertDialog.BUTTON_POSITIVE);

		// The body is multipart: each field is a part whose value follows a blank line, and the
		// file part carries the provider's display name and type.
		String body = new String(received, StandardCharsets.US_ASCII);
		assertEquals("JSESSIONID=s2", receivedCookie);
		assertTrue(body.contains("name=\"numeroDocumento\"\r\n\r\n42\r\n"));
		assertTrue(body.contains("filename=\"ricevuta.pdf\"\r\nContent-Type: application/pdf\r\n\r\n%PDF-ricevuta\r\n"));
		assertEquals(activity.getString(R.string.UPLOAD_RETURN_OK), latestDialogMessage());
		assertEquals(base + "/pratiche", shadowOf(webView).getLastLoadedUrl());
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("JSESSIONID=s2")));

		// a provider's stream may report no bytes available before it is read
		shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse("content://" + PickedFiles.AUTHORITY + "/stream"),
				new ByteArrayInputStream(PickedFiles.CONTENT) { @Override public int available() { return 0; } });
		// Same provider row as before, but the content now comes from the registered stream.
		upload("stream", AlertDialog.BUTTON_POSITIVE);
		// The whole content must be sent even though available() reported 0.
		assertTrue(new String(received, StandardCharsets.US_ASCII).contains("\r\n\r\n%PDF-ricevuta\r\n"));
	}

	@Test
	public void uploadAnswersShowTheirOwnMessages() throws Exception {
		// UP01 to UP04 each have their own message; any other answer, here KO, falls back to
		// uploadReturnErrorCLient1.
		String[][] cases = {
				{"UP01", activity.getString(R.string.UPLOAD_RETURN_ERR_MULTIPART)},
				{"UP02", activity.getString(R.string.UPLOAD_RETURN_ERR_MAX_SIZE)},
				{"UP03", activity.getString(R.string.UPLOAD_RETURN_ERR_FORMAT)},
				{"UP04", activity.getString(R.string.UPLOAD_RETURN_ERR_GENERIC)},
				{"KO", activity.getString(R.string.uploadReturnErrorCLient1)} };
		for (String[] c : cases) {
			answer = c[0].getBytes(StandardCharsets.US_ASCII);
			upload("ricevuta", AlertDialog.BUTTON_POSITIVE);
			assertEquals(c[0], c[1], latestDialogMessage());
			// Every answer, success or error, returns the WebView to callerUrl.
			assertEquals(base + "/pratiche", shadowOf(webView).getLastLoadedUrl());
		}

		// Moving base points both the upload and callerUrl at a closed port. The failed connection
		// shows the same message as KO and still returns to callerUrl.
		base = closedPortUrl();
		upload("ricevuta", AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.uploadReturnErrorCLient1), latestDialogMessage());
		assertEquals(base + "/pratiche", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void uploadNoSendsNothingAndUnnamedFileGetsARandomName() throws Exception {
		upload("ricevuta", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, requests);

		answer = "UP00".getBytes(StandardCharsets.US_ASCII);
		upload("noname", AlertDialog.BUTTON_POSITIVE);
		String body = new String(received, StandardCharsets.US_ASCII);
		// With no display name, the file name is made of the characters 0-9 and a-v, with its
		// extension taken from the type image/png.
		assertTrue(body, body.matches("(?s).*filename=\"[0-9a-v]+\\.png\"\r\nContent-Type: image/png.*"));
	}
}
