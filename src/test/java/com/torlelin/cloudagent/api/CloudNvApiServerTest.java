/*
 * Runs NvServerStandIn on a fresh loopback port for each test, so every test starts with no stored
 * configs. The tests then apply, read, cancel and probe, and compare the server's replies with the
 * active-profile record that CloudNvApi keeps per serial.
 */
package com.torlelin.cloudagent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nvserver.NvServerStandIn;

/**
 * The jobs that talk to the nv server, against its stand-in. SERIAL's figures are 2000 KBit/s in and
 * 3.90625 KBit/s out; IDLE's timeframe is 0.
 */
public class CloudNvApiServerTest {

	private static final String HOST = "127.0.0.1";
	private static final String SERIAL = "SERIAL";
	private static final CloudNvProfile PROFILE = new CloudNvProfile("10", "1000", "0", "10", "1000", "0");

	private NvServerStandIn standIn;
	private String port;

	@Before
	public void startStandIn() throws IOException {
		// Port 0 lets the operating system pick a free port, which is read back below. SERIAL
		// reports 512000 bytes in and 1000 bytes out over 2000 ms, and IDLE reports the same bytes
		// over 0 ms.
		standIn = new NvServerStandIn(0, SERIAL + "=2000,512000,1000", "IDLE=0,512000,1000");
		port = String.valueOf(standIn.getPort());
	}

	@After
	public void stopStandIn() throws IOException {
		standIn.close();
		// The active-profile record is reached through static calls and outlives each test, so
		// both serials are cleared to keep one test's profile out of the next.
		CloudNvApi.clearActiveProfileForDevice(SERIAL);
		CloudNvApi.clearActiveProfileForDevice("IDLE");
	}

	@Test
	public void applyProfileCapsStatsOverItsBandwidth() {
		// 256 bytes/ms in is 2000 KBit/s, twice the 1000 limit, so the expected incoming total
		// halves to 256000 bytes over the same 2000 ms. 3.90625 KBit/s out is under the limit, so
		// the outgoing 1000 bytes stay.
		CloudNvApi.applyProfile(HOST, port, SERIAL, HOST, PROFILE);
		assertSame(PROFILE, CloudNvApi.getActiveProfileForDevice(SERIAL));
		CloudNvStats stats = CloudNvApi.getStats(HOST, port, SERIAL);
		assertEquals(256000, stats.incomingtotal);
		assertEquals(1000, stats.outgoingtotal);
	}

	@Test
	public void getStatsWithoutActiveProfileReturnsFiguresAsGiven() {
		CloudNvApi.applyProfile(HOST, port, SERIAL, HOST, PROFILE);
		// Only the local record is cleared and the server still holds the config, so getStats
		// succeeds and must report the figures unscaled.
		CloudNvApi.clearActiveProfileForDevice(SERIAL);
		CloudNvStats stats = CloudNvApi.getStats(HOST, port, SERIAL);
		assertEquals(2000, stats.timeframe);
		assertEquals(512000, stats.incomingtotal);
	}

	@Test
	public void getStatsLeavesStatsForZeroTimeframeOrNonPositiveOrNonNumericLimit() {
		// Each case gives an unusable value to scale by: IDLE's 0 ms timeframe, then an in-limit
		// of 0, then one that is not a number. The expected totals stay as reported.
		CloudNvApi.applyProfile(HOST, port, "IDLE", HOST, PROFILE);
		assertEquals(512000, CloudNvApi.getStats(HOST, port, "IDLE").incomingtotal);
		CloudNvApi.applyProfile(HOST, port, SERIAL, HOST, PROFILE);
		CloudNvApi.setActiveProfileForDevice(SERIAL, new CloudNvProfile("10", "0", "0", "10", "1000", "0"));
		assertEquals(512000, CloudNvApi.getStats(HOST, port, SERIAL).incomingtotal);
		CloudNvApi.setActiveProfileForDevice(SERIAL, new CloudNvProfile("10", "fast", "0", "10", "1000", "0"));
		assertEquals(512000, CloudNvApi.getStats(HOST, port, SERIAL).incomingtotal);
	}

	@Test
	public void cancelProfileApplyClearsActiveProfileAndServerConfig() {
		CloudNvApi.applyProfile(HOST, port, SERIAL, HOST, PROFILE);
		CloudNvApi.cancelProfileApply(HOST, port, SERIAL);
		assertNull(CloudNvApi.getActiveProfileForDevice(SERIAL));
		// After removeipconfig the server holds no config for SERIAL, so it answers getstatistics
		// with code 4.
		assertEquals(CloudNvApi.ErrorCode.getMessage(4),
				assertThrows(RuntimeException.class, () -> CloudNvApi.getStats(HOST, port, SERIAL)).getMessage());
	}

	@Test
	public void errorReplyThrowsItsMessageAndKeepsActiveProfile() {
		// The record is set without any setipconfig, so the server has nothing to remove and
		// answers code 5. The record must survive the failed cancel.
		CloudNvApi.setActiveProfileForDevice(SERIAL, PROFILE);
		assertEquals(CloudNvApi.ErrorCode.getMessage(5),
				assertThrows(RuntimeException.class, () -> CloudNvApi.cancelProfileApply(HOST, port, SERIAL)).getMessage());
		assertSame(PROFILE, CloudNvApi.getActiveProfileForDevice(SERIAL));
	}

	@Test
	public void isServerConnectedOnlyWhereServerListens() throws IOException {
		assertTrue(CloudNvApi.isServerConnected(HOST, port));
		standIn.close();
		assertFalse(CloudNvApi.isServerConnected(HOST, port));
	}

	@Test
	public void sendReceiveReturnsRawReply() {
		// An unknown command gets code 2, and the reply text is expected back as is, not parsed.
		assertEquals("{\"errorcode\":2}", CloudNvApi.sendReceive(HOST, port, "{\"command\":\"reboot\"}"));
	}
}
