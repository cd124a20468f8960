/*
 * The library's example: the host app's part, played under Robolectric, which stands in for the
 * device, against the ad-server stand-in in stubs/. Asserts nothing; run it with
 *   mvn -B test -Dtest=BannerExample
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import com.solvomex.KuBanner;
import com.solvomex.kuADListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerExample {

	@Test
	public void showBanner() throws Exception {
		// Started before the banner exists and stopped in the finally below, even when the run
		// throws.
		AdServer server = AdServer.startAsProxy();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// the device's last known place, so that the banner need not wait for one
			Location here = new Location(LocationManager.NETWORK_PROVIDER);
			here.setLatitude(24.15);
			here.setLongitude(120.67);
			shadowOf(activity.getSystemService(LocationManager.class))
					.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

			KuBanner banner = new KuBanner(activity);
			activity.setContentView(banner);
			// The listener is set before setAPID, which starts the load and its answers.
			banner.setkuADListener(new kuADListener() {
				public void onRecevie(String msg) {
					System.out.println("onRecevie: " + msg);
				}

				public void onFailedRecevie(String msg) {
					System.out.println("onFailedRecevie: " + msg);
				}
			});
			// let Robolectric's WebView report each page as loaded, as a device's would
			shadowOf(banner).performSuccessfulPageLoadClientCallbacks();
			banner.setAPID("example-apid");

			// Wait at most 30 s: idling the main looper runs the posted work, and sleeping gives
			// the background work time. The URL may still be null after the deadline.
			long deadline = System.currentTimeMillis() + 30000;
			while (shadowOf(banner).getLastLoadedUrl() == null
					&& System.currentTimeMillis() < deadline) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			// If null, new URL(null) throws MalformedURLException, and the server is still stopped
			// in the finally.
			String url = shadowOf(banner).getLastLoadedUrl();
			System.out.println("banner URL: " + url);
			// Robolectric's WebView fetches nothing: fetch the page that it would show
			try (InputStream in = new URL(url).openStream()) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				in.transferTo(page);
				System.out.println("banner page: " + page.toString("UTF-8"));
			}
		} finally {
			server.stop();
		}
	}
}
