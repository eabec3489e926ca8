package com.torlelin.cloudagent.api;

/**
 * Statistics of a device from the nv server: the "data" block of its getstatistics reply.
 */
public class CloudNvStats {

	/** Length of the measured period in milliseconds. */
	public long timeframe;
	/** Bytes received by the device in the timeframe. */
	public long incomingtotal;
	/** Bytes sent by the device in the timeframe. */
	public long outgoingtotal;

	/** Download rate in KBit/s. */
	public double getDownloadRate() {
		// For example, 512000 bytes over 2000 ms is 256 bytes/ms, which the test gives as 2000
		// KBit/s. A timeframe of 0 throws nothing: the double division gives Infinity, or NaN when
		// the total is also 0.
		return (double) incomingtotal / timeframe * CloudNvApi.BytesPerMS_TO_KBitsPerSecond;
	}

	/** Upload rate in KBit/s. */
	public double getUploadRate() {
		return (double) outgoingtotal / timeframe * CloudNvApi.BytesPerMS_TO_KBitsPerSecond;
	}

	@Override
	public String toString() {
		return "CloudNvStats [timeframe=" + timeframe + ", incomingtotal=" + incomingtotal + ", outgoingtotal="
				+ outgoingtotal + "]";
	}
}
