package com.torlelin.cloudagent.api;

/**
 * A network virtualization profile for a device. Each value is kept as text that is valid as a
 * JSON number; the bandwidths are limits in KBit/s.
 */
public class CloudNvProfile {

	private final String inLatency;
	private final String inBandwidth;
	private final String inPacketLoss;
	private final String outLatency;
	private final String outBandwidth;
	private final String outPacketLoss;

	/**
	 * No value is checked or parsed here; the server test shows getStats leaving figures uncapped
	 * when a bandwidth is "0" or not numeric.
	 */
	public CloudNvProfile(String inLatency, String inBandwidth, String inPacketLoss, String outLatency,
			String outBandwidth, String outPacketLoss) {
		this.inLatency = inLatency;
		this.inBandwidth = inBandwidth;
		this.inPacketLoss = inPacketLoss;
		this.outLatency = outLatency;
		this.outBandwidth = outBandwidth;
		this.outPacketLoss = outPacketLoss;
	}

	public String getInLatency() {
		return inLatency;
	}

	public String getInBandwidth() {
		return inBandwidth;
	}

	public String getInPacketLoss() {
		return inPacketLoss;
	}

	public String getOutLatency() {
		return outLatency;
	}

	public String getOutBandwidth() {
		return outBandwidth;
	}

	public String getOutPacketLoss() {
		return outPacketLoss;
	}
}
