/*
 * Checks that toString gives the device id and status in one fixed format for every STATUS value
 * the enum declares.
 */
package com.torlelin.cloudagent.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceConnectionMessageTest {

	@Test
	public void toStringNamesDeviceAndEachStatus() {
		for (DeviceConnectionMessage.STATUS status : DeviceConnectionMessage.STATUS.values()) {
			assertEquals("device id: dev1.  status: " + status.name(),
					new DeviceConnectionMessage("dev1", status).toString());
		}
	}
}
