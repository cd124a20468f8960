package com.solvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class KuBannerTest {
	private static final String SERVER_URL = AdServer.HOST + AdServer.BANNER_PATH;
	private static final String REGISTER = "/Register/register.php";

	private AdServer server;
	private Activity activity;
	private final List<String> heard = new ArrayList<String>();
	private final List<String> loads = new ArrayList<String>();
	private boolean stopped;

	@Before
	public void setUp() throws Exception {
		// Static state outlives each test in the JVM; reset so one test's values cannot reach the
		// next.
		PublicBeen.kuSt = "";
		PublicBeen.setlt = 0;
		server = AdServer.startAsProxy();
		Application app = RuntimeEnvironment.getApplication();
		// Without READ_PHONE_STATE, getIMEI returns null; granted so that uuid carries the id set
		// below.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("359881030314356");
		// Read back as the "cy" field of the info.
		shadowOf(tm).setNetworkOperator("46692");
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(25.0339);
		here.setLongitude(121.5644);
		// A last known network fix lets the banner skip waiting for a new one.
		shadowOf(app.getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A banner in the activity's content, as an app puts it, that records its loads. */
	private KuBanner banner() {
		// Each load and stop is recorded, and super still runs the real behaviour.
		KuBanner banner = new KuBanner(activity) {
			public void loadUrl(String url) {
				loads.add(url);
				super.loadUrl(url);
			}

			public void stopLoading() {
				stopped = true;
				super.stopLoading();
			}
		};
		activity.setContentView(banner);
		banner.setkuADListener(new kuADListener() {
			public void onRecevie(String msg) {
				heard.add("ok:" + msg);
			}

			public void onFailedRecevie(String msg) {
				heard.add("failed:" + msg);
			}
		});
		return banner;
	}

	private KuBanner loaded() {
		KuBanner banner = banner();
		banner.setAPID("apid-1");
		// The load follows background work, so idle until the first one arrives.
		idleUntil(() -> !loads.isEmpty());
		return banner;
	}

	/**
	 * Runs posted main-thread work and polls done every 20 ms for up to 30 s, then fails.
	 * ADDisplayTest also uses it.
	 */
	static void idleUntil(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	private static Map<String, String> info(String url) {
		// Everything after "?info=" is Base64 of key=value pairs joined by &, each value
		// URL-encoded.
		String encoded = url.substring(url.indexOf("?info=") + "?info=".length());
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : new String(Base64.getUrlDecoder().decode(encoded),
				StandardCharsets.UTF_8).split("&")) {
			// A limit of 2 keeps any = inside a value; a pair without = throws here.
			String[] kv = pair.split("=", 2);
			map.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return map;
	}

	private SharedPreferences register() {
		return activity.getSharedPreferences("kuad_register", Context.MODE_PRIVATE);
	}

	@Test
	public void setAPIDRegistersAndLoadsTheEncodedInfo() {
		KuBanner banner = loaded();
		String url = loads.get(0);
		// The load uses the server_url from the register answer, which is also stored.
		assertTrue(url, url.startsWith(SERVER_URL + "?info="));
		assertEquals(SERVER_URL, register().getString("server_url", ""));
		Map<String, String> info = info(url);
		assertEquals("359881030314356", info.get("uuid"));
		assertEquals("apid-1", info.get("apid"));
		assertEquals("KD1", info.get("did"));
		assertEquals("KD1", register().getString("did", ""));
		assertEquals("25.0339", info.get("lat"));
		assertEquals("121.5644", info.get("lon"));
		// The address found for the location set in setUp.
		assertEquals("Taipei 101, Xinyi District, Taipei City, Taiwan", info.get("addr"));
		assertEquals("46692", info.get("cy"));
		assertEquals(View.VISIBLE, banner.getVisibility());

		loads.clear();
		// A second banner uses the stored registration: the same URL and still only one register
		// hit.
		banner().setAPID("apid-1");
		idleUntil(() -> !loads.isEmpty());
		assertEquals(url, loads.get(0));
		assertEquals(1, server.hits(REGISTER));
	}

	@Test
	public void listenerHearsThePageAndNoInternet() {
		KuBanner banner = loaded();
		// onPageFinished is called by hand here.
		shadowOf(banner).getWebViewClient().onPageFinished(banner, loads.get(0));
		assertEquals(List.of("ok:get banner!"), heard);

		heard.clear();
		// With no active network, setAPID reports failure and hides the banner without loading.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		KuBanner offline = banner();
		offline.setAPID("apid-1");
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("failed:no Internet"), heard);
		assertEquals(View.GONE, offline.getVisibility());
	}

	@Test
	public void disableClosesTheBanner() {
		KuBanner banner = loaded();
		WebViewClient client = shadowOf(banner).getWebViewClient();
		// A DISABLE link is not taken over (false). Once its page finishes, the banner hides and
		// the listener hears nothing.
		assertFalse(client.shouldOverrideUrlLoading(banner, "http://cmd://|DISABLE|"));
		client.onPageFinished(banner, "http://cmd://|DISABLE|");
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void regRegistersAgainAndLoadsAnew() {
		KuBanner banner = loaded();
		loads.clear();
		assertTrue(shadowOf(banner).getWebViewClient()
				.shouldOverrideUrlLoading(banner, "http://cmd://|REG|"));
		assertEquals(View.GONE, banner.getVisibility());
		idleUntil(() -> !loads.isEmpty());
		assertEquals(2, server.hits(REGISTER));
		assertTrue(loads.get(0).startsWith(SERVER_URL + "?info="));
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void loadErrorReportsAndClearsTheServerUrl() {
		KuBanner banner = loaded();
		WebViewClient client = shadowOf(banner).getWebViewClient();
		// The error comes before the page finish, as on a WebView; only the failure is heard, not
		// "get banner!".
		client.onReceivedError(banner, WebViewClient.ERROR_CONNECT, "refused", loads.get(0));
		client.onPageFinished(banner, loads.get(0));
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("failed:kuAD error:refused"), heard);
		assertEquals(View.GONE, banner.getVisibility());
		// server_url is set to "", not removed, since the default "x" does not come back.
		assertEquals("", register().getString("server_url", "x"));
		assertEquals("KD1", register().getString("did", ""));
	}

	@Test
	public void otherCmdLinksGoToCMD() {
		KuBanner banner = loaded();
		assertTrue(shadowOf(banner).getWebViewClient()
				.shouldOverrideUrlLoading(banner, "cmd://|LINK|http://www.example.com/"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.example.com/", intent.getDataString());
	}

	@Test
	public void hiddenWindowStopsTheBannerAndShownReloadsIt() {
		KuBanner banner = loaded();
		String url = loads.get(0);
		loads.clear();
		// Robolectric's window stays GONE; play a device's: shown, covered, shown again
		View window = activity.getWindow().getDecorView();
		window.dispatchWindowVisibilityChanged(View.VISIBLE);
		window.dispatchWindowVisibilityChanged(View.GONE);
		// Hiding stops the load and makes the banner INVISIBLE, not GONE. Showing it again reloads
		// the same URL once.
		assertTrue(stopped);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		window.dispatchWindowVisibilityChanged(View.VISIBLE);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(List.of(url), loads);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void bannerMadeInCodeIs320x48Dp() {
		KuBanner banner = new KuBanner(activity);
		// 320x48 dp at xhdpi (2 px per dp) is 640x96 px.
		assertEquals(640, banner.getLayoutParams().width);
		assertEquals(96, banner.getLayoutParams().height);
		assertEquals(640, banner.getBannerWidth());
		assertEquals(96, banner.getBannerHight());
	}
}
