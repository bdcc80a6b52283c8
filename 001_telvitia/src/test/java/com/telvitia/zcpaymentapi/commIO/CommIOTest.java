package com.telvitia.zcpaymentapi.commIO;

import static org.junit.Assert.assertEquals;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.zcpaymentapi.Device;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CommIO_IP against a TCP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CommIOTest {

	private ServerSocket server;
	private CommIO_IP commIP;

	private static Device device(ICommIO.ECommType type, int port) {
		Device device = new Device();
		device.CommType = type;
		device.IPAddress = "127.0.0.1";
		device.Port = port;
		return device;
	}

	@Before
	public void listen() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		commIP = (CommIO_IP) CommIO.getCommIO(device(ICommIO.ECommType.IP, server.getLocalPort())).getData();
	}

	@After
	public void close() throws Exception {
		commIP.StopReceiveThread();
		commIP.Disconnect();
		server.close();
	}

	@Test
	public void receiveTimesOutEmptyAndOtherwiseReturnsWhatArrived() throws Exception {
		assertEquals(0, commIP.Connect().getResultCode());
		try (Socket peer = server.accept()) {
			assertEquals(-14, commIP.RecvData(300).getResultCode());
			peer.getOutputStream().write("reply".getBytes(StandardCharsets.US_ASCII));
			assertEquals("reply", new String(commIP.RecvData(2000).getData(), StandardCharsets.US_ASCII));
			assertEquals(0, commIP.SendData("sent".getBytes(StandardCharsets.US_ASCII)).getResultCode());
			byte[] got = new byte[4];
			assertEquals(4, peer.getInputStream().read(got));
		}
	}

	@Test
	public void receiveThreadDeliversEachBlock() throws Exception {
		final BlockingQueue<String> blocks = new LinkedBlockingQueue<String>();
		assertEquals(0, commIP.Connect().getResultCode());
		try (Socket peer = server.accept()) {
			commIP.StartReceiveThread(new IReceiveCallback() {
				public void onReceiveFinished(DataResponseBase<byte[]> response, ICommIO commIO) {
					blocks.add(response.getResultCode() + ":" + new String(response.getData(), StandardCharsets.US_ASCII));
				}
			});
			OutputStream out = peer.getOutputStream();
			out.write("one".getBytes(StandardCharsets.US_ASCII));
			assertEquals("0:one", blocks.poll(5, TimeUnit.SECONDS));
			out.write("two".getBytes(StandardCharsets.US_ASCII));
			assertEquals("0:two", blocks.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void connectFailuresAndUnservedTypes() throws Exception {
		server.close();
		assertEquals(-8, commIP.Connect().getResultCode());
		assertEquals(1, CommIO.getCommIO(device(ICommIO.ECommType.SERIAL, 1)).getResultCode());
	}
}
