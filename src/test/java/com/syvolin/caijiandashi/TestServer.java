package com.syvolin.caijiandashi;

import com.syvolin.server.StandInServer;

import java.net.URI;

/** The stand-in server on the loopback port that the build's "syvolin.server" setting names. */
public class TestServer {
	private static StandInServer server;

	public static synchronized StandInServer get() throws Exception {
		if (server == null) {
			server = new StandInServer();
			server.start(URI.create(System.getProperty("syvolin.server")).getPort());
		}
		return server;
	}
}
