/*
 * Checks the parts of CloudNvApi that need no server: the per-serial active-profile record, the
 * error-code messages and sendReceive's argument checks.
 */
package com.torlelin.cloudagent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CloudNvApiTest {

	@Test
	public void activeProfileRecordSetsGetsAndClears() {
		CloudNvProfile profile = new CloudNvProfile("10", "1000", "0", "10", "1000", "0");
		CloudNvApi.setActiveProfileForDevice("serial", profile);
		assertSame(profile, CloudNvApi.getActiveProfileForDevice("serial"));
		// A null serial may be set without throwing, yet reading it back is expected to give null
		// rather than the stored profile.
		CloudNvApi.setActiveProfileForDevice(null, profile);
		assertNull(CloudNvApi.getActiveProfileForDevice(null));
		CloudNvApi.clearActiveProfileForDevice("serial");
		assertNull(CloudNvApi.getActiveProfileForDevice("serial"));
	}

	@Test
	public void errorCodeMessages() {
		assertEquals("NV server response: Can not remove ip address",
				CloudNvApi.ErrorCode.getMessage(CloudNvApi.ErrorCode.CAN_NOT_REMOVE_IP_DESCRIPTION.getValue()));
		// Codes outside the known set, both above and below it, are expected to fall back to one
		// generic message.
		assertEquals("Unknown error from NV server", CloudNvApi.ErrorCode.getMessage(6));
		assertEquals("Unknown error from NV server", CloudNvApi.ErrorCode.getMessage(-1));
	}

	@Test
	public void sendReceiveRejectsNullRequestAndNonNumericPort() {
		// Each failure is matched only by a fragment of its message, so the check holds whatever
		// text surrounds that fragment.
		assertTrue(assertThrows(RuntimeException.class, () -> CloudNvApi.sendReceive("127.0.0.1", "1", null))
				.getMessage().contains("request is null"));
		assertTrue(assertThrows(RuntimeException.class, () -> CloudNvApi.sendReceive("127.0.0.1", "port", "{}"))
				.getMessage().contains("port is not numeric"));
	}
}
