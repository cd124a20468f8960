package com.solvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CMDTest {
	private Activity activity;
	private CMD cmd;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		cmd = new CMD(activity);
	}

	/**
	 * Every command here must be accepted. Returns the intent it started, or null if none was.
	 */
	private Intent run(String command) {
		assertTrue(cmd.cmd(command));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void commandsStartTheirIntents() {
		// SHOW_KUAD opens ADDisplay with the page in the "path" extra.
		Intent show = run("cmd://|SHOW_KUAD|http://adserver.example/ad.html");
		assertEquals(ADDisplay.class.getName(), show.getComponent().getClassName());
		assertEquals("http://adserver.example/ad.html", show.getStringExtra("path"));

		Intent link = run("cmd://|LINK|http://www.example.com/");
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.com/", link.getDataString());

		Intent video = run("cmd://|VIDEO|http://www.example.com/a.mp4");
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		assertEquals("http://www.example.com/a.mp4", video.getDataString());

		Intent tel = run("cmd://|TEL|0800000000");
		assertEquals(Intent.ACTION_DIAL, tel.getAction());
		assertEquals("tel:0800000000", tel.getDataString());

		// The body is percent-decoded, so %20 becomes a space; the number goes into the smsto:
		// data.
		Intent sms = run("cmd://|SMS|0912345678|see%20you");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:0912345678", sms.getDataString());
		assertEquals("see you", sms.getStringExtra("sms_body"));
	}

	@Test
	public void emailGoesThroughAChooserWithDecodedFields() {
		// The send intent comes wrapped in a chooser. %20 must come out as a space and %2B as a
		// literal +.
		Intent chooser = run("cmd://|EMAIL|a@b.c|Hello%20there|Line%2Bone");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"a@b.c"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello there", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Line+one", send.getStringExtra(Intent.EXTRA_TEXT));

		// An empty subject field adds no subject extra at all, while the text after it is still
		// read.
		Intent noSubject = run("cmd://|EMAIL|a@b.c||hi")
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(noSubject.hasExtra(Intent.EXTRA_SUBJECT));
		assertEquals("hi", noSubject.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void alertShowsADecodedDialog() {
		// ALERT starts no activity; it shows a dialog with the decoded title and message.
		assertTrue(cmd.cmd("cmd://|ALERT|Hi%20you|Read%20this"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Hi you", shadowOf(dialog).getTitle().toString());
		assertEquals("Read this", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void unknownCommandIsRefused() {
		// An unknown name returns false and starts nothing.
		assertFalse(cmd.cmd("cmd://|DANCE|now"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
