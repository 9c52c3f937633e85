/*
 * Runs SntpClient against a one-reply NTP server thread bound to loopback port 123. Mode 4 answers
 * like a real server whose clock is one hour ahead, mode 0 reads the request and never answers,
 * and any other mode answers with that mode in the header. The client should accept only the
 * mode-4 reply and should report failure on silence, on a wrong mode and on a host that cannot be
 * resolved.
 */
package com.jalvovio.musicproximity.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClientTest {

	// Un servidor NTP d'una sola resposta a localhost:123, amb el rellotge avançat una hora
	Thread servidor(DatagramSocket socket, int mode) {
		Thread thread = new Thread(() -> {
			try {
				byte[] buffer = new byte[48];
				DatagramPacket request = new DatagramPacket(buffer, 48);
				socket.receive(request);
				if (mode == 0)
					return; // no contesta
				// Whole seconds since 1900 for now plus one hour; 2208988800 is the number of
				// seconds between 1900 and 1970.
				long seconds = (System.currentTimeMillis() + 3600000L) / 1000 + 2208988800L;
				// 0x18 sets the version bits and the low three bits carry the mode; with mode 4
				// the first byte is 0x1C, which SntpClient accepts.
				buffer[0] = (byte) (0x18 | mode);
				buffer[1] = 1;
				for (int i = 0; i < 4; i++) {
					// Writes the seconds big-endian into both the receive (32) and transmit (40)
					// timestamps, with zero fractions.
					buffer[32 + i] = buffer[40 + i] = (byte) (seconds >> (24 - 8 * i));
					buffer[36 + i] = buffer[44 + i] = 0;
				}
				socket.send(new DatagramPacket(buffer, 48, request.getSocketAddress()));
			} catch (Exception e) {
				// tancat
			}
		});
		thread.start();
		return thread;
	}

	@Test
	public void requestTimeReadsTheServersTime() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(123, InetAddress.getLoopbackAddress())) {
			servidor(socket, 4);
			SntpClient client = new SntpClient();
			assertTrue(client.requestTime("localhost", 2000));
			// The server drops up to 999 ms of fraction, and the round trip adds a little more, so
			// the result only has to land within 1500 ms of now plus one hour.
			assertEquals(System.currentTimeMillis() + 3600000L, client.getNtpTime(), 1500);
		}
	}

	@Test
	public void requestTimeFailsWithoutAServersAnswer() throws Exception {
		SntpClient client = new SntpClient();
		try (DatagramSocket socket = new DatagramSocket(123, InetAddress.getLoopbackAddress())) {
			// The server never answers, so the receive times out after 300 ms and the call returns
			// false.
			servidor(socket, 0);
			assertFalse(client.requestTime("localhost", 300));
		}
		try (DatagramSocket socket = new DatagramSocket(123, InetAddress.getLoopbackAddress())) {
			// Mode 3 is the client mode, so this reply is rejected.
			servidor(socket, 3);
			assertFalse(client.requestTime("localhost", 2000));
		}
		// The .invalid top-level domain never resolves, so the lookup fails and the call returns
		// false.
		assertFalse(client.requestTime("unknown.invalid", 300));
	}
}
