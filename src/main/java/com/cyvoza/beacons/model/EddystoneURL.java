package com.cyvoza.beacons.model;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;

/**
 * An Eddystone-URL beacon: the URL frame as service data of the Eddystone service UUID 0xFEAA.
 */
public class EddystoneURL extends Beacon {
	public static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
	private static final byte FRAME_URL = 0x10;
	/** Scheme prefixes, coded by their index. */
	private static final String[] SCHEMES = { "http://www.", "https://www.", "http://", "https://" };
	/** Expansions, coded by their index; those with a slash come first, so that they win. */
	private static final String[] EXPANSIONS = { ".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
			".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov" };

	/** The scheme prefix code, then the encoded rest of the URL. */
	private final byte[] encodedUrl;

	public EddystoneURL(String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int position = -1;
		for (int i = 0; i < SCHEMES.length && position < 0; i++)
			if (url.startsWith(SCHEMES[i])) {
				out.write(i);
				position = SCHEMES[i].length();
			}
		if (position < 0)
			throw new IllegalArgumentException("Not an http or https URL: " + url);
		while (position < url.length()) {
			int code = expansionAt(url, position);
			if (code < 0) {
				out.write(url.charAt(position++));
			} else {
				out.write(code);
				position += EXPANSIONS[code].length();
			}
		}
		encodedUrl = out.toByteArray();
	}

	private static int expansionAt(String url, int position) {
		for (int i = 0; i < EXPANSIONS.length; i++)
			if (url.startsWith(EXPANSIONS[i], position))
				return i;
		return -1;
	}

	/** Frame type, TX power, then the encoded URL. */
	private byte[] getFrame() {
		byte[] frame = new byte[2 + encodedUrl.length];
		frame[0] = FRAME_URL;
		frame[1] = (byte) getTxPower();
		System.arraycopy(encodedUrl, 0, frame, 2, encodedUrl.length);
		return frame;
	}

	@Override
	public AdvertiseData getAdvertiseData() {
		return new AdvertiseData.Builder()
				.addServiceUuid(EDDYSTONE)
				.addServiceData(EDDYSTONE, getFrame())
				.build();
	}
}
