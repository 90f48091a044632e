/*
 * Keeps Bluetooth LE advertising sets in step with Beacons' list each time the service is started.
 * onStartCommand first stops the sets of beacons that are paused or gone, then starts sets for
 * active, unpaused beacons that have none. It then either posts a foreground notification listing
 * every active beacon or, with none left, leaves the foreground and stops itself. The advertising
 * map is static, so it outlives a stopped and recreated service instance.
 */
package com.cyvoza.beacons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.cyvoza.beacons.model.Beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Advertises the started beacons, in the foreground while any beacon is active.
 */
public class BleService extends Service {
	private static final String CHANNEL_ID = "com.cyvoza.beacons";
	private static final int NOTIFICATION_ID = 1;

	/** The advertising sets that run, by beacon. */
	private static final Map<Beacon, AdvertisingSetCallback> advertising = new HashMap<>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		List<Beacon> active = Beacons.getActive();
		BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
		// Walks a copy of the keys because entries are removed inside the loop; a paused beacon
		// stays in the active list but loses its set.
		for (Beacon beacon : new ArrayList<>(advertising.keySet()))
			if (beacon.isPaused() || !active.contains(beacon))
				advertiser.stopAdvertisingSet(advertising.remove(beacon));
		for (Beacon beacon : active)
			if (!beacon.isPaused() && !advertising.containsKey(beacon)) {
				// The empty callback is what stopAdvertisingSet later takes to identify this set,
				// so it is kept per beacon; Beacon does not override equals, so each beacon object
				// is its own key.
				AdvertisingSetCallback callback = new AdvertisingSetCallback() {};
				advertising.put(beacon, callback);
				advertiser.startAdvertisingSet(beacon.getParameters(), beacon.getAdvertiseData(), null, null, null,
						callback);
			}

		if (active.isEmpty()) {
			stopForeground(true);
			stopSelf();
		} else {
			startForeground(NOTIFICATION_ID, notification(active));
		}
		// Releases the wake lock when the intent came through WakefulBroadcastReceiver, as the
		// alarm broadcast does; other intents carry no wake lock to release.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
		return START_NOT_STICKY;
	}

	private Notification notification(List<Beacon> active) {
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.com_cyvoza_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
		channel.setDescription(getString(R.string.com_cyvoza_notification_channel_description));
		// Creating a channel whose ID already exists makes no second channel, so doing it on every
		// start only refreshes its name and description.
		getSystemService(NotificationManager.class).createNotificationChannel(channel);

		String[] txPowerNames = getResources().getStringArray(R.array.com_cyvoza_txPowerNames);
		StringBuilder lines = new StringBuilder();
		// Builds one line per active beacon, paused ones included, e.g. "My_Ads1 (12345): Medium"
		// then "Other (7): Medium, paused"; the TX power level indexes the string array, so it
		// must lie within it.
		for (Beacon beacon : active)
			lines.append(lines.length() == 0 ? "" : "\n").append(beacon.getName()).append(" (").append(beacon.getId())
					.append("): ").append(txPowerNames[beacon.getTxPowerLevel()])
					.append(beacon.isPaused() ? ", paused" : "");
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
				.setContentTitle(getString(R.string.com_cyvoza_notification_title))
				.setContentText(lines)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(lines))
				.setContentIntent(broadcast("com.cyvoza.beacons.ACTION_NOTIF_CONTENT"))
				.addAction(0, "Pause", broadcast("com.cyvoza.beacons.ACTION_PAUSE_ADVERTISER"))
				.addAction(0, "Stop", broadcast("com.cyvoza.beacons.ACTION_STOP_ADVERTISER"))
				.build();
	}

	private PendingIntent broadcast(String action) {
		// All three pending intents share request code 0; their different actions keep them apart.
		return PendingIntent.getBroadcast(this, 0, new Intent(this, Receiver.class).setAction(action),
				PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
