package com.solvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ADDisplayTest {
	private static final String AD_PAGE = AdServer.HOST + AdServer.AD_PATH;

	/**
	 * Added from request threads and read by the test thread, so the list must be concurrent.
	 */
	private final List<Thread> iconFetchers = new CopyOnWriteArrayList<>();
	private AdServer server;
	private ProxySelector proxies;
	private ADDisplay display;

	@Before
	public void setUp() throws Exception {
		server = AdServer.startAsProxy();
		proxies = ProxySelector.getDefault();
		// every request asks the proxy selector on its own thread: note who fetches the icon
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (uri.getPath().endsWith("/xx.png")) {
					iconFetchers.add(Thread.currentThread());
				}
				// Delegating to the saved selector leaves the routing of every request as it was.
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				proxies.connectFailed(uri, sa, e);
			}
		});
		Activity banner = Robolectric.buildActivity(Activity.class).setup().get();
		// Opened as the library opens it: through the intent that SHOW_KUAD starts.
		new CMD(banner).cmd("cmd://|SHOW_KUAD|" + AD_PAGE);
		Intent intent = shadowOf(banner).getNextStartedActivity();
		display = Robolectric.buildActivity(ADDisplay.class, intent).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// let this test's icon fetch pick this test's server before the next test starts its own
		long deadline = System.currentTimeMillis() + 10000;
		while (iconFetchers.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		// Restored only after the wait, so a late icon fetch still passes the recording selector.
		ProxySelector.setDefault(proxies);
		server.stop();
	}

	@Test
	public void loadsThePathAndShowsTheServersIconAtOneAndAHalf() {
		assertEquals(AD_PAGE, shadowOf(display.web).getLastLoadedUrl());
		// the icon is fetched off the main thread: wait for it
		KuBannerTest.idleUntil(() -> display.close.getDrawable() != null);
		Bitmap icon = ((BitmapDrawable) display.close.getDrawable()).getBitmap();
		// The size after the scale of one and a half that the test's name gives.
		assertEquals(30, icon.getWidth());
		assertEquals(30, icon.getHeight());
		// One hit means the icon was fetched exactly once.
		assertEquals(1, server.hits("/kuAD_V2/ios/Data/xx.png"));
		// A fetch on the main thread would throw NetworkOnMainThreadException on a device.
		assertNotSame(Looper.getMainLooper().getThread(), iconFetchers.get(0));
	}

	@Test
	public void closeButtonFinishes() {
		assertFalse(display.isFinishing());
		display.close.performClick();
		assertTrue(display.isFinishing());
	}

	@Test
	public void backKeyGoesBackInHistoryThenFinishes() {
		// the history a real WebView keeps after a link in the ad page is followed
		shadowOf(display.web).pushEntryToHistory(AD_PAGE);
		shadowOf(display.web).pushEntryToHistory(AdServer.HOST + "/next.html");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The back key is consumed both times. Two entries allow one step back; the second press
		// has no history left and finishes.
		assertTrue(display.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(display.web).getGoBackInvocations());
		assertFalse(display.isFinishing());
		assertTrue(display.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(display.isFinishing());
	}

	@Test
	public void cmdLinkInThePageGoesToCMD() {
		assertTrue(shadowOf(display.web).getWebViewClient()
				.shouldOverrideUrlLoading(display.web, "cmd://|TEL|0800000000"));
		Intent dial = shadowOf(display).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0800000000", dial.getDataString());
	}
}
