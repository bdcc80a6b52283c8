/*
 * Runs CommIO_IP against a ServerSocket bound to the loopback address on a free port. Each test
 * builds an IP device, gets its CommIO, connects, and accepts the peer socket to send and read raw
 * bytes. The tests cover timed receives, the background receive thread and stopping it,
 * reconnecting after the peer drops the link, connect timeouts and refusals, and a comm type that
 * getCommIO does not serve. After each test the receive thread is stopped and the link
 * disconnected before the server socket is closed.
 */
package com.telvitia.zcpaymentapi.commIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
		// Port 0 picks a free port. The backlog of 1 matters in the connect-timeout test, where
		// two waiting connections fill the queue.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// getCommIO wraps the CommIO in a DataResponseBase; its data is cast to the IP
		// implementation for this device.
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
			// Nothing has been written yet, so a 300 ms receive ends with code -14 before any data
			// arrives.
			assertEquals(-14, commIP.RecvData(300).getResultCode());
			peer.getOutputStream().write("reply".getBytes(StandardCharsets.US_ASCII));
			assertEquals("reply", new String(commIP.RecvData(2000).getData(), StandardCharsets.US_ASCII));
			assertEquals(0, commIP.SendData("sent".getBytes(StandardCharsets.US_ASCII)).getResultCode());
			byte[] got = new byte[4];
			// Reading four bytes confirms that the whole sent block reached the peer.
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
			// Each write arrives as its own callback with code 0. poll waits up to five seconds,
			// so a slow thread does not fail the test.
			assertEquals("0:one", blocks.poll(5, TimeUnit.SECONDS));
			out.write("two".getBytes(StandardCharsets.US_ASCII));
			assertEquals("0:two", blocks.poll(5, TimeUnit.SECONDS));

			// A stopped thread leaves later data to the next reader.
			commIP.StopReceiveThread();
			// The pause gives the receive thread time to end before the next write, and anything
			// it delivered meanwhile is cleared.
			Thread.sleep(500);
			blocks.clear();
			out.write("three".getBytes(StandardCharsets.US_ASCII));
			assertNull(blocks.poll(1, TimeUnit.SECONDS));
			assertEquals("three", new String(commIP.RecvData(2000).getData(), StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void linkDroppedByThePeerIsMadeAgain() throws Exception {
		assertEquals(0, commIP.Connect().getResultCode());
		server.setSoTimeout(5000);
		// The server accepts and closes at once, so the peer drops the client's socket.
		server.accept().close();
		byte[] block = "block".getBytes(StandardCharsets.US_ASCII);
		// The local stack may take a write or two before it learns of the drop.
		for (int i = 0; i < 10 && 0 == commIP.SendData(block).getResultCode(); i++)
			Thread.sleep(100);
		// The loop ends once a send fails, or after ten tries. This next send has to connect
		// again, and the second accept shows a new connection that receives all five bytes.
		assertEquals(0, commIP.SendData(block).getResultCode());
		try (Socket peer = server.accept()) {
			byte[] got = new byte[5];
			assertEquals(5, peer.getInputStream().read(got));
		}
	}

	@Test
	public void connectFailuresAndUnservedTypes() throws Exception {
		// The backlog is full, so the next handshake goes unanswered until the timeout.
		Socket first = new Socket(server.getInetAddress(), server.getLocalPort());
		Socket second = new Socket(server.getInetAddress(), server.getLocalPort());
		long start = System.currentTimeMillis();
		// A connect with a 500 ms timeout returns -8 well within five seconds, which shows the
		// timeout argument is honoured.
		assertEquals(-8, commIP.Connect(500).getResultCode());
		assertTrue(System.currentTimeMillis() - start < 5000);
		first.close();
		second.close();

		server.close();
		// With the server closed the connection is refused, which also gives -8.
		assertEquals(-8, commIP.Connect().getResultCode());
		// A serial device gets result code 1 from getCommIO.
		assertEquals(1, CommIO.getCommIO(device(ICommIO.ECommType.SERIAL, 1)).getResultCode());
	}
}
