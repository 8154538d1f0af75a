/*
 * Starts a voting service on a free local port, saves its address in the settings, and checks
 * SOAPClient against it. A first RegisterRemote call registers the pair, and a repeat of the same
 * pair is refused as a duplicate. It also checks the listed operation and the error for too few
 * arguments.
 */
package com.cydarel;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import javax.wsdl.Operation;

import org.junit.jupiter.api.Test;

import webvoting.VotingService;

class SOAPClientTest extends HostTestBase {
	@Test
	void registersRemoteWithVotingService() throws Exception {
		// Port 0 lets the system choose a free port. The address saved below uses the port the
		// server actually bound.
		HttpServer service = VotingService.start(0);
		try {
			Settings settings = Settings.getInstance();
			settings.setService("http://localhost:" + service.getAddress().getPort());
			settings.persist();

			SOAPClient client = new SOAPClient();
			assertEquals("Status=Registered Code=0", client.invokeMethod("RegisterRemote", new String[] { "01020300", "stu1" }));
			// getResult gives the code from the last call alone: 0 here, matching Code=0 in the
			// status string.
			assertEquals("0", client.getResult());
			// The same pair again gives Duplicate with code 6, so this call relies on the service
			// keeping the first registration.
			assertEquals("Status=Duplicate Code=6", client.invokeMethod("RegisterRemote", new String[] { "01020300", "stu1" }));
			assertEquals("6", client.getResult());
			assertEquals("RegisterRemote", ((Operation) client.getOperations().iterator().next()).getName());
			assertEquals("Need 2 arguments!", assertThrows(RuntimeException.class,
					() -> client.invokeMethod("RegisterRemote", new String[] { "01020300" })).getMessage());
		} finally {
			// Stopped in finally so the server is shut down even when an assertion fails.
			service.stop(0);
		}
	}
}
