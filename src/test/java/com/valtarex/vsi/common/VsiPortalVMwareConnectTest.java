/*
 * Checks that connecting to a vCenter port where nothing listens fails with error code 4.
 */
package com.valtarex.vsi.common;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class VsiPortalVMwareConnectTest {

	@Test
	void connectToVCenterWhereNothingListensFailsWithCode4() throws Exception {
		int port;
		// The socket binds a free loopback port and closes at once, so nothing listens on it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		QueryObject qo = new QueryObject(101, port, "127.0.0.1", 2, "user", "pw");
		try {
			VsiException e = assertThrows(VsiException.class, () -> VsiPortal.connectSystem(qo));
			assertEquals(4, e.getErrorCode());
		} finally {
			// The system is removed in finally, even when the connect fails.
			VsiPortal.removeSystem(qo);
		}
	}
}
