/*
 * Dispatches broadcasts by action string: stop or pause every beacon in Beacons.getActive(), pass
 * alarm intents with their extras to BleService under a wake lock, and ignore notification-content
 * taps.
 */
package com.cyvoza.beacons;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.cyvoza.beacons.model.Beacon;

public class Receiver extends WakefulBroadcastReceiver {
	private static final String TAG = "Receiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (intent.getAction()) {
		case "com.cyvoza.beacons.ACTION_NOTIF_CONTENT":
			break;

		case "com.cyvoza.beacons.ACTION_STOP_ADVERTISER":
			for (Beacon beacon : Beacons.getActive())
				beacon.stop();
			break;

		case "com.cyvoza.beacons.ACTION_PAUSE_ADVERTISER":
			for (Beacon beacon : Beacons.getActive())
				beacon.pause();
			break;

		// The alarm's extras are copied onto an explicit BleService intent, which
		// startWakefulService starts while holding a wake lock.
		case "com.cyvoza.beacons.ACTION_ALARM":
			startWakefulService(context, new Intent(context, BleService.class)
					.putExtras(intent));
			break;
		}
	}

}
