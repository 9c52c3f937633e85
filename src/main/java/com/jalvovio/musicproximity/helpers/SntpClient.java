package com.jalvovio.musicproximity.helpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// Client SNTP: demana l'hora a un servidor NTP pel port UDP 123
public class SntpClient {

	private static final int NTP_PORT = 123;
	// Segons entre 1900 (NTP) i 1970 (Java)
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private long mNtpTime;

	// Retorna true si el servidor ha respost a temps; l'hora queda a getNtpTime()
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			byte[] buffer = new byte[48];
			buffer[0] = 0x1B; // LI 0, versió 3, mode client

			long requestTime = System.currentTimeMillis();
			writeTimestamp(buffer, 40, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTime = System.currentTimeMillis();

			// Només val la resposta d'un servidor (mode 4)
			if (response.getLength() < 48 || (buffer[0] & 0x7) != 4)
				return false;
			long receiveTime = readTimestamp(buffer, 32);
			long transmitTime = readTimestamp(buffer, 40);
			if (transmitTime <= 0)
				return false;
			// Correcció pel temps d'anada i tornada
			long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
			mNtpTime = responseTime + clockOffset;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	public long getNtpTime() {
		return mNtpTime;
	}

	private long readTimestamp(byte[] buffer, int offset) {
		long seconds = 0, fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (buffer[offset + i] & 0xff);
			fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xff);
		}
		if (seconds == 0 && fraction == 0)
			return 0;
		return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
	}

	private void writeTimestamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000 + OFFSET_1900_TO_1970;
		long fraction = (time % 1000) * 0x100000000L / 1000;
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) seconds;
			buffer[offset + 4 + i] = (byte) fraction;
			seconds >>= 8;
			fraction >>= 8;
		}
	}
}
