package com.cyvoza.beacons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.cyvoza.beacons.model.Beacon;
import com.cyvoza.beacons.model.EddystoneURL;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The beacon library under Robolectric, with Bluetooth on.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Switches Bluetooth on and stops the beacons that an earlier test left active. */
	public static void reset() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Beacons.initialize(RuntimeEnvironment.getApplication());
		for (Beacon beacon : Beacons.getActive())
			beacon.stop();
		runBleService();
	}

	/** Runs BleService with each intent that was started, as Android would; returns the last. */
	public static ServiceController<BleService> runBleService() {
		ServiceController<BleService> service = null;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			service = Robolectric.buildService(BleService.class, intent).create().startCommand(0, 1);
		return service;
	}

	public static int advertisingSets() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount();
	}

	@Before
	public void setUp() {
		reset();
	}

	private static EddystoneURL beacon(String url, long id, String name) {
		EddystoneURL beacon = new EddystoneURL(url);
		beacon.init(id, AdvertiseSettings.ADVERTISE_MODE_BALANCED,
				AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, 1, name);
		return beacon;
	}

	@Test
	public void advertisesWhileStarted() {
		Beacon beacon = beacon("https://www.shortlink.example/abc12.html", 12345, "My_Ads1");
		beacon.start();
		runBleService();
		assertEquals(1, advertisingSets());
		beacon.pause();
		runBleService();
		assertEquals(0, advertisingSets());
		beacon.start();
		runBleService();
		assertEquals(1, advertisingSets());
		beacon.stop();
		runBleService();
		assertEquals(0, advertisingSets());
	}

	@Test
	public void encodesEddystoneUrlFrame() {
		// 17 bytes of URL: the longest that a legacy advertisement carries.
		EddystoneURL beacon = beacon("http://www.abcdefghijklmnop.com/", 1, "n");
		byte[] expected = "\u0010\u00f9\u0000abcdefghijklmnop\u0000".getBytes(StandardCharsets.ISO_8859_1);
		assertArrayEquals(expected, beacon.getAdvertiseData().getServiceData().get(EddystoneURL.EDDYSTONE));
		assertEquals(EddystoneURL.EDDYSTONE, beacon.getAdvertiseData().getServiceUuids().get(0));
		assertTrue(beacon.getParameters().isLegacy());
		beacon.start();
		runBleService();
		assertEquals(1, advertisingSets());
		EddystoneURL longer = beacon("http://www.abcdefghijklmnopq.com", 2, "n");
		assertFalse(longer.getParameters().isLegacy());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesUrlWithoutKnownScheme() {
		new EddystoneURL("ftp://example.com/");
	}

	@Test
	public void notifiesWhileActiveAndStopsWithoutBeacons() throws Exception {
		beacon("https://www.a.example/1", 12345, "My_Ads1").start();
		beacon("https://www.a.example/2", 7, "Other").pause();
		BleService service = runBleService().get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Beacons active", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("My_Ads1 (12345): Medium\nOther (7): Medium, paused",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("com.cyvoza.beacons.ACTION_NOTIF_CONTENT",
				shadowOf(notification.contentIntent).getSavedIntent().getAction());

		notification.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Beacons.getActive().get(0).isPaused());
		notification.actions[1].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Beacons.getActive().isEmpty());
		service = runBleService().get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void alarmStartsBleServiceWakefully() {
		app.sendBroadcast(new Intent(app, Receiver.class).setAction("com.cyvoza.beacons.ACTION_ALARM")
				.putExtra("key", "value"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(BleService.class.getName(), started.getComponent().getClassName());
		assertEquals("value", started.getStringExtra("key"));
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		runBleService();
		assertFalse(wakeLock.isHeld());
	}
}
