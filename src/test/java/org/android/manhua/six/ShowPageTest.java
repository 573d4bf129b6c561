/*
 * Tests ShowPage under Robolectric against a local HttpServer, which the app reaches through the
 * http.proxyHost and http.proxyPort properties. open points the private SAVEPATH at a temporary
 * folder before setup, then waits for loading the way ShowPageLauncher does. The server records
 * each request path in requests and answers 404 for paths in missing, so tests can count fetches
 * and force failures. Image sizes encode chapter and page, letting shownImage tell which page is
 * on screen.
 */
package org.android.manhua.six;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.android.manhua.six.ShowPageLauncher.shownImage;
import static org.android.manhua.six.ShowPageLauncher.waitForPage;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowPageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	/**
	 * The server's handler thread writes these while the test thread reads them, hence the
	 * synchronized wrappers.
	 */
	private final List<String> requests = Collections
			.synchronizedList(new ArrayList<String>());
	private final Set<String> missing = Collections
			.synchronizedSet(new HashSet<String>());

	/**
	 * The comic server, reached as a proxy: page P of chapter C is an image
	 * 20 + P wide and 10 + C high, in the format its name asks for.
	 */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back from getAddress for the proxy
		// property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			// Groups are chapter then page: /six/2/1.gif gives a 21x12 GIF. Other paths, and those
			// in missing, get 404 with no body (-1).
			Matcher m = Pattern.compile("/six/(\\d+)/(\\d+)\\.(jpg|gif)")
					.matcher(path);
			if (!m.matches() || missing.contains(path)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			BufferedImage image = new BufferedImage(
					20 + Integer.parseInt(m.group(2)),
					10 + Integer.parseInt(m.group(1)),
					BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// ImageIO picks its writer by the format name, jpg or gif, so the bytes match the
			// extension asked for.
			ImageIO.write(image, m.group(3), bytes);
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		server.start();
		// HttpURLConnection reads these properties, so the app's plain-http requests reach this
		// server whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort",
				String.valueOf(server.getAddress().getPort()));
		// Storage starts mounted so pages are cached; unmountedSdCardIsToldOnFirstPageOnly changes
		// it mid-test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Cleared so a stopped server's proxy does not affect later tests in the same JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private ShowPage open(Integer chapter) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				ShowPage.class);
		if (chapter != null)
			intent.putExtra("SHOW_PAGE", chapter.intValue());
		ActivityController<ShowPage> controller = Robolectric.buildActivity(
				ShowPage.class, intent);
		// Set on the instance before setup() runs onCreate, so even the first load writes under
		// the temporary folder; with the trailing slash the cache file lands at 0/0_1.html inside
		// it.
		Field savePath = ShowPage.class.getDeclaredField("SAVEPATH");
		savePath.setAccessible(true);
		savePath.set(controller.get(), folder.getRoot() + "/");
		ShowPage page = controller.setup().get();
		waitForPage(page);
		return page;
	}

	private static void tap(ShowPage page, int id) throws Exception {
		page.findViewById(id).performClick();
		waitForPage(page);
	}

	private static String indicator(ShowPage page) {
		return ((TextView) page.findViewById(R.id.pageShow)).getText()
				.toString();
	}

	@Test
	public void opensFirstPageOfChapterZeroByDefault() throws Exception {
		ShowPage page = open(null);
		// Chapter 0 has six pages and is served from /six/1, so page 1 is 20+1 wide and 10+1 high.
		assertEquals("1/6", indicator(page));
		assertEquals("21x11", shownImage(page));
		assertEquals(List.of("/six/1/1.jpg"), requests);
		assertEquals(0, page.findViewById(R.id.myScroll).getScrollY());
	}

	@Test
	public void chapterTwoPagesAreFetchedAsGif() throws Exception {
		// Chapter index 1 is server chapter 2 and fetched as .gif, hence 21x12.
		ShowPage page = open(1);
		assertEquals("1/4", indicator(page));
		assertEquals("21x12", shownImage(page));
		assertEquals(List.of("/six/2/1.gif"), requests);
	}

	@Test
	public void turnsPagesWithinTheChapter() throws Exception {
		ShowPage page = open(null);
		tap(page, R.id.NextView);
		assertEquals("2/6", indicator(page));
		assertEquals("22x11", shownImage(page));
		assertEquals(List.of("/six/1/1.jpg", "/six/1/2.jpg"), requests);
		tap(page, R.id.prevView);
		assertEquals("1/6", indicator(page));
		assertEquals("21x11", shownImage(page));
		// Going back to page 1 and pressing prev there cost no request: page 1 comes from the
		// cache, and prev on the first page changes nothing.
		tap(page, R.id.prevView);
		assertEquals("1/6", indicator(page));
		assertEquals("21x11", shownImage(page));
		assertEquals(2, requests.size());
	}

	@Test
	public void nextOnLastPageOpensEndDialog() throws Exception {
		// Chapter index 49 has two pages; next on page 2 opens the end dialog instead of fetching
		// a page 3.
		ShowPage page = open(49);
		tap(page, R.id.NextView);
		assertEquals("2/2", indicator(page));
		tap(page, R.id.NextView);
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(end.isShowing());
		assertEquals(page.getString(R.string.about_title), shadowOf(end)
				.getTitle().toString());
		assertEquals(2, requests.size());
		// The negative button only closes the dialog and keeps page 2; the positive button, tried
		// below, finishes the activity.
		end.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(end.isShowing());
		assertFalse(page.isFinishing());
		assertEquals("2/2", indicator(page));

		// next on the last page opens the end dialog again.
		tap(page, R.id.NextView);
		end = ShadowAlertDialog.getLatestAlertDialog();
		end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void fetchedPageIsCachedAndReadWithoutRequest() throws Exception {
		open(null);
		// The cache file for chapter 0, page 1 is 0/0_1.html; the check pins its format: a 0 byte,
		// then the first two bytes of the served JPEG.
		byte[] saved = Files.readAllBytes(new File(folder.getRoot(),
				"0/0_1.html").toPath());
		assertArrayEquals(new byte[] { 0, (byte) 0xFF, (byte) 0xD8 },
				new byte[] { saved[0], saved[1], saved[2] });
		// Cleared so the second open proves the page came from the cache alone.
		requests.clear();
		ShowPage again = open(null);
		assertEquals("21x11", shownImage(again));
		assertTrue(requests.isEmpty());
	}

	@Test
	public void failedFetchSavesNothingAndIsTriedAgain() throws Exception {
		// A 404 shows no image and writes no cache file, so the next open fetches again, making
		// two requests in all.
		missing.add("/six/1/1.jpg");
		ShowPage page = open(null);
		assertEquals("none", shownImage(page));
		assertFalse(new File(folder.getRoot(), "0/0_1.html").exists());
		missing.clear();
		page = open(null);
		assertEquals("21x11", shownImage(page));
		assertEquals(2, requests.size());
	}

	/**
	 * Gathers shown alert dialogs titled request_title, the title networkCheck gives its error
	 * dialog; getShownDialogs also keeps dismissed ones, so the count never drops.
	 */
	private static List<AlertDialog> networkDialogs(Context context) {
		List<AlertDialog> shown = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog
					&& context.getString(R.string.request_title).equals(
							String.valueOf(shadowOf((AlertDialog) dialog)
									.getTitle())))
				shown.add((AlertDialog) dialog);
		return shown;
	}

	@Test
	public void uncachedPageWithoutNetworkShowsErrorDialog() throws Exception {
		ShowPage page = open(null);
		// Page 1 loads under the default connected network, so no error dialog yet.
		assertTrue(networkDialogs(page).isEmpty());
		ConnectivityManager manager = (ConnectivityManager) page
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A DISCONNECTED Wi-Fi info makes isConnected false, the case in which networkCheck shows
		// its dialog.
		shadowOf(manager).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.DISCONNECTED));
		// Page 2 is not cached, so the check fires. After it is dismissed, prev returns to cached
		// page 1 and the count stays at one.
		tap(page, R.id.NextView);
		assertEquals(1, networkDialogs(page).size());
		AlertDialog error = networkDialogs(page).get(0);
		assertTrue(error.isShowing());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(error.isShowing());
		tap(page, R.id.prevView);
		assertEquals(1, networkDialogs(page).size());
	}

	@Test
	public void unmountedSdCardIsToldOnFirstPageOnly() throws Exception {
		open(null);
		// Mounted storage gives no toast. Once unmounted, the first page shows sd_not_mount, and
		// next adds no second toast.
		assertEquals(0, ShadowToast.shownToastCount());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ShowPage page = open(null);
		assertEquals(page.getString(R.string.sd_not_mount),
				ShadowToast.getTextOfLatestToast());
		tap(page, R.id.NextView);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void urlListRowsHoldEachChaptersPageStringsInOrder()
			throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		int chapters = 0;
		// Chapters are counted as page<N> string resources and pages as page<N>_url<M>; row c must
		// then hold page(c+1)_url1 onward in order, e.g. url_list[0][0] is page1_url1.
		for (Field field : R.string.class.getFields())
			if (field.getName().matches("page\\d+"))
				chapters++;
		assertEquals(chapters, ListPage.url_list.length);
		for (int c = 0; c < chapters; c++) {
			int pages = 0;
			for (Field field : R.string.class.getFields())
				if (field.getName().matches("page" + (c + 1) + "_url\\d+"))
					pages++;
			assertEquals(pages, ListPage.url_list[c].length);
			for (int p = 0; p < pages; p++)
				assertEquals("page" + (c + 1) + "_url" + (p + 1), context
						.getResources().getResourceEntryName(
								ListPage.url_list[c][p]));
		}
	}
}
