/*
 * Calls VsiPortal.testLogin and connectSystem for system types 301 and 300 at an address where the
 * connection cannot succeed. Every call must fail with a VsiException whose error code is 4 and
 * whose message names the cause. The helper removes the system after each attempt, so the next
 * attempt starts without a cached connection.
 */
package com.valtarex.vsi.common;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Hyper-V (301) and System Center (300) connections off Windows, through VsiPortal. Nothing
 * listens for DCOM or SMB on 127.0.0.1; the port only keys the connection.
 */
class HyperVConnectionTest {

	@BeforeEach
	void notWindows() {
		// assumeFalse marks the tests as skipped on Windows instead of failing them.
		assumeFalse(System.getProperty("os.name").toLowerCase().contains("win"));
	}

	private static VsiException refused(int type, boolean connect) {
		// The port equals the type, so the 301 and 300 connections get different keys. The domain
		// name is set before the attempt.
		QueryObject qo = new QueryObject(type, type, "127.0.0.1", 0, "user", "pwd");
		qo.setDomainName("domain");
		try {
			return assertThrows(VsiException.class,
					() -> { if (connect) VsiPortal.connectSystem(qo); else VsiPortal.testLogin(qo); });
		} finally {
			// The system is removed in finally, even when assertThrows fails, so no connection is
			// left registered for the next call or test.
			VsiPortal.removeSystem(qo);
		}
	}

	@Test
	void hyperVHostWithNothingListeningFailsWithConnectionError() {
		long start = System.currentTimeMillis();
		// testLogin is tried first and connectSystem second; each uses a freshly removed system.
		VsiException e = refused(301, false);
		assertEquals(4, e.getErrorCode());
		assertTrue(e.getMessage().startsWith("HyperV Connection error"), e.getMessage());
		assertEquals(4, refused(301, true).getErrorCode());
		// Both failed attempts together must take under 10 seconds, so neither may wait on a long
		// connection timeout.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	void systemCenterWithoutPowerShellFailsWithCode4() {
		VsiException e = refused(300, false);
		assertEquals(4, e.getErrorCode());
		// The System Center failure must name the missing PowerShell, not a connection error.
		assertTrue(e.getMessage().contains("PowerShell not available"), e.getMessage());
		assertEquals(4, refused(300, true).getErrorCode());
	}
}
