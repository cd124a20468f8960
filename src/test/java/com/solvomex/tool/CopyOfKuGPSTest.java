package com.solvomex.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CopyOfKuGPSTest {

	@Test
	public void awaitsANetworkUpdateAndElseTakesGps() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
		// With no network fix, the 1-second wait runs out and the cached GPS fix is returned.
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER,
				new Location(LocationManager.GPS_PROVIDER));
		assertEquals(LocationManager.GPS_PROVIDER,
				new CopyOfKuGPS(app).getGPS_3GorWIFY(1).getProvider());

		// Run off the test thread, since the wait blocks while fixes arrive only through the main
		// looper idled here.
		FutureTask<Location> asked = new FutureTask<Location>(
				() -> new CopyOfKuGPS(app).getGPS_3GorWIFY(30));
		new Thread(asked).start();
		while (!asked.isDone()) {
			// Sent again until done, since the listener may not be registered when the first fix
			// is simulated.
			lm.simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(LocationManager.NETWORK_PROVIDER, asked.get().getProvider());
	}
}
