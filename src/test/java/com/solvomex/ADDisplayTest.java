package com.solvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;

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

	private AdServer server;
	private ADDisplay display;

	@Before
	public void setUp() throws Exception {
		server = AdServer.startAsProxy();
		Activity banner = Robolectric.buildActivity(Activity.class).setup().get();
		new CMD(banner).cmd("cmd://|SHOW_KUAD|" + AD_PAGE);
		Intent intent = shadowOf(banner).getNextStartedActivity();
		display = Robolectric.buildActivity(ADDisplay.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loadsThePathAndShowsTheServersIconAtOneAndAHalf() {
		assertEquals(AD_PAGE, shadowOf(display.web).getLastLoadedUrl());
		Bitmap icon = ((BitmapDrawable) display.close.getDrawable()).getBitmap();
		assertEquals(30, icon.getWidth());
		assertEquals(30, icon.getHeight());
		assertEquals(1, server.hits("/kuAD_V2/ios/Data/xx.png"));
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
