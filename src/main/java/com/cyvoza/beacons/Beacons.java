package com.cyvoza.beacons;

import android.content.Context;
import android.content.Intent;

import com.cyvoza.beacons.model.Beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the library's context and the beacons that are started or paused.
 */
public class Beacons {
	private static Context context;
	private static final List<Beacon> active = new ArrayList<>();

	public static void initialize(Context context) {
		Beacons.context = context.getApplicationContext();
	}

	/** Returns a copy, so that the caller may start, pause or stop beacons while it walks it. */
	public static List<Beacon> getActive() {
		return new ArrayList<>(active);
	}

	/** Records whether the beacon is active and hands the change to BleService. */
	public static void setActive(Beacon beacon, boolean isActive) {
		if (!isActive)
			active.remove(beacon);
		else if (!active.contains(beacon))
			active.add(beacon);
		context.startService(new Intent(context, BleService.class));
	}
}
