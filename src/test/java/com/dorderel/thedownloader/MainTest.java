/*
 * Drives Main end to end under Robolectric against a local TestServer. Each test opens Main
 * through Host and feeds links through the add-links dialog and ShareReceiver. It then polls the
 * shared DescargaContainer list until the downloads reach the expected states. Finally it checks
 * the bytes on disk, the rendered rows, the server's recorded request headers, toasts, dialogs and
 * started intents. The helpers below read that same list and fake menu selections, row taps and
 * dialog clicks, so each test is a sequence of user actions followed by assertions.
 */
package com.dorderel.thedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.services.FasterDownloadsService;
import com.dorderel.thedownloader.specific.Multipurpose;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** Main's menu ids. */
	static final int CANCEL_ALL = 0, RESUME_ALL = 1, STOP_ALL = 2, CLEAN_COMPLETED = 3, SIMUL = 5, ADD = 6, BROWSE = 7, VIDEO_PLAYER = 8;

	/**
	 * Created in setUp and stopped in tearDown, so each test gets its own port and its own
	 * requests list, and indexes such as requests.get(0) count only that test's calls.
	 */
	TestServer server;
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<Main> controller;
	Main main;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		controller = Host.open(new Intent(app, Main.class));
		main = controller.get();
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server without waiting for exchanges still in flight.
		server.http.stop(0);
	}

	/**
	 * Reads DescargaContainer's list anew on each call, so polling lambdas see rows added after
	 * the lambda was built.
	 */
	Descarga row(int i) {
		return DescargaContainer.getDescargas(app).get(i);
	}

	int rows() {
		return DescargaContainer.getDescargas(app).size();
	}

	void waitFor(BooleanSupplier condition) {
		// Asserts the result Host.waitFor returns for a 30000 ms limit, so a condition still false
		// by then fails the test.
		assertTrue(Host.waitFor(condition, 30000));
	}

	byte[] file(int i) throws Exception {
		return Files.readAllBytes(row(i).getFile().toPath());
	}

	Intent started() {
		// Pops the next activity intent recorded by Robolectric's shadow application, or returns
		// null when none is left, so each call consumes one intent.
		return shadowOf(app).getNextStartedActivity();
	}

	void menu(int id) {
		// Calls onOptionsItemSelected directly with a RoboMenuItem wrapped for ActionBarSherlock,
		// with no inflated menu; id is one of the constants above.
		main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
	}

	/** Taps the row and chooses an item of its option list. */
	void option(int position, int which) {
		((ListView) main.findViewById(R.id.list)).performItemClick(null, position, 0);
		// Reads the latest alert dialog right after the click, so the tap must open the option
		// list synchronously; which is an index into that list's items.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void ok(AlertDialog d) {
		// The positive button commits the text typed into the auth, rename and address dialogs.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true, 0);
	}

	/** Types the text into Main's add-links dialog; ShareReceiver hands the links on to Main. */
	void addLinks(String text) {
		menu(ADD);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.links)).setText(text);
		d.findViewById(R.id.btnSave).performClick();
		// The Save click starts ShareReceiver; building that recorded intent runs it, and it
		// starts Main when it finds links.
		Robolectric.buildActivity(ShareReceiver.class, started()).setup();
		Intent toMain = started();
		// Null when ShareReceiver found no links, as with "nothing to download": only a toast
		// appears and Main gets no new intent.
		if (toMain != null) {
			// Delivers the links to the running Main as a new intent instead of creating a second
			// instance.
			controller.newIntent(toMain);
		}
	}

	@Test
	public void linksDownloadWithinTheChosenLimitAndAreKept() throws Exception {
		View popup = main.findViewById(R.id.linearPopup);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("The Downloader", main.getSupportActionBar().getTitle());
		// Setting the seek bar to 1 and saving caps simultaneous downloads at one, which the most
		// counter checks below.
		menu(SIMUL);
		Dialog simul = ShadowDialog.getLatestDialog();
		((SeekBar) simul.findViewById(R.id.seek)).setProgress(1);
		simul.findViewById(R.id.btnSave).performClick();

		addLinks("nothing to download");
		assertEquals("No links found", ShadowToast.getTextOfLatestToast());
		// Links may be split by newlines or spaces and mixed with other words; the three slow URLs
		// serve 70000, 5000 and 33000 bytes at 40 ms per 4096-byte chunk, so overlapping downloads
		// would be visible.
		addLinks("get " + server.url("slowa", 70000) + "\n" + server.url("slowb", 5000) + " " + server.url("slowc", 33000));
		// One-element array so the lambda can keep the highest number of rows seen connecting or
		// downloading at the same poll.
		int[] most = { 0 };
		waitFor(() -> {
			int running = 0;
			for (int i = 0; i < rows(); i++) {
				running += row(i).getEstado() == Constants.STATE_CONNECTING || row(i).getEstado() == Constants.STATE_DOWNLOADING ? 1 : 0;
			}
			most[0] = Math.max(most[0], running);
			return rows() == 3 && Host.allEnded();
		});
		// Only poll moments are sampled, so this proves no two rows were active at any poll, not
		// between polls.
		assertEquals(1, most[0]);
		int[] sizes = { 70000, 5000, 33000 };
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(TestServer.bytes(sizes[i]), file(i));
			shown[i] = Host.row(main, i);
		}
		// The row text begins with the file name, the state and the leading digits of the size.
		assertTrue(shown[0], shown[0].startsWith("slowa, Complete, 70"));
		// The popup shown while the list is empty is hidden once rows exist.
		assertEquals(View.GONE, popup.getVisibility());

		// Destroying and reopening Main checks that the rows persist: each row's text must match
		// what was shown before.
		controller.pause().stop().destroy();
		main = Host.open(new Intent(app, Main.class)).get();
		for (int i = 0; i < 3; i++) {
			assertEquals(shown[i], Host.row(main, i));
		}
	}

	@Test
	public void stoppedDownloadsResumeAndFailuresEndInError() throws Exception {
		addLinks(server.url("slow", 300000) + " " + server.url("slowplain", 300000) + " " + server.url("missing", 9)
				+ " http://127.0.0.1:1/refused");
		// Both slow rows are mid-transfer once row 1 passes 50000 bytes and the title shows a
		// speed ending in KB/s.
		waitFor(() -> row(1).getDownloaded() > 50000 && main.getSupportActionBar().getTitle().toString().endsWith("KB/s"));
		// Item 2 stops a running row; row 0's partial file must stay shorter than the full 300000
		// bytes.
		option(0, 2);
		option(1, 2);
		assertEquals(Constants.STATE_STOPPED, row(0).getEstado());
		assertTrue(row(0).getFile().length() < 300000);
		waitFor(() -> row(2).getEstado() == Constants.STATE_DOWNLOAD_ERROR && row(3).getEstado() == Constants.STATE_DOWNLOAD_ERROR);
		assertTrue(Host.row(main, 2).contains("HTTP 404"));

		// Row 1's server answers a resume with the whole payload from byte 0, yet its file must
		// equal exactly 300000 bytes, so that answer must not be appended to the partial data.
		menu(RESUME_ALL);
		waitFor(() -> row(0).isComplete() && row(1).isComplete());
		// Only the last recorded request is checked, and only for the bytes= prefix of its Range
		// header.
		assertTrue(server.requests.get(server.requests.size() - 1).getFirst("Range").startsWith("bytes="));
		assertArrayEquals(TestServer.bytes(300000), file(0));
		assertArrayEquals(TestServer.bytes(300000), file(1));
	}

	@Test
	public void menuActionsChangeTheList() throws Exception {
		addLinks(server.url("a", 20000) + " " + server.url("b", 20000));
		waitFor(() -> rows() == 2 && Host.allEnded());
		addLinks(server.url("slow", 400000));
		// The 400000-byte slow file is still running when STOP_ALL arrives, so it ends stopped
		// while rows 0 and 1 stay complete.
		waitFor(() -> row(2).getEstado() == Constants.STATE_DOWNLOADING);
		menu(STOP_ALL);
		assertEquals(Constants.STATE_STOPPED, row(2).getEstado());
		File a = row(0).getFile(), slow = row(2).getFile();
		// Cleaning completed rows leaves only the stopped row and keeps the completed files on
		// disk.
		menu(CLEAN_COMPLETED);
		assertEquals(1, rows());
		assertTrue(a.exists());
		// Cancelling all removes the stopped row and deletes its partial file, and the service
		// adapter's list must be empty as well.
		menu(CANCEL_ALL);
		assertEquals(0, rows());
		assertFalse(slow.exists());
		assertEquals(0, FasterDownloadsService.getAdapter(app).getDescargas().size());
		// Pausing and resuming must not bring cancelled rows back.
		controller.pause().resume();
		assertEquals(0, rows());
	}

	@Test
	public void optionsOfCompletedRows() throws Exception {
		// The shadow lets the test count notifications: one per completed download, and none once
		// both rows are removed.
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		addLinks(server.url("a", 30000) + " " + server.url("b", 30000));
		waitFor(() -> rows() == 2 && Host.allEnded());
		assertEquals(2, notifications.getAllNotifications().size());
		menu(VIDEO_PLAYER);
		// No activity is registered for the intent the video-player item sends, so Main shows the
		// toast.
		assertEquals("No store app found", ShadowToast.getTextOfLatestToast());
		option(0, 0);
		// With no viewer registered, item 0 fails with a toast naming the file a.
		assertEquals("No app can open a", ShadowToast.getTextOfLatestToast());
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(row(0).getFile()), null);
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "viewer";
		viewer.activityInfo.name = "Viewer";
		// Registers a resolver for exactly this intent, ACTION_VIEW on the file URI with no type,
		// so opening the row now starts an activity with that URI.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
		option(0, 0);
		assertEquals(Uri.fromFile(row(0).getFile()), started().getData());

		int requests = server.requests.size();
		// Item 3 downloads row 0 again from the start: exactly one new request, with no Range
		// header, ending with the same bytes.
		option(0, 3);
		waitFor(() -> row(0).isComplete() && server.requests.size() == requests + 1);
		assertNull(server.requests.get(requests).getFirst("Range"));
		assertArrayEquals(TestServer.bytes(30000), file(0));
		// Item 4 also makes exactly one new request for row 1.
		option(1, 4);
		waitFor(() -> row(1).isComplete() && server.requests.size() == requests + 2);

		File a = row(0).getFile(), b = row(1).getFile();
		// Item 1 removes row 1 but keeps its file; row 0 is still index 0, and item 2 removes it
		// and deletes its file.
		option(1, 1);
		option(0, 2);
		assertEquals(0, rows());
		assertEquals(0, notifications.getAllNotifications().size());
		assertTrue(b.exists());
		assertFalse(a.exists());
	}

	@Test
	public void authIsSentOnTheNextStart() {
		addLinks(server.url("auth", 1000));
		// The first request has no credentials, gets 401, and the row ends in error.
		waitFor(() -> rows() == 1 && row(0).getEstado() == Constants.STATE_DOWNLOAD_ERROR);
		// Item 5 opens a dialog whose view is a LinearLayout of two EditTexts, user then password;
		// item 1 afterwards restarts the row.
		option(0, 5);
		LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
		((EditText) fields.getChildAt(0)).setText("user");
		((EditText) fields.getChildAt(1)).setText("pass");
		ok(dialog());
		option(0, 1);
		waitFor(() -> row(0).isComplete());
		// Index 1 is the request made after the credentials were saved, and it must carry the
		// Basic value the server accepts.
		assertEquals("Basic dXNlcjpwYXNz", server.requests.get(1).getFirst("Authorization"));
	}

	@Test
	public void browserDownloadIsConfiguredOnceTheServiceIsBound() throws Exception {
		// The search intent is consumed here, so the next started() returns the one from BROWSE.
		main.findViewById(R.id.btnSearch).performClick();
		assertEquals("http://www.google.com", started().getDataString());
		menu(BROWSE);
		Multipurpose browser = Robolectric.buildActivity(Multipurpose.class, started()).setup().get();
		assertEquals("http://www.google.com", shadowOf(browser.web).getLastLoadedUrl());
		String url = server.url("get", 4000);
		CookieManager.getInstance().setCookie(url, "s=1");
		// Fires the WebView download listener with a user agent, a content disposition naming
		// f.bin, a MIME type and a length of 4000; Multipurpose answers by starting Main.
		shadowOf(browser.web).getDownloadListener().onDownloadStart(url, "Agent", "attachment; filename=\"f.bin\"", "application/octet-stream", 4000);
		Intent toMain = started();

		// Main is destroyed first, so the intent reaches a new instance whose service binding is
		// also new; the name dialog is read from that instance.
		controller.pause().stop().destroy();
		main = Host.open(toMain).get();
		((EditText) shadowOf(dialog()).getView()).setText("named.bin");
		// The typed name replaces f.bin as the saved file name.
		ok(dialog());
		waitFor(() -> rows() == 1 && row(0).isComplete());
		assertEquals("named.bin", row(0).getFile().getName());
		assertArrayEquals(TestServer.bytes(4000), file(0));
		// The browser's user agent, the cookie set for the URL and the loaded page as Referer must
		// all arrive on the first request.
		assertEquals("Agent", server.requests.get(0).getFirst("User-Agent"));
		assertEquals("s=1", server.requests.get(0).getFirst("Cookie"));
		assertEquals("http://www.google.com", server.requests.get(0).getFirst("Referer"));
	}

	@Test
	public void jdownloaderAddressOpensRemoteServerAndIsOfferedAgain() {
		// The address must only be a well-formed URL; the test checks the URL handed to
		// RemoteServer's WebView, not what the server returns.
		String url = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
		main.findViewById(R.id.jd).performClick();
		((EditText) shadowOf(dialog()).getView()).setText(url);
		ok(dialog());
		RemoteServer remote = Robolectric.buildActivity(RemoteServer.class, started()).setup().get();
		assertEquals(url, shadowOf(remote.web).getLastLoadedUrl());

		// Reopening the dialog prefills the last address; saving it empty starts no activity.
		main.findViewById(R.id.jd).performClick();
		EditText address = (EditText) shadowOf(dialog()).getView();
		assertEquals(url, address.getText().toString());
		address.setText("");
		ok(dialog());
		assertNull(started());
	}
}
