package com.cyvoza.beacons.model;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetParameters;

import com.cyvoza.beacons.Beacons;

/**
 * A beacon that BleService advertises while it is started.
 */
public abstract class Beacon {
	/** Advertising intervals of AdvertiseSettings' modes: low power, balanced, low latency. */
	private static final int[] INTERVALS = { AdvertisingSetParameters.INTERVAL_HIGH,
			AdvertisingSetParameters.INTERVAL_MEDIUM, AdvertisingSetParameters.INTERVAL_LOW };
	/** dBm of AdvertiseSettings' TX power levels: ultra low, low, medium, high. */
	private static final int[] TX_POWERS = { AdvertisingSetParameters.TX_POWER_ULTRA_LOW,
			AdvertisingSetParameters.TX_POWER_LOW, AdvertisingSetParameters.TX_POWER_MEDIUM,
			AdvertisingSetParameters.TX_POWER_HIGH };
	/** Bytes that a legacy advertisement carries. */
	private static final int LEGACY_LENGTH = 31;

	private long id;
	private int advertiseMode;
	private int txPowerLevel;
	private int flags;
	private String name;
	private boolean paused;

	public void init(long id, int advertiseMode, int txPowerLevel, int flags, String name) {
		this.id = id;
		this.advertiseMode = advertiseMode;
		this.txPowerLevel = txPowerLevel;
		this.flags = flags;
		this.name = name;
	}

	public void start() {
		paused = false;
		Beacons.setActive(this, true);
	}

	public void pause() {
		paused = true;
		Beacons.setActive(this, true);
	}

	public void stop() {
		Beacons.setActive(this, false);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getTxPowerLevel() {
		return txPowerLevel;
	}

	public boolean isPaused() {
		return paused;
	}

	/** The calibrated TX power of the beacon's level, in dBm. */
	protected int getTxPower() {
		return TX_POWERS[txPowerLevel];
	}

	public abstract AdvertiseData getAdvertiseData();

	/** Legacy mode where the data fits a legacy advertisement, else an extended set; bit 0 of flags makes it connectable. */
	public AdvertisingSetParameters getParameters() {
		AdvertiseData data = getAdvertiseData();
		// Flags, then the 16-bit service UUID list and each service data, with their headers.
		int length = 3 + 2 + 2 * data.getServiceUuids().size();
		for (byte[] serviceData : data.getServiceData().values())
			length += 4 + serviceData.length;
		boolean legacy = length <= LEGACY_LENGTH;
		return new AdvertisingSetParameters.Builder()
				.setLegacyMode(legacy)
				.setScannable(legacy)
				.setConnectable((flags & 1) != 0)
				.setInterval(INTERVALS[advertiseMode])
				.setTxPowerLevel(getTxPower())
				.build();
	}
}
